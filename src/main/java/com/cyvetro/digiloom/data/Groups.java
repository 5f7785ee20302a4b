/*
 * Gson-mapped description of one catalogue group, with its SerializedName keys binding the id,
 * type, image name and icon id list. The type constants drive DataManager.getSpanCount and the
 * 3-line gap in DisplayIconNode.
 */
package com.cyvetro.digiloom.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Groups {

    /**
     * Values read from GroupType in the JSON.
     */
    public static final int GROUP_TYPE_VERTICAL_LINE = 0;
    public static final int GROUP_TYPE_HORIZONTAL_LINE = 1;
    public static final int GROUP_TYPE_ICON = 2;
    public static final int GROUP_TYPE_ICON_PATTERN = 3;

    @SerializedName("GroupID")
    public int groupID;
    @SerializedName("GroupType")
    public int groupType;
    @SerializedName("GroupImgName")
    public String groupImgName;
    /**
     * DataManager.sortIcons reorders this list in place, so it must be mutable.
     */
    @SerializedName("IconList")
    public List<Integer> iconList;


    public List<Integer> getIconList() {
        return iconList;
    }

    public void setIconList(List<Integer> iconList) {
        this.iconList = iconList;
    }

    public String getGroupImgName() {
        return groupImgName;
    }

    public void setGroupImgName(String groupImgName) {
        this.groupImgName = groupImgName;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }


    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

}
