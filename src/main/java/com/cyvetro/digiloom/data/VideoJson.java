/*
 * Plain Gson model for one video entry: an ID, a type, a link, a thumbnail, a generic title and
 * per-language titles with en, fr, es and sc suffixes, each mapped from the JSON key shown.
 */
package com.cyvetro.digiloom.data;

import com.google.gson.annotations.SerializedName;

public class VideoJson {
    @SerializedName("videoId")
    public String videoId;

    @SerializedName("type")
    public String type;

    @SerializedName("title_en")
    public String title_en;

    @SerializedName("title_fr")
    public String title_fr;

    @SerializedName("title_es")
    public String title_es;

    @SerializedName("title_sc")
    public String title_sc;

    @SerializedName("link")
    public String link;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("title")
    public String title;
}
