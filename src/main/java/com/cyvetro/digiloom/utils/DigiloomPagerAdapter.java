package com.cyvetro.digiloom.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * getItem returns the very page passed in, so a caller can cast it and work on the page shown.
 */
public class DigiloomPagerAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;

    public DigiloomPagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
