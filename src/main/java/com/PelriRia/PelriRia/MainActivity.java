/*
 * Every button goes through open(), which starts its screen for a result with request code 0, so
 * each screen's return arrives in onActivityResult; only result code 1 replaces the array,
 * whichever screen sends it.
 */
package com.PelriRia.PelriRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen. Holds the five settings and hands them to each screen in the "setting"
 * extra; what SettingActivity returns under "result" with result code 1 replaces them.
 */
public class MainActivity extends Activity {

	// Resolution index, record length, speed unit, lean style, sync (9 means no shift).
	int[] setting = {0, 0, 0, 0, 9};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	public void recordOnClick(View v) {
		open(RecordActivity.class);
	}

	public void playOnClick(View v) {
		open(PlayActivity.class);
	}

	public void settingOnClick(View v) {
		open(SettingActivity.class);
	}

	private void open(Class<? extends Activity> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("setting", setting);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android's RESULT_OK is -1 and a cancelled screen returns 0, so neither one changes the
		// settings; only an explicit code 1 does.
		if (resultCode == 1 && data != null) {
			setting = data.getIntArrayExtra("result");
		}
	}
}
