/*
 * Checks that "Rate this app" opens the store's page for this package, from Settings and from
 * About. First no store package is installed, then the store package is installed, then the store
 * type is switched to AMAZON. Each check reads the next started activity, so each tap is matched
 * to exactly one launch.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.cyvetro.digiloom.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rate this app, from Settings and from About: the store's page for this app. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    /**
     * getNextStartedActivity consumes the queue, so each call checks only the launch since the
     * previous one.
     */
    private static void assertOpened(AppDriver app, String url, String pkg) {
        Intent rate = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(url, rate.getDataString());
        assertEquals(pkg, rate.getPackage());
    }

    @Test
    public void opensStorePage() {
        // Started without a robot, so the connect offer is declined to reach home.
        AppDriver app = AppDriver.start(null);
        assertTrue(app.runUntil(5000, () -> !app.find("btn_no_action").isEmpty()));
        app.tap("btn_no_action", 0);
        assertTrue(app.runUntil(5000, () -> !app.find("home_list").isEmpty()));

        app.tap("btn_setting", 0);
        app.tap("setting_rateThisAppBtn", 0);
        // With no store package installed, the intent has no package and any handler of the web
        // URL may open it.
        assertOpened(app, "https://play.google.com/store/apps/details?id=com.cyvetro.digiloom", null);

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // Once the store package is installed, the same page is aimed at it through setPackage.
        shadowOf(app.activity.getPackageManager()).installPackage(store);
        app.tap("btn_back", 0);
        app.tap("btn_about", 0);
        app.tap("text_rate", 0);
        app.tap("btn_yes_action", 0);
        assertOpened(app, "https://play.google.com/store/apps/details?id=com.cyvetro.digiloom", "com.android.vending");

        // Switching the store type changes the URL to the amzn scheme with no target package.
        Settings.appStoreType = Settings.APP_STORE.AMAZON;
        app.tap("btn_rate", 0);
        app.tap("btn_yes_action", 0);
        assertOpened(app, "amzn://apps/android?p=com.cyvetro.digiloom", null);
    }
}
