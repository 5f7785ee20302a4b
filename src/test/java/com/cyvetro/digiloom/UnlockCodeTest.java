package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.utils.ThemeManager;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Unlocking Rock Diva by code with the robot connected. The catalogue ships no codes, so every typed
 * code is refused; the unlock after a match is tried with a code that this test alone sets in memory.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockCodeTest {

    /**
     * With done set, the keyboard's done action submits instead of the Yes button, so both paths
     * are covered; either way the code box must close.
     */
    private static void enterCode(AppDriver app, String code, boolean done) {
        app.tap("btn_theme_enter_code", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("enter_code_edittext").isEmpty()));
        app.type("enter_code_edittext", code);
        if (done) {
            app.done("enter_code_edittext");
        } else {
            app.tap("btn_yes_action", 0);
        }
        assertTrue(app.runUntil(3000, () -> app.find("enter_code_edittext").isEmpty()));
    }

    private static void assertPopupThenOk(AppDriver app, int text) {
        String expected = app.activity.getString(text);
        assertTrue(app.texts(), app.runUntil(3000, () -> app.texts().contains(expected)));
        app.tap("btn_ok_action", 0);
    }

    @Test
    public void onlyTheRightCodeUnlocksAndTellsTheRobot() {
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        app.run(1500);
        // Taps OK at most three times and stops as soon as no OK button is left, so any number of
        // start popups up to three is cleared.
        for (int i = 0; i < 3 && !app.find("btn_ok_action").isEmpty(); i++) {
            app.tap("btn_ok_action", 0);
        }
        RecyclerView home = (RecyclerView) app.view("home_list", 0);
        // The view holder exists only after the list has scrolled and laid out, hence the short
        // run before looking it up.
        home.scrollToPosition(3);
        app.run(100);
        home.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.home_theme_action_btn).performClick();
        assertTrue(app.runUntil(3000, () -> !app.find("theme_lock_popup").isEmpty()));

        String[] refused = {"WRONG", "", "ROCKDIVA"};
        for (int i = 0; i < refused.length; i++) {
            // Only the first code, i == 0, is submitted through done.
            enterCode(app, refused[i], i == 0);
            assertPopupThenOk(app, R.string.unlock_code_incorrent_content);
        }
        app.run(500);
        // After three refusals the lock popup must still be open.
        assertFalse(app.find("theme_lock_popup").isEmpty());
        assertFalse(ThemeManager.getInstance().checkIsThemeUnlock(app.activity, 4));
        assertEquals(0x10, robot.getThemeUnlockBits()[0]);

        // The code is set in memory only, so this match exists just for this run.
        DataManager.getInstance().getThemeById(4).setThemeCode("TEST-ONLY");
        enterCode(app, "TEST-ONLY", false);
        assertPopupThenOk(app, R.string.theme_unlocked_content);
        assertTrue(app.find("theme_lock_popup").isEmpty());
        assertTrue(ThemeManager.getInstance().checkIsThemeUnlock(app.activity, 4));
        // Polled, because the robot's unlock byte may change after the popup shows.
        assertTrue(app.runUntil(3000, () -> robot.getThemeUnlockBits()[0] == 0x18));
        // Its patterns now open.
        BrowseThemesTest.pattern(BrowseThemesTest.page(app, 0), 1).performClick();
        assertTrue(app.runUntil(10000, () -> !BrowseThemesTest.bandIcons(app).isEmpty()));
        // The opened pattern's band icons must match these ids, in this order.
        assertEquals(List.of(105, 204, 204, 105, 102), BrowseThemesTest.bandIcons(app));
    }
}
