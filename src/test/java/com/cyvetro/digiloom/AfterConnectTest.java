/*
 * Runs the app through three connections to one DigiloomDevice, reconnecting with the heart button
 * and a confirm tap between them. Before the first, theme key "5" is saved locally as unlocked and
 * the robot's unlock bits start at 0x18. Each connection is judged by which popup appears first,
 * by the FirstFwUpdate counter, by the theme state on both sides and by the home screen's lock
 * icons.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.ThemeManager;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Job 4: three connections of an outdated robot. A low battery stops the unlock sync, the second
 * syncs the unlocked themes both ways, the third check prompts the firmware update.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterConnectTest {
    private static boolean popup(AppDriver d, int text) {
        // A popup counts as shown only when the screen text starts with its string, waiting up to
        // 8 seconds.
        return d.runUntil(8000, () -> d.texts().startsWith(d.activity.getString(text)));
    }

    private static void reconnect(AppDriver d) {
        d.tap("btn_heart", 0);
        d.tap("btn_yes_action", 0);
        // Gives the disconnect 1.5 seconds to finish before connecting again.
        d.run(1500);
        assertTrue(d.connect());
    }

    @Test
    public void versionCheckLowBatteryAndUnlockSync() {
        Context c = RuntimeEnvironment.getApplication();
        HashMap<String, String> unlocked = new HashMap<>();
        unlocked.put("5", "5");
        Settings.setHashmap(c, "UNLOCK_THEME", unlocked);
        DigiloomDevice robot = new DigiloomDevice();
        robot.setSoftwareVersion("V0.22+BL0.4");
        robot.setBatteryLevel(20);
        robot.setThemeUnlockBits((byte) 0x18, (byte) 0, (byte) 0, (byte) 0);
        AppDriver d = AppDriver.start(robot);
        assertTrue(d.connect());
        assertTrue(popup(d, R.string.popup_low_battery_content));
        assertEquals(1, Settings.getInteger(c, "FirstFwUpdate"));
        // With the battery at 20 the sync does not run, so theme 4 stays locked and two lock icons
        // remain on the home screen.
        assertFalse(ThemeManager.getInstance().checkIsThemeUnlock(c, 4));
        assertEquals(2, d.find("home_lock_img").size());

        robot.setBatteryLevel(100);
        reconnect(d);
        assertTrue(popup(d, R.string.popup_new_themelist_unlock));
        // The robot's first byte goes from 0x18 to 0x1C, gaining bit 0x04 from the app.
        assertTrue(d.runUntil(3000, () -> robot.getThemeUnlockBits()[0] == 0x1C));
        assertTrue(ThemeManager.getInstance().checkIsThemeUnlock(c, 4));
        d.tap("btn_ok_action", 0);
        assertEquals(0, d.find("home_lock_img").size());
        // The counter goes from 1 to 2, and the third connection brings up the firmware update
        // prompt.
        assertEquals(2, Settings.getInteger(c, "FirstFwUpdate"));

        reconnect(d);
        assertTrue(popup(d, R.string.popup_firmware_update));
    }
}
