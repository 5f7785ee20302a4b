/*
 * Wraps Google Play in-app billing for one activity. startWithActivity sets up an IabHelper for
 * purchases and also binds directly to the billing service, keeping its stub in mService for
 * restore and product-detail queries. Those queries run on new threads and call IAPHelperListener
 * from those threads. Purchases go through IabHelper with request code 1000, and results reach the
 * listener from onIabPurchaseFinished or onActivityResult. startWithActivity and setIAPListener
 * must therefore run before any query or purchase.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class IAPHelper implements IabHelper.OnIabPurchaseFinishedListener{

	static IAPHelper instance;

	/**
	 * Reused across calls to getIAPProductWithSKUNames. It is emptied on the caller's thread,
	 * refilled on a worker thread, and the same list object is handed to the listener.
	 */
	private ArrayList<IAPProduct> productList           = null;

	/**
	 * Set by purchaseItem so that a purchase ending with no Purchase object can still be reported
	 * with the SKU that was attempted.
	 */
	private String lastPurchaseProductSKU              = "";
	private final String DEVELOPER_PAYLOAD_STRING       = "YOUR_DEVELOPER_PAYLOAD";
	private final String BASE64_ENCODED_PUBLIC_KEY      = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	private Activity mActivity                          = null;
	private IabHelper mHelper                           = null;
	private IabBroadcastReceiver mBroadcastReceiver     = null;

	private IInAppBillingService mService               = null;

	private IAPHelperListener mListener                 = null;

	public static IAPHelper getInstance(){

		if(instance == null){
			instance = new IAPHelper();
		}


		return instance;
	}

	public IAPHelper() {

	}

	/**
	 * The activity must implement IabBroadcastReceiver.IabBroadcastListener, because it is cast to
	 * that type once setup succeeds. Setup and the service bind proceed independently, so mService
	 * may still be null after this returns.
	 */
	public void startWithActivity(Activity activity){

		mActivity = activity;

		String base64EncodedPublicKey = BASE64_ENCODED_PUBLIC_KEY;
		mHelper = new IabHelper(activity, base64EncodedPublicKey);


		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("IAPHelper", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					return;
				}

				if (mHelper == null) return;

				mBroadcastReceiver = new IabBroadcastReceiver((IabBroadcastReceiver.IabBroadcastListener) mActivity);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

				Log.d("IAPHelper", "Setup successful. Querying inventory.");
				try {
					// The result only reaches mGotInventoryListener, which logs it. If another
					// async operation is running, the exception is swallowed and the query is
					// skipped.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
				}
			}
		});

		
		// A separate bind to the Play Store billing service, restricted to that package by
		// setPackage. mServiceConn fills mService once it connects.
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE); 
	}

	public void stop(){
		// mService is null before connection and after a disconnect, and in that case unbinding is
		// skipped.
		if (mService != null) {
			mActivity.unbindService(mServiceConn);
		}			

	}

	public void setIAPListener(IAPHelperListener listener){

		mListener = listener;
	}


	/**
	 * Uses a new thread because getPurchases is a blocking remote call. If mService is null or the
	 * call throws, the trace is printed and the listener is not called, and a non-OK response
	 * reports nothing either. Each SKU becomes an IAPProduct with only productSKU set.
	 */
	public void restorePurchasedItems(){
		new Thread(new Runnable() {
			public void run() {
				try{
					Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", "continuationToken");

					int response = ownedItems.getInt("RESPONSE_CODE");
					Log.d("IAPHelper", "Response code : " + response);
					if(response == IAPConstant.BILLING_RESPONSE_RESULT_OK){

						ArrayList<String> purchasedItems = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

						ArrayList<IAPProduct> resultList = new ArrayList<>();

						for (String sku : purchasedItems){

							IAPProduct productDetail = new IAPProduct();
							productDetail.productSKU = sku;
							resultList.add(productDetail);
						}

						mListener.iapHelperRestoredPurchasedItemList(resultList);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();				
	}

	public void purchaseItem(String itemID){

		if(mHelper != null){

			// Clears any async-in-progress mark left in IabHelper so that it does not block
			// launchPurchaseFlow.
			mHelper.flagEndAsync();
			
			try {
				lastPurchaseProductSKU = itemID;
				// 1000 is the request code that onActivityResult checks for.
				mHelper.launchPurchaseFlow(mActivity, itemID, 1000, this);
			} catch (Exception su) {
				su.printStackTrace();
			}
		}
	}

	/**
	 * Sends the SKUs to getSkuDetails on a worker thread and parses each JSON entry. For example,
	 * two returned entries give a two-item list for iapHelperIapProductDetails. Any exception
	 * prints a trace and skips the callback, leaving the items added so far in productList.
	 */
	public void getIAPProductWithSKUNames(final ArrayList<String> skuList){

		if(productList != null){
			productList.removeAll(productList);

		}else{
			productList = new ArrayList<>();
		}
		new Thread(new Runnable() {
			public void run() {
				Log.d("IAPHelper", "Start!!!!");
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				try{
					Bundle details = mService.getSkuDetails(3, mActivity.getPackageName(), "inapp", querySkus);
					int response = details.getInt("RESPONSE_CODE");
					Log.d("IAPHelper", "Response code : " + response);
					if(response == IAPConstant.BILLING_RESPONSE_RESULT_OK){

						ArrayList<String> responseList = details.getStringArrayList("DETAILS_LIST");

						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							IAPProduct product = getProductFromJsonObject(object);
							productList.add(product);

						}

						mListener.iapHelperIapProductDetails(productList);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reads productId, price, title, description in that order. If one is missing, the trace is
	 * printed and the later fields stay null, so callers get a partly filled product instead of an
	 * exception.
	 */
	public IAPProduct getProductFromJsonObject(JSONObject object){

		IAPProduct iapProduct = new IAPProduct();

		try{
			iapProduct.productSKU = object.getString("productId");
			iapProduct.price = object.getString("price");
			iapProduct.title = object.getString("title");
			iapProduct.desc = object.getString("description");
		}catch (Exception e){

			e.printStackTrace();
		}

		return iapProduct;
	}

	public void onIabPurchaseFinished(IabResult result,
			Purchase purchase)
	{
		Log.d("IAPHelper", "Message : " + result.getMessage());
		Log.d("IAPHelper", "Response Code : " + result.getResponse());
		if (purchase == null) {
			// if purchase is null, purchase was not successful
			mListener.purchaseComplete(result.getResponse(), lastPurchaseProductSKU);
		}else{
			mListener.purchaseComplete(result.getResponse(), purchase.getSku());
		}

	}	

	// Processes the purchase result returned to the activity after an in-app purchase.
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data){

			
		// With no intent there is no purchase payload, so nothing is reported.
		if (data == null) return;
			
		data.getIntExtra("RESPONSE_CODE", 0);


		IAPProduct purchaseResult = new IAPProduct();

		if (requestCode == 1000) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			if(purchaseData != null){
				// Stays 3 if the JSON cannot be parsed, and is then reported with whatever
				// productSKU was read, which may be null.
				int purchaseState = 3;
				try {

					JSONObject jo = new JSONObject(purchaseData);
					purchaseState = jo.getInt("purchaseState");
					purchaseResult.productSKU = jo.getString("productId");
				}
				catch (Exception e) {

					e.printStackTrace();
				}
				mListener.purchaseComplete(purchaseState, purchaseResult.productSKU);
			}else{

				// With no purchase data, 3 is reported with a null product id.
				mListener.purchaseComplete(3, null);
			}


		}		
	}


	// Create mGotInventoryListener
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d("IAPHelper", "Query inventory finished.");


			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d("IAPHelper", "Query inventory was successful.");
		}
	};

	// ServiceConnection to manage Service connection
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			// Gives the billing interface used by restorePurchasedItems and
			// getIAPProductWithSKUNames.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};


}
