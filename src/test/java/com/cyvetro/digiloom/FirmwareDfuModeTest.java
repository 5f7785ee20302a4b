/*
 * Simulates a robot that is already in DFU mode when the user connects from the heart on home. The
 * app should go straight to the update screen and start the DFU service with the software firmware
 * resource. A DFU error broadcast is then sent, and the screen must show the abort status and
 * remove both the progress bar and the update button.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvetro.digiloom.utils.FirmwareFileConfig;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.nordicsemi.android.dfu.DfuBaseService;

/** A robot found in DFU mode (connected from home) goes straight to the update, software zip first; a DFU error stops the screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareDfuModeTest {

    @Test
    public void robotInDfuModeGetsSoftwareFirstAndErrorStopsUpdate() {
        Application context = RuntimeEnvironment.getApplication();
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = AppDriver.start(robot);
        // The robot enters DFU mode before home is reached, so the connection started from the
        // heart finds it in that mode.
        robot.rebootIntoDfuMode();
        assertTrue(app.skipToHome());
        app.tap("btn_heart", 0);
        // Dismisses the how-to-connect popup that the heart opens, which starts the search.
        app.tap("btn_ok_action", 0);
        assertTrue(app.runUntil(15000, () -> !app.find("btn_update").isEmpty()));
        app.tap("btn_update", 0);
        // Pulls the started DfuService intent from the service queue. The default of 0 in the next
        // line makes a missing extra fail the assertion.
        Intent dfu = FirmwareUpdateTest.dfuStart(context);
        assertEquals(FirmwareFileConfig.RAW_FIRMWARE_BLE_SOFTWARE, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        // A progress update first puts the screen mid-upload, so the error arrives during a
        // running upload.
        FirmwareUpdateTest.progress(app, 10);
        // The error broadcast carries the robot's address and the DFU library's extras for a
        // communication-state error, as the service itself would send.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DigiloomDevice.ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        app.run(200);
        // Compared with startsWith because the abort text may be followed by more detail.
        assertTrue(((TextView) app.view("status_label", 0)).getText().toString().startsWith(context.getString(R.string.dfu_upload_abort)));
        assertTrue(app.find("progress_bar").isEmpty());
        assertTrue(app.find("btn_update").isEmpty());
    }
}
