/*
 * Maps each ThemeType to a file-name prefix and to a display name.
 */
package com.cyvetro.digiloom.model;

public class Theme {

    public enum ThemeType{
        THEME_TYPE_STARTERKIT,
        THEME_TYPE_PRINCESS,
        THEME_TYPE_ROCKDIVA,
        THEME_TYPE_BOHORAINBOW,
        THEME_TYPE_FASHIONISTA,
        THEME_TYPE_EMOJI
    }

    int bgColor;
    int btnRes;
    public String name;
    String[] patternFileNameList;

    public Theme(int[] patternDesc, String name, int bgColor, int btnRes) {

    }

    /**
     * A type without its own case falls to the starter kit prefix; for example,
     * THEME_TYPE_BOHORAINBOW gives "rainbow_". A null themeType throws NullPointerException at the
     * switch.
     */
    public String getThemeTypePrefix(ThemeType themeType) {
        switch ((themeType)) {
            case THEME_TYPE_BOHORAINBOW:
                return "rainbow_";
            case THEME_TYPE_FASHIONISTA:
                return "fashionista_";
            case THEME_TYPE_ROCKDIVA:
                return "rockdiva_";
            case THEME_TYPE_PRINCESS:
                return "princess_";
            case THEME_TYPE_EMOJI:
                return "emoji_";
            case THEME_TYPE_STARTERKIT:
            default:
                return "starterkit_";
        }
    }


    /**
     * Display names do not always match enum names: THEME_TYPE_EMOJI shows as "My Mood". Like the
     * prefix lookup, this falls back to the starter kit and throws on null.
     */
    public String getThemeName(ThemeType themeType) {
        switch ((themeType)) {
            case THEME_TYPE_BOHORAINBOW:
                return "Boho Rainbow";
            case THEME_TYPE_FASHIONISTA:
                return "Fashionista";
            case THEME_TYPE_ROCKDIVA:
                return "Rock Diva";
            case THEME_TYPE_PRINCESS:
                return "Princess";
            case THEME_TYPE_EMOJI:
                return "My Mood";
            case THEME_TYPE_STARTERKIT:
            default:
                return "Starter Kit";
        }
    }
}
