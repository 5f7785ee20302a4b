/*
 * Drives the heart button on home through a full cycle with a test robot. The heart's icon is read
 * by its source drawable resource, and the scan screen is recognised by its fragment and greeting
 * text. The case connects, checks the green heart, disconnects with Yes, then reconnects and
 * powers the robot off to check that the app goes back to scan.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.cyvetro.digiloom.fragment.ScanFragment;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the heart connects from home and disconnects on Yes; a lost robot sends the app to scan. */
@RunWith(RobolectricTestRunner.class)
public class HeartTest {
    private static int heart(AppDriver d) {
        // Robolectric records the resource id a drawable was loaded from, so the heart's state is
        // compared by resource rather than by pixels.
        return shadowOf(((ImageView) d.view("btn_heart", 0)).getDrawable()).getCreatedFromResId();
    }

    private static boolean onScanScreen(AppDriver d) {
        // The scan screen counts only when ScanFragment fills the content container and the
        // welcome popup's text comes first on screen.
        return ((MainActivity) d.activity).getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof ScanFragment
                && d.texts().startsWith(d.activity.getString(R.string.popup_welcome_content));
    }

    @Test
    public void heartConnectsAndDisconnectsAndLostRobotGoesToScan() {
        DigiloomDevice robot = new DigiloomDevice();
        // Every unlock byte is zero, so this robot unlocks no theme on connecting.
        robot.setThemeUnlockBits((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        AppDriver d = AppDriver.start(robot);
        assertTrue(d.skipToHome());
        assertEquals(R.drawable.connect_heart, heart(d));
        d.tap("btn_heart", 0);
        assertTrue(d.texts().startsWith(d.activity.getString(R.string.popup_how_to_connect_content)));
        d.tap("btn_ok_action", 0);
        assertTrue(d.texts().startsWith(d.activity.getString(R.string.connect_digiloom)));
        // Waits until the player holds the connected robot.
        assertTrue(d.runUntil(15000, () -> DigiloomPlayer.getInstance().getPlayerDigiloom() != null));
        // Gives the heart time to turn green and the connect popup time to close.
        d.run(2000);
        assertEquals(R.drawable.heart_green, heart(d));
        assertTrue(d.find("popup_content").isEmpty());
        d.tap("btn_heart", 0);
        assertTrue(d.texts().startsWith(d.activity.getString(R.string.popup_disconnect_content)));
        d.tap("btn_yes_action", 0);
        // Yes both shows the scan screen and ends the robot's connection.
        assertTrue(d.runUntil(3000, () -> onScanScreen(d) && !robot.isConnected()));
        assertNull(DigiloomPlayer.getInstance().getPlayerDigiloom());
        assertTrue(d.connect());
        // The connected robot is lost, rather than disconnected by the user.
        robot.powerOff();
        assertTrue(d.runUntil(5000, () -> onScanScreen(d)));
        assertNull(DigiloomPlayer.getInstance().getPlayerDigiloom());
        // Home's list is gone, so the app left home rather than only changing the heart.
        assertTrue(d.find("home_list").isEmpty());
    }
}
