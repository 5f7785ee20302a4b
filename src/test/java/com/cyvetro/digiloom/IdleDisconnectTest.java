/*
 * Connects a test robot and sends the app home twice. The first time the app is reopened after 2
 * minutes and then left alone for 2 more; the second time it stays away for 3 minutes. Only the
 * second gap must disconnect the robot and clear the player's robot.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 20: 3 minutes after the app stops the robot is disconnected, unless the app came back. */
@RunWith(RobolectricTestRunner.class)
public class IdleDisconnectTest {
    @Test
    public void stoppedAppDisconnectsAfterThreeMinutesUnlessStarted() {
        DigiloomDevice robot = new DigiloomDevice();
        AppDriver d = AppDriver.start(robot);
        assertTrue(d.connect());
        d.run(2000);

        d.home();
        // 2 + 2 minutes exceed three in total, but reopening in between must stop the countdown,
        // so the robot stays connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        d.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        d.run(1000);
        assertTrue(robot.isConnected());

        d.home();
        // An uninterrupted 3 minutes away reaches the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        d.run(1000);
        assertFalse(robot.isConnected());
        // The player holds no robot after the idle disconnect.
        assertNull(DigiloomPlayer.getInstance().getPlayerDigiloom());
    }
}
