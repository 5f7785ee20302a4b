/*
 * Skips the greeting, opens Settings and picks each language in turn from the list. Each time it
 * checks the button's language name and the translated version label, then returns home to find
 * the Starter Kit in Chinese.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The language list in Settings: each language changes the screens' text, home's too. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static void choose(AppDriver app, int position, String name, String version) {
        app.tap("setting_selectLanguageBtn", 0);
        // The list order is English, French, Spanish, Chinese, matching the positions below.
        app.tap("cell_langTitleTxtView", position);
        app.run(300);
        assertEquals(name, ((TextView) app.view("setting_selectLanguageBtn", 0)).getText().toString());
        // Only the translated prefix changes; the version number after it stays 1.0.14.
        assertEquals(version + ": 1.0.14", ((TextView) app.view("version", 0)).getText().toString());
    }

    @Test
    public void switchesScreensText() {
        AppDriver app = AppDriver.start(null);
        assertTrue(app.runUntil(5000, () -> !app.find("btn_no_action").isEmpty()));
        // No on the greeting popup leads to home without a robot.
        app.tap("btn_no_action", 0);
        assertTrue(app.runUntil(5000, () -> !app.find("home_list").isEmpty()));
        app.tap("btn_setting", 0);

        choose(app, 1, "Français", "Version de l'appli");
        choose(app, 2, "Español", "Versión de la app");
        choose(app, 0, "English", "App version");
        choose(app, 3, "中文", "应用版本");
        app.tap("btn_back", 0);
        // The screen text is the failure message, so a miss shows what home did say.
        assertTrue(app.texts(), app.texts().contains("入门套装"));
    }
}
