/*
 * Describes one loom line design (horizontal or vertical) loaded from JSON by Gson, and turns its
 * "@3x.png" filename into Android resource names. The raw filename is stripped of its "@3x.png"
 * suffix and lowercased, then the type-specific "mask_horizontal" or "mask_vertical" prefix is
 * swapped out to find the thumbnail, or dropped to find the string resource that names the line.
 * Type 0 takes the horizontal branch and any other value takes the vertical branch.
 */
package com.cyvetro.digiloom.data;

import android.app.Activity;

import com.google.gson.annotations.SerializedName;
import com.cyvetro.digiloom.R;

public class Lines {
    public final static int LINE_TYPE_HORIZONTAL = 0;
    public final static int LINE_TYPE_VERTICAL = 1;

    @SerializedName("Type")
    public int type;

    @SerializedName("ItemID")
    public int itemID;

    @SerializedName("Filename")
    public String filename;

    public int resId;
    public int thumbnailResId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getAndroidMaskFilename() {
        String androidFilename = this.filename.replace("@3x.png","");
        androidFilename = androidFilename.toLowerCase();
        return androidFilename;
    }

    public String getAndroidThumbnailFilename() {
        String androidFilename;
        if (type == LINE_TYPE_HORIZONTAL) {
            androidFilename = this.filename.replace("@3x.png","");
            androidFilename = androidFilename.toLowerCase();
            androidFilename = androidFilename.replace("mask_horizontal","icon_color");
        }
        else {
            androidFilename = this.filename.replace("@3x.png","");
            androidFilename = androidFilename.toLowerCase();
            androidFilename = androidFilename.replace("mask_vertical","icon_color");
        }
        return androidFilename;
    }

    /**
     * Chooses the digiband template for horizontal lines and the thread template for every other
     * type. It then replaces "xxx" in the template with the line's own localized name, so the
     * filename must have a matching string resource.
     */
    public String getLineName(Activity activity) {
        String name = activity.getString(R.string.icon_thread);
        if (type == LINE_TYPE_HORIZONTAL)
            name = activity.getString(R.string.icon_digiband);

        name = name.replace("xxx", activity.getString(getStringNameResID(activity)));

        return name;
    }

    private int getStringNameResID(Activity activity) {
        String resName;
        if (type == LINE_TYPE_HORIZONTAL) {
            resName = filename.replace("@3x.png","");
            resName = resName.toLowerCase();
            resName = resName.replace("mask_horizontal_","");
        }
        else {
            resName = filename.replace("@3x.png","");
            resName = resName.toLowerCase();
            resName = resName.replace("mask_vertical_","");
        }

        String packageName = activity.getPackageName();
        int resId = activity.getResources().getIdentifier(resName, "string", packageName);
        return resId;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getThumbnailResId() {
        return thumbnailResId;
    }

    public void setThumbnailResId(int thumbnailResId) {
        this.thumbnailResId = thumbnailResId;
    }
}
