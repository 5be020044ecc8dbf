/*
 * Lets the user pick five recording options from spinners and hands them back to the caller as an
 * int array of selected positions. It reads the array from the "setting" extra and fills the first
 * spinner with the sizes the back camera reports. It then presets every spinner from the array,
 * and each listener writes a new position back into its slot. Leaving with the exit button or the
 * Back key returns the array as "result" with result code 1, and a banner ad is added to the
 * setAdLayout container.
 */
package com.PelriRia.PelriRia;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class SettingActivity extends Activity {
	
	private Spinner spn1;
	private Spinner spn2;
	private Spinner spn3;
	private Spinner spn4;
	private Spinner spn5;
	/**
	 * Size labels such as 1920x1080, built by get_reso in camera order so that a position matches
	 * RecorderService's list.
	 */
	private String[] mRes;
	
	private AdView adView;
	
	private String[] mSpd = {"Km/h","MPH"}; //Km/h Mph
	private String[] mLen = {"5min", "10min","30min","60min"}; //record length 5min 10min 30min 60min
	/**
	 * Twenty choices from -0.9 to 1.0 in steps of 0.1; setting[4] stores the position, so 9 is "
	 * 0.0" and 12 is "0.3".
	 */
	private String[] mSyn = {"-0.9","-0.8","-0.7", "-0.6","-0.5","-0.4","-0.3","-0.2","-0.1", " 0.0",
			"0.1", "0.2", "0.3", "0.4", "0.5", "0.6", "0.7", "0.8", "0.9", "1.0"};
	private String[] mSty = {"Bike","Needle"}; //style bike needle
	
	/**
	 * Number of camera sizes, used to clamp a stored resolution position.
	 */
	int res_size_len;
	/**
	 * setting[0..4] hold the positions for resolution, length, speed unit, style and mSyn, in that
	 * order.
	 */
	int[] setting = new int[5];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.setlayout);
		
		Log.v("Kim : " ,"Setting get bundle");
		// The caller must pass an int array of at least five entries under "setting"; it replaces
		// the default array above.
		setting = this.getIntent().getExtras().getIntArray("setting");
		
		Log.v("Kim : " ,"Setting set spn");
		spn1 = (Spinner) findViewById(R.id.spinner1);
		spn2 = (Spinner) findViewById(R.id.spinner2);
		spn3 = (Spinner) findViewById(R.id.spinner3);
		spn4 = (Spinner) findViewById(R.id.spinner4);
		spn5 = (Spinner) findViewById(R.id.spinner5);
		
		Log.v("Kim : " ,"Setting get reso");
		// Must run before the first adapter is built, because it fills mRes and res_size_len.
		get_reso();
		
		Log.v("Kim : " ,"Setting set default");
		ArrayAdapter<String> spn1List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRes);
		spn1.setAdapter(spn1List);
		
		// Clamps a stored position beyond the camera's list: for example, index 6 with 4 sizes
		// selects index 3, the last size.
		if(setting[0] >= res_size_len){
			spn1.setSelection(res_size_len-1);
		}else{
			spn1.setSelection(setting[0]);
		}
		
		ArrayAdapter<String> spn2List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mLen);
		spn2.setAdapter(spn2List);
		// These presets are not clamped, so setting[1] must be 0..3, setting[2] and setting[3]
		// 0..1, and setting[4] 0..19.
		spn2.setSelection(setting[1]);
		
		ArrayAdapter<String> spn3List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpd);
		spn3.setAdapter(spn3List);
		spn3.setSelection(setting[2]);
		
		ArrayAdapter<String> spn4List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSty);
		spn4.setAdapter(spn4List);
		spn4.setSelection(setting[3]);
		
		ArrayAdapter<String> spn5List = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSyn);
		spn5.setAdapter(spn5List);
		spn5.setSelection(setting[4]);
		
		spn1.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setting[0] = position;	
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
		spn2.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Stores the picked length, then moves the spinner back to its first entry, 5min.
				setting[1] = position;
				spn2.setSelection(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
		spn3.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setting[2] = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
		spn4.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setting[3] = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
		spn5.setOnItemSelectedListener(new OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setting[4] = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
		 // Create the adView
	    adView = new AdView(this);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdSize(AdSize.BANNER);

       // Add the adView to it
       LinearLayout layout = (LinearLayout)findViewById(R.id.setAdLayout);
       // The banner goes into the setAdLayout container and then loads one ad.
       layout.addView(adView);

       // Initiate a generic request to load it with an ad
       AdRequest adRequest = new AdRequest.Builder().build();
       adView.loadAd(adRequest);
	}
	
	public void get_reso(){
		// Opens the back camera only to read its sizes and releases it at the end, so the camera
		// must not be held elsewhere when this activity is created.
		Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		Camera.Parameters p = camera.getParameters();
    	// Same rule as RecorderService (video sizes, or preview sizes when none are reported), so
    	// positions agree across both classes.
    	List<Camera.Size> listSize = p.getSupportedVideoSizes();
    	if(p.getSupportedVideoSizes() == null){
    		listSize = p.getSupportedPreviewSizes();
    	}
    	res_size_len = listSize.size();
    	mRes = new String[res_size_len];
    	
    	for(int i=0; i<res_size_len; i++){
    		mRes[i] = Integer.toString(listSize.get(i).width) + "x" + Integer.toString(listSize.get(i).height);
    	}
    	camera.release();
	}
	
	public void SetExitOnClick(View v){
		// Puts the edited positions under "result" on the launching intent, sets result code 1,
		// then closes the activity.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
  
        bundle.putIntArray("result", setting);
 
        intent.putExtras(bundle);
        this.setResult(1, intent);
        this.finish();   
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean result = true;
	    // Back does the same as the exit button, so the choices are returned either way, and true
	    // marks the key as handled; other keys get the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	Intent intent = getIntent();
			Bundle bundle = new Bundle();
	  
	        bundle.putIntArray("result", setting);
	 
	        intent.putExtras(bundle);
	        this.setResult(1, intent);
	        this.finish();   
	    }else{
	    	result = super.onKeyDown(keyCode,event);
	    }
	    return result;
	}
}
