/*
 * Reports whether the calling thread is Android's main (UI) thread, comparing it with the main
 * looper's thread and logging the caller-supplied name.
 */
package com.cyvetro.bluetoothrobotcontrollib.util;

import android.os.Looper;
import android.util.Log;

public class UIThreadChecker {
	public static boolean checkIsUIThread(String name) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			Log.d("UIThreadChecker", name + " is on UI Thread");
			return true;
		}
		Log.d("UIThreadChecker", name + " is NOT on UI Thread");
		return false;
	}
}
