/*
 * Opens the app's own store listing so the user can rate it, choosing Google Play or the Amazon
 * Appstore from Settings.appStoreType and building a view intent from the app's package name.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class RateAppHelper {
    
    
    Context context;
    
    String GOOGLE_PLAY_PACKAGE_NAME ="com.android.vending";
    /**
     * The package name is appended directly to this prefix, which gives the store page for that
     * id.
     */
    String GOOGLE_PLAY ="https://play.google.com/store/apps/details?id=";
    String AMAZON_APPSTORE="amzn://apps/android?p=";
    
    
    public RateAppHelper(Context context) {
        this.context  = context;
        
    }
    
    
    
    /**
     * Only GOOGLE_PLAY and AMAZON start an activity; CHINA does nothing. The intents carry no
     * FLAG_ACTIVITY_NEW_TASK, so the stored context needs to be an Activity.
     */
    public void showRate(){
        
        
        if(Settings.appStoreType==Settings.APP_STORE.GOOGLE_PLAY){
            Intent rateIntent = createIntentForGooglePlay();
            context.startActivity(rateIntent);
        }else if(Settings.appStoreType==Settings.APP_STORE.AMAZON){
            Intent rateIntent = createIntentForAmazonAppstore();
            context.startActivity(rateIntent);
        }
    }
    
    
    Intent createIntentForGooglePlay(){
        String packageName = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, getGooglePlay(packageName));
        // Pinning the intent to the Play Store package opens the page there. When the store is not
        // installed the intent stays unpinned, and any app that handles the web URL, such as a
        // browser, can open it.
        if (isPackageExists(context, GOOGLE_PLAY_PACKAGE_NAME)) {
            rateIntent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
        }
        return rateIntent;
    }
    
    Intent createIntentForAmazonAppstore(){
        String packageName = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, getAmazonAppstore(packageName));
        return rateIntent;
    }
    
    /**
     * Scans each application returned by getInstalledApplications(0) and compares package names
     * exactly; returns false when none matches.
     */
    boolean isPackageExists(Context context, String targetPackage) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = context.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) {
                return true;
            }
        }
        return false;
    }
    
    
    Uri getGooglePlay(String packageName) {
        // A null package name yields a null Uri instead of a malformed one.
        return packageName == null ? null: Uri.parse(GOOGLE_PLAY + packageName);
    }
    
    Uri getAmazonAppstore(String packageName) {
        return packageName == null ? null: Uri.parse(AMAZON_APPSTORE + packageName);
    }
}
