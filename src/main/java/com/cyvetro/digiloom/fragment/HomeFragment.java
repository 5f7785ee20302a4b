/*
 * Shows the home screen's list of themes. initLayout builds ThemeLib entries from parallel
 * resource arrays, and HomeListAdapter shows them in a vertical RecyclerView with spacing between
 * rows. The adapter is redrawn on resume and whenever reloadLayoutWhenSyncUnlockTheme is called.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.HomeListAdapter;
import com.cyvetro.digiloom.model.ThemeLib;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends DigiloomRobotBaseFragment implements View.OnClickListener {

    private List<ThemeLib> libList = new ArrayList<>();
    private RecyclerView recyclerView;
    HomeListAdapter homeListAdapter;


    /**
     * The orientation is requested only when an activity is already available. The layout id is
     * used by the base class to build the view.
     */
    public HomeFragment() {
        if (getFragmentActivity() != null) {
            getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.setLayoutId(R.layout.fragment_home);
    }


    @Override
    public void onResume() {
        super.onResume();
        reloadLayoutWhenSyncUnlockTheme();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.home_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration());

        // Emptied before it is filled again, so rebuilding the view does not duplicate themes.
        libList.clear();
        initLayout();
        homeListAdapter = new HomeListAdapter(libList, getActivity(), this);
        recyclerView.setAdapter(homeListAdapter);

    }

    /**
     * The arrays are read in parallel by index and the loop runs over themes.length, so every
     * other array needs at least that many entries. A missing resource id becomes 0. The
     * TypedArrays are recycled once they have been read.
     */
    private void initLayout() {
        TypedArray pics = getResources().obtainTypedArray(R.array.home_item_image_res_array);
        String[] themes = getResources().getStringArray(R.array.home_themes);
        int[] colors = getResources().getIntArray(R.array.home_item_board_color_res_array);
        TypedArray drawables = getResources().obtainTypedArray(R.array.home_item_selector_res_array);
        int[] ids = getResources().getIntArray(R.array.home_item_id_res_array);
        for (int i = 0; i < themes.length; i++) {
            ThemeLib theme = new ThemeLib(pics.getResourceId(i, 0), themes[i], colors[i], drawables.getResourceId(i, 0), ids[i]);
            libList.add(theme);
        }
        pics.recycle();
        drawables.recycle();
    }

    @Override
    public void reloadLayoutWhenSyncUnlockTheme() {
        super.reloadLayoutWhenSyncUnlockTheme();
        // The adapter is null until onViewCreated has run, so a refresh before that is skipped.
        if (homeListAdapter != null) {
            homeListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Adds list_spacing above every row except the first. Example: the row at position 0 gets no
     * offset, and the row at position 1 gets list_spacing on top.
     */
    class DividerItemDecoration extends RecyclerView.ItemDecoration {
        public DividerItemDecoration() {
            super();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                return;
            }
            outRect.top = getResources().getDimensionPixelSize(R.dimen.list_spacing);
        }
    }
}
