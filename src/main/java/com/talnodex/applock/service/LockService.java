/*
 * Polls the usage events every 500 ms on a handler and takes the last package moved to the front.
 * When that package differs from the last one seen, locking is on and the package is in the locked
 * set, it starts the lock screen as a new task. No checks run while a lock screen it started is
 * up. That state ends only through the callback that the service registers in AppState.
 */
package com.talnodex.applock.service;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talnodex.applock.PasscodeActivity;
import com.talnodex.applock.core.AppState;

import java.util.HashSet;

// Watches the app in front and puts the lock screen over locked apps
@SuppressWarnings("deprecation")
public class LockService extends Service implements AppState.LockCallback {

	private static final long INTERVAL = 500;

	private final Handler handler = new Handler();
	// The app in front when last looked, let through unless locked
	private String lastApp;
	// Whether a lock screen started here is still up
	private boolean locking = false;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			checkFrontApp();
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppState.lockCallback = this;
		// Removing the check before posting it keeps a single polling loop, however many times the
		// service is started.
		handler.removeCallbacks(check);
		handler.post(check);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(check);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLockStateChanged() {
		locking = false;
	}

	private void checkFrontApp() {
		String frontApp = getFrontApp();
		// lastApp is not updated while locking. So after the lock screen closes, lastApp still
		// names the locked app, and going back to that app starts no second lock screen until
		// another app has been in front.
		if (locking || frontApp == null || frontApp.equals(lastApp)) {
			return;
		}
		lastApp = frontApp;
		if (AppState.lockEnabled
				&& PreferenceManager.getDefaultSharedPreferences(this)
						.getStringSet("locked_apps", new HashSet<String>())
						.contains(frontApp)) {
			locking = true;
			Intent intent = new Intent(this, PasscodeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("com.example.lockapp.isservice", true);
			startActivity(intent);
		}
	}

	// The last app moved to the front in the past minute
	private String getFrontApp() {
		UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		// Looks back 60 s; if no app came to the front in that window the result is null and the
		// check does nothing.
		UsageEvents events = usage.queryEvents(now - 60000, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String frontApp = null;
		while (events.getNextEvent(event)) {
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				frontApp = event.getPackageName();
			}
		}
		return frontApp;
	}
}
