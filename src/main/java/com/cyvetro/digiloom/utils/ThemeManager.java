/*
 * Records which themes the player has unlocked and maps theme IDs to display strings. Unlocks live
 * in a persisted settings map under the key "UNLOCK_THEME", keyed by the theme ID as a string.
 * Saving an unlock does three things in order: it updates that map, clears the locked flag on the
 * matching in-memory theme from DataManager, and calls sortIcons. The other methods only read the
 * map, or clear it in lockAllTheme. The title and prefix lookups are pure functions of the ID and
 * use no stored state.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.data.Themes.THEME_TYPE;

import java.util.HashMap;
import java.util.List;

public class ThemeManager {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    public static ThemeManager instance;

    // ***************************************************
    // Public Static Methods...
    // ***************************************************

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    // ***************************************************
    // Public Methods...
    // ***************************************************

    public void saveUnlockTheme(Context c, int themeID) {
        // A missing map is replaced by an empty one, so the first unlock ever saved still works.
        HashMap<String, String> hashmap = Settings.getHashmap(c, "UNLOCK_THEME");
        if (hashmap == null) {
            hashmap = new HashMap<String, String>();
        }
        // Key and value are both the ID as a string, for example 3 gives "3" -> "3". Saving an ID
        // that is already there overwrites it with the same value and changes nothing.
        hashmap.put(Integer.toString(themeID), Integer.toString(themeID));

        // An ID that matches no theme in DataManager is still saved to the map, but no in-memory
        // flag changes. The loop stops at the first theme with that ID.
        Themes[] arr = DataManager.getInstance().getThemes();
        for (int i = 0; i < arr.length; i++) {
            Themes t = arr[i];
            if (t.getThemeID() == themeID) {
                arr[i].setLocked(false);
                break;
            }
        }

        // update ThemesIcon Locked after unlock the theme
        DataManager.getInstance().sortIcons();
        // Persists last, after the in-memory flags and icon order have been updated.
        Settings.setHashmap(c, "UNLOCK_THEME", hashmap);
    }

    /**
     * Batch form of the method above. The theme array is fetched again for each ID, but sortIcons
     * runs and the map is written only once, after the whole list.
     */
    public void saveUnlockTheme(Context c, List<Integer> themeIDList) {
        HashMap<String, String> hashmap = Settings.getHashmap(c, "UNLOCK_THEME");
        if (hashmap == null) {
            hashmap = new HashMap<String, String>();
        }
        for (Integer themeID : themeIDList) {
            hashmap.put(Integer.toString(themeID), Integer.toString(themeID));

            Themes[] arr = DataManager.getInstance().getThemes();
            for (int i = 0; i < arr.length; i++) {
                Themes t = arr[i];
                if (t.getThemeID() == themeID) {
                    arr[i].setLocked(false);
                    break;
                }
            }
        }

        // update ThemesIcon Locked after unlock the theme
        DataManager.getInstance().sortIcons();
        Settings.setHashmap(c, "UNLOCK_THEME", hashmap);
    }

    /**
     * True only if the string form of the ID is a key in the stored map. The value is never read.
     */
    public boolean checkIsThemeUnlock(Context c, int themeID) {
        HashMap<String, String> hashmap = Settings.getHashmap(c, "UNLOCK_THEME");
        if (hashmap == null) {
            hashmap = new HashMap<String, String>();
        }
        if (hashmap.containsKey(Integer.toString(themeID))) {
            return true;
        }
        return false;
    }

    /**
     * Empties the stored map and writes it back. In-memory locked flags on DataManager themes are
     * left as they are.
     */
    public void lockAllTheme(Context c) {
        HashMap<String, String> hashmap = Settings.getHashmap(c, "UNLOCK_THEME");
        if (hashmap != null) {
            hashmap.clear();
        }
        Settings.setHashmap(c, "UNLOCK_THEME", hashmap);
    }
    
    // return the hashmap that contain all the unlocked Theme ID
    public HashMap<String, String> getUnlockThemeHashMap(Context c) {
    	// Never returns null. With nothing stored, it returns a new empty map that is not
    	// persisted.
    	HashMap<String, String> hashmap = Settings.getHashmap(c, "UNLOCK_THEME");
    	if (hashmap == null) {
    		hashmap = new HashMap<String, String>();
    	}
    	return hashmap;
    }
    
    /**
     * Returns a string resource ID, not text. Any ID outside the eight known theme types falls
     * through to theme_custom.
     */
    public int getThemeTitleFromThemeId(int id) {
        if (id == THEME_TYPE.ThemeTypeStarterKit.getThemeId()) {
            return R.string.theme_starter_kit;
        } else if (id == THEME_TYPE.ThemeTypeRockDiva.getThemeId()) {
            return R.string.theme_rock_diva;
        } else if (id == THEME_TYPE.ThemeTypePrincess.getThemeId()) {
            return R.string.theme_princess;
        } else if (id == THEME_TYPE.ThemeTypeEmoji.getThemeId()) {
            return R.string.theme_my_mood;
        } else if (id == THEME_TYPE.ThemeTypeFashionista.getThemeId()) {
            return R.string.theme_fashionista;
        } else if (id == THEME_TYPE.THemeTypeBohoRainbow.getThemeId()) {
            return R.string.theme_boho_rainbow;
        } else if (id == THEME_TYPE.ThemeTypeBackToSchool.getThemeId()) {
            return R.string.theme_back_to_school;
        } else if (id == THEME_TYPE.ThemeTypeHalloween.getThemeId()) {
            return R.string.theme_halloween;
        } else {
            return R.string.theme_custom;
        }
    }

    /**
     * Each known theme gets a lowercase prefix ending in an underscore. Any other ID gets "my
     * creations", which has no underscore.
     */
    public String themeTypePrefix(int themeId) {
        if (themeId == THEME_TYPE.ThemeTypeStarterKit.getThemeId()) {
            return "starterkit_";
        } else if (themeId == THEME_TYPE.ThemeTypeRockDiva.getThemeId()) {
            return "rockdiva_";
        } else if (themeId == THEME_TYPE.ThemeTypePrincess.getThemeId()) {
            return "princess_";
        } else if (themeId == THEME_TYPE.ThemeTypeEmoji.getThemeId()) {
            return "emoji_";
        } else if (themeId == THEME_TYPE.ThemeTypeFashionista.getThemeId()) {
            return "fashionista_";
        } else if (themeId == THEME_TYPE.THemeTypeBohoRainbow.getThemeId()) {
            return "rainbow_";
        } else if (themeId == THEME_TYPE.ThemeTypeBackToSchool.getThemeId()) {
            return "backtoschool_";
        } else if (themeId == THEME_TYPE.ThemeTypeHalloween.getThemeId()) {
            return "halloween_";
        } else {
            return "my creations";
        }
    }

}
