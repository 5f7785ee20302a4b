/*
 * Holds references to the views of one home-screen theme row, looked up once when the holder is
 * created so the adapter can bind each row without repeated findViewById calls.
 */
package com.cyvetro.digiloom.adapter.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;

public class HomeItemVH extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public Button button;
    public View boardView;
    public Button actionBtn;
    public ImageView lockImageView;

    /**
     * Any id missing from the inflated layout leaves its field null.
     */
    public HomeItemVH(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.theme_image);
        button = (Button) itemView.findViewById(R.id.theme_button);
        boardView = itemView.findViewById(R.id.board_view);
        actionBtn = (Button) itemView.findViewById(R.id.home_theme_action_btn);
        lockImageView = (ImageView) itemView.findViewById(R.id.home_lock_img);
    }
}
