/*
 * Checks that each main-screen button starts its screen with the current settings array, and that
 * a code-1 result changes what later screens receive. The static open() helper is reused by the
 * other screen tests, so their activities start from the main screen's real Intent.
 */
package com.PelriRia.PelriRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Clicks a main-screen button and returns the Intent it started, checked for its screen. */
	static Intent open(MainActivity main, int button, Class<?> screen) {
		main.findViewById(button).performClick();
		// Takes the oldest started Intent off Robolectric's queue, so each click is matched with
		// its own start.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void buttonsOpenScreensWithSettingsAndKeepWhatSettingReturns() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(new int[] {0, 0, 0, 0, 9},
				open(main, R.id.btnRecord, RecordActivity.class).getIntArrayExtra("setting"));
		Intent setting = open(main, R.id.btnSetting, SettingActivity.class);
		assertArrayEquals(new int[] {0, 0, 0, 0, 9}, setting.getIntArrayExtra("setting"));

		// Robolectric returns no result by itself; this delivers one to main as if Setting had
		// finished, matched by the Intent Setting was started with.
		shadowOf(main).receiveResult(setting, 1, new Intent().putExtra("result", new int[] {1, 0, 1, 1, 12}));
		assertArrayEquals(new int[] {1, 0, 1, 1, 12},
				open(main, R.id.btnPlay, PlayActivity.class).getIntArrayExtra("setting"));
	}
}
