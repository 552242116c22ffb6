package com.talnodex.applock.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class AppState {

	// Told when the lock screen goes away
	public interface LockCallback {
		void onLockStateChanged();
	}

	public static boolean lockEnabled = true;
	/**
	 * Read with getString, so a non-string value stored under this key would throw.
	 */
	public static String maxWrongAttempts = "3";
	public static boolean busy = false;
	/**
	 * Set by LockService on each start, so only the latest service instance is told.
	 */
	public static LockCallback lockCallback;

	// Load the lock settings from the default preferences
	public static void init(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		lockEnabled = prefs.getBoolean("lockEnabled", true);
		maxWrongAttempts = prefs.getString("maxWrongAttempts", "3");
	}
}
