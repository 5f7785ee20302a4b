/*
 * Holds the single title text view of a section header row in the theme list, found once when the
 * holder is created.
 */
package com.cyvetro.digiloom.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;

public class ThemeListTitleVH extends RecyclerView.ViewHolder {

    public TextView titleTextView;

    public ThemeListTitleVH(View itemView) {
        super(itemView);
        titleTextView = (TextView) itemView.findViewById(R.id.theme_list_title);
    }
}
