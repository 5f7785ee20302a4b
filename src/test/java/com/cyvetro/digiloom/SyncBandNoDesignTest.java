package com.cyvetro.digiloom;

import static org.junit.Assert.assertTrue;

import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A band on the robot without its design file: Yes on the sync prompt ends in the sync error popup. */
@RunWith(RobolectricTestRunner.class)
public class SyncBandNoDesignTest {

    @Test
    public void missingDesignShowsSyncError() {
        DigiloomDevice robot = new DigiloomDevice();
        robot.setStoredBand(new byte[189], new byte[0], 6);
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        assertTrue(app.runUntil(5000, () -> !app.find("btn_ok_action").isEmpty()));
        app.tap("btn_ok_action", 0);
        assertTrue(app.runUntil(5000, () -> !app.find("btn_yes_action").isEmpty()));
        app.tap("btn_yes_action", 0);
        assertTrue(app.runUntil(3000, () -> app.texts().contains(app.activity.getString(R.string.popup_sync_data_error_content))));
        assertTrue(app.find("btn_install_mode").isEmpty());
    }
}
