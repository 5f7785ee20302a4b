/*
 * Checks the tutorial screen against a local TutorialVideoServer, whose address reaches the app
 * through a system property set before each test and cleared after. Tests start at home, wait for
 * VideoUtil to finish loading, open the tutorial list and read titles from the video_title views.
 * Playback is checked through the intent that starts YoutubePlayer and through the URL last loaded
 * into a WebView found by walking the view tree. Other tests stop the server, point the URL at a
 * missing file, or serve an empty list first, to reach the error and reload paths.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvetro.digiloom.model.VideoTutorial;
import com.cyvetro.digiloom.utils.VideoUtil;
import com.cyvetro.digiloom.utils.WebsiteViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The tutorial screen: the video list served by the replacement server, the bundled Chinese list,
 * and the error popup when the server is down.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own server.
     */
    private final TutorialVideoServer server = new TutorialVideoServer();

    @Before
    public void serve() throws Exception {
        // A launch starts with a fresh video list: MainActivity ends the process when destroyed.
        Field instance = VideoUtil.class.getDeclaredField("instance");
        // The static field is not public, so reflection opens it; clearing it drops any list a
        // previous test loaded.
        instance.setAccessible(true);
        instance.set(null, null);
        // server.start() gives the address the app reads from this property; it must be set before
        // the app launches.
        System.setProperty(TutorialVideoServer.URL_PROPERTY, server.start());
    }

    @After
    public void stop() throws Exception {
        // Cleared before shutdown so no later test inherits the address of a stopped server.
        System.clearProperty(TutorialVideoServer.URL_PROPERTY);
        server.shutdown();
    }

    /**
     * Titles in the order the video_title views are found.
     */
    private static List<String> titles(AppDriver app) {
        List<String> titles = new ArrayList<>();
        for (View v : app.find("video_title")) {
            titles.add(((TextView) v).getText().toString());
        }
        return titles;
    }

    /**
     * Depth-first walk collecting every WebView under v; it does not descend into a WebView's own
     * children.
     */
    private static void collectWebViews(View v, List<WebView> found) {
        if (v instanceof WebView) {
            found.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectWebViews(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    @Test
    public void servedVideosPlayInYoutubePlayer() {
        AppDriver app = PurchaseTest.startAtHome();
        // Waits for synchronizedLoadingStatus(false) to hold before opening the list, so the
        // titles below are read without further waiting.
        assertTrue(app.runUntil(5000, () -> VideoUtil.getInstance().synchronizedLoadingStatus(false)));
        app.tap("btn_tutorial", 0);
        assertEquals(List.of("Tutorial 1", "Tutorial 2", "Tutorial 3"), titles(app));

        // Index 1 is the second play button, so the expected id is that of the second served
        // video.
        app.tap("btn_play", 1);
        // Robolectric records started activities instead of launching them, so the player is built
        // by hand from this intent next.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(YoutubePlayer.class.getName(), started.getComponent().getClassName());
        assertEquals("DLtu02en000", YoutubePlayer.youtube_url);
        assertTrue(VideoUtil.isPlayYoutubeVideo);

        // setup() runs the player through create, start and resume; destroying it afterwards is
        // what must clear isPlayYoutubeVideo.
        ActivityController<YoutubePlayer> player = Robolectric.buildActivity(YoutubePlayer.class, started).setup();
        List<WebView> web = new ArrayList<>();
        collectWebViews(player.get().getWindow().getDecorView(), web);
        // The first WebView in the player's tree must load the embed path followed by the video
        // id.
        assertEquals("https://www.youtube.com/embed/DLtu02en000", shadowOf(web.get(0)).getLastLoadedUrl());
        player.pause().stop().destroy();
        assertFalse(VideoUtil.isPlayYoutubeVideo);
    }

    @Test
    public void chineseListPlaysInWebView() {
        AppDriver app = PurchaseTest.startAtHome();
        app.tap("btn_setting", 0);
        app.tap("setting_selectLanguageBtn", 0);
        // Index 3 of the language list is picked; the titles that follow come from the bundled
        // Chinese list rather than the server.
        app.tap("cell_langTitleTxtView", 3);
        app.tap("btn_back", 0);
        app.tap("btn_tutorial", 0);
        assertEquals(List.of("教程 1", "教程 2", "教程 3"), titles(app));

        // In this language the play button loads a page into a WebView inside the activity instead
        // of starting YoutubePlayer.
        app.tap("btn_play", 0);
        List<WebView> web = new ArrayList<>();
        collectWebViews(app.activity.getWindow().getDecorView(), web);
        assertEquals("https://video.example.cn/digiloom/tu01.html", shadowOf(web.get(0)).getLastLoadedUrl());

        // What every screen does when it resumes: the shown page stays.
        WebsiteViewHelper.shareInstance().resume();
        // The tree is walked again from scratch: exactly one WebView, still shown, means resume
        // neither added a second page nor hid the first.
        web.clear();
        collectWebViews(app.activity.getWindow().getDecorView(), web);
        assertEquals(1, web.size());
        assertTrue(web.get(0).isShown());
    }

    @Test
    public void serverDownShowsVideoError() throws Exception {
        // Stopping the server before launch makes the list download fail.
        server.shutdown();
        AppDriver app = PurchaseTest.startAtHome();
        app.tap("btn_tutorial", 0);
        String error = app.activity.getString(R.string.popup_video_error_content);
        // The first argument prints the screen's texts if the error never appears.
        assertTrue(app.texts(), app.runUntil(5000, () -> app.texts().contains(error)));
    }

    @Test
    public void reloadReplacesListAndServerErrorFails() {
        AppDriver app = PurchaseTest.startAtHome();
        assertTrue(app.runUntil(5000, () -> VideoUtil.getInstance().synchronizedLoadingStatus(false)));
        // A thread-safe list, because runUntil reads it while the listener callbacks add to it.
        List<String> calls = new CopyOnWriteArrayList<>();
        VideoUtil.getInstance().setListener(new VideoUtil.VideoUtilListener() {
            @Override
            public void loadJsonFinish() {
                calls.add("finish");
            }

            @Override
            public void loadJsonFailed() {
                calls.add("failed");
            }
        });
        // A reload from the working server must call loadJsonFinish and leave three tutorials.
        VideoUtil.getInstance().reloadJsonFile();
        assertTrue(app.runUntil(5000, () -> calls.contains("finish")));
        assertEquals(3, VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_TUTORIAL).size());

        // The server answers 404 for any other file.
        System.setProperty(TutorialVideoServer.URL_PROPERTY, System.getProperty(TutorialVideoServer.URL_PROPERTY).replace("tutorial_video", "missing"));
        // Only the file name in the URL changes, so the same server answers, now with an error,
        // and loadJsonFailed is expected.
        VideoUtil.getInstance().reloadJsonFile();
        assertTrue(calls.toString(), app.runUntil(5000, () -> calls.contains("failed")));
    }

    @Test
    public void listLoadedWithoutTutorialsIsLoadedAgainAndShown() throws Exception {
        // The list first comes without tutorials, then with them.
        MockWebServer lists = new MockWebServer();
        // Responses are served in the order queued: an empty JSON array first, then the test JSON
        // file read from stubs/test under basedir, or under the current directory if basedir is
        // unset.
        lists.enqueue(new MockResponse().setBody("[]"));
        lists.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."), "stubs/test/tutorial_video.json")))));
        lists.start();
        // MockWebServer answers from its queue whatever path is asked, so the path only has to
        // look like the real file name.
        System.setProperty(TutorialVideoServer.URL_PROPERTY, lists.url("/tutorial_video.json").toString());
        try {
            AppDriver app = PurchaseTest.startAtHome();
            assertTrue(app.runUntil(5000, () -> VideoUtil.getInstance().synchronizedLoadingStatus(false)));
            app.tap("btn_tutorial", 0);
            // Titles appear only if the app fetched the list again after the empty first answer.
            assertTrue(app.runUntil(5000, () -> !titles(app).isEmpty()));
            assertEquals(List.of("Tutorial 1", "Tutorial 2", "Tutorial 3"), titles(app));
        } finally {
            // Stops the mock even when an assertion fails; the per-test server is still stopped in
            // stop().
            lists.shutdown();
        }
    }
}
