/*
 * Robolectric cases for the firmware update path. They connect a robot reporting an old version,
 * confirm the prompt and start the update, then read the DfuService intent that was started.
 * Progress and completion are fed in as the DFU library's local broadcasts. Further cases cover a
 * robot that turns off as the prompt is confirmed, leaving and reopening the screen, a robot that
 * never appears in DFU mode, and how DfuHelper passes file and init URIs. freshStatics, dfuStart
 * and progress are static helpers that other test classes reuse.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotFinder;
import com.cyvetro.digiloom.dfu.DfuHelper;
import com.cyvetro.digiloom.dfu.DfuService;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.FirmwareFileConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.robotstandin.BluetoothHost;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import no.nordicsemi.android.dfu.DfuBaseService;

/** An outdated robot on its third check: the update prompt, reboot into DFU mode, the DFU service with the app zip, progress and completion. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Before
    public void freshLaunch() throws Exception {
        freshStatics();
    }

    /** Each case starts as a launch does, with fresh statics: MainActivity ends the process when destroyed. */
    static void freshStatics() throws Exception {
        // Shared static state is emptied so a case does not see fragments or a popup left from an
        // earlier case.
        FragmentHelper.fragments.clear();
        PopupDialogUtil.instance = null;
        // The singletons' instance fields are reached by reflection. Setting them to null on the
        // class makes the next getInstance build a new object.
        for (Class<?> singleton : new Class<?>[] {DigiloomPlayer.class, DigiloomRobotFinder.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void outdatedRobotIsUpdatedWithAppFirmware() {
        Application context = RuntimeEnvironment.getApplication();
        // Stores the FirstFwUpdate counter at 2 before launch, which together with the old version
        // below leads to the update prompt.
        Settings.setInteger(context, "FirstFwUpdate", 2);
        DigiloomDevice robot = new DigiloomDevice();
        robot.setSoftwareVersion("V0.22+BL0.4");
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        assertTrue(app.runUntil(5000, () -> app.texts().contains(context.getString(R.string.popup_firmware_update))));
        app.tap("btn_ok_action", 0);
        app.tap("btn_update", 0);
        // A one-element array lets the lambda keep its result. dfuStart consumes queued intents,
        // so the intent found on the first success must be kept, not looked up again.
        Intent[] started = new Intent[1];
        assertTrue(app.runUntil(10000, () -> (started[0] = dfuStart(context)) != null));
        Intent dfu = started[0];
        assertEquals(DigiloomDevice.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The app resource is sent here; a robot found already in DFU mode gets the software
        // resource instead.
        assertEquals(FirmwareFileConfig.RAW_FIRMWARE_BLE_APP, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        // The progress bar takes the broadcast percentage directly, and the label switches to the
        // uploading text.
        progress(app, 40);
        assertEquals(40, ((ProgressBar) app.view("progress_bar", 0)).getProgress());
        assertEquals(context.getString(R.string.dfu_uploading), ((TextView) app.view("status_label", 0)).getText().toString());
        progress(app, DfuBaseService.PROGRESS_COMPLETED);
        // Gives the completion handling time to open its popup.
        app.run(400);
        assertTrue(app.texts().contains(context.getString(R.string.firmware_update_complete)));
        app.tap("btn_ok_action", 0);
        // Confirming the completion popup leads to the scan screen's welcome popup.
        assertTrue(app.runUntil(3000, () -> app.texts().contains(context.getString(R.string.popup_welcome_content))));
    }

    /** Connects an outdated robot and waits for the update prompt. */
    private static AppDriver atUpdatePrompt(Application context, DigiloomDevice robot) {
        Settings.setInteger(context, "FirstFwUpdate", 2);
        robot.setSoftwareVersion("V0.22+BL0.4");
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        assertTrue(app.runUntil(5000, () -> app.texts().contains(context.getString(R.string.popup_firmware_update))));
        return app;
    }

    @Test
    public void robotGoneWhenPromptConfirmedStillOpensUpdateScreen() {
        Application context = RuntimeEnvironment.getApplication();
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = atUpdatePrompt(context, robot);
        // The robot goes off just as the prompt is confirmed.
        robot.powerOff();
        // The prompt is confirmed with no robot present.
        app.tap("btn_ok_action", 0);
        app.run(500);
        // The update screen still opens; its title label is the proof.
        assertEquals(context.getString(R.string.firmware_update_title), ((TextView) app.view("update_title_label", 0)).getText().toString());
    }

    @Test
    public void updateTapAfterLeavingTheScreenKeepsIt() {
        Application context = RuntimeEnvironment.getApplication();
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = atUpdatePrompt(context, robot);
        app.tap("btn_ok_action", 0);
        // Leaving the screen lets go of the robot.
        app.home();
        app.open();
        // Update is tapped on the reopened screen, after the robot was released.
        app.tap("btn_update", 0);
        app.run(500);
        // The screen is still the update screen after the tap.
        assertEquals(context.getString(R.string.firmware_update_title), ((TextView) app.view("update_title_label", 0)).getText().toString());
    }

    @Test
    public void dfuRobotNotFoundFailsOnceAndStopsRetrying() {
        Application context = RuntimeEnvironment.getApplication();
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver app = atUpdatePrompt(context, robot);
        app.tap("btn_ok_action", 0);
        // The robot goes off before it can reboot, so no robot in DFU mode is ever found.
        app.view("btn_update", 0).performClick();
        // Powered off straight after the click, so the reboot into DFU mode never yields a robot
        // to find.
        robot.powerOff();
        String fail = context.getString(R.string.dfu_update_fail_content);
        // Allows up to 40 s of looper time for the search to give up and show the failure text.
        assertTrue(app.runUntil(40000, () -> ((TextView) app.view("status_label", 0)).getText().toString().equals(fail)));
        app.run(1000);
        // Robolectric reports Duration.ZERO when nothing is scheduled on the main looper, so no
        // retry is left pending after the failure.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    static Intent dfuStart(Application context) {
        // getNextStartedService removes each intent it returns. Intents for other services are
        // dropped along the way, and null is returned once the queue is empty.
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; ) {
            // Only an explicit intent whose component is DfuService counts.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DfuService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    static void progress(AppDriver app, int percent) {
        // Sends what the DFU library sends on progress: the robot's address and the percentage, in
        // EXTRA_DATA.
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DigiloomDevice.ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, percent));
        // Runs the looper long enough for the receiver to update the screen.
        app.run(100);
    }

    @Test
    public void uploadPassesFileAndInitUrisToDfuService() {
        Application context = RuntimeEnvironment.getApplication();
        // Sets up the Bluetooth host before the default adapter is asked for the robot's device.
        BluetoothHost.setUp(context);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DigiloomDevice.ADDRESS);
        Uri file = Uri.parse("content://downloads/app.zip");
        Uri init = Uri.parse("content://downloads/app.dat");
        // Calls DfuHelper directly, with no screen, passing null in place of a file path together
        // with a file URI, an init path and an init URI.
        DfuHelper.getInstance().startUpload(context, device, DfuBaseService.TYPE_APPLICATION, null, file, "/sdcard/app.dat", init);
        Intent dfu = dfuStart(context);
        // Each value must reach the service intent unchanged.
        assertEquals(file, dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals("/sdcard/app.dat", dfu.getStringExtra(DfuBaseService.EXTRA_INIT_FILE_PATH));
        assertEquals(init, dfu.getParcelableExtra(DfuBaseService.EXTRA_INIT_FILE_URI));
    }
}
