/*
 * From home with no robot, opens Create and taps Make Digiband. The no-robot popup must appear,
 * and after OK the app stays on the design screen without opening weaving.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Make Digiband without a robot: the no-robot popup, and the weaving screen stays closed. */
@RunWith(RobolectricTestRunner.class)
public class MakeDigibandNoRobotTest {

    @Test
    public void noRobotShowsPopupAndStaysOnDesign() {
        AppDriver app = HomeTest.startAtHome();
        app.tap("create", 0);
        // Waits for the design screen to finish opening.
        app.run(2500);
        app.tap("btn_make_digiband", 0);
        assertTrue(app.texts().contains(app.activity.getString(R.string.popup_no_digiloom_connected_content)));
        app.tap("btn_ok_action", 0);
        app.run(1000);
        // No install-mode button means the weaving screen did not open.
        assertTrue(app.find("btn_install_mode").isEmpty());
        assertTrue(!app.find("btn_make_digiband").isEmpty());
    }
}
