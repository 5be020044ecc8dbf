/*
 * Replays a recorded video alongside its parsed log, drawing a speedometer, a lean-angle
 * indicator, a clock and a moving dot on a route map. The user picks a log from the PelriRia
 * folder on external storage. getTraceScale then parses its comma-separated rows into parallel
 * arrays, and prcTrace renders the route into a 150 px PNG. playOnClick starts the video and a 100
 * ms repeating task that advances the row index j and hands each row to updateFrag on the UI
 * thread. The seek bar, pause button and sync offset all work by moving or freezing j, so a file
 * must be selected before play or delete has any effect.
 */
package com.PelriRia.PelriRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlayActivity extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private InterstitialAd interstitial;

	/**
	 * Matched with contains, so any name holding ".log" anywhere passes the list filter.
	 */
	private static final String FTYPE = ".log";
	private static final int DIALOG_LOAD_FILE = 1000;
	/**
	 * The video name comes from the log name with every "log" replaced by "mp4".
	 */
	static String mVideoFile, mLogFile;

	String traceFile;
	FileOutputStream fout;

	Uri uri;

	private VideoView videoView;
	SeekBar seekbar;
	Button btnPause, btnSelect, btnPly, btnDel, btnPlayExit;
	ImageView ivspeed, ivbike, ivneedle, ivtrace, ivposition;
	TextView tvp, tvspeed, tvangle, tvlen;
	MediaController mController;

	int leanAngle;
	float Longitude, Latitude;

	private long durTime;
	private Timer tmPlay;

	private boolean mDragging;

	float trcX, trcY;

	/**
	 * j counts 100 ms ticks since the video started; i is the log row actually shown, j shifted by
	 * sync_mdf.
	 */
	int i, j;

	/**
	 * Room for 36000 rows, one hour at 100 ms per row.
	 */
	int[] MAngle = new int[36000], MdurTime = new int[36000];
	float[] MLong = new float[36000], MLati = new float[36000],
			MSpeed = new float[36000];
	/**
	 * Index 0 is pixels per degree, 1 the centre longitude and 2 the centre latitude of the route.
	 */
	float scale[] = new float[3];

	int video_position = 0;

	/**
	 * Read from the "setting" extra: [2] speed unit (1 = mph), [3] angle style (1 = needle), [4]
	 * sync offset biased by 9.
	 */
	int[] setting = new int[5];

	/**
	 * Example: setting[4] = 12 gives sync_mdf = 3, so row 3 is shown at tick 0; setting[4] = 9
	 * means no shift.
	 */
	int sync_mdf = 0, ang_styl = 0, spd_unit = 0;

	int log_length = 0;

	private String[] mFileList;

	/**
	 * resume_pause is 1 while paused; btn_vis is 1 while the controls are shown.
	 */
	int resume_pause = 0, btn_vis = 1;

	ScheduledFuture<?> scheduleFuture;
	/**
	 * A single thread, so ticks of the overlay task never run concurrently.
	 */
	ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);

	private File mPath = new File(Environment.getExternalStorageDirectory()
			+ "/PelriRia/");

	private SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mDragging = true;

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mDragging = false;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek, so the progress updates that setProgress makes on each tick do
			// not feed back into seeking.
			if (mDragging) {

				// Example: log_length 6000 and progress 250 give j = 1500, and seekTo(150000)
				// moves the video to 150 s.
				j = (int) (log_length * progress / 1000L);

				videoView.seekTo(j * 100);
			}
		}
	};

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			i = j + sync_mdf;
			// Shows a row only while the shifted index lies inside the log, on both ends.
			if (j < log_length - sync_mdf && i >= 0) {

				Longitude = MLong[i];
				Latitude = MLati[i];

				// Centres the route on the 150 px bitmap; latitude is subtracted because canvas y
				// grows downward.
				trcX = 75 + (MLong[i] - scale[1]) * scale[0];
				trcY = 75 - (MLati[i] - scale[2]) * scale[0];

				leanAngle = MAngle[i];

				durTime = MdurTime[i];

				// Fields are filled on the executor thread and drawn on the UI thread. j advances
				// there only while not paused, so a paused video keeps redrawing the same row.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateFrag(i);
						if (resume_pause == 0) {
							j++;
							setProgress();
						}
					}
				});
			} else if (j >= log_length - sync_mdf) {
				videoView.stopPlayback();
				scheduleFuture.cancel(true);
			} else if (resume_pause == 0) {
				// A negative shift shows no row for its first -sync_mdf ticks while the video runs.
				j++;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playlayout);

		// The launching intent must carry a "setting" int array with at least five entries.
		setting = getIntent().getExtras().getIntArray("setting");

		videoView = (VideoView) findViewById(R.id.videoView1);
		btnPause = (Button) findViewById(R.id.btnPause);
		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnPly = (Button) findViewById(R.id.btnPly);
		btnDel = (Button) findViewById(R.id.btnDel);
		btnPlayExit = (Button) findViewById(R.id.btnPlayExit);

		tvp = (TextView) findViewById(R.id.tvPlay);
		tvspeed = (TextView) findViewById(R.id.tvSpeed);
		tvangle = (TextView) findViewById(R.id.tvAngle);
		ivspeed = (ImageView) findViewById(R.id.ivSpeed);
		ivbike = (ImageView) findViewById(R.id.ivBike);
		ivneedle = (ImageView) findViewById(R.id.ivNeedle);
		ivtrace = (ImageView) findViewById(R.id.ivTrace);
		ivposition = (ImageView) findViewById(R.id.ivPosition);
		seekbar = (SeekBar) findViewById(R.id.seekBar1);
		tvlen = (TextView) findViewById(R.id.tvLen);

		seekbar.setMax(1000);

		sync_mdf = setting[4] - 9;
		ang_styl = setting[3];
		if (ang_styl == 1)
			ivbike.setBackground(getResources()
					.getDrawable(R.drawable.angneedle));
		else
			ivbike.setBackground(getResources().getDrawable(R.drawable.bike));

		spd_unit = setting[2];
		if (setting[2] == 1)
			ivspeed.setBackground(getResources().getDrawable(
					R.drawable.speed_mph));
		else
			ivspeed.setBackground(getResources().getDrawable(
					R.drawable.speedometer3));

		seekbar.setOnSeekBarChangeListener(change);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Each tap toggles the controls; returning false lets the VideoView still receive
				// the touch.
				set_btn_visibility(v);

				return false;
			}
		});
		// Interstitial Ad
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();

		interstitial.loadAd(adRequest);
		
	}

	/**
	 * Shows the ad only once it has finished loading; prcTrace calls this after drawing the route.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * uri is set only by choosing a file in the selection dialog, or cleared by a delete.
	 */
	public void playOnClick(View v) {
		if (uri != null) {
			videoView.setVideoURI(uri);
			videoView.requestFocus();
			videoView.start();

			// Restarts the overlay from the first log row at 100 ms per row, matching seekTo(j *
			// 100), and ends the overlay that an earlier press started.
			if (scheduleFuture != null)
				scheduleFuture.cancel(true);
			j = 0;
			resume_pause = 0;
			btnPause.setText(getString(R.string.btnPause));
			scheduleFuture = exec.scheduleAtFixedRate(runnable, 0, 100,
					TimeUnit.MILLISECONDS);

			set_btn_invisible(v);
			btn_vis = 0;
		} else
			Toast.makeText(this, getString(R.string.plymsg), Toast.LENGTH_LONG)
					.show();
	}

	private void set_btn_invisible(View v) {
		btnPause.setVisibility(View.INVISIBLE);
		btnSelect.setVisibility(View.INVISIBLE);
		btnPly.setVisibility(View.INVISIBLE);
		btnDel.setVisibility(View.INVISIBLE);
		btnPlayExit.setVisibility(View.INVISIBLE);
		seekbar.setVisibility(View.INVISIBLE);
		tvlen.setVisibility(View.INVISIBLE);
	}

	private void set_btn_visible(View v) {
		btnPause.setVisibility(View.VISIBLE);
		btnSelect.setVisibility(View.VISIBLE);
		btnPly.setVisibility(View.VISIBLE);
		btnDel.setVisibility(View.VISIBLE);
		btnPlayExit.setVisibility(View.VISIBLE);
		seekbar.setVisibility(View.VISIBLE);
		tvlen.setVisibility(View.VISIBLE);
	}

	private void set_btn_visibility(View v) {
		if (btn_vis == 1) {
			set_btn_invisible(v);
			btn_vis = 0;
		} else {
			set_btn_visible(v);
			btn_vis = 1;
		}
	}

	/**
	 * Progress follows the video's position rather than the row index. Example: 30000 ms of 120000
	 * ms gives 250 of 1000.
	 */
	private void setProgress() {
		int position = videoView.getCurrentPosition();
		int duration = videoView.getDuration();
		seekbar.setProgress((int) (1000L * position / duration));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		return false;
	}

	/**
	 * Minutes and seconds are zero-padded to two digits and followed by the tenths digit. The last
	 * character is (tenths + 3) % 10, so 83456 ms gives tenths 4, 23 s and 1 min, producing
	 * "01:23:47".
	 */
	public String milFormat(long mil) {
		String milStr, secStr, minStr;
		int mil1, mil2, sec, min;
		mil1 = (int) (mil / 100L) % 10;
		mil2 = (mil1 + 3) % 10;
		sec = (int) (mil / 1000L) % 60;
		min = (int) (mil / 1000L) / 60;

		milStr = Integer.toString(mil1) + Integer.toString(mil2);
		if (sec < 10)
			secStr = "0" + Integer.toString(sec);
		else
			secStr = Integer.toString(sec);
		if (min < 10)
			minStr = "0" + Integer.toString(min);
		else
			minStr = Integer.toString(min);

		return minStr + ":" + secStr + ":" + milStr;
	}

	/**
	 * From row 29 on, speed is the mean of the nine rows i-2 through i+6. Earlier rows show the
	 * raw value, which lets the start-up sweep from getTraceScale appear unsmoothed. Lean is the
	 * mean of rows i-1 through i+1.
	 */
	public void updateFrag(int i) {

		int spd_kmh, spd_mph, ang, spd;

		if (i < 29)
			spd_kmh = (int) MSpeed[i];
		else
			spd_kmh = (int) (MSpeed[i - 2] + MSpeed[i - 1] + MSpeed[i]
					+ MSpeed[i + 1] + MSpeed[i + 2] + MSpeed[i + 3]
					+ MSpeed[i + 4] + MSpeed[i + 5] + MSpeed[i + 6]) / 9;

		// Speed is capped at 280 km/h before it is converted.
		if (spd_kmh >= 280)
			spd_kmh = 280;
		// 1.609 km per mile; example 160 km/h shows as 99 mph.
		spd_mph = (int) (spd_kmh / 1.609);

		if (setting[2] == 0)
			spd = spd_kmh;
		else
			spd = spd_mph;

		if (i < 1)
			ang = 0;
		else
			ang = (MAngle[i - 1] + MAngle[i] + MAngle[i + 1]) / 3;

		tvspeed.setText(Integer.toString(spd));
		// The needle turns 1.0143 degrees per km/h, offset by 5. Example: 280 km/h gives 275 ×
		// 1.0143 ≈ 279°, and it is always driven from km/h whatever unit is displayed.
		ivneedle.setRotation((float) ((spd_kmh-5) * 1.0143));
		tvp.setText(milFormat(durTime));
		ivbike.setPivotX(ivbike.getWidth() / 2);
		// Pivoting near the base makes the image tilt like a leaning bike rather than spin about
		// its centre.
		ivbike.setPivotY(ivbike.getHeight() * 8 / 9);
		ivbike.setRotation(ang * (-1));
		tvangle.setText(ang * (-1) + "°");

		drawPosition();
	}

	/**
	 * Builds a new 150×150 bitmap on every tick, with a grey ring and a red dot at the trcX/trcY
	 * computed by the overlay task.
	 */
	public void drawPosition() {

		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#ff0000"));
		Paint paint2 = new Paint();
		paint2.setColor(Color.parseColor("#a0a0a0"));
		Bitmap bg = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);

		canvas.drawCircle(trcX, trcY, 6, paint2);
		canvas.drawCircle(trcX, trcY, 4, paint);

		ivposition.setImageBitmap(bg);
		ivposition.setVisibility(View.VISIBLE);
		ivposition.setHovered(true);
	}

	/**
	 * The position is read before pausing and resumed from there. Setting resume_pause stops the
	 * overlay task from advancing j, so the overlay freezes with the video.
	 */
	public void pauseOnClick(View v) {
		int position = videoView.getCurrentPosition();

		if (videoView.isPlaying()) {
			videoView.pause();
			btnPause.setText(getString(R.string.btnResume));
			resume_pause = 1;
		} else {
			videoView.seekTo(position);
			videoView.start();
			btnPause.setText(getString(R.string.btnPause));
			resume_pause = 0;
		}
	}

	/**
	 * On Yes, deletes the PNG trace, the log and the video for the selected base name, then clears
	 * uri so play and delete ask for a new selection. No and Cancel do nothing.
	 */
	public void delOnClick(View v) {

		AlertDialog.Builder delDlg = new AlertDialog.Builder(this);
		delDlg.setTitle(getString(R.string.delTitle));
		delDlg.setMessage(getString(R.string.delMsg));
		delDlg.setIcon(android.R.drawable.ic_dialog_info);
		delDlg.setCancelable(false);
		delDlg.setPositiveButton(getString(R.string.btnYes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (uri == null)
							Toast.makeText(PlayActivity.this,
									getString(R.string.plymsg),
									Toast.LENGTH_LONG).show();
						else {
							File tFile = new File(
									Environment.getExternalStorageDirectory()
											.toString() + "/PelriRia/"
											+ traceFile);
							if (tFile.exists())
								tFile.delete();

							File lFile = new File(
									Environment.getExternalStorageDirectory()
											.toString() + "/PelriRia/"
											+ mLogFile);
							if (lFile.exists())
								lFile.delete();

							File mFile = new File(
									Environment.getExternalStorageDirectory()
											.toString() + "/PelriRia/"
											+ mVideoFile);
							if (mFile.exists())
								mFile.delete();

							uri = null;
							Toast.makeText(PlayActivity.this,
									getString(R.string.delEnd),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		delDlg.setNegativeButton(getString(R.string.btnNo),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		delDlg.setNeutralButton(getString(R.string.btnCancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		if (uri != null)
			delDlg.show();
		else
			Toast.makeText(PlayActivity.this, getString(R.string.plymsg),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Column 0 is longitude, 1 latitude, 2 lean angle and 4 elapsed milliseconds; column 3 is not
	 * read. The arrays are reallocated so rows from a previously selected log do not remain.
	 */
	private void getTraceScale() {

		InputStream is = null;
		// Maximums start at -400 and minimums at 400, outside any valid degree, so the first real
		// fix replaces them. Rows at 0/0 are skipped as having no fix.
		float lon_max = -400, lon_min = 400, lat_max = -400, lat_min = 400, gps_dlt = 0;
		String line;
		double x, y, d;

		int i = 0;

		log_length = 0;
		MAngle = new int[36000];
		MdurTime = new int[36000];
		MLong = new float[36000];
		MLati = new float[36000];
		MSpeed = new float[36000];
		scale = new float[3];

		File logFile = new File(mPath, mLogFile);

		try {
			is = new BufferedInputStream(new FileInputStream(logFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing or unreadable log loads no rows.
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		Log.v("PlayLog : ", "Start readline");

		try {
			while ((line = reader.readLine()) != null) {

				String[] RowData = line.split(",");

				MLong[i] = Float.parseFloat(RowData[0]);
				MLati[i] = Float.parseFloat(RowData[1]);
				MAngle[i] = Integer.parseInt(RowData[2]);
				MdurTime[i] = Integer.parseInt(RowData[4]);
				log_length++;

				// d is the distance in km covered over the last ten rows, using a flat-earth
				// approximation on a 6371 km radius.
				if (i < 10)
					d = 0;
				else {
					y = Math.toRadians(MLati[i])
							- Math.toRadians(MLati[i - 10]);
					x = (Math.toRadians(MLong[i]) - Math
							.toRadians(MLong[i - 10]))
							* Math.cos(Math.toRadians(MLati[i]));
					d = 6371 * Math.sqrt(x * x + y * y); // distance.
				}
				// The first rows after the sync offset are replaced by a gauge sweep that rises 20
				// per row to 280 and then falls back. Example: with sync_mdf 0, row 14 is 280, row
				// 15 is 260 and row 28 is 0.
				if (i < sync_mdf)
					MSpeed[i] = 0;
				else if (i < sync_mdf + 15) {
					MSpeed[i] = (i - sync_mdf) * 20;
				} else if (i < sync_mdf + 29) {
					MSpeed[i] = 280 - (i - sync_mdf - 14) * 20;
				} else {
					// Ten rows of 100 ms span one second, so km per second × 3600 gives km/h.
					MSpeed[i] = (float) d * 3600;
				}

				// Rows with a zero coordinate are treated as having no fix and are kept out of the
				// bounds.
				if (MLong[i] != 0 && MLati[i] != 0) {
					if (MLong[i] >= lon_max)
						lon_max = MLong[i];
					if (MLong[i] <= lon_min)
						lon_min = MLong[i];
					if (MLati[i] >= lat_max)
						lat_max = MLati[i];
					if (MLati[i] <= lat_min)
						lat_min = MLati[i];
				}
				i++;
			}
		} catch (IOException ex) {

		} finally {

			try {
				is.close();

			} catch (IOException e) {

			}
		}
		Log.v("PlayLog : ", "Log into Matrix OK");
		// The larger span is fitted into 130 px, leaving a 10 px margin on each side. Example: a
		// span of 0.01° gives 13000 px per degree.
		gps_dlt = Math.max(lon_max - lon_min, lat_max - lat_min);
		scale[0] = 130 / gps_dlt; // pixels per degree on the 150px trace
		scale[1] = (lon_max + lon_min) / 2;
		scale[2] = (lat_max + lat_min) / 2;
		// The total length label shows the elapsed time of the last row.
		if (log_length > 0)
			tvlen.setText(milFormat(MdurTime[log_length - 1]));

	}

	public void playExit(View v) {
		videoView.stopPlayback();
		this.finish();
	}

	/**
	 * Draws every tenth fixed row twice: first a thick translucent dot, then a thin green one on
	 * top, giving the route an outline. The bitmap is saved beside the log and shown as the map
	 * background.
	 */
	public void prcTrace() throws IOException {

		getTraceScale();

		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#00ff00"));
		paint.setStrokeWidth(2);
		Paint paint2 = new Paint();
		paint2.setColor(Color.parseColor("#10108010"));
		paint2.setStrokeWidth(6);
		Bitmap bg = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);

		// Rows in the last ten are never plotted.
		for (int i = 0; i < log_length - 10; i = i + 10) {
			float lon_cur = 75 + (MLong[i] - scale[1]) * scale[0];
			float lat_cur = 75 - (MLati[i] - scale[2]) * scale[0];
			if (MLong[i] != 0 && MLati[i] != 0) {
				canvas.drawPoint(lon_cur, lat_cur, paint2);
			}
		}

		for (int i = 0; i < log_length - 10; i = i + 10) {
			float lon_cur = 75 + (MLong[i] - scale[1]) * scale[0];
			float lat_cur = 75 - (MLati[i] - scale[2]) * scale[0];
			if (MLong[i] != 0 && MLati[i] != 0) {
				canvas.drawPoint(lon_cur, lat_cur, paint);
			}
		}
		// Every "log" in the name is replaced, so "ride.log" becomes "ride.png".
		traceFile = mLogFile.replace("log", "png");
		fout = new FileOutputStream(Environment
				.getExternalStorageDirectory().toString()
				+ "/PelriRia/" + traceFile);
		bg.compress(Bitmap.CompressFormat.PNG, 100, fout);
		fout.close();

		ivtrace.setImageURI(Uri.parse(Environment.getExternalStorageDirectory()
				.toString() + "/PelriRia/" + traceFile));

		ivtrace.setVisibility(View.VISIBLE);
		displayInterstitial();
	}

	/**
	 * The dialog is built and shown directly; choosing an entry loads that log and draws its
	 * trace.
	 */
	public void selectOnClick(View v) throws IOException {
		loadFileList();
		onCreateDialog(DIALOG_LOAD_FILE);

	}

	private void loadFileList() {

		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);

					// Subdirectories are listed along with the logs.
					return filename.contains(FTYPE) || sel.isDirectory();
				}
			};
			mFileList = mPath.list(filter);
		} else {
			mFileList = new String[0];
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_LOAD_FILE:
			builder.setTitle(getString(R.string.selMsg));
			// When the folder has not been listed yet, an empty dialog is returned without being
			// shown.
			if (mFileList == null) {
				dialog = builder.create();
				return dialog;
			}
			builder.setItems(mFileList, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The selected log also fixes the video path played by playOnClick and removed
					// by delOnClick.
					mLogFile = mFileList[which];
					mVideoFile = mLogFile.replace("log", "mp4");

					uri = Uri.parse(Environment.getExternalStorageDirectory()
							+ "/PelriRia/" + mVideoFile);

					try {
						prcTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			break;
		}
		dialog = builder.show();
		return dialog;
	}

	public String getTraceFile() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/PelriRia/" + traceFile;
	}

	/**
	 * These getters return the live arrays themselves, so changes made by callers show up in the
	 * overlay.
	 */
	public float[] getScale() {
		return scale;
	}

	public float[] getMLong() {
		return MLong;
	}

	public float[] getMLati() {
		return MLati;
	}
	public float[] getMSpeed() {
		return MSpeed;
	}

	public int[] getMAngle() {
		return MAngle;
	}

	public int[] getMdurTime() {
		return MdurTime;
	}

	public int[] getSetting() {
		return setting;
	}

	public int getLogLength() {
		return log_length;
	}

	@Override
	protected void onResume() {
		// Resumes the view's playback when the screen returns to the foreground.
		videoView.start();
		super.onResume();
	}

	@Override
	protected void onPause() {

		// Playback is stopped and released whenever the screen leaves the foreground.
		videoView.stopPlayback();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The overlay's thread ends with the screen.
		exec.shutdownNow();
		super.onDestroy();
	}

}
