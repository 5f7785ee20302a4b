/*
 * Drives the app through AppDriver to buy and restore the Rock Diva theme, checking the outcome
 * with ThemeManager.checkIsThemeUnlock. PaidBillingService answers every billing call with
 * RESPONSE_CODE 0, and register makes it the binder the app gets when it binds the billing intent.
 * Each paid test registers its store before launching, because startAtHome and openLockedTheme
 * start the app. The buy path stops at the checkout PendingIntent: the test reads that request
 * from the shadow activity and feeds the paid result back through callOnActivityResult.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * Buying a locked theme and restoring purchases. Without a store the purchase is not supported and
 * the theme stays locked; only a billing service that the test itself registers and pays unlocks it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Index passed to checkIsThemeUnlock. ROCK_DIVA_SKU is the product id the buy and restore
     * flows must produce for that same theme.
     */
    private static final int ROCK_DIVA = 4;
    private static final String ROCK_DIVA_SKU = "theme_rockdiva";

    /** A store's billing service paid by the test: it sells every item and lists the owned ones. */
    static class PaidBillingService extends IInAppBillingService.Stub {
        /**
         * SKUs returned by getPurchases. The restore test fills it before register, so the app's
         * restore sees Rock Diva as already owned.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * Last SKU passed to getBuyIntent, or null until the app starts a purchase. It lets the
         * buy test prove which product the app asked for.
         */
        String asked;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the billing API's OK code, so the app treats billing as supported and goes on
            // to ask for a buy intent.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            return response();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Recorded before building the reply, so the assertion sees the SKU even if later
            // steps fail.
            asked = sku;
            Bundle b = response();
            // Nothing ever runs this checkout intent. It only travels in the PendingIntent that
            // the app launches, which the test then picks up as the last IntentSenderRequest.
            Intent checkout = new Intent("store.CHECKOUT").putExtra("sku", sku);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, checkout, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = response();
            // Owned SKUs go under the key the restore flow reads. An empty list means nothing to
            // restore.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
            return b;
        }

        /**
         * Every reply starts from this bundle, so every call reports success.
         */
        private static Bundle response() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }
    }

    /**
     * Robolectric's shadow application hands this binder to any bindService call whose intent
     * matches bind's action and package. Without it, binding fails, which is the not-supported
     * path.
     */
    private static void register(PaidBillingService store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), store);
    }

    /** Starts the app as a user does, declines connecting a loom and lands on the home screen. */
    static AppDriver startAtHome() {
        // A launch starts with fresh statics: MainActivity ends the process when destroyed.
        FragmentHelper.fragments.clear();
        // Clears the popup singleton so a popup left over from an earlier launch cannot stand in
        // front of the new one.
        PopupDialogUtil.instance = null;
        return HomeTest.startAtHome();
    }

    /** Scrolls the home list to Rock Diva's row (3, after the header) and opens its page, still locked. */
    private static AppDriver openLockedTheme() {
        AppDriver app = startAtHome();
        RecyclerView home = (RecyclerView) app.view("home_list", 0);
        // Scrolling only asks for a layout. The run lets it happen, since
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        home.scrollToPosition(3);
        app.run(100);
        home.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.home_theme_action_btn).performClick();
        assertTrue(app.runUntil(3000, () -> !app.find("btn_theme_buy").isEmpty()));
        // The theme must start locked, or the unlock assertions in later tests would prove
        // nothing.
        assertFalse(ThemeManager.getInstance().checkIsThemeUnlock(app.activity, ROCK_DIVA));
        return app;
    }

    private static void assertPopup(AppDriver app, String text) {
        // The screen texts serve as the failure message, so a missing popup shows what was on
        // screen instead.
        assertTrue(app.texts(), app.runUntil(3000, () -> app.texts().contains(text)));
    }

    @Test
    public void buyWithoutStoreIsNotSupported() {
        // No store is registered here, so the bind fails and the buy ends in the not-supported
        // popup with the lock page still shown.
        AppDriver app = openLockedTheme();
        app.tap("btn_theme_buy", 0);
        assertPopup(app, app.activity.getString(R.string.iap_error_iap_not_support));
        assertFalse(ThemeManager.getInstance().checkIsThemeUnlock(app.activity, ROCK_DIVA));
        assertFalse(app.find("theme_lock_popup").isEmpty());
    }

    @Test
    public void buyFromPaidStoreUnlocks() {
        PaidBillingService store = new PaidBillingService();
        register(store);
        AppDriver app = openLockedTheme();
        app.tap("btn_theme_buy", 0);
        // The buy intent was requested for Rock Diva's SKU, not some other product.
        assertEquals(ROCK_DIVA_SKU, store.asked);
        // Its requestCode is the one the app expects back in onActivityResult. Answering with any
        // other code would not reach the purchase handler.
        ShadowActivity.IntentSenderRequest checkout = shadowOf(app.activity).getLastIntentSenderRequest();
        // The store's checkout answers the activity: paid.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + ROCK_DIVA_SKU + "\",\"purchaseState\":0}");
        // RESULT_OK plus INAPP_PURCHASE_DATA naming the SKU with purchaseState 0 is the paid
        // answer that unlocks the theme.
        shadowOf(app.activity).callOnActivityResult(checkout.requestCode, Activity.RESULT_OK, paid);
        assertPopup(app, app.activity.getString(R.string.theme_unlocked_content));
        assertTrue(ThemeManager.getInstance().checkIsThemeUnlock(app.activity, ROCK_DIVA));
        // With the theme unlocked, the lock popup must be gone.
        assertTrue(app.find("theme_lock_popup").isEmpty());
    }

    @Test
    public void restoreFromPaidStoreUnlocks() {
        PaidBillingService store = new PaidBillingService();
        // Filled before register and launch, so the first getPurchases call already lists the
        // theme.
        store.owned.add(ROCK_DIVA_SKU);
        register(store);
        AppDriver app = startAtHome();
        app.tap("btn_setting", 0);
        app.tap("setting_restoreBtn", 0);
        // Restoring happens asynchronously after the tap, so the check polls for up to 3 s rather
        // than reading once.
        assertTrue(app.runUntil(3000, () -> ThemeManager.getInstance().checkIsThemeUnlock(app.activity, ROCK_DIVA)));
        // The restore message template holds "xxx" where the theme's display name goes.
        assertPopup(app, app.activity.getString(R.string.iap_restore_themes).replace("xxx", app.activity.getString(R.string.theme_rock_diva)));
    }
}
