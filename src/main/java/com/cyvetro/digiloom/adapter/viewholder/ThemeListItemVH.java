/*
 * Holds the views of one row in the theme list and shows or hides its delete and favourite buttons
 * according to whether the row is a kit theme or a user theme.
 */
package com.cyvetro.digiloom.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.utils.DimmableButton;

public class ThemeListItemVH extends RecyclerView.ViewHolder {

    public enum THEME_TYPE {
        ThemeTypeUser,
        ThemeTypeKit
    }

    public ImageView imageView;
    public TextView titleView;
    public DimmableButton deleteBtnView;
    public DimmableButton favBtnView;

    /**
     * Stays null until setThemeType is called; setBtnOnClickAction treats a null type like a user
     * theme.
     */
    public THEME_TYPE themeType;

    public ThemeListItemVH(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.theme_image);
        titleView = (TextView) itemView.findViewById(R.id.theme_list_title);
        deleteBtnView = (DimmableButton) itemView.findViewById(R.id.theme_delete_btn);
        favBtnView = (DimmableButton) itemView.findViewById(R.id.theme_fav_btn);
    }

    public void setThemeType(THEME_TYPE themeType) {
        this.themeType = themeType;
    }


    /**
     * Call after setThemeType. Kit themes hide the delete button but keep the favourite one; every
     * other type shows both.
     */
    public void setBtnOnClickAction() {
        if (themeType == THEME_TYPE.ThemeTypeKit) {
            deleteBtnView.setVisibility(View.INVISIBLE);
            favBtnView.setVisibility(View.VISIBLE);
        } else {
            deleteBtnView.setVisibility(View.VISIBLE);
            favBtnView.setVisibility(View.VISIBLE);
        }
    }
}
