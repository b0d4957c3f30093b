/*
 * Shows the app name and pattern from the extras and reads the target profile from shared
 * preferences. On save it writes the edited pattern to the vibrate table. If vibrateSetupExists
 * finds a row for that profile and package, only its pattern changes; otherwise a new row is
 * inserted switched on, with the app name. Saving then closes the screen.
 */
package com.fenlatec.rice.volume.master.vibrate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

/**
 * Sets one app's vibrate pattern ("ms,ms,...", as NotificationServiceHelper.parseVibrate reads it)
 * for the profile VibrateCustom shows: a new app is added switched on, a listed one gets the new
 * pattern.
 */
public class VibrateSetup extends Activity {

	TextView txt_appName;
	EditText et_pattern;
	Button btn_save;
	/**
	 * Start empty; LoadPreferences sets profile, and the extras set the other two.
	 */
	String profile = "", appName = "", packageName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibrate_setup);

		txt_appName = (TextView) findViewById(R.id.txt_appName);
		et_pattern = (EditText) findViewById(R.id.et_pattern);
		btn_save = (Button) findViewById(R.id.btn_save);

		// Runs before the save listener can fire, since save finds the row by profile and package.
		LoadPreferences();

		Bundle extras = getIntent().getExtras();
		appName = extras.getString("appName");
		packageName = extras.getString("packageName");
		txt_appName.setText(appName);
		et_pattern.setText(extras.getString("pattern"));

		btn_save.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				String pattern = et_pattern.getText().toString();

				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				// An empty id means there is no row for this profile and package yet.
				String id = db.vibrateSetupExists(profile, packageName);
				if (id.length() > 0){
					db.updateVibratePattern(id, pattern);
				} else {
					// The text is stored exactly as typed.
					db.insertVibrate(profile, packageName, pattern, "true", appName);
				}
				db.close();

				finish();
			}

		});
	}

	/** The same profile VibrateCustom.LoadPreferences picks: the one being created, else the current one. */
	public void LoadPreferences(){

		SharedPreferences settings = getSharedPreferences("key", Context.MODE_PRIVATE);
		profile = settings.getString(Util.VIBRATE_CURRENT_PROFILE, "");
		String createProfile = settings.getString(Util.VIBRATE_CREATE_PROFILE, "");
		// An empty create profile falls back to the current one; if both are empty, profile stays
		// "".
		if (createProfile.length() > 0){
			profile = createProfile;
		}
	}
}
