package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weaving a new band: start popup, install mode, markers following the robot, jam, finish, coach marks, quit. */
@RunWith(RobolectricTestRunner.class)
public class WeaveTest {
    /**
     * Set in the test so that the shows and marker helpers can reach it.
     */
    private AppDriver app;

    private boolean shows(int id) {
        return app.texts().contains(app.activity.getString(id));
    }

    /**
     * Depends on the marker being the last child added to layout_band.
     */
    private float marker() {
        ViewGroup band = (ViewGroup) app.view("layout_band", 0);
        return band.getChildAt(band.getChildCount() - 1).getX();
    }

    @Test
    public void weaveFromInstallToFinishThenQuit() {
        DigiloomDevice robot = new DigiloomDevice();
        app = MakeDigibandTest.createWithRobot(robot);
        app.tap("btn_make_digiband", 0);
        assertTrue(app.runUntil(5000, () -> !app.find("makedigiloom_yesBtn").isEmpty()));
        assertTrue(shows(R.string.coach_mark_1));

        app.tap("makedigiloom_yesBtn", 0);
        assertTrue(app.find("makedigiloom_popupLayout").isEmpty());
        // Answering yes must set the robot's start position to 3.
        assertEquals(3, robot.getStartPosition());
        // One step then a button press ends install mode.
        robot.weavingStep();
        robot.pressButton();
        app.run(300);
        assertTrue(shows(R.string.install_mode_finish));
        assertTrue(shows(R.string.coach_mark_4));
        app.tap("btn_ok_action", 0);

        float start = marker();
        // Each 200 ms run lets the screen catch up with one robot step.
        for (int i = 0; i < 4; i++) {
            robot.weavingStep();
            app.run(200);
        }
        // Only checks that the marker moved right, not by how much.
        assertTrue(marker() > start);
        assertTrue(shows(R.string.coach_mark_3));

        robot.jam();
        app.run(300);
        assertTrue(shows(R.string.popup_motor_jam_content));
        app.tap("btn_ok_action", 0);

        for (int i = 0; i < 3; i++) {
            robot.weavingStep();
            app.run(200);
        }
        // A button press followed by a step brings the repeat-line popup.
        robot.pressButton();
        robot.weavingStep();
        app.run(300);
        assertTrue(shows(R.string.popup_repeat_line_content));
        app.tap("btn_ok_action", 0);
        assertTrue(shows(R.string.coach_mark_9));
        // One pass through setup and weaving saves each coach-mark counter as 1.
        assertEquals(1, Settings.getInteger(app.activity, "CoachMarkHowToSetupCount1"));
        assertEquals(1, Settings.getInteger(app.activity, "CoachMarkBasicWeave1"));

        app.tap("btn_back", 0);
        assertTrue(shows(R.string.popup_quit_createpage_content));
        app.tap("btn_yes_action", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("btn_make_digiband").isEmpty()));
        // Quitting returns to the home screen, where the band text box is still present.
        assertFalse(app.find("layout_band_textbox").isEmpty());
    }
}
