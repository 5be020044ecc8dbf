/*
 * Shows a full-screen recording screen that waits for a GPS fix and then shows a tilt gauge driven
 * by the accelerometer and magnetometer. GPS fixes reach getLocation, which sets gps_ready and
 * replaces the waiting spinner with the gauge views. Only after that does startOnClick start
 * RecorderService and the LED blink loop. Sensor readings are smoothed, turned into orientation
 * angles and drawn by set_tv while str_rcd is 1, together with running left and right maxima. Many
 * views and the angle values are static fields shared at class level.
 */
package com.PelriRia.PelriRia;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class RecordActivity extends Activity implements SurfaceHolder.Callback, LocationListener, SensorEventListener {

	//*   Record
	public static Camera mCamera;
	public static SurfaceView mSurfaceView;
	public static SurfaceHolder mSurfaceHolder;
	public static boolean mPreviewRunning = false;
	ProgressBar progressbar1;
	public static TextView mTxtDuration;
	public static TextView tvGPS;
	/**
	 * Stays 0 until a non-null location reaches getLocation, then becomes 1, and startOnClick
	 * refuses to record while it is 0.
	 */
	int gps_ready=0;
	//*	 Sensor
	ImageView ivAng;
	ImageView ivRcdNeedle;
	public static TextView max_l;
	public static TextView max_r;
	static ImageView ivBlackLed;
	public static TextView tvRcdAng;
	int preV=0;
	/**
	 * Set to 1 by a start click and to 0 by a stop click, and set_tv updates the gauge only while
	 * it is 1.
	 */
	int str_rcd=0;
	/**
	 * int_max_l keeps the most negative shown angle and int_max_r the most positive; both reset to
	 * 0 on each start click.
	 */
	int int_max_l=0;
	int int_max_r=0;
	//* Temp var
	static int[] setting = new int[5];
	//* Record Data
	private LocationManager lms;
	public SensorManager mSensorManager;
	public static double gpsLatitude;
	public static double gpsLongitude;
	Sensor accelerometer;
    Sensor magnetometer;
    LocationManager rLocationMgr;
	

	/* Called when the activity is first created ..............................................................................................................................ACTIVITY_CREATED */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.recordlayout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//* Get setting array
		setting = getIntent().getExtras().getIntArray("setting");

		//* View create
		progressbar1 = (ProgressBar)findViewById(R.id.progressBar1);
		tvGPS=(TextView)findViewById(R.id.tvGPS);
		ivAng=(ImageView)findViewById(R.id.ivAng);
		ivRcdNeedle=(ImageView)findViewById(R.id.ivRcdNeedle);
		tvRcdAng=(TextView)findViewById(R.id.tvRcdAng);
		max_l=(TextView)findViewById(R.id.max_l);
		max_r=(TextView)findViewById(R.id.max_r);
		ivBlackLed=(ImageView)findViewById(R.id.ivBlackLed);
		
		//*  Visibility initialize
		progressbar1.setVisibility(View.VISIBLE);
		tvGPS.setVisibility(View.VISIBLE);
		ivAng.setVisibility(View.INVISIBLE);
		ivRcdNeedle.setVisibility(View.INVISIBLE);
		tvRcdAng.setVisibility(View.INVISIBLE);
		max_l.setVisibility(View.INVISIBLE);
		max_r.setVisibility(View.INVISIBLE);

		//*  GPS
		lms = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Asks for fixes at most every 100 ms or every 0.5 m of movement, delivered to
			// onLocationChanged.
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0.5f, this);

			// 取得上次已知的位置
			locationServiceInitial();
		} else {
			Toast.makeText(this, "GPS NOT Supported, Please Turn GPS On", Toast.LENGTH_LONG).show();
			// With getService true, every onResume requests GPS updates, including when the user
			// comes back from the location settings screen opened below.
			getService = true;
			startActivity(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		
		//*  Sensor
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        //*  SurfaceView
    	// Initiate a SurfaceView
    	mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
    	mSurfaceHolder = mSurfaceView.getHolder();

    	// The surface callbacks below are empty, so the holder is only kept in the static fields.
    	mSurfaceHolder.addCallback(this);
    	mTxtDuration = (TextView)findViewById(R.id.txtDuration);        
            
	}

	/* Click start record button..................................................................................................................................................startOnClick */
	public void startOnClick(View v){
		if(gps_ready==1) {
			str_rcd=1;
			int_max_l=0;
			int_max_r=0;
			startService(new Intent( this, RecorderService.class ));
			// A second start keeps one blink loop.
			handler.removeCallbacks(blink);
			// Posts the first blink step at once, and blink then reposts itself every 500 ms.
			handler.post(blink);
		}else{Toast.makeText(this, "GPS NOT Ready, Please Wait...", Toast.LENGTH_LONG).show();}
	}

	/* Click stop record button...................................................................................................................................................stopOnClick */
	public void stopOnClick(View v){
		Log.v("Sam : ", "click stop btn");
		stopService(new Intent( this, RecorderService.class ));
		// Leaves the LED visible whichever blink phase was showing when the loop stopped.
		ivBlackLed.setVisibility(View.VISIBLE);
		str_rcd=0;
		handler.removeCallbacks(blink);
	}

	/* Click exit button...................................................................................................................................................recordExit */
	public void recordExit(View v) {
		// Stops the service and the blink loop before the activity finishes.
		stopOnClick(v);
		finish();
	}
	
	/* Unimplement methods".................................................................................................................................................not implement */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	public void surfaceDestroyed(SurfaceHolder holder) {}

	//*  LocationListener
	//Load Last Location Data
	private void locationServiceInitial() {
       	location = lms.getLastKnownLocation(LocationManager.GPS_PROVIDER); // 取得上次已知的位置
       	getLocation(location);
    }
	private void getLocation(Location location) { // 將定位資訊顯示在畫面中  
    	// A null location, such as no last known fix, leaves gps_ready at 0 and the spinner
    	// showing.
    	if(location != null) {
			gpsLongitude = location.getLongitude();
			gpsLatitude = location.getLatitude();
			// To do when gps location is ready
			gps_ready=1;
			progressbar1.setVisibility(View.GONE);
			tvGPS.setVisibility(View.GONE);
			ivAng.setVisibility(View.VISIBLE);
			ivRcdNeedle.setVisibility(View.VISIBLE);
			tvRcdAng.setVisibility(View.VISIBLE);
			max_l.setVisibility(View.VISIBLE);
			max_r.setVisibility(View.VISIBLE);
		}
	}
	private boolean getService = false; 	// 是否已開啟定位服務
	private Location location;      		// 記錄目前最新的位置
	@Override
	public void onLocationChanged(Location location) { // 當地點改變時
		getLocation(location);
	}
	@Override
	public void onProviderDisabled(String provider) {} // Provider被disable時
	@Override
	public void onProviderEnabled(String provider) {} // Provider被enable時
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {} // Provider狀態改變時		

	//*  SensorEventListener
	@Override
	protected void onResume() {
	    super.onResume();
	    mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
	    mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
	    // onResume also runs right after onCreate, so when GPS was off this request is made at
	    // once as well as on later resumes.
	    if (getService) lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0.5f, this);
	}
	 
	@Override
	protected void onPause() {
	    super.onPause();
	    // Removes both sensor registrations, while GPS updates keep running until onDestroy.
	    mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		// GPS updates and the LED blink end with the screen.
		lms.removeUpdates(this);
		handler.removeCallbacks(blink);
		super.onDestroy();
	}
	 
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	 
	float[] mGravity;
	float[] mGeomagnetic;
	static int azimuth;
    static int pitch;
    static int roll;
    static final float ALPHA = 0.25f; // low-pass smoothing factor
    /**
     * Exponential smoothing that moves each stored value a quarter of the way toward the new
     * reading, e.g. old 0, new 4 gives 0 + 0.25 × 4 = 1. On the first call output is null, so the
     * input array itself becomes the stored state.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (null == output) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

	public void onSensorChanged(SensorEvent event)  {
	    // The clone gives lowPass an array of its own, which matters because on the first call
	    // that array is kept as the running state.
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)	mGravity = lowPass(event.values.clone(), mGravity);
	    else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)	mGeomagnetic = lowPass(event.values.clone(), mGeomagnetic);

	    // An orientation needs both a gravity and a magnetic reading, so nothing is drawn until
	    // each sensor has reported at least once.
	    if (mGravity != null && mGeomagnetic != null) {
	        float R[] = new float[9];
	        float I[] = new float[9];
	        // getRotationMatrix returns false when the readings cannot give a matrix, and that
	        // event is then skipped.
	        boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);

	        if (success) {
	            float orientation[] = new float[3];
	            SensorManager.getOrientation(R, orientation);
	            // The int casts truncate toward zero, e.g. -12.7° becomes -12.
	            azimuth = (int) Math.toDegrees(orientation[0]); // orientation
	            pitch = (int) Math.toDegrees(orientation[1]); // Tilt
	            roll = (int) Math.toDegrees(orientation[2]); // roll
	            set_tv();
	        }
	    }
	}

	private void set_tv(){
		if(str_rcd == 1){
			// The gauge shows the negated pitch, e.g. pitch -15 shows 15 and raises int_max_r if
			// it was below 15. Because of the else-if, one reading updates at most one maximum.
			if (pitch*-1>int_max_r) int_max_r = pitch*-1;
				else if (pitch*-1<int_max_l) int_max_l = pitch*-1;
			tvRcdAng.setText(Integer.toString(pitch*-1));
			max_l.setText(Integer.toString(int_max_l));
			max_r.setText(Integer.toString(int_max_r));
			// Rotates the needle about its horizontal centre, 8/9 of the way down its height, by
			// the same negated pitch that is shown as text.
			ivRcdNeedle.setPivotX(ivRcdNeedle.getWidth()/2);
			ivRcdNeedle.setPivotY(ivRcdNeedle.getHeight()*8/9);
			ivRcdNeedle.setRotation(0-pitch);
		}
	}
	
	//* Black LED twinkle
	Handler handler = new Handler();
	boolean light = false;
	private Runnable blink = new Runnable() {
		@Override
		public void run() {
			// Each run flips the LED between visible and invisible, so one full on-off cycle takes
			// 1 s.
			if(light) {
				ivBlackLed.setVisibility(View.VISIBLE);
				light = false;
			}else {
				ivBlackLed.setVisibility(View.INVISIBLE);
				light = true;
			}
			// The loop reposts itself without end, and it stops only through removeCallbacks in
			// stopOnClick, startOnClick or onDestroy.
			handler.postDelayed (this,500);
		}
	};

}
