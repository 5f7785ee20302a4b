package com.cyvetro.digiloom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.robotstandin.BluetoothHost;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Job 20: 3 minutes after the app stops the robot is disconnected, unless the app came back. */
@RunWith(RobolectricTestRunner.class)
public class IdleDisconnectTest {
    @Test
    public void stoppedAppDisconnectsAfterThreeMinutesUnlessStarted() {
        RuntimeEnvironment.setQualifiers("w731dp-h411dp-land");
        BluetoothHost.setUp(RuntimeEnvironment.getApplication());
        DigiloomDevice robot = new DigiloomDevice();
        robot.powerOn();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver d = new AppDriver(app.get());
        d.run(1500);
        assertTrue(d.connect());
        d.run(2000);

        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        app.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        d.run(1000);
        assertTrue(robot.isConnected());

        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        d.run(1000);
        assertFalse(robot.isConnected());
        assertNull(DigiloomPlayer.getInstance().getPlayerDigiloom());
    }
}
