/*
 * Refuses the permissions requested when scanning starts, then checks two things. The app's
 * explanation popup must show, and its positive button must open this app's system details page.
 * Starting activities are read from the shadow application in order: first the permission request,
 * then the settings page.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2's error path: the scan screen's permission request refused offers the app's settings page. */
@RunWith(RobolectricTestRunner.class)
public class ScanPermissionTest {
    @Test
    public void refusedPermissionsOfferTheAppsSettingsPage() {
        // Set before AppDriver.start. With "ask", the permission request shows and the test
        // answers it itself through answerPermissions.
        System.setProperty("app.permissions", "ask");
        AppDriver d = AppDriver.start(new DigiloomDevice());
        d.answerPermissions(false);
        assertTrue(d.texts().startsWith(d.activity.getString(R.string.ble_permission)));
        // The first started activity is the permission request, which is consumed here so the next
        // read sees the settings launch.
        assertEquals(AppDriver.REQUEST_PERMISSIONS, shadowOf(d.activity.getApplication()).getNextStartedActivity().getAction());
        // button1 is the platform's id for an AlertDialog's positive button.
        d.tap("button1", 0);
        Intent settings = shadowOf(d.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI names this app, so the settings page opened is this app's details page.
        assertEquals("package:com.cyvetro.digiloom", settings.getData().toString());
    }
}
