/*
 * Caches the top-bar and home action views of the header row when the holder is created. It also
 * switches the back button's icon between two drawables depending on whether create mode is on.
 */
package com.cyvetro.digiloom.adapter.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;

public class HomeTopVH extends RecyclerView.ViewHolder {

    public ImageView btnFav;
    public ImageView btnSetting;
    public ImageView btnTutorial;
    public ImageView btnAbout;
    public Button btnBrowse;
    public Button btnCreate;
    public ImageView btnBack;
    public ImageView btnSave;
    public ImageView btnHeart;

    public HomeTopVH(View itemView) {
        super(itemView);
        btnFav = (ImageView) itemView.findViewById(R.id.btn_fav);
        btnSetting = (ImageView) itemView.findViewById(R.id.btn_setting);
        btnTutorial = (ImageView) itemView.findViewById(R.id.btn_tutorial);
        btnAbout = (ImageView) itemView.findViewById(R.id.btn_about);
        btnBrowse = (Button) itemView.findViewById(R.id.browse_lib);
        btnCreate = (Button) itemView.findViewById(R.id.create);
        btnBack = (ImageView) itemView.findViewById(R.id.btn_back);
        btnSave = (ImageView) itemView.findViewById(R.id.btn_save);
        btnHeart = (ImageView) itemView.findViewById(R.id.btn_heart);
    }

    /**
     * Acts only when the layout has a back button. The button is always made visible, showing the
     * save icon in create mode and the back arrow otherwise, so one view serves both roles.
     */
    public void setTopBarBackBtn(boolean bCreateMode){
        if(btnBack != null) {
            btnBack.setVisibility(View.VISIBLE);
            if (bCreateMode) {
                btnBack.setImageResource(R.drawable.ui_icon_save);
            } else {
                btnBack.setImageResource(R.drawable.icon_arrow_back);
            }
        }
    }
}
