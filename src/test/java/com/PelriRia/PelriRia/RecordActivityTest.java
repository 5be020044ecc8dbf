/*
 * Drives the record screen with simulated GPS fixes and tilt readings, then starts RecorderService
 * from the Intent the screen sent and checks the log it writes. Screen and service meet through
 * the static pitch and roll on RecordActivity, which every log line must echo, and through the log
 * folder on external storage. Each test starts from the record screen opened from main with the
 * default settings.
 */
package com.PelriRia.PelriRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Sensor accelerometer, magnetometer;
	private ActivityController<RecordActivity> controller;
	private RecordActivity record;

	@Before
	public void openRecordFromMain() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors are added before the screen is built, so they already exist during its
		// setup.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = MainActivityTest.open(main, R.id.btnRecord, RecordActivity.class);
		controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
		record = controller.get();
	}

	private void fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		// Delivers the fix to every registered GPS listener, the screen among them; idling runs
		// the view changes that follow.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone tilted by the given degrees about its x axis, read times times. */
	private void tilt(double degrees, int times) {
		double r = Math.toRadians(degrees);
		for (int n = 0; n < times; n++) {
			// Rotates gravity about x: the full 9.81 is split as sine on y and cosine on z. The
			// magnetic vector stays fixed, so only the tilt changes between calls.
			record.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer,
					new float[] {0, (float) (9.81 * Math.sin(r)), (float) (9.81 * Math.cos(r))}).build());
			record.onSensorChanged(SensorEventBuilder.newBuilder(magnetometer,
					new float[] {0, 22, -40}).build());
		}
	}

	private String text(int id) {
		return ((TextView) record.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsTheFixAndLeanIntoTheRideLog() throws Exception {
		fix(121.5, 25.25);
		assertEquals(View.GONE, record.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.VISIBLE, record.findViewById(R.id.ivRcdNeedle).getVisibility());

		record.findViewById(R.id.btnStart).performClick();
		tilt(20, 1);
		int pitch = RecordActivity.pitch;
		assertTrue(pitch != 0);
		// The angle text shows pitch with its sign flipped.
		assertEquals(Integer.toString(-pitch), text(R.id.tvRcdAng));

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
		ServiceController<RecorderService> service =
				Robolectric.buildService(RecorderService.class, started).create().startCommand(0, 1);
		// The sleep gives the service time to record rows, and idling then runs pending
		// main-thread work such as the duration text.
		Thread.sleep(450);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(R.id.txtDuration).matches("00:00:\\d\\d"));

		record.findViewById(R.id.btnStop).performClick();
		assertEquals(RecorderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		File[] logs = new File(Environment.getExternalStorageDirectory(), "PelriRia").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("RA\\d{8}\\.log"));
		List<String> lines = Files.readAllLines(logs[0].toPath());
		assertTrue(lines.size() >= 3);
		for (String line : lines) {
			// Every row must hold the single fix, the current static pitch and roll, then digits
			// for the time.
			assertTrue(line, line.matches("121\\.5,25\\.25," + pitch + "," + RecordActivity.roll + ",\\d+"));
		}
	}

	@Test
	public void theServiceEndsItselfAtTheTickLimit() throws Exception {
		fix(121.5, 25.25);
		ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
		// Set after create but before startCommand, so the limit applies to this run.
		service.get().rcd_lmt = 3;
		service.startCommand(0, 1);
		// Polls up to 50 times at 100 ms, five seconds in all, for the service stopping itself.
		for (int k = 0; k < 50 && !shadowOf(service.get()).isStoppedBySelf(); k++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		File[] logs = new File(Environment.getExternalStorageDirectory(), "PelriRia").listFiles((d, n) -> n.endsWith(".log"));
		// Three rows, matching the tick limit of 3.
		assertEquals(3, Files.readAllLines(logs[0].toPath()).size());
	}

	@Test
	public void leavingWhileRecordingStopsTheGpsAndTheLed() {
		fix(121.5, 25.25);
		record.findViewById(R.id.btnStart).performClick();
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(gps).getLocationUpdateListeners().contains(record));
		controller.pause().stop().destroy();
		// Leaving must unregister the screen from GPS updates.
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		View led = record.findViewById(R.id.ivBlackLed);
		shadowOf(Looper.getMainLooper()).idle();
		int shown = led.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		// The first idle flushes pending work; the same visibility after another 600 ms means no
		// blink is still scheduled.
		assertEquals(shown, led.getVisibility());
	}

	@Test
	public void startIsRefusedBeforeAFix() {
		record.findViewById(R.id.btnStart).performClick();
		assertEquals("GPS NOT Ready, Please Wait...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(View.VISIBLE, record.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void extremesFollowTheLeanOnlyWhileRecording() {
		fix(121.5, 25.25);
		tilt(20, 1);
		// Before Start the maxima stay blank, even though a tilt was read.
		assertEquals("", text(R.id.max_r));

		record.findViewById(R.id.btnStart).performClick();
		tilt(20, 1);
		String right = text(R.id.tvRcdAng);
		assertTrue(Integer.parseInt(right) > 0);
		assertEquals(right, text(R.id.max_r));
		// Only a right lean so far, so the left extreme reads 0.
		assertEquals("0", text(R.id.max_l));

		// Forty readings carry the shown lean from +20 to a negative value; the right maximum
		// keeps its earlier value.
		tilt(-30, 40);
		String left = text(R.id.tvRcdAng);
		assertTrue(Integer.parseInt(left) < 0);
		assertEquals(left, text(R.id.max_l));
		assertEquals(right, text(R.id.max_r));
	}

	@Test
	public void milFormatShowsMinutesSecondsAndTheTenthsPair() {
		RecorderService service = new RecorderService();
		assertEquals("01:05:47", service.milFormat(65432));
		// Minutes are not capped at two digits: 6,000,000 ms is 100 minutes.
		assertEquals("100:00:03", service.milFormat(6000000));
	}
}
