/*
 * Lists themes in a vertical RecyclerView through AllThemePageListAdapter. The theme id from the
 * arguments picks either that one theme from DataManager or, when it is 0 or no arguments were
 * given, all themes in the order of the home_item_id_res_array resource from its second entry on.
 * Back clears the adapter and switches the content container to HomeFragment, each resume asks
 * IAPHelperTypeManager to check purchase state, and an unlock sync rebinds the rows.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.adapter.AllThemePageListAdapter;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperTypeManager;

public class ThemeListviewFragment extends DigiloomRobotBaseFragment {
    private static String THEME_ID_KEY = "THEME_TYPE";
    /**
     * Stays 0 when no arguments were set, which selects all-themes mode.
     */
    private int themeId = 0;

    private boolean isLoadeAllTheme;

    private TextView titleTextView;

    private RecyclerView recyclerView;
    AllThemePageListAdapter themePageListAdapter;

    public ThemeListviewFragment() {
        if(this.getFragmentActivity()!=null) {
            this.getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.setLayoutId(R.layout.fragment_theme_listview);
    }

    /**
     * The id goes into the arguments bundle, which the framework keeps when the fragment is
     * recreated, so onViewCreated reads it from there.
     */
    public static ThemeListviewFragment newInstance(int themeId) {
        Bundle args = new Bundle();
        ThemeListviewFragment fragment = new ThemeListviewFragment();
        args.putInt(THEME_ID_KEY, themeId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Themes themeInfo = null;
        if(getArguments()!=null) {
            themeId = getArguments().getInt(THEME_ID_KEY);

            themeInfo = DataManager.getInstance().getThemeById(themeId);
        }

        // Theme id 0 stands for all themes
        if(themeId==0) {
            isLoadeAllTheme = true;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.theme_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        if(isLoadeAllTheme) {
            //-- Exclude All theme
            if(DataManager.getInstance().getThemes().length>1) {
                // Resource entry 0 is skipped, so resource entry i fills slot i-1. Example:
                // resource ids [0, 4, 7] with themes of ids 0, 4 and 7 give slots holding theme 4,
                // then theme 7. A resource id that matches no theme leaves its slot null.
                Themes[] playingThemes = new Themes[DataManager.getInstance().getThemes().length-1];
                int[] themeIdsRes = getResources().getIntArray(R.array.home_item_id_res_array);
                for(int i=1; i<themeIdsRes.length; i++) {
                    for (int j = 0; j < DataManager.getInstance().getThemes().length; j++) {
                        if (themeIdsRes[i] == DataManager.getInstance().getThemes()[j].getThemeID()) {
                            playingThemes[i - 1] = DataManager.getInstance().getThemes()[j];
                            break;
                        }
                    }
                }

                // Lets the list size itself to its rows instead of a fixed size.
                layoutManager.setAutoMeasureEnabled(true);
                recyclerView.setHasFixedSize(false);

                themePageListAdapter = new AllThemePageListAdapter(getFragmentActivity(), playingThemes, this);
            }
        } else {
            // Wraps the one theme in a one-element array so the same adapter serves both modes.
            Themes[] theme = new Themes[1];
            theme[0] = themeInfo;
            themePageListAdapter = new AllThemePageListAdapter(getFragmentActivity(), theme, this);
        }

        // In all-themes mode with one theme or none, no adapter was created, so the list is given
        // null.
        recyclerView.setAdapter(themePageListAdapter);
    }

    @Override
    public void btnBackAction() {
        super.btnBackAction();
        Log.d("ThemeListAdapter", "Back action!!! " );
        // Drops the adapter before switching to HomeFragment so the list no longer refers to it.
        this.recyclerView.setAdapter(null);
        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new HomeFragment(), R.id.view_id_content, false);
    }

    @Override
    public void reloadLayoutWhenSyncUnlockTheme() {
        super.reloadLayoutWhenSyncUnlockTheme();
        // Rebinds the rows so newly unlocked themes are shown. With at most one theme loaded in
        // all-themes mode no adapter was created, so there is nothing to rebind.
        if (themePageListAdapter != null)
            themePageListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Same release of the adapter when the view is destroyed without the back action.
        this.recyclerView.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so purchases completed while the fragment was away are checked
        // again.
        IAPHelperTypeManager.getInstance().checkPurchaseState();
    }
}
