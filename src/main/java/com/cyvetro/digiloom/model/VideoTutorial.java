/*
 * Describes one video entry: a type string compared against the VIDEO_TYPE constants, a link, a
 * thumbnail URL, and titles and video ids kept per language and chosen by a locale code.
 */
package com.cyvetro.digiloom.model;

public class VideoTutorial {
    public static String VIDEO_TYPE_ABOUT_TEASER = "about_teaser" ;
    public static String VIDEO_TYPE_TUTORIAL = "tutorial" ;
    public static String VIDEO_TYPE_COACH_TIPS_BEST_RESULT = "coach_proper_tension" ;
    public static String VIDEO_TYPE_COACH_HOW_TO_WEAVE = "coach_how_to_weave" ;
    public static String VIDEO_TYPE_COACH_DO_DONT = "coach_how_to_undo" ;
    public static String VIDEO_TYPE_COACH_FINISHUP = "coach_finishup" ;
    public static String VIDEO_TYPE_COACH_HOW_TO_SETUP = "coach_how_to_setup" ;
    public static String VIDEO_TYPE_COACH_REUSE_DIGIBAND = "coach_reuse_digiband" ;
    public static String VIDEO_TYPE_COACH_YOUTUBE_CHANNEL = "coach_youtube_channel" ;
    public static String VIDEO_TYPE_TEASER = "teaser" ;
    public static String VIDEO_TYPE_HOW_TO_LOOM = "how_to_loom" ;
    public static String VIDEO_TYPE_TROUBLESHOOT = "troubleshoot" ;
    public static String VIDEO_TYPE_WHAT_IS_DIGILOOM = "what_is_digiloom" ;

    String title_de;
    String title_en;
    String title_fr;
    String title_sc;
    String title_es;

    String videoId;
    String videoId_fr;
    String videoId_sc;
    String videoId_es;
    String videoId_de;

    String link;
    String thumbnail;
    String type;

    /**
     * Only the English title and the default video id are set here; other language titles come
     * from setLanguageTitle.
     */
    public VideoTutorial(String title, String link, String thumbnail, String videoId, String type) {
        this.title_en = title;
        this.link = link;
        this.thumbnail = thumbnail;
        this.videoId = videoId;
        this.type = type;
    }

    /**
     * Parameters arrive in the order en, fr, es, sc, which differs from the field order, so
     * callers must pass Spanish third and simplified Chinese fourth.
     */
    public void setLanguageTitle(String title_en,String title_fr,String title_es,String title_sc)
    {
        this.title_en = title_en;
        this.title_fr = title_fr;
        this.title_sc = title_sc;
        this.title_es = title_es;
    }

    /**
     * The codes "en", "fr", "zh" and "es" each pick their own title, with "zh" mapping to the sc
     * field; any other code returns the English title. A null lang throws NullPointerException, as
     * any switch on a null String does.
     */
    public String getTitle(String lang) {

        switch (lang){
            case "en":
                return title_en;
            case "fr":
                return title_fr;
            case "zh":
                return title_sc;
            case "es":
                return title_es;
            default:
                return title_en;
        }
    }

    public String getLink() {
        return link;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Uses the same code mapping as getTitle, with the constructor's videoId as the English and
     * fallback value.
     */
    public String getVideoId(String lang) {

        switch (lang){
            case "en":
                return videoId;
            case "fr":
                return videoId_fr;
            case "zh":
                return videoId_sc;
            case "es":
                return videoId_es;
            default:
                return videoId;
        }
    }

    public String getType() {
        return type;
    }
}
