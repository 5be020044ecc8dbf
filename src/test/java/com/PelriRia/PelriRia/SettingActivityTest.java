/*
 * Opens the settings screen from main and changes its spinners or leaves them as they are. It then
 * checks that exiting by button or back key returns a code-1 result whose array main passes on to
 * the next screen.
 */
package com.PelriRia.PelriRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Opens Setting as the main screen does, with its own copy of the settings as Android gives. */
	private static SettingActivity openSetting(MainActivity main) {
		Intent intent = MainActivityTest.open(main, R.id.btnSetting, SettingActivity.class);
		// Robolectric does not parcel extras, so without the clone Setting would share main's
		// array, and edits would reach main even if no result came back.
		intent.putExtra("setting", intent.getIntArrayExtra("setting").clone());
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		// Idles so selection work queued during setup has run before the test reads or changes the
		// spinners.
		shadowOf(Looper.getMainLooper()).idle();
		return setting;
	}

	private static void handBack(MainActivity main, SettingActivity setting) {
		assertTrue(setting.isFinishing());
		assertEquals(1, shadowOf(setting).getResultCode());
		// The result must be handed to main by hand, matched by the Intent Setting was started
		// with.
		shadowOf(main).receiveResult(setting.getIntent(), 1, shadowOf(setting).getResultIntent());
	}

	@Test
	public void choiceLeftByExitReachesTheNextScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingActivity setting = openSetting(main);
		((Spinner) setting.findViewById(R.id.spinner3)).setSelection(1);
		((Spinner) setting.findViewById(R.id.spinner5)).setSelection(12);
		// Idling runs the selection listeners, so the new choices are stored before exit.
		shadowOf(Looper.getMainLooper()).idle();
		setting.findViewById(R.id.btnSetExit).performClick();
		handBack(main, setting);

		// Speed unit at index 2 becomes 1 and sync at index 4 becomes 12.
		assertArrayEquals(new int[] {0, 0, 1, 0, 12},
				MainActivityTest.open(main, R.id.btnRecord, RecordActivity.class).getIntArrayExtra("setting"));
	}

	@Test
	public void resolutionPastTheListPicksTheLastSizeAndBackReturnsLikeExit() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setting = new int[] {6, 2, 0, 1, 3};
		SettingActivity setting = openSetting(main);
		Spinner resolution = (Spinner) setting.findViewById(R.id.spinner1);
		int last = resolution.getCount() - 1;
		assertEquals(last, resolution.getSelectedItemPosition());
		assertTrue(((String) resolution.getItemAtPosition(last)).matches("\\d+x\\d+"));
		// The record-length list snaps back to 5min.
		assertEquals(0, ((Spinner) setting.findViewById(R.id.spinner2)).getSelectedItemPosition());

		setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		handBack(main, setting);
		// Back gives the same code-1 result as exit, carrying the clamped resolution and record
		// length 0.
		assertArrayEquals(new int[] {last, 0, 0, 1, 3},
				MainActivityTest.open(main, R.id.btnPlay, PlayActivity.class).getIntArrayExtra("setting"));
	}
}
