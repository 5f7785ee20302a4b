/*
 * Connects a robot with a set battery level and firmware string, and checks that Settings shows
 * both. It then flips the sound and coach-mark toggles twice, across a leave and reopen of
 * Settings. After each round, the stored Settings values and SimpleAudioPlayer's flag must agree.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings with a robot: its firmware version and battery shown, the sound and tips toggles kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsRobotAndKeepsToggles() {
        DigiloomDevice robot = new DigiloomDevice();
        // Set before start, so the robot reports these values when it connects.
        robot.setBatteryLevel(55);
        robot.setSoftwareVersion("V0.23+BL0.3");
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        app.tap("btn_setting", 0);
        // The firmware part is the robot's version string unchanged.
        assertEquals("App version: 1.0.14 Firmware version: V0.23+BL0.3", ((TextView) app.view("version", 0)).getText().toString());
        assertEquals("55%", ((TextView) app.view("setting_percentageValueTxtView", 0)).getText().toString());
        // The update button is enabled while a robot is connected.
        assertTrue(app.view("setting_updateFirmwareBtn", 0).isEnabled());

        app.tap("setting_soundEffectBtn", 0);
        app.tap("setting_coachMarkBtn", 0);
        // One tap turns each toggle off, so both start on. Sound is stored and also applied to the
        // player at once.
        assertFalse(Settings.getBoolean(app.activity, "SoundEffect"));
        assertFalse(SimpleAudioPlayer.getInstance().isEnablePlaySound());
        assertFalse(Settings.getBoolean(app.activity, "coachMark"));

        // Reopening Settings rebuilds the screen from stored values, so the second taps must turn
        // both back on.
        app.tap("btn_back", 0);
        app.tap("btn_setting", 0);
        app.tap("setting_soundEffectBtn", 0);
        app.tap("setting_coachMarkBtn", 0);
        assertTrue(Settings.getBoolean(app.activity, "SoundEffect"));
        assertTrue(SimpleAudioPlayer.getInstance().isEnablePlaySound());
        assertTrue(Settings.getBoolean(app.activity, "coachMark"));
    }
}
