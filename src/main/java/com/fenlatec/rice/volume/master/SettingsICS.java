/*
 * Lets the user edit the app's stored settings. Each switch, color button and profile button
 * mirrors a value in the "key" shared preferences and writes its change back at once through
 * Util.SavePreference. onCreate binds the views, LoadPreferences reads the stored values into
 * fields, LoadState copies those fields onto the views, and only then are the listeners attached.
 * Color edits go through a ColorSelectorDialog, with color_changed_tag remembering which of the
 * four colors is being edited. Profile choices go through LoadProfileFromOther, with
 * selected_profile_button remembering which button started the pick until onActivityResult reads
 * it.
 */
package com.fenlatec.rice.volume.master;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenlatec.rice.volume.master.backup.Backup;
import com.fenlatec.rice.volume.master.colorpicker.ColorSelectorDialog;
import com.fenlatec.rice.volume.master.schedules.RestorePendingIntents;

public class SettingsICS extends SherlockActivity {

	Context context;
	VolumeManager vm;
	Vibrator vib;
	Switch sw_useSpeakerphone, sw_useSound, sw_timeFormat, sw_showIncall,
			sw_useNotifications, sw_useHeadset, sw_useCarmode,
			sw_useCustomRinger, sw_skipCustomRinger;
	Button btn_widget_foreground, btn_widget_background, btn_widget_text,
			btn_widget_divider, btn_headset_profile, btn_car_profile,
			btn_backup, btn_restore;
	LinearLayout ll_widget_update;

	ProgressBar pb_fore1, pb_fore2, pb_fore3, pb_fore4;
	ProgressBar pb_back1, pb_back2, pb_back3, pb_back4;

	/**
	 * Current ARGB colors for the widget foreground, background, profile text and divider; each is
	 * handed to the dialog as its starting color and replaced after a pick.
	 */
	int color_key_fore, color_key_back, color_key_profile, color_key_divider;
	/**
	 * Which color the open dialog edits, 1 to 4 matching the color buttons' tags; colorListener
	 * sets it before opening the dialog and colorChangedListener resets it to 0 after applying a
	 * pick.
	 */
	int color_changed_tag = 0;
	/**
	 * 1 for the headset button, 2 for the car button; taken from the clicked button's tag and read
	 * in onActivityResult to pick the preference key for the chosen profile.
	 */
	int selected_profile_button = 1;

	/**
	 * Integer flags read from preferences, where 1 means on and any other value means off.
	 */
	int useSound = 0, useSpeakerphone = 0, useNotifications = 0,
			useHeadset = 0;
	boolean timeFormat = false, showInCall = true, useCustomRinger = true,
			useCarMode = false, _skipCustomRinger = false;
	String headsetProfile = "", carModeProfile = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout_new);
		context = getApplicationContext();

		getSupportActionBar().setIcon(R.drawable.audio_shortcut);
		getSupportActionBar().setTitle(getString(R.string.common_settings));

		vm = new VolumeManager(getApplicationContext());
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		sw_useSpeakerphone = (Switch) findViewById(R.id.sw_useSpeakerphone);
		sw_useSound = (Switch) findViewById(R.id.sw_useSound);
		sw_timeFormat = (Switch) findViewById(R.id.sw_timeFormat);
		sw_useNotifications = (Switch) findViewById(R.id.sw_useNotifications);
		sw_useHeadset = (Switch) findViewById(R.id.sw_useHeadset);
		sw_showIncall = (Switch) findViewById(R.id.sw_showIncall);
		sw_useCarmode = (Switch) findViewById(R.id.sw_useCarmode);
		sw_useCustomRinger = (Switch) findViewById(R.id.sw_useCustomRinger);
		sw_skipCustomRinger = (Switch) findViewById(R.id.sw_skipCustomRinger);

		btn_widget_foreground = (Button) findViewById(R.id.btn_widget_foreground);
		btn_widget_background = (Button) findViewById(R.id.btn_widget_background);
		btn_widget_text = (Button) findViewById(R.id.btn_widget_text);
		btn_widget_divider = (Button) findViewById(R.id.btn_widget_divider);
		btn_headset_profile = (Button) findViewById(R.id.btn_headset_profile);
		btn_car_profile = (Button) findViewById(R.id.btn_car_profile);
		btn_backup = (Button) findViewById(R.id.btn_backup);
		btn_restore = (Button) findViewById(R.id.btn_restore);
		ll_widget_update = (LinearLayout) findViewById(R.id.ll_widget_update);

		// Loading runs before the listeners are attached below, so the setChecked calls in
		// LoadState do not reach onOffListener and rewrite the preferences.
		LoadPreferences();
		LoadState();

		btn_widget_foreground.setOnClickListener(colorListener);
		btn_widget_background.setOnClickListener(colorListener);
		btn_widget_text.setOnClickListener(colorListener);
		btn_widget_divider.setOnClickListener(colorListener);
		btn_headset_profile.setOnClickListener(selectProfileListener);
		btn_car_profile.setOnClickListener(selectProfileListener);
		btn_backup.setOnClickListener(backupRestoreListener);
		btn_restore.setOnClickListener(backupRestoreListener);
		sw_useSpeakerphone.setOnCheckedChangeListener(onOffListener);
		sw_useSound.setOnCheckedChangeListener(onOffListener);
		sw_timeFormat.setOnCheckedChangeListener(onOffListener);
		sw_useNotifications.setOnCheckedChangeListener(onOffListener);
		sw_useHeadset.setOnCheckedChangeListener(onOffListener);
		sw_showIncall.setOnCheckedChangeListener(onOffListener);
		sw_useCarmode.setOnCheckedChangeListener(onOffListener);
		sw_useCustomRinger.setOnCheckedChangeListener(onOffListener);
		sw_skipCustomRinger.setOnCheckedChangeListener(onOffListener);
		// Tapping this row only rebroadcasts the change intents so widgets refresh with the
		// current settings; no preference is written.
		ll_widget_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				Toast.makeText(getApplicationContext(), getString(R.string.pref_widget_update), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// chose a profile
			if (resultCode == 541) {
				String profile = "";
				if (data != null)
					profile = data.getStringExtra("profile");

				// headset button
				if (selected_profile_button == 1) {
					if (profile.length() > 0)
						btn_headset_profile.setText(profile);
					else
						btn_headset_profile.setText(getString(R.string.common_profile));

					// Same key that LoadPreferences reads into headsetProfile, so the button text
					// is restored on the next load.
					Util.SavePreference(context, "headphonePluggedProfile", profile);
				}

				// car mode button
				if (selected_profile_button == 2) {
					if (profile.length() > 0)
						btn_car_profile.setText(profile);
					else
						btn_car_profile.setText(getString(R.string.common_profile));

					Util.SavePreference(context, "carDockDocked", profile);
				}
			}
		} catch (Exception e) {
			Util.log("error choosing profile: " + e);
		}
	}

	public void LoadPreferences() {
		SharedPreferences sp = getSharedPreferences("key", 0);
		// Each load writes vib_onoff back to 0 before anything is read.
		Util.SavePreference(context, "vib_onoff", 0);

		useSound = sp.getInt("flags", 0);
		timeFormat = sp.getBoolean("timeFormat", false);
		// The stored flag means hidden, so showInCall is true when the in-call view is hidden;
		// LoadState inverts it again for the switch.
		showInCall = sp.getBoolean("hide_incall", false);
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);

		useCustomRinger = sp.getBoolean("cbCustomRinger", false);
		useNotifications = sp.getInt("notif_key", 0);
		useHeadset = sp.getInt("headphone", 0);
		useCarMode = sp.getBoolean("carDockKey", false);
		_skipCustomRinger = sp.getBoolean("customRingerSkipVibSilent", false);
		
		headsetProfile = sp.getString("headphonePluggedProfile", "");
		carModeProfile = sp.getString("carDockDocked", "");

		// Colors are ARGB ints.
		color_key_fore = sp.getInt("colorKey", Color.WHITE);
		// Background and divider fall back to the widget_default color resource, foreground and
		// text to white.
		color_key_back = sp.getInt("colorKeyBack", getResources().getColor(R.color.widget_default));
		color_key_profile = sp.getInt("colorKeyProfile", Color.WHITE);
		color_key_divider = sp.getInt("colorKeyDivider", getResources().getColor(R.color.widget_default));
	}

	public void LoadState() {
		// set checkeds
		if (useSound == 1)
			sw_useSound.setChecked(true);
		else
			sw_useSound.setChecked(false);

		sw_timeFormat.setChecked(timeFormat);

		// Inverted mapping: hide_incall true leaves the switch off and false turns it on, matching
		// case 4 of onOffListener, which stores the negation of the checked state.
		if (showInCall == true)
			sw_showIncall.setChecked(false);
		else
			sw_showIncall.setChecked(true);

		if (useSpeakerphone == 1)
			sw_useSpeakerphone.setChecked(true);
		else
			sw_useSpeakerphone.setChecked(false);

		sw_useCustomRinger.setChecked(useCustomRinger);
		sw_skipCustomRinger.setChecked(_skipCustomRinger);

		if (useNotifications == 1)
			sw_useNotifications.setChecked(true);
		else
			sw_useNotifications.setChecked(false);

		if (useHeadset == 1)
			sw_useHeadset.setChecked(true);
		else
			sw_useHeadset.setChecked(false);

		sw_useCarmode.setChecked(useCarMode);

		// set profile button texts
		if (headsetProfile.length() > 0)
			btn_headset_profile.setText(headsetProfile);
		else
			btn_headset_profile.setText(getString(R.string.common_profile));

		if (carModeProfile.length() > 0)
			btn_car_profile.setText(carModeProfile);
		else
			btn_car_profile.setText(getString(R.string.common_profile));

		// apply the stored colors
		btn_widget_foreground.setBackgroundColor(color_key_fore);
		// The four picker buttons show their own color as a swatch, while the helpers below
		// repaint the sample widget in the layout.
		btn_widget_background.setBackgroundColor(color_key_back);
		btn_widget_text.setBackgroundColor(color_key_profile);
		btn_widget_divider.setBackgroundColor(color_key_divider);
		setWidgetExampleBackColor(color_key_back);
		setWidgetExampleForeColor(color_key_fore);
		setWidgetTextColor(color_key_profile);
		setWidgetDividerColor(color_key_divider);
	}

	/**
	 * Paints the four sample background buttons; the foreground helper below does the same for its
	 * own four buttons.
	 */
	private void setWidgetExampleBackColor(int color) {
		Button btn1 = (Button) findViewById(R.id.btn_back1);
		Button btn2 = (Button) findViewById(R.id.btn_back2);
		Button btn3 = (Button) findViewById(R.id.btn_back3);
		Button btn4 = (Button) findViewById(R.id.btn_back4);

		btn1.setBackgroundColor(color);
		btn2.setBackgroundColor(color);
		btn3.setBackgroundColor(color);
		btn4.setBackgroundColor(color);
	}

	private void setWidgetExampleForeColor(int color) {
		Button btn1 = (Button) findViewById(R.id.btn_fore1);
		Button btn2 = (Button) findViewById(R.id.btn_fore2);
		Button btn3 = (Button) findViewById(R.id.btn_fore3);
		Button btn4 = (Button) findViewById(R.id.btn_fore4);

		btn1.setBackgroundColor(color);
		btn2.setBackgroundColor(color);
		btn3.setBackgroundColor(color);
		btn4.setBackgroundColor(color);
	}

	/**
	 * The text color applies to the two sample profile labels.
	 */
	private void setWidgetTextColor(int color) {
		TextView tv1 = (TextView) findViewById(R.id.tv_profile1);
		TextView tv2 = (TextView) findViewById(R.id.tv_profile2);

		tv1.setTextColor(color);
		tv2.setTextColor(color);
	}

	private void setWidgetDividerColor(int color) {
		LinearLayout ll_divider = (LinearLayout) findViewById(R.id.ll_divider_color);

		ll_divider.setBackgroundColor(color);
	}

	/*
	 * 
	 * Listeners
	 * 
	 */

	private View.OnClickListener colorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view tag must parse as an integer; a tag outside 1 to 4 opens no dialog and
			// leaves color_changed_tag unchanged.
			int tag = Integer.parseInt(v.getTag().toString());
			switch (tag) {
			case 1:
				color_changed_tag = 1;
				new ColorSelectorDialog(SettingsICS.this, colorChangedListener, color_key_fore)
						.show();
				break;
			case 2:
				color_changed_tag = 2;
				new ColorSelectorDialog(SettingsICS.this, colorChangedListener, color_key_back)
						.show();
				break;
			case 3:
				color_changed_tag = 3;
				new ColorSelectorDialog(SettingsICS.this, colorChangedListener, color_key_profile)
						.show();
				break;
			case 4:
				color_changed_tag = 4;
				new ColorSelectorDialog(SettingsICS.this, colorChangedListener, color_key_divider)
						.show();
				break;
			}

		}
	};

	/**
	 * Receives the picked color. For example, after a click on the tag-2 button color_changed_tag
	 * is 2, so the color is saved under colorKeyBack, painted on the background samples and
	 * button, kept in color_key_back, and both change intents are sent so widgets redraw.
	 */
	public ColorSelectorDialog.OnColorChangedListener colorChangedListener = new ColorSelectorDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			switch (color_changed_tag) {
			case 1:
				setWidgetExampleForeColor(color);
				Util.SavePreference(context, "colorKey", color);
				btn_widget_foreground.setBackgroundColor(color);
				color_key_fore = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 2:
				setWidgetExampleBackColor(color);
				Util.SavePreference(context, "colorKeyBack", color);
				btn_widget_background.setBackgroundColor(color);
				color_key_back = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 3:
				setWidgetTextColor(color);
				Util.SavePreference(context, "colorKeyProfile", color);
				btn_widget_text.setBackgroundColor(color);
				color_key_profile = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 4:
				setWidgetDividerColor(color);
				Util.SavePreference(context, "colorKeyDivider", color);
				btn_widget_divider.setBackgroundColor(color);
				color_key_divider = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			}
			// With the tag back at 0, a later callback without a new button click changes nothing.
			color_changed_tag = 0;
		}
	};

	/**
	 * Maps each switch's integer tag to one preference; a tag with no case here saves nothing.
	 */
	private CompoundButton.OnCheckedChangeListener onOffListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Switch sw = (Switch) buttonView;
			int tag = Integer.parseInt(sw.getTag().toString());
			// Integer-backed settings store 1 for on and 0 for off, and LoadState treats only 1 as
			// on.
			int flags = isChecked ? 1 : 0;
			// The in-call preference stores the opposite of the switch, so turning the switch on
			// writes hide_incall as false.
			boolean hide_incall = isChecked ? false : true;

			switch (tag) {
			case 1:
				Util.SavePreference(context, "flags", flags);
				break;
			case 3:
				Util.SavePreference(context, "timeFormat", isChecked);
				break;
			case 4:
				Util.SavePreference(context, "hide_incall", hide_incall);
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 6:
				Util.SavePreference(context, "speakerphoneOnOff", flags);
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 7:
				Util.SavePreference(context, "cbCustomRinger", isChecked);
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 8:
				Util.SavePreference(context, "notif_key", flags);
				break;
			case 9:
				Util.SavePreference(context, "headphone", flags);
				// Besides saving the flag, the headphone setting starts or stops HeadphoneService
				// right away to match the switch.
				final Intent serviceIntent = new Intent(getApplicationContext(), HeadphoneService.class);
				if (isChecked)
					startService(serviceIntent);
				else
					stopService(serviceIntent);
				break;
			case 10:
				Util.SavePreference(context, "carDockKey", isChecked);
				break;
			case 20:
				Util.SavePreference(context, "customRingerSkipVibSilent", isChecked);
				break;
			}
		}
	};

	private View.OnClickListener selectProfileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recorded before the picker launches because onActivityResult needs it to know which
			// button and key receive the result.
			selected_profile_button = Integer.parseInt(v.getTag().toString());

			Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
			startActivityForResult(i, 541);
			// Passing 0 for both animations removes the window transition when the picker opens;
			// onBackPressed does the same on exit.
			overridePendingTransition(0, 0);
		}
	};

	private View.OnClickListener backupRestoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			Backup backup = new Backup(getApplicationContext());

			// Tag 45 restores and tag 46 backs up; any other tag only creates the Backup object
			// and does nothing further.
			if (tag == 45) {
				if (backup.restoreDatabase()) {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_complete), Toast.LENGTH_SHORT).show();
					// After a successful restore, RestorePendingIntents is started as a service; a
					// failed restore skips it and only shows the error toast.
					Intent intent = new Intent(getApplicationContext(), RestorePendingIntents.class);
					startService(intent);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_error), Toast.LENGTH_SHORT).show();
				}
			} else if (tag == 46) {
				if (backup.backupDatabase()) {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_complete), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Ends the screen without a final save, since every change was already written when it was
		// made.
		finish();
		overridePendingTransition(0, 0);
	}

}
