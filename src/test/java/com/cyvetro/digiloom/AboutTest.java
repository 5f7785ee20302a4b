/*
 * Drives MainActivity through AppDriver to the About screen, once on a first launch and once after
 * a simulated process death. The first launch needs the tutorial video server, whose address
 * reaches the app through a system property. Link taps are checked through the last WebView's
 * loaded URL, and the teaser through the next started activity.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.VideoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** About: the website and privacy links open in the web view, the teaser plays the about video. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void freshLaunch() throws Exception {
        // Resets the app's static state so each test starts like a fresh install.
        FirmwareUpdateTest.freshStatics();
    }

    private static String lastUrl(AppDriver app) {
        List<View> web = app.find("viewWeb");
        // Takes the last WebView found, so when several exist the check reads the most recently
        // added one.
        return shadowOf((WebView) web.get(web.size() - 1)).getLastLoadedUrl();
    }

    /**
     * The system keeps the shown activity's state, the process dies, and a new MainActivity is
     * built from that state. FragmentHelper's list dies with the process; the old activity is left
     * alone, since destroying it ends the JVM.
     */
    static AppDriver rebuiltAfterProcessDeath(AppDriver app) {
        Bundle state = new Bundle();
        // Calls the framework's save step directly to fill the bundle a real process death would
        // keep.
        ReflectionHelpers.callInstanceMethod(Activity.class, app.activity, "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
        FragmentHelper.fragments.clear();
        AppDriver rebuilt = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup(state).get());
        // Lets the rebuilt activity settle for 500 ms before the caller taps anything.
        rebuilt.run(500);
        return rebuilt;
    }

    @Test
    public void linksAndTeaser() throws Exception {
        TutorialVideoServer server = new TutorialVideoServer();
        // The property is set before the app starts and cleared in finally, so later tests do not
        // inherit the server address.
        System.setProperty(TutorialVideoServer.URL_PROPERTY, server.start());
        try {
            AppDriver app = AppDriver.start(null);
            // The first-launch prompt must be on screen before its no button can be tapped.
            assertTrue(app.runUntil(5000, () -> !app.find("btn_no_action").isEmpty()));
            app.tap("btn_no_action", 0);
            // About is opened only once the video loading status reports done.
            assertTrue(app.runUntil(5000, () -> VideoUtil.getInstance().synchronizedLoadingStatus(false)));
            app.tap("btn_about", 0);

            app.tap("text_link_learn", 0);
            assertEquals("https://toymaker.example/product", lastUrl(app));
            app.tap("text_privacy", 0);
            assertEquals("https://toymaker.example/information/privacy", lastUrl(app));

            app.tap("text_link_teaser", 0);
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(YoutubePlayer.class.getName(), started.getComponent().getClassName());
            // The teaser sets the player's static video id before the player activity starts.
            assertEquals("DLat01en000", YoutubePlayer.youtube_url);
        } finally {
            System.clearProperty(TutorialVideoServer.URL_PROPERTY);
            server.shutdown();
        }
    }

    @Test
    public void aboutRebuiltAfterProcessDeathOpensItsLinks() {
        AppDriver app = HomeTest.startAtHome();
        app.tap("btn_about", 0);
        AppDriver rebuilt = rebuiltAfterProcessDeath(app);
        rebuilt.tap("text_privacy", 0);
        // The rebuilt About screen handles its privacy link just as the original did.
        assertEquals("https://toymaker.example/information/privacy", lastUrl(rebuilt));
    }
}
