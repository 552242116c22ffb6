/*
 * On a worker thread, fetches the push token for the sender id in the string resources and stores
 * it in the default preferences, with a flag saying whether that worked. It then announces
 * completion by a broadcast on success and failure alike, so a listener must read
 * sentTokenToServer to tell which happened.
 */
package com.talnodex.applock.gcm_notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.talnodex.applock.R;

import java.io.IOException;

// Gets this install's push token and tells the lock screen it is there
@SuppressWarnings("deprecation")
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		try {
			String token = InstanceID.getInstance(this).getToken(
					getString(R.string.gcm_defaultSenderId), "GCM");
			prefs.edit().putString("device_token", token)
					.putBoolean("sentTokenToServer", true).commit();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure only the flag changes; any device_token saved earlier stays as it was.
			prefs.edit().putBoolean("sentTokenToServer", false).commit();
		}
		sendBroadcast(new Intent("registrationComplete"));
	}
}
