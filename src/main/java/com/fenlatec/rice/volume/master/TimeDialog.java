/*
 * Shows a time picker and returns the chosen hour and minute to the caller under "hourOfDay" and
 * "min". The picker starts at the current time, in 12- or 24-hour form according to the stored
 * timeFormat preference, unless the launching intent supplies "hr" and "min" strings. The result
 * code is the one passed as "resultCode" in the extras, and clearing returns -1 for both values
 * instead of a time.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimeDialog extends Activity {

	TimePicker tp;
	Button btn_save, btn_clear;
	LinearLayout timePicker_layout;
	boolean time_format;
	/**
	 * Static, so it is shared by every instance; a launch with no extras reuses the value left by
	 * an earlier launch.
	 */
	static int END_RESULT = RESULT_OK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_dialog_layout);
		LoadPreferences();

		Calendar cal = Calendar.getInstance();

		tp = (TimePicker) findViewById(R.id.timePicker);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_clear = (Button) findViewById(R.id.btn_clear);
		timePicker_layout = (LinearLayout) findViewById(R.id.timePicker_layout);

		tp.setIs24HourView(time_format);
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cal.get(Calendar.MINUTE));
		

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			try {
				// Bundle.getInt yields 0 when the key is absent, so extras without resultCode set
				// the result code to 0.
				END_RESULT = extras.getInt("resultCode");
			} catch (Exception e) {
				Util.log("timeDialog parse error: "+e);
			}
			
			
			try {
				String hr = extras.getString("hr");
				String min = extras.getString("min");
				
				Util.log(hr + ":" + min);
				
				// Both strings must pass Util.validString and parse to non-negative numbers;
				// otherwise the picker keeps the current time, and a parse failure is only logged.
				if (Util.validString(hr) && Util.validString(min) && Integer.parseInt(hr) > -1 && Integer.parseInt(min) > -1) {
					tp.setCurrentHour(Integer.parseInt(hr));
					tp.setCurrentMinute(Integer.parseInt(min));
				}
			} catch (Exception e) {
				Util.log("timeDialog parse error: " + e);
			}
			
			
		}

		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("hourOfDay", tp.getCurrentHour());
				bundle.putInt("min", tp.getCurrentMinute());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(END_RESULT, intent);
				finish();
			}
		});
		
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// -1 in both fields tells the caller that the time was cleared.
				bundle.putInt("hourOfDay", -1);
				bundle.putInt("min", -1);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(END_RESULT, intent);
				finish();
			}
		});
		
		//timePicker_layout
		timePicker_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED and no data.
				finish();
			}
		});

	}// onCreate

	/**
	 * Called before the views are set up, so time_format is ready for setIs24HourView.
	 */
	public void LoadPreferences() {
		SharedPreferences sp = getSharedPreferences("key", 0);
		time_format = sp.getBoolean("timeFormat", false);
	}
}
