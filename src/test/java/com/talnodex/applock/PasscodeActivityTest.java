/*
 * Exercises the lock screen under Robolectric through its views. Digits are typed by clicking
 * digit views and patterns are drawn with touch events. Results are read from the message text,
 * the preferences, toasts and the next started activity or service. The static helpers are shared
 * with the service tests: settings and savePasscode seed the two preference stores, launch builds
 * and resumes the screen, and idle moves the paused main looper on by two seconds. The tests cover
 * choosing, confirming and changing a four-digit code, unlocking and refusing, the back key,
 * themes, the overlay prompt, token registration and pattern mode.
 */
package com.talnodex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.applock.core.DataLoader;
import com.talnodex.applock.gcm_notification.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

	@Before
	public void setUp() {
		// Overlay drawing is granted by default so the screen does not stop to ask for it; one
		// test turns it off.
		ShadowSettings.setCanDrawOverlays(true);
		// Gives the unlock sound a known duration of 250 ms and no preparation delay, so the media
		// player fake can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talnodex.applock/" + R.raw.unlock_sound),
				new ShadowMediaPlayer.MediaInfo(250, 0));
	}

	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes a code as the tests expect the screen to read it: an isPasscodeSet flag and one int
	 * per position, code0 to code3, in the passcode file. Only the first four arguments are used.
	 */
	static void savePasscode(int... code) {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("passcode", 0).edit().putBoolean("isPasscodeSet", true);
		for (int i = 0; i < 4; i++) {
			editor.putInt("code" + i, code[i]);
		}
		editor.commit();
	}

	static PasscodeActivity launch(Intent intent) {
		return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
	}

	/**
	 * Digit views are indexed like the icon tables, so index 10 presses the back key.
	 */
	static void press(PasscodeActivity activity, int... digits) {
		for (int digit : digits) {
			activity.digitViews[digit].performClick();
		}
	}

	static void idle() {
		// Two seconds of looper time runs any delayed step that is due within that span, such as
		// clearing a denied message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static String message(PasscodeActivity activity) {
		return ((TextView) activity.findViewById(R.id.passcode_message_textview)).getText().toString();
	}

	// Waits up to 5 s for the next activity, as the main screen is opened from a background thread
	static String opened(Activity activity) throws InterruptedException {
		Intent intent = null;
		// Tries up to 50 times, 100 ms apart; if nothing is started, intent stays null and the
		// next line throws, which fails the test.
		for (int i = 0; i < 50 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
		}
		return intent.getComponent().getClassName();
	}

	@Test
	public void choosesAndConfirmsPasscode() {
		PasscodeActivity activity = launch(null);
		// With no stored code, the screen opens in choose mode.
		assertEquals(activity.getString(R.string.choose_passcode_string), message(activity));
		press(activity, 1, 2, 3, 4);
		assertEquals(activity.getString(R.string.confirm_passcode_string), message(activity));
		press(activity, 1, 2, 3, 4);
		idle();
		assertTrue(activity.getSharedPreferences("passcode", 0).getBoolean("isPasscodeSet", false));
		assertEquals(4, activity.getSharedPreferences("passcode", 0).getInt("code3", -1));
		assertEquals(activity.getString(R.string.locked_string), message(activity));
	}

	@Test
	public void differingConfirmationStartsChoiceAgain() {
		PasscodeActivity activity = launch(null);
		// The first four digits choose 1234 and the next four confirm 5678; the mismatch message
		// shows first, and after idling a toast asks again and choose mode returns.
		press(activity, 1, 2, 3, 4, 5, 6, 7, 8);
		assertEquals(activity.getString(R.string.no_match_passcode_string), message(activity));
		idle();
		assertEquals("choose 4 digit password", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.choose_passcode_string), message(activity));
		// Entering 5678 twice stores that code, so code0 becomes 5.
		press(activity, 5, 6, 7, 8, 5, 6, 7, 8);
		idle();
		assertEquals(5, activity.getSharedPreferences("passcode", 0).getInt("code0", -1));
	}

	@Test
	public void rightPasscodeUnlocks() throws InterruptedException {
		savePasscode(1, 2, 3, 4);
		PasscodeActivity activity = launch(null);
		press(activity, 1, 2, 3, 4);
		assertEquals(activity.getString(R.string.granted_string), message(activity));
		assertEquals(R.raw.unlock_sound, shadowOf(activity.unlockSound).getSourceResId());
		assertEquals(8, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern().length);
		idle();
		assertEquals(MainActivity.class.getName(), opened(activity));
	}

	@Test
	public void unlockWaitsForAppListWithoutHoldingScreen() throws InterruptedException {
		// the app list loads during the launch, before it is marked as not loaded
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		savePasscode(1, 2, 3, 4);
		PasscodeActivity activity = launch(null);
		// loaded is cleared after the launch, so the test expects no activity even after idling;
		// once the flag is set again, opened() sees the main screen.
		DataLoader.loaded = false;
		press(activity, 1, 2, 3, 4);
		idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		DataLoader.loaded = true;
		assertEquals(MainActivity.class.getName(), opened(activity));
	}

	@Test
	public void newLockScreenStartsEntryAnew() {
		savePasscode(1, 2, 3, 4);
		// Two digits typed on a first screen must not carry over to a second screen, which then
		// accepts all of 1234.
		press(launch(null), 1, 2);
		PasscodeActivity activity = launch(null);
		press(activity, 1, 2, 3, 4);
		assertEquals(activity.getString(R.string.granted_string), message(activity));
	}

	@Test
	public void wrongPasscodeIsDeniedAndCleared() {
		savePasscode(1, 2, 3, 4);
		PasscodeActivity activity = launch(null);
		// One wrong digit out of four denies entry and starts an animation on top4; after the
		// delay the message is back to locked and the fourth dot is empty again.
		press(activity, 1, 2, 3, 5);
		assertEquals(activity.getString(R.string.denied_string), message(activity));
		assertTrue(activity.findViewById(R.id.top4).getAnimation() != null);
		idle();
		assertEquals(activity.getString(R.string.locked_string), message(activity));
		assertEquals(R.drawable.dot, shadowOf(((ImageView) activity.findViewById(R.id.dot_4)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backKeyTakesLastDigit() throws InterruptedException {
		savePasscode(1, 2, 3, 4);
		PasscodeActivity activity = launch(null);
		// Typing 1, 9, back, 2, 3, 4: the back press removes the 9, which leaves 1234.
		press(activity, 1, 9, 10, 2, 3, 4);
		idle();
		assertEquals(MainActivity.class.getName(), opened(activity));
	}

	@Test
	public void changePasscodeAsksForNewOne() {
		savePasscode(1, 2, 3, 4);
		// The change_passcode extra opens choose mode even though a code is stored; after
		// confirmation, code3 holds the new 8.
		PasscodeActivity activity = launch(new Intent().putExtra("change_passcode", true));
		assertEquals(activity.getString(R.string.choose_passcode_string), message(activity));
		press(activity, 5, 6, 7, 8);
		idle();
		press(activity, 5, 6, 7, 8);
		idle();
		assertEquals(8, activity.getSharedPreferences("passcode", 0).getInt("code3", -1));
	}

	@Test
	public void themeSetsBackgroundAndIcons() {
		// A theme setting of 2 is expected to give the theme 3 background and the third icon
		// table.
		settings().edit().putInt("bg", 123).putInt("theme", 2).commit();
		PasscodeActivity activity = launch(null);
		assertEquals(R.drawable.theme_3_bg, shadowOf(activity.imgBg.getBackground()).getCreatedFromResId());
		for (int i = 0; i < 11; i++) {
			assertEquals(AppConfig.theme3Icons[i], shadowOf(activity.digitViews[i].getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void refusedOverlayPermissionShowsToast() {
		ShadowSettings.setCanDrawOverlays(false);
		PasscodeActivity activity = launch(null);
		// Without the permission, the screen first opens the system overlay settings; a cancelled
		// result from there brings the toast.
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertEquals("SYSTEM_ALERT_WINDOW permission not granted...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrationTokenReachesLockScreen() {
		// The token is cleared first, so the check at the end proves that this run set it.
		AppConfig.deviceToken = null;
		PasscodeActivity activity = launch(null);
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
		idle();
		String token = settings().getString("device_token", null);
		assertTrue(token != null && token.equals(AppConfig.deviceToken));
		// A second registration must leave the stored token unchanged.
		Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
		assertEquals(token, settings().getString("device_token", null));
	}

	// Draws the cells (0..8, row by row) on the pattern view by touch
	static void draw(LockPatternView view, int... cells) {
		// Touches land on cell centres; cell 5 is row 1, column 2, so in a 300x300 view it is
		// touched at (250, 150).
		float width = view.getWidth() / 3f, height = view.getHeight() / 3f;
		for (int i = 0; i < cells.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					(cells[i] % 3 + 0.5f) * width, (cells[i] / 3 + 0.5f) * height, 0));
		}
		// The view ignores the position of the up event and reports the pattern built so far.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static PasscodeActivity launchPattern() {
		// Stores the hash of cells 0, 1, 2, 5, that is the top row followed by the middle-right
		// cell.
		settings().edit().putInt("bg", 2).putString("pass", PatternHasher.hash(Arrays.asList(new LockPatternView.Cell(0, 0),
				new LockPatternView.Cell(0, 1), new LockPatternView.Cell(0, 2), new LockPatternView.Cell(1, 2)))).commit();
		return launch(null);
	}

	@Test
	public void drawnPatternUnlocks() throws InterruptedException {
		PasscodeActivity activity = launchPattern();
		draw(activity.patternView, 0, 1, 2, 5);
		idle();
		assertEquals(MainActivity.class.getName(), opened(activity));
	}

	@Test
	public void otherPatternsAreRefused() {
		// the delay that clears the message runs here, before the main looper goes on
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PasscodeActivity activity = launchPattern();
		TextView error = (TextView) activity.findViewById(R.id.error);
		// The same cells in reverse order hash differently and are refused.
		draw(activity.patternView, 5, 2, 1, 0);
		assertEquals("Wrong Pattern", error.getText().toString());
		idle();
		// After idling, the error text is cleared again.
		assertEquals("", error.getText().toString());
		// A pattern of other cells is refused as well, leaves the view in Wrong mode and opens
		// nothing.
		draw(activity.patternView, 0, 4, 8);
		assertEquals(LockPatternView.DisplayMode.Wrong, activity.patternView.displayMode);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
