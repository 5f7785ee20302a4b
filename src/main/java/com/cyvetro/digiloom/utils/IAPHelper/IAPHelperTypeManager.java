/*
 * Routes billing calls to the Google Play helper or the Amazon helper according to
 * Settings.appStoreType, so callers deal only with theme ids and one listener. IAPConstant turns
 * theme ids into product ids before a purchase. For Google Play, setup must supply the activity
 * first, and activity results must be forwarded here for purchases to report.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cyvetro.digiloom.utils.IAPHelper.AmazonIAPHelper.AmazonIAPHelper;
import com.cyvetro.digiloom.utils.Settings;

public class IAPHelperTypeManager {

	public static IAPHelperTypeManager instance;

	public static IAPHelperTypeManager getInstance(){

		if(instance == null){

			instance = new IAPHelperTypeManager();
		}

		return instance;
	}

	/**
	 * Only Google Play needs the activity; Amazon is set up in init instead.
	 */
	public void setup(Activity activity){
		if(Settings.appStoreType == Settings.APP_STORE.GOOGLE_PLAY){
			IAPHelper.getInstance().startWithActivity(activity);
		}
	}

	public void init(Context context, IAPHelperListener listener){

		if(Settings.appStoreType == Settings.APP_STORE.GOOGLE_PLAY){
			IAPHelper.getInstance().setIAPListener(listener);
		}else if(Settings.appStoreType == Settings.APP_STORE.AMAZON){
			AmazonIAPHelper.getInstance().setupIAPOnCreate(context, listener);
		}
	}

	public void purchaseItem(int themeId){
		if(Settings.appStoreType == Settings.APP_STORE.GOOGLE_PLAY){
			// An unknown theme id becomes an empty product id, which is still sent to the store
			// helper.
			IAPHelper.getInstance().purchaseItem(IAPConstant.themeIDToProductID(themeId));
		}else if(Settings.appStoreType == Settings.APP_STORE.AMAZON){
			AmazonIAPHelper.getInstance().purchaseItem(IAPConstant.themeIDToProductID(themeId));
		}
	}

	public void restorePurchasedItems(){
		if(Settings.appStoreType == Settings.APP_STORE.GOOGLE_PLAY){
			IAPHelper.getInstance().restorePurchasedItems();
		}else if(Settings.appStoreType == Settings.APP_STORE.AMAZON){
			AmazonIAPHelper.getInstance().restorePurchasedItems();
		}
	}

	public void getIAPProductWithSKUNames(){
		// On Google Play no product details are requested from this entry point.
		if(Settings.appStoreType == Settings.APP_STORE.GOOGLE_PLAY){
			// Product details are not queried here for Google Play.
		}else if(Settings.appStoreType == Settings.APP_STORE.AMAZON){
			AmazonIAPHelper.getInstance().getIAPProductWithSKUNames();
		}

	}

	public void checkPurchaseState(){
		if(Settings.appStoreType == Settings.APP_STORE.AMAZON){
			AmazonIAPHelper.getInstance().checkPurchaseItem();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data){
		// Only the Google Play path receives purchase results through activity results.
		if(Settings.appStoreType == Settings.APP_STORE.GOOGLE_PLAY){
			IAPHelper.getInstance().onActivityResult(requestCode, resultCode, data);

		}
	}
}
