package com.talnodex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

	@Before
	public void setUp() {
		ShadowSettings.setCanDrawOverlays(true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talnodex.applock/" + R.raw.unlock_sound),
				new ShadowMediaPlayer.MediaInfo(250, 0));
	}

	static PasscodeActivity launch(Intent intent) {
		return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
	}

	static void press(PasscodeActivity activity, int... digits) {
		for (int digit : digits) {
			activity.digitViews[digit].performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String message(PasscodeActivity activity) {
		return ((TextView) activity.findViewById(R.id.passcode_message_textview)).getText().toString();
	}

	@Test
	public void choosesAndConfirmsPasscode() {
		PasscodeActivity activity = launch(null);
		assertEquals(activity.getString(R.string.choose_passcode_string), message(activity));
		press(activity, 1, 2, 3, 4);
		assertEquals(activity.getString(R.string.confirm_passcode_string), message(activity));
		press(activity, 1, 2, 3, 4);
		SharedPreferences prefs = activity.getSharedPreferences("passcode", 0);
		assertTrue(prefs.getBoolean("isPasscodeSet", false));
		assertEquals(4, prefs.getInt("code3", -1));
		assertEquals(activity.getString(R.string.locked_string), message(activity));
	}
}
