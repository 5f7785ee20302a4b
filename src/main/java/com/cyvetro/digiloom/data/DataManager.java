/*
 * Process-wide store of the catalogue data. It reads groups, themes, icons and lines from JSON
 * assets, applies stored unlock records to the themes, and reorders each group's icon list. Load
 * must run with an Activity context before the lookups, which read the arrays it fills. The sort
 * comparators resolve icons and themes back through getInstance. The lookups are linear scans
 * returning the first match or null, and the mask and thumbnail methods turn line filenames into
 * drawable resource ids and cache them on each Lines object.
 */
package com.cyvetro.digiloom.data;

import android.app.Activity;
import android.content.Context;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.GSonUtils;
import com.cyvetro.digiloom.utils.PlistReader;
import com.cyvetro.digiloom.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DataManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    public static DataManager instance;

    public static DataManager getInstance(){
        if(instance == null){
            instance = new DataManager();
        }
        return instance;
    }

    private Groups[] groups;
    private Themes[] themes;
    private Icons[] icons;
    private Lines[] lines;

    /**
     * Set by loadThemeByName or setThemeDict; stays null until then.
     */
    private Dict themeDict;

    /**
     * A null context is ignored and leaves all arrays unset.
     */
    public void Load(Context context){

        if(context != null) {
            this.loadGroups(context);
        }
    }

    /**
     * The context is cast to Activity, so any other Context type fails here. Icons are sorted last
     * because the comparators need themes and icons loaded and their lock flags settled.
     */
    private void loadGroups(Context context){

        groups = GSonUtils.LoadGroupsJSONFromAsset((Activity)context, "groups.json");
        themes = GSonUtils.LoadThemesJSONFromAsset((Activity)context, "themes.json");
        icons = GSonUtils.LoadIconsJSONFromAsset((Activity)context, "icons.json");
        lines = GSonUtils.LoadLinesJSONFromAsset((Activity)context, "lines.json");

        // Keys are theme ids stored as strings; each is parsed with Integer.parseInt, so a
        // non-numeric key throws NumberFormatException.
        HashMap<String, String> unlockData = ThemeManager.getInstance().getUnlockThemeHashMap(context);

        // A locked theme is unlocked when its id matches a stored key; a theme already unlocked
        // refreshes the lock state of its icons instead.
        for(int themeItem = 0; themeItem < themes.length; themeItem++){
            if(themes[themeItem].isLocked) {
                // Unlock the theme if its ID is among the stored unlocked themes
                for (String key : unlockData.keySet()) {
                    if (themes[themeItem].getThemeID() == Integer.parseInt(key)) {
                        themes[themeItem].setLocked(false);
                        break;
                    }
                }
            }else{
                themes[themeItem].refreshThemeIconsLockState();
            }
        }

        sortIcons();
    }

    /**
     * Runs two passes per group: the first orders icon ids by the id of their owning theme, the
     * second by lock state. Collections.sort is stable, so theme order survives within each lock
     * state, with unlocked icons first because false sorts before true. Example: icons owned by
     * themes 2, 1 and 3, with the theme-1 icon locked, end as theme 2, theme 3, theme 1.
     */
    public void sortIcons(){

        for(final Groups group : groups){

            Collections.sort(group.getIconList(), new Comparator<Integer>() {
                @Override
                public int compare(Integer id1, Integer id2) {
                    Themes theme1 = DataManager.getInstance().getThemeByIconId(id1);
                    Themes theme2 = DataManager.getInstance().getThemeByIconId(id2);
                    // Icons with no owning theme compare as equal to any other icon.
                    if ((theme1 != null) && (theme2 != null)) {
                        return (Integer.valueOf(theme1.getThemeID()).compareTo(theme2.getThemeID()));
                    } else {
                        return 0;
                    }
                }
            });

            Collections.sort(group.getIconList(), new Comparator<Integer>() {
                @Override
                public int compare(Integer id1, Integer id2) {
                    Icons icons1 = DataManager.getInstance().getIconById(id1);
                    Icons icons2 = DataManager.getInstance().getIconById(id2);
                    // getIconById returns null for an unknown id, so every id in an icon list must
                    // exist in icons.
                    return  (Boolean.valueOf(icons1.isLocked).compareTo(Boolean.valueOf(icons2.isLocked)));
                }
            });
        }
    }

    /**
     * Parses the named plist asset into themeDict, replacing any theme loaded before.
     */
    public void loadThemeByName(Context context, String themeName){
        themeDict = PlistReader.LoadPlistFromAsset((Activity)context, themeName);
    }

    private int[] toIntArray(List<Integer> list){
        int[] retVal = new int[list.size()];
        for (int i=0; i < list.size(); i++) {
            retVal[i] = list.get(i).intValue();
        }
        return retVal;
    }

    public Groups[] getGroups() {
        return groups;
    }

    public Themes[] getThemes() {
        return themes;
    }

    public Icons[] getIcons() {
        return icons;
    }

    public Lines[] getLines() {
        return lines;
    }

    public Dict getThemeDict() {
        return themeDict;
    }

    public void setThemeDict(Dict themeDict) {
        this.themeDict = themeDict;
    }

    public Groups getGroupsByGroupId(int groupId){
        Groups[] allGroups = getGroups();
        for (Groups group : allGroups) {
            if (group.getGroupID() == groupId) {
                return group;
            }
        }
        return null;
    }

    public String getIconNameById(int itemId){
        Icons[] allIcons = getIcons();
        for (Icons icon : allIcons) {
            if (icon.getItemID() == itemId) {
                return icon.getFilename();
            }
        }
        return null;
    }

    public Icons getIconById(int itemId){
        Icons[] allIcons = getIcons();
        for (Icons icon : allIcons) {
            if (icon.getItemID() == itemId) {
                return icon;
            }
        }
        return null;
    }

    public int getIconIdByName(String name){
        Icons[] allIcons = getIcons();
        for (Icons icon : allIcons) {
            if(icon.getFilename().replace("@3x.png", "").toLowerCase().equals(name)){
                return icon.getItemID();
            }
        }
        return 0;
    }

    public Themes getThemeById(int themeId){
        Themes[] allThemes = getThemes();
        if (allThemes != null && allThemes.length > 0) {
            for (Themes theme : allThemes){
                if (theme.getThemeID() == themeId){
                    return theme;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first theme whose icon list contains the id, so an icon listed by several themes
     * resolves to the earliest in the array.
     */
    public Themes getThemeByIconId(int itemId){
        Themes[] allThemes = getThemes();
        if (allThemes != null && allThemes.length > 0) {
            for (Themes theme : allThemes) {
                for (Integer iconId : theme.getIconList()) {
                    if (iconId == itemId) {
                        return theme;
                    }
                }
            }
        }
        return null;
    }

    public Lines getLineByItemID(int itemId){
        Lines[] allLines = getLines();
        if (allLines != null && allLines.length > 0) {
            for (Lines line : allLines) {
                if (line.getItemID() == itemId) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * Grid columns per group: 10 for vertical or horizontal line groups, 10 for icon group 8, 13
     * for other icon groups, and 7 for every other type, such as icon patterns.
     */
    public int getSpanCount(Groups group){
        if(group.getGroupType() == Groups.GROUP_TYPE_VERTICAL_LINE || group.getGroupType() == Groups.GROUP_TYPE_HORIZONTAL_LINE){
            return 10;
        }else if(group.getGroupType() == Groups.GROUP_TYPE_ICON){
            if(group.getGroupID() == 8){
                return 10;
            }
            return 13;
        }else{
            return 7;
        }
    }

    public int[] getVerticalMaskResIDList(Context context){
        int[] result = null;
        Lines[] allLines = getLines();
        if (allLines != null && allLines.length > 0) {
            List<Lines> linesWithMask = new ArrayList<>();
            for (Lines line : allLines) {
                if (line.getType() == Lines.LINE_TYPE_VERTICAL) {
                    linesWithMask.add(line);
                }
            }
            result = new int[linesWithMask.size()];
            int count = 0;
            for (Lines lines : linesWithMask) {
                String name = lines.getFilename();
                if(name != null){
                    name = name.replace("@3x.png", "").toLowerCase();
                    int resId = DigiloomConfig.getInstance().getResourceIdFromName(context, name, "drawable");
                    lines.setResId(resId);
                    result[count] = resId;
                }
                count++;
            }
        }
        return result;
    }

    /**
     * Horizontal counterpart of getVerticalMaskResIDList; result index i belongs to the i-th
     * horizontal line in array order.
     */
    public int[] getHorizontalMaskResIDList(Context context){
        int[] result = null;
        Lines[] allLines = getLines();
        if (allLines != null && allLines.length > 0) {
            List<Lines> linesWithMask = new ArrayList<>();
            for (Lines line : allLines) {
                if (line.getType() == Lines.LINE_TYPE_HORIZONTAL) {
                    linesWithMask.add(line);
                }
            }
            result = new int[linesWithMask.size()];
            int count = 0;
            for (Lines lines : linesWithMask) {
                String name = lines.getFilename();
                if(name != null){
                    name = name.replace("@3x.png", "").toLowerCase();
                    int resId = DigiloomConfig.getInstance().getResourceIdFromName(context, name, "drawable");
                    lines.setResId(resId);
                    result[count] = resId;
                }
                count++;
            }
        }
        return result;
    }

    public int[] getVerticalLineThumbnailResIDList(Context context){
        int[] result = null;
        Lines[] allLines = getLines();
        if (allLines != null && allLines.length > 0) {
            List<Lines> linesWithMask = new ArrayList<>();
            for (Lines line : allLines) {
                if (line.getType() == Lines.LINE_TYPE_VERTICAL) {
                    linesWithMask.add(line);
                }
            }
            result = new int[linesWithMask.size()];
            int count = 0;
            for (Lines lines : linesWithMask) {
                String name = lines.getFilename();
                if(name != null){
                    name = name.replace("@3x.png", "").toLowerCase().replace("mask_vertical", "icon_color");
                    int resId = DigiloomConfig.getInstance().getResourceIdFromName(context, name, "drawable");
                    lines.setThumbnailResId(resId);
                    result[count] = resId;
                }
                count++;
            }
        }
        return result;
    }

    public int[] getHorizontalLineThumbnailResIDList(Context context){
        int[] result = null;
        Lines[] allLines = getLines();
        if (allLines != null && allLines.length > 0) {
            List<Lines> linesWithMask = new ArrayList<>();
            for (Lines line : allLines) {
                if (line.getType() == Lines.LINE_TYPE_HORIZONTAL) {
                    linesWithMask.add(line);
                }
            }
            result = new int[linesWithMask.size()];
            int count = 0;
            for (Lines lines : linesWithMask) {
                String name = lines.getFilename();
                if(name != null){
                    name = name.replace("@3x.png", "").toLowerCase().replace("mask_horizontal", "icon_color");
                    int resId = DigiloomConfig.getInstance().getResourceIdFromName(context, name, "drawable");
                    lines.setThumbnailResId(resId);
                    result[count] = resId;
                }
                count++;
            }
        }
        return result;
    }

    /**
     * Uses the icon's Android filename rather than its asset filename. The id must exist in icons,
     * because the result of getIconById is dereferenced directly.
     */
    public int getResIDFromIconID(Context context, int iconID){
        String iconLocalName = getInstance().getIconById(iconID).getAndroidFilename();
        return DigiloomConfig.getInstance().getResourceIdFromName(context, iconLocalName, "drawable");
    }

}
