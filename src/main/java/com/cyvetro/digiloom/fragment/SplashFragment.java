/*
 * Shows the splash layout for one second, then applies the saved locale again and replaces the
 * content container's fragment with a new ScanFragment; the next button's click handler does
 * nothing.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.LangUtils;
import com.cyvetro.digiloom.utils.Settings;

public class SplashFragment extends DigiloomRobotBaseFragment {
    private DimmableButton btnNext;
    public SplashFragment() {
        if(this.getFragmentActivity()!=null) {
            this.getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.setLayoutId(R.layout.fragment_splash);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The Handler is created in onViewCreated, so the Runnable runs on that thread's looper
        // after 1000 ms. The locale is stored and applied before ScanFragment is created, so the
        // next screen is built in that language.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String currentLoc = Settings.getLocale(getFragmentActivity());
                Settings.setLocale(getFragmentActivity(), currentLoc);
                LangUtils.ApplyLangChanged(getFragmentActivity());
                // Removes whatever fragment holds the content container, then switches it to
                // ScanFragment.
                FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new ScanFragment(), R.id.view_id_content, false);
            }
        }, 1000);
    }
}
