package com.cyvetro.digiloom;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.fragment.ScanFragment;
import com.cyvetro.digiloom.fragment.SplashFragment;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.robotstandin.BluetoothHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the splash, then the scan screen with its greeting popup. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashGivesWayToScanScreenWithGreeting() {
        RuntimeEnvironment.setQualifiers("w731dp-h411dp-land");
        BluetoothHost.setUp(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver d = new AppDriver(a);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof SplashFragment);
        assertTrue(d.find("btn_next").size() == 1);
        d.run(1500);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof ScanFragment);
        assertTrue(d.find("btn_next").isEmpty() && d.find("btn_skip").isEmpty());
        assertTrue(d.texts().startsWith(a.getString(R.string.popup_welcome_content)));
        assertTrue(d.find("btn_yes_action").size() == 1 && d.find("btn_what_is_this_action").size() == 1);
    }

    @Test
    public void greetingPopupIsRecreatedAfterProcessDeath() {
        RuntimeEnvironment.setQualifiers("w731dp-h411dp-land");
        BluetoothHost.setUp(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        new AppDriver(first.get()).run(1500);
        Bundle state = new Bundle();
        first.pause().stop().saveInstanceState(state);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertTrue(second.getSupportFragmentManager().findFragmentByTag("DialogFragment_FLAG") instanceof PopupDialog);
    }

    @After
    public void freshStatics() {
        // The next launch starts with fresh statics, as MainActivity ends the process when destroyed.
        FragmentHelper.fragments.clear();
        PopupDialogUtil.instance = null;
    }
}
