/*
 * Holds one theme list entry: the image, button and id resources, a background colour and a name.
 * Only name can change after construction, since it is the sole public field.
 */
package com.cyvetro.digiloom.model;

public class ThemeLib {

    public String name;
    int imageRes;
    int bgColor;
    int btnRes;
    int idRes;

    public ThemeLib(int imageRes, String name, int bgColor, int btnRes, int idRes) {
        this.imageRes = imageRes;
        this.name = name;
        this.bgColor = bgColor;
        this.btnRes = btnRes;
        this.idRes = idRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getName() {
        return name;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getBtnRes() {
        return btnRes;
    }

    public int getIdRes() {
        return idRes;
    }
}
