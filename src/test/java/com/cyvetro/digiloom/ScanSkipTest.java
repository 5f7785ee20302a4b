/*
 * Starts without a robot, opens the scanning screen and taps Skip, which must show the reconnect
 * hint and then reach home.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: Skip on the scanning screen goes home with the reconnect hint. */
@RunWith(RobolectricTestRunner.class)
public class ScanSkipTest {
    @Test
    public void skipGoesHome() {
        AppDriver d = AppDriver.start(null);
        d.tap("btn_yes_action", 0);
        d.tap("btn_ok_action", 0);
        d.tap("btn_skip", 0);
        // The reconnect hint shows first, before home appears.
        assertTrue(d.texts().startsWith(d.activity.getString(R.string.popup_reconnect)));
        assertTrue(d.runUntil(3000, () -> !d.find("home_list").isEmpty()));
        assertTrue(d.find("btn_skip").isEmpty());
    }
}
