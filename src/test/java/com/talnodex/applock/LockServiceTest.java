/*
 * Runs the background lock flow under Robolectric, against a faked package manager with two
 * launcher apps, Mail and Notes, of which only Mail is locked. setUp reuses the lock screen test's
 * setup and makes AsyncTask run inline, so the app list is loaded before each test. The helpers
 * add a foreground usage event and idle the main looper so that service polls run. The tests cover
 * locking a locked app, holding off a second lock screen, toggling apps from the main screen and
 * dropping a removed app from the list.
 */
package com.talnodex.applock;

import static com.talnodex.applock.PasscodeActivityTest.idle;
import static com.talnodex.applock.PasscodeActivityTest.launch;
import static com.talnodex.applock.PasscodeActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.talnodex.applock.core.DataLoader;
import com.talnodex.applock.receiver.StartServiceReceiver;
import com.talnodex.applock.service.LockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Before
	public void setUp() {
		new PasscodeActivityTest().setUp();
		// With inline execution, the forced load at the end of setUp finishes before setUp
		// returns, so getCachedApps is filled for every test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String name : new String[] { "Mail", "Notes" }) {
			ResolveInfo info = new ResolveInfo();
			info.nonLocalizedLabel = name;
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.example." + name.toLowerCase();
			info.activityInfo.name = "Main";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
		}
		// The locked set is written before any service or main screen reads it; because the loader
		// sorts by label, Mail ends up in row 0.
		PasscodeActivityTest.settings().edit().putStringSet("locked_apps", Collections.singleton("com.example.mail")).commit();
		new DataLoader(app).execute(true);
	}

	// The event is dated 1 ms back, as the service's query leaves out its end time
	private Intent toFront(String packageName) {
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
				ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
						.setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
		// Two seconds of looper time covers several 500 ms polls, but only the first poll after
		// the event sees a new front app.
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private LockService startService() {
		// The service is reached through the receiver, as a boot would reach it, and is then
		// driven by hand, because Robolectric records started services but does not run them.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, StartServiceReceiver.class));
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(LockService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void lockedAppInFrontGetsLockScreen() {
		startService();
		assertNull(toFront("com.example.notes"));
		Intent lock = toFront("com.example.mail");
		assertTrue(lock.getBooleanExtra("com.example.lockapp.isservice", false));
		PasscodeActivityTest.savePasscode(1, 2, 3, 4);
		PasscodeActivity activity = launch(lock);
		press(activity, 1, 2, 3, 4);
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneLockScreenAtATimeAndUnlockedAppLetThrough() {
		startService();
		ActivityController<PasscodeActivity> lockScreen = Robolectric.buildActivity(PasscodeActivity.class,
				toFront("com.example.mail")).setup();
		shadowOf(app).clearNextStartedActivities();
		assertNull(toFront("com.example.notes"));
		// While the first lock screen is up, every check is held off, so neither Notes nor a
		// second Mail event starts anything.
		assertNull(toFront("com.example.mail"));
		lockScreen.pause();
		// After the pause, Mail alone still starts nothing because it is still lastApp; going to
		// Notes and back to Mail is what brings a new lock screen.
		assertNull(toFront("com.example.mail"));
		toFront("com.example.notes");
		assertTrue(toFront("com.example.mail") != null);
	}

	@Test
	public void mainScreenTapLocksAndUnlocks() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Row 0 is Mail, checked from setUp's locked set; tapping row 1 locks Notes and tapping
		// row 0 unlocks Mail, which leaves Notes alone in the set.
		assertTrue(main.getListView().isItemChecked(0));
		shadowOf(main.getListView()).performItemClick(1);
		shadowOf(main.getListView()).performItemClick(0);
		assertEquals(Collections.singleton("com.example.notes"),
				PasscodeActivityTest.settings().getStringSet("locked_apps", null));
	}

	@Test
	public void removedAppLeavesList() {
		launch(null);
		assertEquals(2, DataLoader.getCachedApps().size());
		// The fake drops Notes before the broadcast, so the forced reload that the broadcast
		// starts finds only Mail.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(launcher, "com.example.notes");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		idle();
		assertEquals(1, DataLoader.getCachedApps().size());
		assertEquals("com.example.mail", DataLoader.getCachedApps().get(0).activityInfo.packageName);
	}
}
