package com.cyvetro.digiloom.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps ItemID, Filename and isLocked from the JSON keys of icons.json. isLocked is written
 * directly by Themes.refreshThemeIconsLockState.
 */
public class Icons {
    @SerializedName("ItemID")
    public int itemID;

    @SerializedName("Filename")
    public String filename;

    @SerializedName("isLocked")
    public boolean isLocked;

    public int getItemID() {
        return itemID;
    }

    public String getFilename() {
        return filename;
    }

    public String getAndroidFilename() {
        String androidFilename = this.filename.replace("@3x.png","");
        androidFilename = androidFilename.toLowerCase();
        return androidFilename;
    }
}
