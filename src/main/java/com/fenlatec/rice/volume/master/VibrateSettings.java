/*
 * Shows and edits the call and notification vibrate settings of the profile named by the
 * VIBRATE_CURRENT_PROFILE preference, which VolumeManager.applyProfile writes when a profile is
 * applied. onCreate copies that profile's row into _row once, and setUp binds each check box to
 * one column of it. Each toggle writes the whole cached row back through DBAdapter.updateProfile
 * and then applies the setting to AudioManager at once.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

/**
 * The vibrate screen below ICS: the current profile's call and notification vibrate settings
 * (profile columns 10 and 11), saved in the profile and applied at once.
 */
public class VibrateSettings extends Activity {

	TextView txt_currentProfile;
	CheckBox cb_vibrateRinger, cb_vibrateNotification;
	/**
	 * Every column of the profile row as text, indexed as the cursor returns them; stays null when
	 * no profile has the stored name.
	 */
	String[] _row;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibrate_settings);

		txt_currentProfile = (TextView) findViewById(R.id.txt_currentProfile);
		cb_vibrateRinger = (CheckBox) findViewById(R.id.cb_vibrateRinger);
		cb_vibrateNotification = (CheckBox) findViewById(R.id.cb_vibrateNotification);

		String profile = getSharedPreferences("key", Context.MODE_PRIVATE).getString(Util.VIBRATE_CURRENT_PROFILE, "");

		DBAdapter db = new DBAdapter(this);
		db.open();
		Cursor c = db.getProfile(profile);
		// Only the first matching row is copied; with no match _row stays null and the screen
		// becomes read-only.
		if (c.moveToFirst()){
			_row = new String[c.getColumnCount()];
			for (int i = 0; i < _row.length; i++){
				_row[i] = c.getString(i);
			}
		}
		c.close();
		db.close();

		txt_currentProfile.setText(_row == null ? "*****" : profile);
		setUp(cb_vibrateRinger, 10, AudioManager.VIBRATE_TYPE_RINGER);
		setUp(cb_vibrateNotification, 11, AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}

	private void setUp(CheckBox cb, final int column, final int type){

		// A null row disables the box and returns before parseInt could fail on it.
		cb.setEnabled(_row != null);
		if (_row == null){
			return;
		}
		// Checked only when the stored value equals VIBRATE_SETTING_ON; any other stored setting
		// shows unchecked.
		cb.setChecked(Integer.parseInt(_row[column]) == AudioManager.VIBRATE_SETTING_ON);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				int setting = isChecked ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF;
				// Updating the cached row first means a later toggle of the other box writes both
				// changes rather than undoing this one.
				_row[column] = Integer.toString(setting);

				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				// Argument order is id, name, the ten settings in columns 2..11, then column 22,
				// the custom ringer level, so every field but this column is written back
				// unchanged.
				db.updateProfile(_row[0], _row[1], _row[2], _row[3], _row[4], _row[5], _row[6], _row[7], _row[8],
						_row[9], _row[10], _row[11], _row[22]);
				db.close();

				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.setVibrateSetting(type, setting);
			}
		});
	}
}
