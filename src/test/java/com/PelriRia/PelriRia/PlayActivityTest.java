/*
 * Drives the play screen with logs written here in the ride-log row format. Each log is opened
 * from the main screen, so the Intent carries a chosen settings array. writeLog fills the
 * external-storage folder the screen lists, and pick chooses a file through the list dialog and
 * idles the main looper. The tests then read the screen's text, arrays and executor. ManualTicks
 * replaces that executor so overlay ticks run one at a time on the test thread.
 */
package com.PelriRia.PelriRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	private final File dir = new File(Environment.getExternalStorageDirectory(), "PelriRia");
	private ActivityController<PlayActivity> controller;

	/** Rows 100 ms apart, heading north by step degrees a row, leaning at the given angle. */
	private void writeLog(String name, int rows, float longitude, float latitude, float step, int angle)
			throws IOException {
		dir.mkdirs();
		try (FileWriter fw = new FileWriter(new File(dir, name))) {
			for (int k = 0; k < rows; k++) {
				// Each row is longitude, latitude, angle, 0 and time in ms. A float of 25 keeps 19
				// fraction bits (34.5 keeps 18), so every multiple of 2^-16 is exact and rows stay
				// exactly one step apart.
				fw.write(longitude + "," + (latitude + k * step) + "," + angle + ",0," + k * 100 + "\r\n");
			}
		}
	}

	private PlayActivity openPlay(int[] setting) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setting = setting;
		Intent intent = MainActivityTest.open(main, R.id.btnPlay, PlayActivity.class);
		controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		PlayActivity play = controller.get();
		// Robolectric plays no real video, so the length used to turn seek positions into
		// milliseconds is set here.
		shadowOf((VideoView) play.findViewById(R.id.videoView1)).setDuration(6000);
		return play;
	}

	private static void pick(PlayActivity play, int item) {
		play.findViewById(R.id.btnSelect).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling lets the chosen log load before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(PlayActivity play, int id) {
		return ((TextView) play.findViewById(id)).getText().toString();
	}

	private static final float STEP = 1f / 65536;
	/** 10 rows of 2^-16 degree north in one second, in km/h. */
	private static final double KMH = 6371 * Math.toRadians(10 * STEP) * 3600;

	@Test
	public void picksALogDrawsItsTracePlaysWithOverlayAndDeletes() throws Exception {
		writeLog("RA12141530.log", 60, 121.5f, 25f, STEP, -15);
		new File(dir, "RA12141530.mp4").createNewFile();
		PlayActivity play = openPlay(new int[] {0, 0, 0, 0, 9});
		play.findViewById(R.id.btnPly).performClick();
		assertEquals(play.getString(R.string.plymsg), ShadowToast.getTextOfLatestToast());

		pick(play, 0);
		assertTrue(new File(dir, "RA12141530.png").length() > 0);
		assertEquals("00:05:92", text(play, R.id.tvLen));

		play.findViewById(R.id.btnPly).performClick();
		// Dragging the seek bar to two thirds moves the overlay to row 40.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(play.seekbar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(play.seekbar);
		play.seekbar.setProgress(667);
		drag.onStopTrackingTouch(play.seekbar);
		// With the 6000 ms duration, progress 667 lands at 4000 ms, which is row 40's time at 100
		// ms a row.
		assertEquals(4000, ((VideoView) play.findViewById(R.id.videoView1)).getCurrentPosition());
		// The sleep gives the overlay's 100 ms tick time to run on its executor thread, and idling
		// then runs any queued main-thread work.
		Thread.sleep(350);
		shadowOf(Looper.getMainLooper()).idle();
		// Steady motion gives every row a speed of KMH, about 61.08, which int truncation shows as
		// "61". The -15 lean in the log is shown unsigned.
		assertEquals(Integer.toString((int) KMH), text(play, R.id.tvSpeed));
		assertEquals("15°", text(play, R.id.tvAngle));

		play.findViewById(R.id.btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The log, the mp4 and the png drawn on pick are all removed.
		assertArrayEquals(new String[0], dir.list());
		assertEquals(play.getString(R.string.delEnd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingOrEmptyLogLoadsNoRows() throws Exception {
		writeLog("RA01010000.log", 60, 121.5f, 25f, STEP, 0);
		PlayActivity play = openPlay(new int[] {0, 0, 0, 0, 9});
		play.findViewById(R.id.btnSelect).performClick();
		// The file is deleted after the dialog has listed it, so the load finds no file; the
		// second pass reads an existing empty file. Both cases must give zero rows without
		// throwing.
		new File(dir, "RA01010000.log").delete();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, play.getLogLength());
		writeLog("RA01010000.log", 0, 0, 0, 0, 0);
		pick(play, 0);
		assertEquals(0, play.getLogLength());
	}

	@Test
	public void playAgainCancelsTheRunningOverlayAndLeavingEndsIt() throws Exception {
		writeLog("RA01010000.log", 60, 121.5f, 25f, STEP, 0);
		PlayActivity play = openPlay(new int[] {0, 0, 0, 0, 9});
		pick(play, 0);
		play.findViewById(R.id.btnPly).performClick();
		ScheduledFuture<?> first = play.scheduleFuture;
		play.findViewById(R.id.btnPly).performClick();
		// A second play cancels the earlier future, so only one tick stays scheduled.
		assertTrue(first.isCancelled());
		play.findViewById(R.id.btnPlayExit).performClick();
		controller.pause().stop().destroy();
		assertTrue(play.exec.isShutdown());
	}

	@Test
	public void speedComesFromTheDistanceAfterTheSweepAveragedOverNineRows() throws Exception {
		writeLog("RA01010000.log", 60, 121.5f, 25f, STEP, 0);
		// Sync 11 is 9 plus two tenths, which is a +0.2 s shift.
		PlayActivity play = openPlay(new int[] {0, 0, 0, 0, 11});
		pick(play, 0);
		float[] speed = play.getMSpeed();
		// These asserts pin a gauge sweep ahead of the real speeds: 0 at row 2, rising 20 km/h a
		// row to 280 at row 16, then falling 20 a row to 0 at row 30, with KMH from row 31 on.
		assertEquals(0, speed[2], 0);
		assertEquals(140, speed[9], 0);
		assertEquals(280, speed[16], 0);
		assertEquals(260, speed[17], 0);
		assertEquals(20, speed[29], 0);
		assertEquals(0, speed[30], 0);
		assertEquals(KMH, speed[31], 0.01);

		for (int k = 0; k < 9; k++) {
			speed[38 + k] = 10 * (k + 1);
		}
		play.updateFrag(40);
		// Rows 38 to 46 hold 10 to 90, whose mean is 50. Any other nine-row window at row 40 would
		// take in KMH values, so this pins where the window sits under this sync.
		assertEquals("50", text(play, R.id.tvSpeed));
	}

	@Test
	public void speedIsClampedAt280KmhAndShownInMph() throws Exception {
		writeLog("RA01010000.log", 60, 121.5f, 25f, STEP, 0);
		PlayActivity play = openPlay(new int[] {0, 0, 1, 0, 9});
		pick(play, 0);
		Arrays.fill(play.getMSpeed(), 400);
		play.updateFrag(40);
		// 400 km/h is capped at 280, which the mph unit shows as 174. The needle stops at the
		// angle the cap gives.
		assertEquals("174", text(play, R.id.tvSpeed));
		assertEquals(275 * 1.0143, play.findViewById(R.id.ivNeedle).getRotation(), 0.01);
	}

	/** Keeps the overlay's tick for the test to run by hand instead of every 100 ms. */
	private static class ManualTicks extends ScheduledThreadPoolExecutor {
		Runnable tick;

		ManualTicks() {
			super(1);
		}

		@Override
		public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long delay, long period, TimeUnit unit) {
			tick = command;
			return schedule(command, 1, TimeUnit.DAYS);
		}
	}

	private String[] playTicks(int sync, int ticks) throws Exception {
		PlayActivity play = openPlay(new int[] {0, 0, 0, 0, sync});
		pick(play, 0);
		ManualTicks exec = new ManualTicks();
		// Swapped in before play is pressed, so the screen schedules its tick here.
		play.exec = exec;
		play.findViewById(R.id.btnPly).performClick();
		String[] shown = new String[ticks];
		for (int k = 0; k < ticks; k++) {
			exec.tick.run();
			shown[k] = text(play, R.id.tvPlay);
		}
		return shown;
	}

	@Test
	public void syncShiftsTheOverlayBothWays() throws Exception {
		writeLog("RA01010000.log", 60, 121.5f, 25f, STEP, 0);
		// +0.2 s: the first tick shows row 2, at 200 ms.
		assertEquals("00:00:25", playTicks(11, 1)[0]);
		// -0.3 s: three ticks show no row, then rows 0 and 1 follow.
		assertArrayEquals(new String[] {"", "", "", "00:00:03", "00:00:14"}, playTicks(6, 5));
	}

	@Test
	public void traceWestAndSouthFillsTheImage() throws Exception {
		writeLog("RA01010000.log", 60, -58.5f, -34.5f, STEP, 0);
		PlayActivity play = openPlay(new int[] {0, 0, 0, 0, 9});
		pick(play, 0);
		float[] scale = play.getScale();
		float[] lat = play.getMLati();
		// x is 75 plus the longitude offset and y is 75 minus the latitude offset, both times
		// scale[0]. A trace that only heads north stays at x 75 and runs from y 140 to 10, even
		// with negative coordinates.
		assertEquals(75, 75 + (play.getMLong()[0] - scale[1]) * scale[0], 0.5);
		assertEquals(140, 75 - (lat[0] - scale[2]) * scale[0], 0.5);
		assertEquals(10, 75 - (lat[59] - scale[2]) * scale[0], 0.5);
	}
}
