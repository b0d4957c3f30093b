/*
 * Settings screen that loads stored preferences into toggle buttons, colour swatches and a widget
 * preview, then writes each user change straight back through Util.SavePreference. onCreate binds
 * the views, runs LoadPreferences and then LoadState to fill the UI, and only after that attaches
 * the listeners. Colour edits and profile choices each go in two steps: a click records which
 * target is meant in a shared field (color_changed_tag or selected_profile_button), and a later
 * callback (colorChangedListener or onActivityResult) reads that field to pick the preference key.
 * Many changes are followed by VolumeManager change intents so widgets pick up the new values.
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenlatec.rice.volume.master.backup.Backup;
import com.fenlatec.rice.volume.master.colorpicker.ColorSelectorDialog;
import com.fenlatec.rice.volume.master.schedules.RestorePendingIntents;

public class SettingsGinger extends SherlockActivity {

	/**
	 * selected_profile_button is set from the clicked view's tag in selectProfileListener, where 1
	 * means headset and 2 means car dock. onActivityResult reads it to decide which preference
	 * receives the returned profile.
	 */
	int CHOOSE_PROFILE = 12345678, selected_profile_button;
	Button btn_widget_foreground, btn_widget_background, btn_widget_text, btn_widget_divider,
			btn_headset_profile, btn_car_profile, btn_backup, btn_restore;
	ToggleButton tb_useSpeakerphone, tb_useSound, tb_timeFormat, tb_useNotifications, tb_useHeadset, tb_showIncall, tb_useCarmode;
	LinearLayout ll_widget_update;
	ProgressBar pb_fore1, pb_fore2, pb_fore3, pb_fore4, pb_back1, pb_back2, pb_back3, pb_back4;
	/**
	 * color_changed_tag is 0 when idle. colorListener sets it to 1 to 4 before opening the picker,
	 * and colorChangedListener uses it and then resets it. The color_key_* fields hold the current
	 * colours and are passed to the dialog as its starting colour.
	 */
	int color_key_fore, color_key_back, color_key_profile, color_key_divider, color_changed_tag = 0;
	Context context;
	VolumeManager vm;
	Vibrator vib;

	/**
	 * These are read once in LoadPreferences and used only by LoadState for the initial UI. The
	 * toggle listeners write preferences directly and do not update them.
	 */
	int useSound = 0;
	boolean timeFormat = false, showInCall = true;
	int useSpeakerphone = 0, useNotifications = 0, useHeadset = 0;
	boolean useCarMode = false;
	String headsetProfile = "", carModeProfile = "";

	/**
	 * Base toggle padding. The time-format toggle uses 50 and the in-call toggle uses 60.
	 */
	int padding = 35;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout_new_tb);
		// The application context is the one the listeners pass to Util.SavePreference.
		context = this.getApplicationContext();

		getSupportActionBar().setIcon(R.drawable.audio_shortcut);
		getSupportActionBar().setTitle(getString(R.string.common_settings));
		
		vm = new VolumeManager(this.getApplicationContext());
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		tb_useSpeakerphone = (ToggleButton) findViewById(R.id.tb_useSpeakerphone);
		tb_useSound = (ToggleButton) findViewById(R.id.tb_useSound);
		tb_timeFormat = (ToggleButton) findViewById(R.id.tb_timeFormat);
		tb_useNotifications = (ToggleButton) findViewById(R.id.tb_useNotifications);
		tb_useHeadset = (ToggleButton) findViewById(R.id.tb_useHeadset);
		tb_showIncall = (ToggleButton) findViewById(R.id.tb_showIncall);
		tb_useCarmode = (ToggleButton) findViewById(R.id.tb_useCarmode);
		btn_widget_foreground = (Button) findViewById(R.id.btn_widget_foreground);
		btn_widget_background = (Button) findViewById(R.id.btn_widget_background);
		btn_widget_text = (Button) findViewById(R.id.btn_widget_text);
		btn_widget_divider = (Button) findViewById(R.id.btn_widget_divider);
		btn_headset_profile = (Button) findViewById(R.id.btn_headset_profile);
		btn_car_profile = (Button) findViewById(R.id.btn_car_profile);
		btn_backup = (Button) findViewById(R.id.btn_backup);
		btn_restore = (Button) findViewById(R.id.btn_restore);
		ll_widget_update = (LinearLayout) findViewById(R.id.ll_widget_update);
		
		// This must run before the listeners are attached below. CompoundButton.setChecked fires
		// an attached OnCheckedChangeListener, so loading afterwards would rewrite every
		// preference and start or stop HeadphoneService.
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
		
		tb_useSpeakerphone.setOnCheckedChangeListener(onOffListener);
		tb_useSound.setOnCheckedChangeListener(onOffListener);
		tb_timeFormat.setOnCheckedChangeListener(onOffListener);
		tb_useNotifications.setOnCheckedChangeListener(onOffListener);
		tb_useHeadset.setOnCheckedChangeListener(onOffListener);
		tb_showIncall.setOnCheckedChangeListener(onOffListener);
		tb_useCarmode.setOnCheckedChangeListener(onOffListener);
		
		ll_widget_update.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Lets the user push the current settings to the widgets without changing
				// anything.
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				Toast.makeText(getApplicationContext(), getString(R.string.pref_widget_update), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Only resultCode 541 is handled, whatever the request code was. Any exception, for example
	 * from a null data intent, is dropped and nothing is saved.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == 541){
				String profile = data.getStringExtra("profile");
				if (selected_profile_button == 1){
					// An empty name shows the placeholder label, but the empty string is still
					// saved below, which clears the stored headset profile.
					if (profile.length() > 0){
						btn_headset_profile.setText(profile);
					} else {
						btn_headset_profile.setText(getString(R.string.common_profile));
					}
					Util.SavePreference(context, "headphonePluggedProfile", profile);
				} else if (selected_profile_button == 2){
					if (profile.length() > 0){
						btn_car_profile.setText(profile);
					} else {
						btn_car_profile.setText(getString(R.string.common_profile));
					}
					// The car-dock profile is stored under carDockDocked, the same key
					// LoadPreferences reads into carModeProfile.
					Util.SavePreference(context, "carDockDocked", profile);
				}
			}
		} catch (Exception e){
		}
	}
	
	/**
	 * Reads the "key" preferences file in private mode (0) into the cache fields. Missing keys
	 * fall back to the defaults given here.
	 */
	public void LoadPreferences() {
		SharedPreferences sp = this.getSharedPreferences("key", 0);

		// These two values are reset on every opening of the screen, before anything is read.
		Util.SavePreference(context, "vib_onoff", 0);
		Util.SavePreference(context, "cbCustomRinger", false);
		useSound = sp.getInt("flags", 0);
		timeFormat = sp.getBoolean("timeFormat", false);
		// showInCall receives the hide_incall value, so true here makes LoadState show the toggle
		// unchecked.
		showInCall = sp.getBoolean("hide_incall", false);
		// Speakerphone defaults to 1 (on) when unset, unlike the other int flags, which default to
		// 0.
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
		useNotifications = sp.getInt("notif_key", 0);
		useHeadset = sp.getInt("headphone", 0);
		useCarMode = sp.getBoolean("carDockKey", false);
		headsetProfile = sp.getString("headphonePluggedProfile", "");
		carModeProfile = sp.getString("carDockDocked", "");
		// The foreground and text colours default to white.
		color_key_fore = sp.getInt("colorKey", Color.WHITE);
		color_key_back = sp.getInt("colorKeyBack", this.getResources().getColor(R.color.widget_default));
		color_key_profile = sp.getInt("colorKeyProfile", Color.WHITE);
		color_key_divider = sp.getInt("colorKeyDivider", this.getResources().getColor(R.color.widget_default));
	}

	/**
	 * Copies the cached values into the toggles, profile labels, colour swatches and widget
	 * preview.
	 */
	public void LoadState() {
		
		// Only a stored value of exactly 1 counts as on. Any other int, such as 2, shows the
		// toggle off.
		if (useSound == 1) {
			tb_useSound.setChecked(true);
			setCheckBox(tb_useSound, true, padding);
		} else {
			tb_useSound.setChecked(false);
			setCheckBox(tb_useSound, false, padding);
		}
		
		tb_timeFormat.setChecked(timeFormat);
		setCheckBox(tb_timeFormat, timeFormat, padding+15);
	
		// "hide_incall" is stored inverted relative to the toggle
		if (showInCall) {
			tb_showIncall.setChecked(false);
			setCheckBox(tb_showIncall, false, padding+25);
		} else {
			tb_showIncall.setChecked(true);
			setCheckBox(tb_showIncall, true, padding+25);
		}
		
		if (useSpeakerphone == 1) {
			tb_useSpeakerphone.setChecked(true);
			setCheckBox(tb_useSpeakerphone, true, padding);
		} else {
			tb_useSpeakerphone.setChecked(false);
			setCheckBox(tb_useSpeakerphone, false, padding);
		}
		
		if (useNotifications == 1) {
			tb_useNotifications.setChecked(true);
			setCheckBox(tb_useNotifications, true, padding);
		} else {
			tb_useNotifications.setChecked(false);
			setCheckBox(tb_useNotifications, false, padding);
		}
		
		if (useHeadset == 1) {
			tb_useHeadset.setChecked(true);
			setCheckBox(tb_useHeadset, true, padding);
		} else {
			tb_useHeadset.setChecked(false);
			setCheckBox(tb_useHeadset, false, padding);
		}
		
		tb_useCarmode.setChecked(useCarMode);
		setCheckBox(tb_useCarmode, useCarMode, padding);
		
		if (headsetProfile.length() > 0){
			btn_headset_profile.setText(headsetProfile);
		} else {
			btn_headset_profile.setText(getString(R.string.common_profile));
		}
		
		if (carModeProfile.length() > 0){
			btn_car_profile.setText(carModeProfile);
		} else {
			btn_car_profile.setText(getString(R.string.common_profile));
		}
		
		// The swatch buttons show the raw colours, and the four setters below recolour the preview
		// mock-up the same way.
		btn_widget_foreground.setBackgroundColor(color_key_fore);
		btn_widget_background.setBackgroundColor(color_key_back);
		btn_widget_text.setBackgroundColor(color_key_profile);
		btn_widget_divider.setBackgroundColor(color_key_divider);

		setWidgetExampleBackColor(color_key_back);
		setWidgetExampleForeColor(color_key_fore);
		setWidgetTextColor(color_key_profile);
		setWidgetDividerColor(color_key_divider);
	}

	/**
	 * Views are looked up again on each call, so these helpers work both during LoadState and from
	 * the colour callback.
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
	
	private void setWidgetTextColor(int color) {
		TextView tv1 = (TextView) findViewById(R.id.tv_profile1);
		TextView tv2 = (TextView) findViewById(R.id.tv_profile2);
		tv1.setTextColor(color);
		tv2.setTextColor(color);
	}
	
	private void setWidgetDividerColor(int color) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_divider_color);
		ll.setBackgroundColor(color);
	}

	/**
	 * Zeroes three padding sides and pads one side to shift the label. With padding 35, a checked
	 * toggle gets left padding 35, pushing the text right, and an unchecked one gets right padding
	 * 35, pushing it left.
	 */
	public void setCheckBox(ToggleButton tb, boolean isChecked, int padding){
		tb.setTextColor(Color.WHITE);
		if (!isChecked){
			tb.setPadding(0, 0, padding, 0);
		} else {
			tb.setPadding(padding, 0, 0, 0);
		}
	}

	/**
	 * Applies a picked colour to the target chosen by color_changed_tag. Each case updates the
	 * preview, saves the preference, recolours the swatch, caches the value and notifies widgets.
	 */
	public ColorSelectorDialog.OnColorChangedListener colorChangedListener = new ColorSelectorDialog.OnColorChangedListener() {				
		public void colorChanged(int c) {
			switch (color_changed_tag){
			case 1:
				setWidgetExampleForeColor(c);
				Util.SavePreference(context, "colorKey", c);
				btn_widget_foreground.setBackgroundColor(c);
				// Caching the colour here makes the next dialog for this target open on it.
				color_key_fore = c;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 2:
				setWidgetExampleBackColor(c);
				Util.SavePreference(context, "colorKeyBack", c);
				btn_widget_background.setBackgroundColor(c);
				color_key_back = c;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 3:
				setWidgetTextColor(c);
				Util.SavePreference(context, "colorKeyProfile", c);
				btn_widget_text.setBackgroundColor(c);
				color_key_profile = c;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 4:
				setWidgetDividerColor(c);
				Util.SavePreference(context, "colorKeyDivider", c);
				btn_widget_divider.setBackgroundColor(c);
				color_key_divider = c;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			default:
				break;
			}
			// The reset means a callback that arrives without a fresh colorListener click falls
			// into the default case and changes nothing.
			color_changed_tag = 0;
		}
	};	

	/**
	 * Each colour button's tag must parse as an integer. Otherwise parseInt throws, or a null tag
	 * fails on toString.
	 */
	private View.OnClickListener colorListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			switch (tag){
			case 1:
				color_changed_tag = 1;
				new ColorSelectorDialog(SettingsGinger.this, colorChangedListener, color_key_fore).show();				
				break;
			case 2:
				color_changed_tag = 2;
				new ColorSelectorDialog(SettingsGinger.this, colorChangedListener, color_key_back).show();
				break;
			case 3:
				color_changed_tag = 3;
				new ColorSelectorDialog(SettingsGinger.this, colorChangedListener, color_key_profile).show();
				break;			
			case 4:
				color_changed_tag = 4;
				new ColorSelectorDialog(SettingsGinger.this, colorChangedListener, color_key_divider).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Dispatches on the toggle's numeric tag. Tags with no case are ignored, and every handled
	 * case also re-pads the toggle.
	 */
	private CompoundButton.OnCheckedChangeListener onOffListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ToggleButton tb = (ToggleButton) buttonView;
			int tag = Integer.parseInt(tb.getTag().toString());
			// result is for keys stored as int, and opposite is for the inverted hide_incall key.
			int result = (isChecked ? 1 : 0);
			boolean opposite = (isChecked ? false : true);
			switch (tag){
			case 1:
				// The stored type must match the getter in LoadPreferences (getInt here,
				// getBoolean for timeFormat). SharedPreferences throws ClassCastException when the
				// types differ.
				Util.SavePreference(context, "flags", result);
				setCheckBox(tb, isChecked, padding);
				break;
			case 3:
				Util.SavePreference(context, "timeFormat", isChecked);
				setCheckBox(tb, isChecked, padding+15);
				break;
			case 4:
				// Example: checking the toggle stores hide_incall as false. On the next open,
				// showInCall is false and LoadState checks the toggle again.
				Util.SavePreference(context, "hide_incall", opposite);
				setCheckBox(tb, isChecked, padding+25);
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;	
			case 6:
				Util.SavePreference(context, "speakerphoneOnOff", result);
				setCheckBox(tb, isChecked, padding);
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 7:				
				// LoadPreferences writes cbCustomRinger back to false on every opening of this
				// screen, so this choice lasts only until then.
				Util.SavePreference(context, "cbCustomRinger", isChecked);
				setCheckBox(tb, isChecked, padding);
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 8:
				Util.SavePreference(context, "notif_key", result);
				setCheckBox(tb, isChecked, padding);
				break;
			case 9:
				Util.SavePreference(context, "headphone", result);
				setCheckBox(tb, isChecked, padding);
				// HeadphoneService is started or stopped at once to match the new state, in
				// addition to saving the flag.
				Intent serviceIntent = new Intent(getApplicationContext(), HeadphoneService.class);
				if (isChecked){
					startService(serviceIntent);
				} else {
					stopService(serviceIntent);
				}
				break;
			case 10:				
				Util.SavePreference(context, "carDockKey", isChecked);
				setCheckBox(tb, isChecked, padding);
				break;
			default:
				break;

			}
		}
	};
	
	/**
	 * Records which button was pressed, then opens the profile picker. onActivityResult handles
	 * the answer.
	 */
	private View.OnClickListener selectProfileListener = new View.OnClickListener() {
		public void onClick(View v) {	
			selected_profile_button = Integer.parseInt(v.getTag().toString());
		
			Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
	        // Passing 0, 0 to overridePendingTransition turns off the transition animation, as
	        // onBackPressed also does.
	        startActivityForResult(i, 541);
	        overridePendingTransition(0, 0);
		}
	};
	
	/**
	 * Tag 45 restores and tag 46 backs up through Backup. Each result is reported with a toast.
	 */
	private View.OnClickListener backupRestoreListener = new View.OnClickListener() {
		public void onClick(View v) {	
			int tag = Integer.parseInt(v.getTag().toString());
			boolean result = false;
			Backup backup = new Backup(getApplicationContext());
			if (tag == 45){
				result = backup.restoreDatabase();
				if (result){
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_complete), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(), RestorePendingIntents.class);
					// RestorePendingIntents is started only after a successful restore.
					startService(intent);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_error), Toast.LENGTH_SHORT).show();
				}
					
			} else if (tag == 46){				
				result = backup.backupDatabase();
				if (result){
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_complete), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	   /**
	    * Finishes without the default exit animation, matching the animation-free opening of the
	    * profile picker.
	    */
	   public void onBackPressed() {
			finish();
			overridePendingTransition(0, 0);
		}  		
}
