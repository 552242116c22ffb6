/*
 * Builds, off the main thread, the app list that the main screen shows, and shares it through a
 * static field. doInBackground queries launcher activities, drops this package's own entries,
 * sorts them by label, publishes the result and then sets loaded. Callers read getCachedApps and
 * loaded instead of taking a result from the task.
 */
package com.talnodex.applock.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Loads the launchable apps, but this one, sorted by label
@SuppressWarnings("deprecation")
public class DataLoader extends AsyncTask<Boolean, Void, Void> {

	private static List<ResolveInfo> cachedApps;
	public static volatile boolean loaded = false;

	private final Context context;

	public DataLoader(Context context) {
		// Keeps the application context, so a task that outlives the activity that started it
		// holds no reference to that activity.
		this.context = context.getApplicationContext();
	}

	public static List<ResolveInfo> getCachedApps() {
		return cachedApps;
	}

	// The parameter tells whether to reload a list already cached
	@Override
	protected Void doInBackground(Boolean... reload) {
		// An empty cached list counts as missing and is always queried again; passing true forces
		// a query, as the uninstall receiver does.
		if (cachedApps == null || cachedApps.isEmpty() || reload[0]) {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
			for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
				if (!info.activityInfo.packageName.equals(context.getPackageName())) {
					apps.add(info);
				}
			}
			Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
			cachedApps = apps;
		}
		// loaded is set even when no query ran, because a cached list already counts as loaded.
		loaded = true;
		return null;
	}
}
