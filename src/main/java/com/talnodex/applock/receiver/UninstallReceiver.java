/*
 * On any broadcast it gets, starts a fresh load of the app list with reload forced, so a removed
 * app drops out of the cached list once the task runs.
 */
package com.talnodex.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnodex.applock.core.DataLoader;

// Reloads the app list when an app is removed
@SuppressWarnings("deprecation")
public class UninstallReceiver extends BroadcastReceiver {

	public static UninstallReceiver receiver = new UninstallReceiver();

	@Override
	public void onReceive(Context context, Intent intent) {
		new DataLoader(context).execute(true);
	}
}
