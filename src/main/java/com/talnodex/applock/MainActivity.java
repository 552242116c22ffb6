/*
 * Shows the launchable apps from the loader's cache as a checkable list, and keeps the locked
 * package names as a set in the default preferences under locked_apps. onCreate checks each row
 * whose package is in that set, and a tap moves the package into or out of the set and stores it.
 * Rows are matched to packages by position, so the row order must stay the order of the cached
 * list.
 */
package com.talnodex.applock;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnodex.applock.core.DataLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The main screen: the app list, with a check on each locked app
@SuppressWarnings("deprecation")
public class MainActivity extends ListActivity {

	private List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no cached list the screen shows no rows; it starts no load of its own.
		if (DataLoader.getCachedApps() != null) {
			apps = DataLoader.getCachedApps();
		}
		PackageManager pm = getPackageManager();
		List<CharSequence> labels = new ArrayList<CharSequence>();
		for (ResolveInfo app : apps) {
			labels.add(app.loadLabel(pm));
		}
		setListAdapter(new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_list_item_multiple_choice, labels));
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		Set<String> locked = prefs.getStringSet("locked_apps",
				new HashSet<String>());
		for (int i = 0; i < apps.size(); i++) {
			list.setItemChecked(i,
					locked.contains(apps.get(i).activityInfo.packageName));
		}
	}

	// A tap locks the app, or unlocks it if it was locked
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The stored set is copied before it is changed, because the set that the preferences
		// return must not be modified in place.
		Set<String> locked = new HashSet<String>(prefs.getStringSet(
				"locked_apps", new HashSet<String>()));
		String packageName = apps.get(position).activityInfo.packageName;
		// remove returns false when the package was absent, so one call both unlocks the app and
		// tells whether to lock it instead.
		if (!locked.remove(packageName)) {
			locked.add(packageName);
		}
		prefs.edit().putStringSet("locked_apps", locked).commit();
		// The check mark is set from the saved set instead of being flipped, so it always matches
		// what was stored.
		l.setItemChecked(position, locked.contains(packageName));
	}
}
