package com.talnodex.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnodex.applock.service.LockService;

// Starts the lock service on screen on, boot and the lock screen's resume
public class StartServiceReceiver extends BroadcastReceiver {

	public static StartServiceReceiver receiver = new StartServiceReceiver();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Repeat starts are harmless: onStartCommand removes a pending check before posting a new
		// one.
		context.startService(new Intent(context, LockService.class));
	}
}
