/*
 * Holds process-wide configuration as static fields and wraps one SharedPreferences file for typed
 * reads and writes. Each accessor opens the file named by PREFERENCE_KEY in private mode and
 * commits writes synchronously, so a value written through a setter is seen by the getter for the
 * same key. Maps are stored as JSON strings through Gson. The locale getter puts a stored choice
 * over a default that depends on the store.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetro.digiloom.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

public final class Settings {

	private static final Logger logger = Logger.getLogger(Settings.class.toString());
	
	public static final float DEFAULT_SCALE_RATIO = 1.0f;
	
	public static boolean IS_HIGH_END_DEVICE = true;
	
	private static final boolean IS_DEBUG = false;
	public static final boolean IS_ENABLE_GRAPHICSQUALTITYSETTING = true;

    public enum APP_STORE{GOOGLE_PLAY, AMAZON, CHINA};
    /**
     * RateAppHelper reads this to choose which store page to open; CHINA opens none there.
     */
    public static APP_STORE appStoreType = APP_STORE.GOOGLE_PLAY;
	public static final float MIN_AUTO_SCALE_RATIO_THREHOLD = 0.1f;
	
	public static final boolean IS_ENABLE_BOOTLOADER = false;

    /**
     * Names the single preferences file that every getter and setter in this class uses.
     */
    private static final String PREFERENCE_KEY = "RMS";
	private static final String LOCALE_KEY = "LOCALE";
	
	public static final String UNLOCK_THEME_KEY = "UNLOCK_THEME";
	
	public static final String USER_PATTERN_FILE = "USER_PATTERN";

	public static final String SETTINGS_SOUND_ENABLE = "SoundEffect";
	
	public static final String BROADCAST_BATTERY = "com.cyvetro.digiloom.battery";
	
	/**
	 * The COUNT keys and the SHOW keys are separate preference entries for each coach mark. These
	 * strings are the stored keys, so renaming one orphans data already saved under the old name.
	 */
	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkPressBackButton = "CoachMarkPressBackButtonCount";
	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkHowToSetup = "CoachMarkHowToSetupCount1";
	
	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkArmsDown = "CoachMarkArmsDownCount";
	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkArmsUp = "CoachMarkArmsUpCount";
	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkHowToFinish = "CoachMarkHowToFinishCount"; 
	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkBasicWeave = "CoachMarkBasicWeave1"; 

	public static final String SETTINGS_COACHMARK_COUNT_CoachMarkRewardAfterNDigibands = "CoachMarkRewardAfterNDigibandsCount"; 
	
	public static final String SETTINGS_COACHMARK_SHOW_CoachMarkPressBackButton = "CoachMarkPressBackButton";
	public static final String SETTINGS_COACHMARK_SHOW_CoachMarkHowToSetup = "CoachMarkHowToSetup";
	public static final String SETTINGS_COACHMARK_SHOW_CoachMarkArmsDown = "CoachMarkArmsDown";
	public static final String SETTINGS_COACHMARK_SHOW_CoachMarkHowToFinish = "CoachMarkHowToFinish";
	public static final String SETTINGS_COACHMARK_SHOW_CoachMarkArmsUp = "CoachMarkArmsUp";
	public static final String SETTINGS_COACHMARK_SHOW_CoachMarkRewardAfterNDigibands = "CoachMarkRewardAfterNDigibands"; 
	
	public static final DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
	public static final String expiryDateString = "04/04/2014";
	public static final boolean IS_EXPIRY_DATE_EXIST = false;

	
	/**
	 * -1 marks the id as not yet chosen; getMyIRTransmitId replaces it on first use.
	 */
	private static int myIRTransmitId = -1;

	public static float developmentScaleRatio = 4.054686f;
	public static float scaleRatio = DEFAULT_SCALE_RATIO;

	public static float density = 1.0f;
	
	public static boolean isSetFlurryActivated = false;
	
	/**
	 * Checks if device is Amazon
	 * @return boolean true if device is Amazon
	 */
	static public boolean isAmazonDevice() {
		
		// Decided only from Build.MANUFACTURER, compared without regard to case; a null
		// manufacturer counts as not Amazon.
		boolean isAmazonDevice = false; 
		String manufacturer = Build.MANUFACTURER; 
		if (manufacturer != null && manufacturer.equalsIgnoreCase("Amazon")) {
			isAmazonDevice = true; 
		}
		return isAmazonDevice;
		
	}
	
	/**
	 * A value saved under LOCALE_KEY wins. Otherwise the result is the device's default language
	 * code, replaced by the name LangUtils gives for language_zh when the appstoretype resource
	 * equals DigiloomConfig.STORE_CHINA. The default is recomputed on each call and never written
	 * back.
	 */
	public static String getLocale(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		String local = Locale.getDefault().getLanguage();
		String culture =  context.getResources().getString(R.string.appstoretype);
		
		if (culture.equals(DigiloomConfig.STORE_CHINA)){
			local = LangUtils.getLanguageNameWithResID(R.string.language_zh);
		}
		
		return settings.getString(LOCALE_KEY, local);
	}
	
	public static void setLocale(Context context, String locale) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		Editor editor = settings.edit();
		editor.putString(LOCALE_KEY, locale);
		// commit writes to disk on the calling thread; its boolean result is ignored here and in
		// the other setters.
		editor.commit();
	}
	
	public static String FlurryProductActivation = "MipProductActivation"; 
	
	public static String FlurryUARTActivation = "MipHackerUartUsed"; 
	
	public static int getMyIRTransmitId() {
		if(myIRTransmitId == -1) {
			// Chosen once per process from a time-seeded Random and cached until restart. For
			// example, if nextInt gives 1000, the id is 1000 % 255 = 235.
			myIRTransmitId = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 255;
		}
		return myIRTransmitId;
	}

	public static void setBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getBoolean(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		// A missing key reads as true, so flags stored here count as enabled until they are set
		// false.
		return settings.getBoolean(key, true);
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		return settings.getBoolean(key, defaultValue);
	}

	public static void setInteger(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getInteger(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		// A missing key reads as 0.
		return settings.getInt(key, 0);
	}
	
	public static int getInteger(Context context, String key, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		return settings.getInt(key, defaultValue);
	}
	
	public static void setString(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static String getString(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		// A missing key reads as the empty string.
		return settings.getString(key, "");
	}
	
	public static void setFloat(Context context, String key, float value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		Editor editor = settings.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	public static float getFloat(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		// A missing key falls back to DEFAULT_SCALE_RATIO (1.0), not 0.
		return settings.getFloat(key, DEFAULT_SCALE_RATIO);
	}
	
	public static float getFloat(Context context, String key, float defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		return settings.getFloat(key, defaultValue);
	}
	
	public static void setHashmap(Context context, String key, HashMap<String, String> hashmap) {
		Gson gson = new Gson();
		// The map is serialised to a JSON string because SharedPreferences has no map type.
		String hashmapStr = gson.toJson(hashmap);
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		Editor editor = settings.edit();
		editor.putString(key, hashmapStr);
		editor.commit();
	}
	
	public static HashMap<String, String> getHashmap(Context context, String key) {
		Gson gson = new Gson();
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, 0);
		String hashmapStr = settings.getString(key, "");
		// The anonymous TypeToken subclass keeps the generic type that erasure would lose, so Gson
		// builds a HashMap<String, String>. A missing key gives the empty string, for which Gson
		// returns null, so callers must handle null.
		return gson.fromJson(hashmapStr, new TypeToken<HashMap<String, String>>(){}.getType());
	}
	
	
	
	/**
	 * Builds a filter that matches only the app's own BROADCAST_BATTERY action, for registering a
	 * receiver for it.
	 */
	public static IntentFilter getBatteryIntentFilter()
	 {
		    IntentFilter iFilter = new IntentFilter();
		    iFilter.addAction(Settings.BROADCAST_BATTERY);
		    return iFilter;
		    
	}

	/**
	 * Returns a compile-time constant, so branches guarded by it are fixed at build time.
	 */
	public static boolean isDebug() {
		return IS_DEBUG;
	}

}
