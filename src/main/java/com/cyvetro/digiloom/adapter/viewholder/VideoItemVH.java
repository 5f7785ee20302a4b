package com.cyvetro.digiloom.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;

/**
 * Holds the views of one tutorial video cell. videoBg is the pressed highlight over the thumbnail.
 */
public class VideoItemVH extends RecyclerView.ViewHolder {

    public ImageView thumbnail;
    public View videoBg;
    public TextView title;
    public View btnPlay;

    public VideoItemVH(View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.video_thumbnail);
        videoBg = itemView.findViewById(R.id.video_bg);
        title = (TextView) itemView.findViewById(R.id.video_title);
        btnPlay = itemView.findViewById(R.id.btn_play);
    }
}
