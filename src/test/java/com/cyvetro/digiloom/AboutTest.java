package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.cyvetro.digiloom.utils.VideoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** About: the website and privacy links open in the web view, the teaser plays the about video. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static String lastUrl(AppDriver app) {
        List<View> web = app.find("viewWeb");
        return shadowOf((WebView) web.get(web.size() - 1)).getLastLoadedUrl();
    }

    @Test
    public void linksAndTeaser() throws Exception {
        TutorialVideoServer server = new TutorialVideoServer();
        System.setProperty(TutorialVideoServer.URL_PROPERTY, server.start());
        try {
            AppDriver app = AppDriver.start(null);
            assertTrue(app.runUntil(5000, () -> !app.find("btn_no_action").isEmpty()));
            app.tap("btn_no_action", 0);
            assertTrue(app.runUntil(5000, () -> VideoUtil.getInstance().synchronizedLoadingStatus(false)));
            app.tap("btn_about", 0);

            app.tap("text_link_learn", 0);
            assertEquals("https://toymaker.example/product", lastUrl(app));
            app.tap("text_privacy", 0);
            assertEquals("https://toymaker.example/information/privacy", lastUrl(app));

            app.tap("text_link_teaser", 0);
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(YoutubePlayer.class.getName(), started.getComponent().getClassName());
            assertEquals("DLat01en000", YoutubePlayer.youtube_url);
        } finally {
            System.clearProperty(TutorialVideoServer.URL_PROPERTY);
            server.shutdown();
        }
    }
}
