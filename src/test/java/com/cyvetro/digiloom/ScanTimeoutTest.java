/*
 * Without a robot, runs the scan to its timeout popup twice. On the scan screen the popup's cancel
 * leads home through the reconnect hint. On home, Retry scans again and connects a robot powered
 * on after the timeout.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertTrue;

import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2: no robot in 30 s gives the timeout popup. On the scan screen its cancel button goes home;
 * on home, Retry scans again and connects the robot switched on meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTimeoutTest {
    /**
     * startsWith requires the popup's text to be the first on screen, not just present somewhere.
     */
    private static boolean shows(AppDriver d, int text, long ms) {
        return d.runUntil(ms, () -> d.texts().startsWith(d.activity.getString(text)));
    }

    @Test
    public void noRobotTimesOutThenCancelAndRetry() {
        AppDriver d = AppDriver.start(null);
        d.tap("btn_yes_action", 0);
        d.tap("btn_ok_action", 0);
        // The wait is longer than the 30 s scan timeout, so the popup must appear within it.
        assertTrue(shows(d, R.string.popup_connection_timeout, 40000));
        String texts = d.texts();
        assertTrue(texts.contains(d.activity.getString(R.string.popup_connection_retry_btn)));
        assertTrue(texts.contains(d.activity.getString(R.string.popup_connection_help_btn)));
        assertTrue(texts.contains(d.activity.getString(R.string.popup_troubleshoot)));
        // The no-action button is the popup's cancel.
        d.tap("btn_no_action", 0);
        assertTrue(shows(d, R.string.popup_reconnect, 1000));
        assertTrue(d.runUntil(3000, () -> !d.find("home_list").isEmpty()));

        // From home, the heart button and OK start a second scan with no robot present.
        d.tap("btn_heart", 0);
        d.tap("btn_ok_action", 0);
        assertTrue(shows(d, R.string.popup_connection_timeout, 40000));
        DigiloomDevice robot = new DigiloomDevice();
        // Powered on only after the timeout, so the earlier scan could not have found it, and it
        // stays unconnected until Retry.
        robot.powerOn();
        d.run(1000);
        assertTrue(!robot.isConnected());
        // The yes-action button is Retry, which starts a new scan that now finds the robot.
        d.tap("btn_yes_action", 0);
        assertTrue(shows(d, R.string.connect_digiloom, 1000));
        assertTrue(d.runUntil(15000, () -> DigiloomPlayer.getInstance().getPlayerDigiloom() != null));
        d.run(2000);
        // The connecting text must be gone once the robot is connected, so the screen does not
        // stay stuck on it.
        assertTrue(robot.isConnected() && !d.texts().startsWith(d.activity.getString(R.string.connect_digiloom)));
    }
}
