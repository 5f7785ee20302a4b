/*
 * Runs the connect flow from the how-to-connect popup through the scanning screen to home, with a
 * DigiloomDevice in range. Success is checked in three places: the player's robot address, the
 * device's own connected flag, and the scanning screen's Skip button being gone.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: how-to-connect OK starts the scan, the robot found is connected and home follows. */
@RunWith(RobolectricTestRunner.class)
public class ScanConnectTest {
    @Test
    public void okScansConnectsFirstRobotAndGoesHome() {
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver d = AppDriver.start(robot);
        // Accepting the connect offer shows the how-to-connect popup, and its OK starts the scan.
        d.tap("btn_yes_action", 0);
        assertTrue(d.texts().startsWith(d.activity.getString(R.string.popup_how_to_connect_content)));
        d.tap("btn_ok_action", 0);
        // Exactly one Skip button shows that the scanning screen is up.
        assertEquals(1, d.find("btn_skip").size());
        assertTrue(d.runUntil(15000, () -> !d.find("home_list").isEmpty()));
        DigiloomRobot player = DigiloomPlayer.getInstance().getPlayerDigiloom();
        // The app's player must hold the robot at the device's address, not just any connection.
        assertEquals(DigiloomDevice.ADDRESS, player.getBluetoothDevice().getAddress());
        assertTrue(robot.isConnected());
        assertTrue(d.find("btn_skip").isEmpty());
    }
}
