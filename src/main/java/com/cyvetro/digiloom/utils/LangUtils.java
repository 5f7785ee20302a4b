/*
 * Converts between two-letter language codes and the string resource ids that label them, and
 * applies the locale stored in Settings to the app's resources. The two lookups are inverses for
 * the twelve codes listed, and each falls back to English for anything else.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.cyvetro.digiloom.R;

import java.util.Locale;

public class LangUtils {
	
	/**
	 * An unlisted code such as "pt" gives R.string.language_en, while a null name throws
	 * NullPointerException from the String switch.
	 */
	public static int getLanguageResIDWithName(String name) {
		switch (name){
		case "en":
			return R.string.language_en;
		case "fr":
			return R.string.language_fr;		
		case "es":
			return R.string.language_es;
		case "zh":
			return R.string.language_zh;
		case "ja":
			return R.string.language_ja;
		case "de":
			return R.string.language_de;
		case "sv":
			return R.string.language_sv;
		case "fi":
			return R.string.language_fi;
		case "it":
			return R.string.language_it;
		case "da":
			return R.string.language_da;			
		case "nl":
			return R.string.language_nl;
		case "nb":
			return R.string.language_nb;
		}
		return R.string.language_en;
	}
	
	/**
	 * Sets both the JVM default locale and the application context's resources. It passes null
	 * display metrics, unlike ApplyLangChanged.
	 */
	public static void initLanguage(Context context) {
		String myLanguage = Settings.getLocale(context);
		Locale locl = new Locale(myLanguage);
		Settings.setLocale(context, myLanguage);
		Locale.setDefault(locl);
		// Only the locale field is set on this new Configuration before it is applied.
		Configuration configuration = new Configuration();
		configuration.locale = locl;
		
		context.getApplicationContext().getResources().updateConfiguration(configuration, null);
	}
	
	/**
	 * Edits the context's current configuration in place and keeps its display metrics.
	 * Locale.getDefault is left unchanged, and a null context does nothing.
	 */
	public static void ApplyLangChanged(Context context) {
		if (context != null) {
			Configuration config = context.getResources().getConfiguration();
	        config.locale = new Locale(Settings.getLocale(context));
	        context.getResources().updateConfiguration(config,
	                context.getResources().getDisplayMetrics());
		}
	}
	
	public static String getLanguageNameWithResID(int resID) {
		switch(resID){
		case R.string.language_en:
			return "en";
		case R.string.language_fr:
			return "fr";		
		case R.string.language_es:
			return "es";
		case R.string.language_zh:
			return "zh";
		case R.string.language_ja:
			return "ja";
		case R.string.language_de:
			return "de";
		case R.string.language_sv:
			return "sv";
		case R.string.language_fi:
			return "fi";
		case R.string.language_it:
			return "it";
		case R.string.language_da:
			return "da";			
		case R.string.language_nl:
			return "nl";
		case R.string.language_nb:
			return "nb";
		}
		// An id not listed above maps back to "en".
		return "en";
	}
	
}
