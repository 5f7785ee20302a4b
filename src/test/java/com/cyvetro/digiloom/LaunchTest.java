/*
 * Launches MainActivity on a landscape phone-sized configuration and follows it from the splash to
 * the scan screen with its greeting popup. A second case checks that the popup is recreated when
 * the activity is rebuilt after process death. Statics are reset first, as for a fresh launch.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertTrue;

import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.fragment.ScanFragment;
import com.cyvetro.digiloom.fragment.SplashFragment;
import com.cyvetro.robotstandin.BluetoothHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the splash, then the scan screen with its greeting popup. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void freshLaunch() throws Exception {
        FirmwareUpdateTest.freshStatics();
    }

    @Test
    public void splashGivesWayToScanScreenWithGreeting() {
        // Sets a 731x411 dp landscape configuration before the activity is built, so the layouts
        // load for that size.
        RuntimeEnvironment.setQualifiers("w731dp-h411dp-land");
        // Sets up the Bluetooth host before launch, since the case builds MainActivity itself
        // rather than through AppDriver.start.
        BluetoothHost.setUp(RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver d = new AppDriver(a);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof SplashFragment);
        assertTrue(d.find("btn_next").size() == 1);
        // 1.5 s of looper time is enough for the splash to hand over to scan.
        d.run(1500);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof ScanFragment);
        assertTrue(d.find("btn_next").isEmpty() && d.find("btn_skip").isEmpty());
        assertTrue(d.texts().startsWith(a.getString(R.string.popup_welcome_content)));
        // The greeting offers exactly one Yes and one What-is-this button.
        assertTrue(d.find("btn_yes_action").size() == 1 && d.find("btn_what_is_this_action").size() == 1);
    }

    @Test
    public void greetingPopupIsRecreatedAfterProcessDeath() {
        AppDriver rebuilt = AboutTest.rebuiltAfterProcessDeath(AppDriver.start(null));
        // The popup is found by its fragment tag in the rebuilt activity.
        assertTrue(((MainActivity) rebuilt.activity).getSupportFragmentManager().findFragmentByTag("DialogFragment_FLAG") instanceof PopupDialog);
    }
}
