/*
 * Runs a four-digit lock screen, or a pattern screen instead, that creates, confirms and checks a
 * passcode before opening MainActivity or finishing. Digit taps go from DigitClickListener to
 * onDigitEntered. That method calls recordDigit, which writes into enteredCode, confirmCode or
 * unlockCode depending on the choosingPasscode, confirmingPasscode and passcodeSet flags. It then
 * compares codes and animates the message, and the animation's end callback moves the state on.
 * The digits and the isPasscodeSet flag persist in the "passcode" preferences, while the pattern
 * path compares a PatternHasher hash with "pass" in the default preferences. onCreate registers
 * three receivers that onDestroy unregisters, and onResume reloads the passcode state.
 */
package com.talnodex.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.applock.core.AppState;
import com.talnodex.applock.core.DataLoader;
import com.talnodex.applock.gcm_notification.RegistrationIntentService;
import com.talnodex.applock.receiver.StartServiceReceiver;
import com.talnodex.applock.receiver.UninstallReceiver;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class PasscodeActivity extends Activity {

	// Passcode states
	private boolean choosingPasscode = false;
	private boolean confirmingPasscode = false;
	/**
	 * Only ever raised to true in this class; recordDigit checks the choosing and confirming flags
	 * before this one, so they take priority when both are set.
	 */
	private boolean passcodeSet;

	// Stored passcodes, for loading from SharedPrefs and comparing with entered
	// codes
	private int[] savedCode = { -1, -1, -1, -1 };
	private int[] enteredCode = { -1, -1, -1, -1 };
	private int[] confirmCode = { -1, -1, -1, -1 };
	/**
	 * Reset to -1 only after a failed unlock; after a correct code it keeps the entered digits.
	 */
	private int[] unlockCode = { -1, -1, -1, -1 };

	// Code views, for changing dot background
	private ImageView[] dotViews = new ImageView[4];

	// Position of current digit
	private int digitIndex = 0;

	// SharedPrefs objects, to edit or read passcode
	private SharedPreferences passcodePrefs;
	SharedPreferences.Editor passcodeEditor;
	private SharedPreferences settingsPrefs;
	private SharedPreferences.Editor settingsEditor;
	private SharedPreferences themePrefs;
	private SharedPreferences defaultPrefs;
	private SharedPreferences.Editor themeEditor;

	// The message show to indicate the state
	private TextView messageText;
	/**
	 * Set in the confirm step but read only in the animation's end callback, so the mismatch
	 * result must survive until the animation finishes.
	 */
	private boolean passcodeMismatch = false;

	// The digits of the number pad
	ImageView[] digitViews = new ImageView[11];

	// Monitor the correctness of the entered unlock code
	boolean codeCorrect;
	// The vibrator allows vibrate feedback when digits pressed
	private Vibrator vibrator;

	/**
	 * Assigned only by showPatternScreen, so it stays null while the digit layout is in use.
	 */
	LockPatternView patternView;
	private List<LockPatternView.Cell> currentPattern;
	private final LockPatternView.OnPatternListener patternListener = new PatternListener();

	/**
	 * Both are read from the "time" preferences file in onCreate and default to true.
	 */
	private boolean vibrationEnable, soundEnable;

	// Sound for unlock code accept
	MediaPlayer unlockSound;
	LinearLayout imgBg;
	ImageView appIcon;
	TextView errorText;
	/**
	 * Counts consecutive wrong digit codes; reset by a correct code, or on reaching
	 * AppState.maxWrongAttempts while the lock is enabled.
	 */
	private int wrongCount;
	private BroadcastReceiver tokenReceiver;
	private final int OVERLAY_REQUEST_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.theme_no_1);
		// Copies device_token into AppConfig.deviceToken only when sentTokenToServer is true. It
		// is registered before RegistrationIntentService starts, so a "registrationComplete"
		// broadcast sent by the service can reach it.
		tokenReceiver = new BroadcastReceiver() {

			@SuppressLint("LongLogTag")
			@Override
			public void onReceive(Context context, Intent intent) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				if (prefs.getBoolean("sentTokenToServer", false)) {
					AppConfig.deviceToken = prefs.getString("device_token",
							null);
				}

			}

		};
		registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
		// From API 23 the overlay permission must be granted by the user in Settings; the outcome
		// is checked in onActivityResult under OVERLAY_REQUEST_CODE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				Intent overlayIntent = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(overlayIntent, OVERLAY_REQUEST_CODE);
			}
		}
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("time", MODE_PRIVATE);
		soundEnable = prefs.getBoolean("soundEnable", true);
		vibrationEnable = prefs.getBoolean("vibrationEnable", true);
		// The vibrator is fetched only when vibration is enabled, which makes vibrateFeedback a
		// no-op otherwise.
		if (vibrationEnable) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// settingsPrefs, themePrefs and defaultPrefs all refer to the same default preferences, so
		// their editors write to one store.
		settingsPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		settingsEditor = settingsPrefs.edit();
		themePrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		themeEditor = themePrefs.edit();
		imgBg = (LinearLayout) findViewById(R.id.imgBg);
		appIcon = (ImageView) findViewById(R.id.AppIcon);
		// Starts a background load of the app list only when the cache is null or empty; unlockApp
		// later polls DataLoader.loaded for it.
		if ((null == DataLoader.getCachedApps())
				|| (DataLoader.getCachedApps().isEmpty())) {
			DataLoader loader = new DataLoader(this);
			loader.execute(false);
		}
		AppState.init(this);
		{
			dotViews[0] = (ImageView) findViewById(R.id.dot_1);
			dotViews[1] = (ImageView) findViewById(R.id.dot_2);
			dotViews[2] = (ImageView) findViewById(R.id.dot_3);
			dotViews[3] = (ImageView) findViewById(R.id.dot_4);
			handler = new Handler();
			// This is the state indicator TextView
			messageText = (TextView) findViewById(R.id.passcode_message_textview);
			// Get saved passcode, or none if unset
			passcodePrefs = getSharedPreferences("passcode", MODE_PRIVATE);
			passcodeEditor = passcodePrefs.edit();
			// The "change_passcode" extra clears the stored flag before loadPasscodeState reads
			// it, so the screen opens in choosing mode.
			boolean stateChangePasscode = getIntent().getBooleanExtra(
					"change_passcode", false);

			if (stateChangePasscode) {
				disablePasscode();
			}

			// Load the state of the lockscreen and set up the view
			// according to that, ie what TextViews should be shown,
			// whether to have Digits Enabled, etc
			loadPasscodeState();

			// Assign the digit views of the number pad
			digitViews[0] = (ImageView) findViewById(R.id.no_0_image);
			digitViews[1] = (ImageView) findViewById(R.id.no_1_image);
			digitViews[2] = (ImageView) findViewById(R.id.no_2_image);
			digitViews[3] = (ImageView) findViewById(R.id.no_3_image);
			digitViews[4] = (ImageView) findViewById(R.id.no_4_image);
			digitViews[5] = (ImageView) findViewById(R.id.no_5_image);
			digitViews[6] = (ImageView) findViewById(R.id.no_6_image);
			digitViews[7] = (ImageView) findViewById(R.id.no_7_image);
			digitViews[8] = (ImageView) findViewById(R.id.no_8_image);
			digitViews[9] = (ImageView) findViewById(R.id.no_9_image);
			digitViews[10] = (ImageView) findViewById(R.id.back_image);

			// When "bg" equals 123, the "theme" value (default 1) picks one of six backgrounds and
			// icon sets by index 0 to 5. Each icon array is indexed like digitViews, so it needs
			// at least 11 entries. An OutOfMemoryError while setting images is only logged, and
			// any images already set stay in place.
			if (settingsPrefs.getInt("bg", 1) == 123) {
				RelativeLayout container = (RelativeLayout) findViewById(R.id.adViewContainer_Banner);
				if (themePrefs.getInt("theme", 1) == 0) {

					try {
						imgBg.setBackgroundResource(R.drawable.theme_1_bg);
						for (int i = 0; i < digitViews.length; i++) {
							digitViews[i]
									.setImageResource(AppConfig.theme1Icons[i]);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} else if (themePrefs.getInt("theme", 1) == 1) {
					try {
						imgBg.setBackgroundResource(R.drawable.theme_2_bg);
						for (int i = 0; i < digitViews.length; i++) {
							digitViews[i]
									.setImageResource(AppConfig.theme2Icons[i]);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} else if (themePrefs.getInt("theme", 1) == 2) {
					try {
						imgBg.setBackgroundResource(R.drawable.theme_3_bg);
						for (int i = 0; i < digitViews.length; i++) {
							digitViews[i]
									.setImageResource(AppConfig.theme3Icons[i]);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} else if (themePrefs.getInt("theme", 1) == 3) {
					try {
						imgBg.setBackgroundResource(R.drawable.theme_4_bg);
						for (int i = 0; i < digitViews.length; i++) {
							digitViews[i]
									.setImageResource(AppConfig.theme4Icons[i]);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} else if (themePrefs.getInt("theme", 1) == 4) {
					try {
						imgBg.setBackgroundResource(R.drawable.theme_5_bg);
						for (int i = 0; i < digitViews.length; i++) {
							digitViews[i]
									.setImageResource(AppConfig.theme5Icons[i]);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} else if (themePrefs.getInt("theme", 1) == 5) {
					try {
						imgBg.setBackgroundResource(R.drawable.theme_6_bg);
						for (int i = 0; i < digitViews.length; i++) {
							digitViews[i]
									.setImageResource(AppConfig.theme6Icons[i]);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			} else if (settingsPrefs.getInt("bg", 1) != 223) {
				if (settingsPrefs.getInt("bg", 1) == 2) {
					showPatternScreen();
				}
			}
			// Set up the digits' OnClickListeners to call digit entered,
			// the -1 associated with the back button
			digitViews[0].setOnClickListener(new DigitClickListener(0));
			digitViews[1].setOnClickListener(new DigitClickListener(1));
			digitViews[2].setOnClickListener(new DigitClickListener(2));
			digitViews[3].setOnClickListener(new DigitClickListener(3));
			digitViews[4].setOnClickListener(new DigitClickListener(4));
			digitViews[5].setOnClickListener(new DigitClickListener(5));
			digitViews[6].setOnClickListener(new DigitClickListener(6));
			digitViews[7].setOnClickListener(new DigitClickListener(7));
			digitViews[8].setOnClickListener(new DigitClickListener(8));
			digitViews[9].setOnClickListener(new DigitClickListener(9));
			digitViews[10].setOnClickListener(new DigitClickListener(-1));

			// This is the call that actually enables the keypad; the earlier call from
			// loadPasscodeState runs before digitViews is filled and so does nothing.
			setDigitsEnabled(true);
		}


		this.registerReceiver(StartServiceReceiver.receiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		// Package broadcasts carry a package: URI, so this filter needs the "package" data scheme
		// to match them.
		IntentFilter uninstallFilter = new IntentFilter();
		uninstallFilter.addAction(android.content.Intent.ACTION_DELETE);
		uninstallFilter.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
		uninstallFilter.addDataScheme("package");
		this.registerReceiver(UninstallReceiver.receiver, uninstallFilter);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only reports a missing overlay permission with a toast; the permission is not requested
		// again.
		if (requestCode == OVERLAY_REQUEST_CODE) {
			if (!Settings.canDrawOverlays(this)) {
				// SYSTEM_ALERT_WINDOW permission not granted...
				Toast.makeText(this,
						"SYSTEM_ALERT_WINDOW permission not granted...",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Replaces the whole content view with the pattern layout, with tactile feedback off. A
	 * "visbilty" value of false turns on stealth mode. A "pat" value of 0 to 5 picks the
	 * background: 0 uses a pattern-specific drawable and 1 to 5 reuse the theme backgrounds. Any
	 * other value keeps the layout's own background.
	 */
	private void showPatternScreen() {
		setContentView(R.layout.screen);

		patternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
		patternView.setTactileFeedbackEnabled(false);
		ImageView img = (ImageView) findViewById(R.id.imgBanner);
		RelativeLayout bannerContainer = (RelativeLayout) findViewById(R.id.adViewContainer_Banner1);

		patternView.setOnPatternListener(patternListener);
		if (settingsPrefs.getBoolean("visbilty", true) == false) {
			patternView.setInStealthMode(true);
		}
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayout);
		if (settingsPrefs.getInt("pat", 1) == 0) {
			mainLayout.setBackgroundResource(R.drawable.theme_1_pattern_bg);
		} else if (settingsPrefs.getInt("pat", 1) == 1) {
			mainLayout.setBackgroundResource(R.drawable.theme_2_bg);
		} else if (settingsPrefs.getInt("pat", 1) == 2) {
			mainLayout.setBackgroundResource(R.drawable.theme_3_bg);
		} else if (settingsPrefs.getInt("pat", 1) == 3) {
			mainLayout.setBackgroundResource(R.drawable.theme_4_bg);
		} else if (settingsPrefs.getInt("pat", 1) == 4) {
			mainLayout.setBackgroundResource(R.drawable.theme_5_bg);
		} else if (settingsPrefs.getInt("pat", 1) == 5) {
			mainLayout.setBackgroundResource(R.drawable.theme_6_bg);
		}

		errorText = (TextView) findViewById(R.id.error);
	}

	/**
	 * Patterns shorter than four cells are only marked Wrong, with no message and no hash check.
	 * Longer ones are copied, hashed and compared with "pass", which defaults to "1" when unset. A
	 * mismatch also empties the caller's list and starts DelayTask, which blanks the error text
	 * about one second later.
	 */
	private void checkPattern(List<LockPatternView.Cell> pattern) {

		if (pattern.size() < 4) {
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		} else {
			
			currentPattern = new ArrayList<LockPatternView.Cell>();
			currentPattern.addAll(pattern);
			String patternHash = PatternHasher.hash(currentPattern);
			String savedHash = settingsPrefs.getString("pass", "1");
			if (patternHash.equals(savedHash)) {
				 unlockApp();
			} else {
				errorText.setText("Wrong Pattern");
				patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				patternView.clearPattern();
				pattern.clear();
				new DelayTask().execute("");
			}

		}
	}

	/**
	 * Reads the stored flag only to raise passcodeSet, never to lower it, so a code confirmed in
	 * this session stays in force even if the stored flag is false. In locked mode the choosing
	 * and confirming flags are left as they are.
	 */
	private void loadPasscodeState() {

		// If we have a saved passcode, show the passcode screen
		// instead of the code creation screen

		if (passcodePrefs != null) {
			boolean setPasscode = passcodePrefs
					.getBoolean("isPasscodeSet", false);
			if (setPasscode) {
				passcodeSet = true;
			}
		}

		if (passcodeSet) {
			// Show locked text
			messageText.setText(getResources()
					.getString(R.string.locked_string));

			// Load saved passcode for later unlocking
			for (int i = 0; i < savedCode.length; i++) {
				savedCode[i] = passcodePrefs.getInt("code" + i, -1);
			}

		} else {
			messageText.setText(getResources().getString(
					R.string.choose_passcode_string));
			choosingPasscode = true;
			confirmingPasscode = false;
		}

		messageText.setTextColor(Color.WHITE);
		setDigitsEnabled(true);

	}

	/**
	 * Does nothing while AppState.busy is true or any key view is still null, so calls made before
	 * the keypad views are assigned have no effect.
	 */
	private void setDigitsEnabled(boolean shouldEnable) {

		if (!AppState.busy && digitViews[0] != null && digitViews[1] != null
				&& digitViews[2] != null && digitViews[3] != null
				&& digitViews[4] != null && digitViews[5] != null
				&& digitViews[6] != null && digitViews[7] != null
				&& digitViews[8] != null && digitViews[9] != null
				&& digitViews[10] != null) {
			digitViews[0].setEnabled(shouldEnable);
			digitViews[1].setEnabled(shouldEnable);
			digitViews[2].setEnabled(shouldEnable);
			digitViews[3].setEnabled(shouldEnable);
			digitViews[4].setEnabled(shouldEnable);
			digitViews[5].setEnabled(shouldEnable);
			digitViews[6].setEnabled(shouldEnable);
			digitViews[7].setEnabled(shouldEnable);
			digitViews[8].setEnabled(shouldEnable);
			digitViews[9].setEnabled(shouldEnable);
			digitViews[10]
					.setEnabled(shouldEnable);
		}
	}

	/**
	 * commit writes synchronously, so the loadPasscodeState call that follows in onCreate already
	 * reads false.
	 */
	private void disablePasscode() {

		if (passcodeEditor != null) {
			passcodeEditor.putBoolean("isPasscodeSet", false);
			passcodeEditor.commit();
		}

		choosingPasscode = false;
		confirmingPasscode = false;

	}

	/**
	 * The repeat pattern alternates wait and vibrate times in milliseconds: four 50 ms pulses
	 * separated by 250 ms gaps, 950 ms in all. The -1 plays it once without looping.
	 */
	private void vibrateFeedback(boolean repeat) {
		if (vibrator != null) {
			if (repeat) {
				long[] pattern = { 0, 50, 250, 50, 250, 50, 250, 50 };
				vibrator.vibrate(pattern, -1);
			} else {
				vibrator.vibrate(50);

			}
		}
	}

	/**
	 * Returns true only for position 3, the fourth digit. In unlock mode it also disables the
	 * keypad so no further digit arrives while the result animates.
	 */
	private boolean recordDigit(int digit, int position) {

		// Make vibrate feedback for feel of real button clicked
		vibrateFeedback(false);

		if (choosingPasscode) {
			enteredCode[position] = digit;

		} else if (confirmingPasscode) {
			confirmCode[position] = digit;
		} else if (passcodeSet) {
			unlockCode[position] = digit;
		}

		// Check if completed, return true if completed
		if (position == 3) {

			if (passcodeSet) {
				setDigitsEnabled(false);
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean codesMatch() {

		for (int i = 0; i < enteredCode.length; i++) {
			if (enteredCode[i] != confirmCode[i]) {
				return false;
			}
		}

		return true;

	}

	private void resetEntries() {

		for (int i = 0; i < enteredCode.length; i++) {
			enteredCode[i] = -1;
			confirmCode[i] = -1;
		}

	}

	/**
	 * Stores the digits under code0 to code3 and also copies them into savedCode, so an unlock
	 * works without reloading from preferences.
	 */
	private void savePasscode() {

		for (int i = 0; i < confirmCode.length; i++) {
			passcodeEditor.putInt("code" + i, confirmCode[i]);
			savedCode[i] = confirmCode[i];
		}

		passcodeEditor.putBoolean("isPasscodeSet", true);
		passcodeEditor.commit();
	}

	/**
	 * When launched with the isservice extra, it just finishes. Otherwise the polling loop
	 * advances i by two per pass, so it sleeps at most 300 times for 100 ms, about 30 seconds. It
	 * then starts MainActivity whether or not loading has finished, and this activity is not
	 * finished.
	 */
	private void unlockApp() {
		if (getIntent().getBooleanExtra("com.example.lockapp.isservice", false)) {
			finish();
		} else {
			// Wait for the app list to be loaded before opening the main screen,
			// on a background thread so that the screen is not held
			new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < 600 && !DataLoader.loaded; i++, i++) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent(PasscodeActivity.this, MainActivity.class);
					startActivity(intent);
				}
			}.start();

		}
	}

	private void resetDots() {

		for (ImageView dot : dotViews) {
			dot.setImageResource(R.drawable.dot);
		}

	}

	/**
	 * A -1 left in savedCode can never equal a tapped digit 0 to 9, so a partly stored code never
	 * matches.
	 */
	private boolean passcodeMatches() {

		for (int i = 0; i < savedCode.length; i++) {
			if (savedCode[i] != unlockCode[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The empty body swallows the back key because super is not called.
	 */
	@Override
	public void onBackPressed() {
		// Back is ignored on the lock screen
	}

	@Override
	public void onPause() {
		super.onPause();
		if (vibrator != null) {
			vibrator.cancel();
		}

		// Notifies AppState.lockCallback only while the lock is enabled and a callback is
		// registered.
		if (AppState.lockEnabled) {
			if (AppState.lockCallback != null) {
				AppState.lockCallback.onLockStateChanged();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Each unregister pairs with a registerReceiver call in onCreate.
		unregisterReceiver(tokenReceiver);
		unregisterReceiver(StartServiceReceiver.receiver);
		unregisterReceiver(UninstallReceiver.receiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Get saved passcode state
		loadPasscodeState();

		{
			AppState.init(this);
		}

		// Broadcasts the isservice action explicitly to StartServiceReceiver through setClass.
		sendServiceIntent();
	}

	private void sendServiceIntent() {
		Intent intent = new Intent("com.example.lockapp.isservice");
		intent.setClass(this, StartServiceReceiver.class);
		sendBroadcast(intent);
	}

	/**
	 * Acts only once recordDigit reports the fourth digit. The confirm branch is tested before the
	 * choose branch because the choose branch raises confirmingPasscode. For example, entering
	 * 1234 and then 1234 saves the code, and passcodeSet becomes true when the animation ends;
	 * entering 1234 and then 1243 returns to choosing with both arrays cleared.
	 */
	private void onDigitEntered(int digit, int position) {

		if (recordDigit(digit, position)) {
			final AlphaAnimation animAlpha = new AlphaAnimation(0, 1);
			if (confirmingPasscode) {
				if (codesMatch()) {
					messageText.setText(getResources().getString(
							R.string.saved_passcode_string));
					messageText.setTextColor(Color.WHITE);
					savePasscode();
				} else {
					messageText.setText(getResources().getString(
							R.string.no_match_passcode_string));
					passcodeMismatch = true;
				}
				vibrateFeedback(true);
				// An alpha of 0 to 1 over 100 ms, repeated twice in reverse, plays three times,
				// about 300 ms, before onAnimationEnd runs.
				animAlpha.setRepeatMode(Animation.REVERSE);
				animAlpha.setDuration(100);
				animAlpha.setRepeatCount(2);
				animAlpha.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						setDigitsEnabled(false);

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						resetDots();

						if (passcodeMismatch) {
							messageText
									.setText(getResources()
											.getString(
													R.string.choose_passcode_string));

							Toast.makeText(PasscodeActivity.this,
									"choose 4 digit password",
									Toast.LENGTH_SHORT).show();

							resetEntries();
							choosingPasscode = true;
							passcodeMismatch = false;
						} else {
							passcodeSet = true;
							messageText
									.setText(getResources().getString(
											R.string.locked_string));
							messageText.setTextColor(Color.WHITE);
						}

						setDigitsEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				messageText.startAnimation(animAlpha);

				// Lowered right away, while choosingPasscode is raised only in the end callback
				// after a mismatch, so no mode accepts input during the animation.
				confirmingPasscode = false;

			} else if (choosingPasscode) {
				resetDots();
				messageText.setText(getResources().getString(
						R.string.confirm_passcode_string));

				Toast.makeText(this, "Confirm passcode", Toast.LENGTH_SHORT)
						.show();
				confirmingPasscode = true;
				choosingPasscode = false;

			} else if (passcodeSet) {
 				// The miss count is turned into text and compared with AppState.maxWrongAttempts
 				// by equals. For example, the third miss gives "3", which matches only when that
 				// value holds the same text.
 				codeCorrect = passcodeMatches();
				if (codeCorrect) {
					messageText.setText(getResources().getString(
							R.string.granted_string));
					messageText.setTextColor(Color.WHITE);
					playUnlockSound();
					vibrateLong();
					wrongCount = 0;
				} else {
					showWrongAnimation();
					messageText.setText(getResources().getString(
							R.string.denied_string));
					messageText.setTextColor(Color.WHITE);
					wrongCount++;
					String attempt = String.valueOf(wrongCount);
					if (attempt.equals(AppState.maxWrongAttempts)) {
						if (AppState.lockEnabled) {
							if (messageText != null) {
								messageText.setText(getResources().getString(
										R.string.locked_string));
								messageText.setTextColor(Color.WHITE);
							}
							wrongCount = 0;
						}
					}

				}
				
				
				
				vibrateFeedback(true);
				animAlpha.setRepeatMode(Animation.REVERSE);
				animAlpha.setDuration(100);
				animAlpha.setRepeatCount(2);
				animAlpha.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						setDigitsEnabled(false);
						if (codeCorrect) {

						}

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						resetDots();

						// On success the keypad stays disabled from recordDigit until
						// loadPasscodeState re-enables it in onResume.
						if (codeCorrect) {
							unlockApp();
						} else {
							messageText
									.setText(getResources()
											.getString(
													R.string.locked_string));
							messageText.setTextColor(Color.WHITE);
							for (int i = 0; i < unlockCode.length; i++) {
								unlockCode[i] = -1;
							}

							setDigitsEnabled(true);

						}

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				messageText.startAnimation(animAlpha);

			}

		}

	}

	/**
	 * Each unlock creates a new player, which releases itself once playback completes.
	 */
	private void playUnlockSound() {
		if (soundEnable) {
			unlockSound = MediaPlayer.create(this, R.raw.unlock_sound);
			unlockSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			unlockSound.start();
		}
	}

	private void vibrateLong() {
		if (vibrationEnable) {

			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			// Vibrate for 600 milliseconds
			vibrator.vibrate(600);
		}
	}

	/**
	 * Runs the shake animation on the view top4 on the UI thread, then clears the dots and
	 * vibrates for 600 ms when vibration is enabled.
	 */
	protected void showWrongAnimation() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				Animation shake = AnimationUtils.loadAnimation(
						PasscodeActivity.this, R.anim.shake);
				findViewById(R.id.top4).startAnimation(shake);
			}
		});
		resetDots();
		if (vibrationEnable) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrate for 600 milliseconds
			vibrator.vibrate(600);
		}
	}

	/**
	 * All keys share the activity's digitIndex. For example, after three digits the index is 3;
	 * the fourth tap passes 3 and then wraps the index to 0. Back moves the index down by one,
	 * never below 0, and empties that dot; the stored digit is simply overwritten by the next tap.
	 */
	class DigitClickListener implements View.OnClickListener {

		int digit;

		DigitClickListener(int digitPressed) {
			digit = digitPressed;
		}

		@Override
		public void onClick(View v) {
			if (digit < 0) {
				digitIndex -= 1;
				if (digitIndex < 0) {
					digitIndex = 0;
				}
				dotViews[digitIndex].setImageResource(R.drawable.dot);
				vibrateFeedback(false);

			} else {
				dotViews[digitIndex].setImageResource(R.drawable.dot_full);
				PasscodeActivity.this.onDigitEntered(digit, digitIndex++);
				if (digitIndex > 3) {
					digitIndex = 0;
				}
			}

		}
	}

	/**
	 * Only onPatternDetected does any work; it hands the finished pattern to checkPattern.
	 */
	class PatternListener implements LockPatternView.OnPatternListener {

		@Override
		public void onPatternStarted() {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			checkPattern(pattern);
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern, MotionEvent event) {
		}
	}

	private Handler handler;

	/**
	 * Sleeps twice for 500 ms off the UI thread, then clears errorText on the UI thread. An
	 * interruption is logged and cuts short only that sleep.
	 */
	private class DelayTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return runDelay(params);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			handleProgress(values);
		}

		@Override
		protected void onPostExecute(String result) {
			clearErrorText(result);
		}

		protected String runDelay(String... params) {
			for (int i = 0; i < 2; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Executed";
		}

		protected void clearErrorText(String result) {
			errorText.setText("");
		}

		/**
		 * Invoked from onProgressUpdate with the progress values.
		 * 
		 * @param values
		 */
		protected void handleProgress(Void... values) {
		}
	}

}
