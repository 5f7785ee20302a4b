/*
 * Describes a theme record mapped from JSON by Gson. It holds the theme's name, code and
 * thumbnail, plus lists of line IDs, icon IDs, pattern IDs and pattern file names. Changing the
 * lock flag through setLocked pushes the same flag onto every icon whose ID is in iconList,
 * looking each one up through the DataManager singleton.
 */
package com.cyvetro.digiloom.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Themes {

    @SerializedName("ThemeID")
    public int themeID;

    @SerializedName("ThemeName")
    public String themeName;

    @SerializedName("ThemeCode")
    public String themeCode;

    @SerializedName("ThemeThumbnail")
    public String themeThumbnail;

    @SerializedName("LineIdList")
    public List<Integer> lineIdList;

    @SerializedName("IconList")
    public List<Integer> iconList;

    @SerializedName("PatternIdList")
    public List<Integer> patternIdList;

    @SerializedName("PatternFileNameList")
    public List<String> patternFileNameList;

    @SerializedName("isLocked")
    public boolean isLocked;

    /**
     * Each constant carries a fixed integer theme ID, numbered 2 through 10 in declaration order.
     */
    public static enum THEME_TYPE {
        ThemeDefault(2),
        ThemeTypeStarterKit(3),
        ThemeTypeRockDiva(4),
        ThemeTypePrincess(5),
        ThemeTypeEmoji(6),
        ThemeTypeFashionista(7),
        THemeTypeBohoRainbow(8),
        ThemeTypeBackToSchool(9),
        ThemeTypeHalloween(10);

        public int themeId;

        // Private constructor
        private THEME_TYPE( int themeId ) {
            this.themeId = themeId;
        }

        public int getThemeId() {
            return themeId;
        }
    }

    /**
     * The list getters and setters hand over the stored list reference itself, so a caller's later
     * changes to it show up in this theme.
     */
    public List<Integer> getLineIdList() {
        return lineIdList;
    }

    public void setLineIdList(List<Integer> list) {
        lineIdList = list;
    }

    public List<Integer> getIconList() {
        return iconList;
    }

    public void setIconList(List<Integer> list) {
        iconList = list;
    }

    public List<Integer> getPatternIdList() {
        return patternIdList;
    }

    public void setPatternIdList(List<Integer> list) {
        patternIdList = list;
    }

    public List<String> getPatternFileNameList() {
        return patternFileNameList;
    }

    public void setPatternFileNameList(List<String> list) {
        patternFileNameList = list;
    }

    public int getThemeID() {
        return themeID;
    }

    public void setThemeID(int ID) {
        themeID = ID;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeThumbnail() {
        return themeThumbnail;
    }

    public void setThemeThumbnail(String themeThumbnail) {
        this.themeThumbnail = themeThumbnail;
    }

    public String getThemeCode() {
        return themeCode;
    }

    public void setThemeCode(String themeCode) {
        this.themeCode = themeCode;
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Unlike the other setters, this one also copies the new flag to every icon of the theme, so
     * iconList must already be set.
     */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
        refreshThemeIconsLockState();
    }

    /**
     * Resolves each icon ID through DataManager and overwrites that icon's lock flag with the
     * theme's flag. A null iconList throws here, and an empty list changes nothing.
     */
    public void refreshThemeIconsLockState() {
        for (Integer i : iconList) {
            Icons aIcon = DataManager.getInstance().getIconById(i);
            aIcon.isLocked = isLocked;
        }
    }
}
