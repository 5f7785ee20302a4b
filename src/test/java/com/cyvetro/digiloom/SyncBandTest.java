package com.cyvetro.digiloom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.cyvetro.digiloom.fragment.MakeDigibandFragment;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** An unfinished band on the robot: the sync prompt, then band and design come down and weaving resumes. */
@RunWith(RobolectricTestRunner.class)
public class SyncBandTest {
    private static final String HEART_DESIGN = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><plist version=\"1.0\"><dict>"
            + "<key>HorizontalID</key><integer>4</integer><key>PatternIcon</key><array><dict><key>IconID</key><integer>101</integer>"
            + "<key>PositionX</key><integer>91</integer></dict></array><key>VerticalID</key><integer>1</integer></dict></plist>";

    @Test
    public void yesDownloadsBandAndDesignAndResumesWeaving() {
        // A 189-byte band, all zero except seven bytes copied in at index 3 (indices 3 to 9), so
        // the byte-for-byte check at the end tells the robot's data apart from a blank band.
        byte[] band = new byte[189];
        System.arraycopy(new byte[]{12, 30, 62, 124, 62, 30, 12}, 0, band, 3, 7);
        DigiloomDevice robot = new DigiloomDevice();
        // The last argument, 6, is expected back from getStartPosition once weaving has resumed.
        robot.setStoredBand(band, HEART_DESIGN.getBytes(StandardCharsets.UTF_8), 6);
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        assertTrue(app.runUntil(5000, () -> !app.find("btn_ok_action").isEmpty()));
        app.tap("btn_ok_action", 0);
        assertTrue(app.runUntil(5000, () -> app.texts().contains(app.activity.getString(R.string.popup_sync_data_content))));
        app.tap("btn_yes_action", 0);

        // The install-mode button marks the end of the download; the extra 500 ms gives the resume
        // popup time to show.
        assertTrue(app.runUntil(8000, () -> !app.find("btn_install_mode").isEmpty()));
        app.run(500);
        assertTrue(app.texts().contains(app.activity.getString(R.string.popup_resume_content)));
        // No start-of-band popup may appear, since a synced band resumes instead of starting anew.
        assertTrue(app.find("makedigiloom_popupLayout").isEmpty());
        assertEquals(6, robot.getStartPosition());
        MakeDigibandFragment weave = (MakeDigibandFragment) ((FragmentActivity) app.activity).getSupportFragmentManager().findFragmentById(R.id.view_id_content);
        // The fragment in the content container must hold exactly the band the robot stored.
        assertArrayEquals(band, weave.patternDataArr);
    }
}
