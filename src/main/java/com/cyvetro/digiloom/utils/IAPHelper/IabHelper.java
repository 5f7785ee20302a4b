/*
 * Wraps the store's in-app billing service. startSetup binds the service and checks in-app
 * support; after that, queryInventoryAsync lists owned items and launchPurchaseFlow starts a
 * purchase. mSetupDone gates both later calls. It is set only after a successful support check and
 * cleared when the service disconnects. mAsyncInProgress allows one inventory query at a time.
 * Local failures use the codes 3 and 6, and store failures pass on the store's own code.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Talks to the store's in-app billing service (API version 3). Every failure (service absent or
 * not bound, setup not finished, a remote error) reaches the caller's listener as a failed
 * IabResult. Purchase results come back through the activity, which hands them to IAPHelper.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Thrown by queryInventoryAsync while a query is still running. A caller can retry once that
     * query's listener has been called.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Response codes used for failures found locally: 3 when the service cannot be bound or setup
     * has not finished, 6 when a remote call throws.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private Context mContext;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mAsyncInProgress = false;
    private IInAppBillingService mService;
    /**
     * Brings inventory results from the worker thread back to the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no activity.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items. The listener is
     * called on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing both makes later inventory queries and purchases fail with the
                // unavailable result until setup runs again.
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // 3 is the billing API version. Only the in-app item type is checked.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != IAPConstant.BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported."));
                        return;
                    }
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote error while setting up in-app billing."));
                    return;
                }
                // queryInventoryAsync and launchPurchaseFlow test this flag before they use
                // mService.
                mSetupDone = true;
                logDebug("In-app billing set up.");
                listener.onIabSetupFinished(new IabResult(IAPConstant.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when nothing can be bound. In that case the listener hears at
        // once on the calling thread, and onServiceConnected never runs.
        if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Lists the owned in-app items on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // flagEndAsync clears the flag on the main thread, so a second call made before the first
        // listener has run throws.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Another async operation is in progress.");
        }
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                // This unavailable result is what the listener receives if setup has not finished.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                Inventory inventory = null;
                if (mSetupDone) {
                    try {
                        // getPurchases is a blocking remote call, which is why it runs on this
                        // worker thread.
                        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                        result = new IabResult(ownedItems.getInt("RESPONSE_CODE"), "Inventory refresh finished.");
                        if (result.isSuccess()) {
                            // The inventory is built only on success, so every failed result
                            // reaches the listener with a null inventory.
                            inventory = new Inventory(ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
                        }
                    } catch (Exception e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                    }
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener itself may
                        // start the next query without an exception.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * Asks the billing service for the buy intent and starts it for requestCode. The activity
     * receives the result in onActivityResult; only a failure reaches the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A code other than OK is passed to the listener unchanged, together with a null
            // purchase.
            if (response != IAPConstant.BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku);
            // The three zeros are the flags mask, the flag values and the extra flags of the
            // intent sender.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // This also covers a bundle without BUY_INTENT, since the null PendingIntent throws on
            // use and the failure is reported with code 6.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to launch the purchase: " + e), null);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
