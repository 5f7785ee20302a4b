package com.cyvetro.digiloom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.cyvetro.digiloom.fragment.MakeDigibandFragment;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Make Digiband from a new design: a design past the dead zone asks first, then band and file go to the robot. */
@RunWith(RobolectricTestRunner.class)
public class MakeDigibandTest {

    @Before
    public void freshLaunch() throws Exception {
        FirmwareUpdateTest.freshStatics();
    }

    /** Connects the robot, closes the hint that follows and opens Create. */
    static AppDriver createWithRobot(DigiloomDevice robot) {
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        assertTrue(app.runUntil(5000, () -> !app.find("btn_ok_action").isEmpty()));
        app.tap("btn_ok_action", 0);
        app.tap("create", 0);
        app.run(2500);
        return app;
    }

    @Test
    public void tooLongDesignAsksThenBandAndFileReachRobotAndWeavingOpens() throws Exception {
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = createWithRobot(robot);
        app.tap("img_bg_icon_2", 0);
        for (int i = 0; i < 15; i++) {
            app.tap("layout_item", 3);
        }
        app.tap("btn_make_digiband", 0);
        assertTrue(app.texts().contains(app.activity.getString(R.string.design_too_long_content)));
        app.tap("btn_no_action", 0);
        assertNull(robot.getBand());

        app.tap("btn_make_digiband", 0);
        app.tap("btn_yes_action", 0);
        assertTrue(app.runUntil(5000, () -> !app.find("btn_install_mode").isEmpty()));
        MakeDigibandFragment weave = (MakeDigibandFragment) ((FragmentActivity) app.activity).getSupportFragmentManager().findFragmentById(R.id.view_id_content);
        byte[] band = robot.getBand();
        assertEquals(189, band.length);
        assertArrayEquals(weave.patternDataArr, band);
        assertNotEquals(0, band[146]);
        assertArrayEquals(new byte[42], Arrays.copyOfRange(band, 147, 189));
        File[] designs = new File(Environment.getExternalStorageDirectory(), "Digiloom").listFiles((d, n) -> n.startsWith("ud_") && n.endsWith(".json"));
        assertEquals(1, designs.length);
        assertArrayEquals(Files.readAllBytes(designs[0].toPath()), robot.getJson());
    }

    @Test
    public void stoppedSoundPlaysAgain() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SimpleAudioPlayer sound = SimpleAudioPlayer.getInstance();
        sound.setActivityContext(RuntimeEnvironment.getApplication());
        int congratulations = R.raw.mobile_app_congratulations;

        sound.playAudio(congratulations, false);
        sound.stopAudio(congratulations);
        // From here the players behave as on a device: a call in a wrong state puts them in error.
        players.forEach(p -> shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        sound.playAudio(congratulations, false);
        assertTrue(players.get(players.size() - 1).isPlaying());

        sound.stopAll();
        players.forEach(p -> shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        sound.playMusic(congratulations, false);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void iconPastDeadZoneAfterFittedIconEndsDesignAtDeadZone() {
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = createWithRobot(robot);
        app.tap("img_bg_icon_2", 0);
        // The heart and 13 stars fill lines 0 to 139; two spaces put the last star at line 146,
        // past the dead zone that starts at band line 147 (line 144 of the design).
        for (int i = 0; i < 13; i++) {
            app.tap("layout_item", 3);
        }
        app.tap("btn_space", 0);
        app.tap("btn_space", 0);
        app.tap("layout_item", 3);
        app.tap("btn_make_digiband", 0);
        assertTrue(app.runUntil(5000, () -> !app.find("makedigiloom_yesBtn").isEmpty()));
        app.tap("makedigiloom_yesBtn", 0);
        robot.weavingStep();
        robot.pressButton();
        app.run(300);
        app.tap("btn_ok_action", 0);
        // Weaving from start line 3, the end of the design is reported at line 148, one past the
        // last line before the dead zone.
        String end = app.activity.getString(R.string.popup_repeat_line_content);
        for (int line = 4; line < 148; line++) {
            robot.weavingStep();
            app.run(40);
        }
        assertFalse(app.texts().contains(end));
        robot.weavingStep();
        app.run(300);
        assertTrue(app.texts().contains(end));
    }
}
