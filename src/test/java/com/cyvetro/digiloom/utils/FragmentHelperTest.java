package com.cyvetro.digiloom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvetro.digiloom.MainActivity;
import com.cyvetro.digiloom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Screen changes in MainActivity's containers as the app makes them: remove then switch, an
 * overlay over the content, the top bar's back, and the back stack cleared before a new content.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHelperTest {

    /** Notes how many fragments were placed when its view was made, as PatternViewFragment reads it. */
    public static class ScreenFragment extends Fragment {
        int placedAtCreateView = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            placedAtCreateView = FragmentHelper.fragments.size();
            return new View(getContext());
        }
    }

    @Test
    public void contentOverlayBackAndClear() {
        FragmentHelper.fragments.clear();
        // MainActivity is never destroyed: its onDestroy ends the process.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();

        ScreenFragment home = new ScreenFragment();
        FragmentHelper.removeFragment(fm, R.id.view_id_content);
        FragmentHelper.switchFragment(fm, home, R.id.view_id_content, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, home.placedAtCreateView);
        assertSame(home, fm.findFragmentById(R.id.view_id_content));
        assertSame(home, FragmentHelper.getCurrentFragment());

        ScreenFragment settings = new ScreenFragment();
        FragmentHelper.removeFragment(fm, R.id.view_id_overlay);
        FragmentHelper.switchFragment(fm, settings, R.id.view_id_overlay, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2, settings.placedAtCreateView);
        assertSame(settings, FragmentHelper.getCurrentFragment());
        assertEquals(1, fm.getBackStackEntryCount());

        // The top bar's back: the overlay goes and the content below is current again.
        FragmentHelper.removeFragment(fm, R.id.view_id_overlay);
        assertSame(home, FragmentHelper.getCurrentFragment());
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isAdded());
        assertTrue(home.isAdded());

        // A robot in DFU mode: the back stack is cleared and the content replaced.
        ScreenFragment tutorial = new ScreenFragment();
        FragmentHelper.removeFragment(fm, R.id.view_id_overlay);
        FragmentHelper.switchFragment(fm, tutorial, R.id.view_id_overlay, true);
        ShadowLooper.idleMainLooper();
        ScreenFragment bootloader = new ScreenFragment();
        FragmentHelper.clearAllBackStackFragments(fm);
        FragmentHelper.removeFragment(fm, R.id.view_id_content);
        FragmentHelper.switchFragment(fm, bootloader, R.id.view_id_content, false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, bootloader.placedAtCreateView);
        assertEquals(0, fm.getBackStackEntryCount());
        assertFalse(tutorial.isAdded());
        assertFalse(home.isAdded());
        assertSame(bootloader, fm.findFragmentById(R.id.view_id_content));
        assertSame(bootloader, FragmentHelper.getCurrentFragment());
    }
}
