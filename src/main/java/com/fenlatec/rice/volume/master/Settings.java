/*
 * A settings screen that reads options from the private "key" SharedPreferences, shows them on
 * switches, buttons and a preview of the widget, and writes each change back through
 * Util.SavePreference. onCreate binds the views, loads the stored values into fields, pushes those
 * fields into the views, and only then attaches listeners. Listeners are shared between views:
 * each view's tag is parsed as an integer that picks which preference key to write. Colour picks
 * and some switch changes broadcast through VolumeManager so widgets redraw; profile choice runs
 * through the LoadProfileFromOther activity; backup and restore go to Backup.
 */
package com.fenlatec.rice.volume.master;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class Settings extends SherlockActivity{
	
	/**
	 * Settings Activity
	 */
	Vibrator vib;
	VolumeManager vm;
	
	Switch sw_useSpeakerphone, sw_useSound, sw_timeFormat, sw_useNotifications, sw_useHeadset, sw_showIncall, sw_useCarmode, sw_useCustomRinger, sw_linkCustomRinger;
	ProgressBar pb_fore1, pb_fore2, pb_fore3, pb_fore4, pb_back1, pb_back2, pb_back3, pb_back4;
	Button btn_widget_foreground, btn_widget_background, btn_widget_text, btn_widget_divider, btn_headset_profile, btn_car_profile, btn_backup, btn_restore;
	LinearLayout ll_widget_update;
	Context context;
	/**
	 * The four colour fields hold the colours the widget uses now. The dialogs open with them, and
	 * colorChangedListener keeps them in step with what it saves. selected_profile_button holds
	 * the tag of the profile button last clicked: 1 for headset, 2 for car.
	 */
	int color_key_fore, color_key_back, color_key_profile, color_key_divider, selected_profile_button;
	/**
	 * The same value serves as the request code in selectProfileListener and as the result code
	 * onActivityResult expects. The profile picker must therefore finish with this code for its
	 * result to be used.
	 */
	int CHOOSE_PROFILE = 12345678;
	
	/**
	 * This records which colour button opened the dialog, 1 to 4, so the single
	 * colorChangedListener knows which setting to update. It is 0 when no pick is pending.
	 */
	int color_changed_tag = 0;
	
	//Defaults before the preferences are loaded
	int useSound = 0;
	/**
	 * These initial values are always replaced in onCreate by LoadPreferences, whose defaults
	 * differ. For example, useSpeakerphone becomes 1 when no value is stored.
	 */
	boolean timeFormat = false;
	boolean showInCall = true;
	int useSpeakerphone = 0;
	boolean useCustomRinger = true;
	int useNotifications = 0;
	int useHeadset = 0;
	boolean useCarMode = false;
	String headsetProfile = "", carModeProfile = "";
	boolean _linkCustomRinger = true;
	
	
	/**
	 * LoadPreferences must run before LoadState, and both must run before the listeners are
	 * attached. setChecked fires an attached OnCheckedChangeListener, so later attachment stops
	 * the initial state from being written straight back or starting services.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout_new);
		
		context = getApplicationContext();
		
		getSupportActionBar().setIcon(R.drawable.audio_shortcut);
		getSupportActionBar().setTitle(getString(R.string.pref_settings_title));
		
		
		vm = new VolumeManager(getApplicationContext());
		
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		//Link Switches
		sw_useSpeakerphone = (Switch) findViewById(R.id.sw_useSpeakerphone);
		sw_useSound = (Switch) findViewById(R.id.sw_useSound);
		sw_timeFormat = (Switch) findViewById(R.id.sw_timeFormat);
		sw_useNotifications = (Switch) findViewById(R.id.sw_useNotifications); 		
		sw_useHeadset = (Switch) findViewById(R.id.sw_useHeadset);
		sw_showIncall = (Switch) findViewById(R.id.sw_showIncall);
		sw_useCarmode = (Switch) findViewById(R.id.sw_useCarmode);
		sw_useCustomRinger = (Switch) findViewById(R.id.sw_useCustomRinger);
		sw_linkCustomRinger = (Switch) findViewById(R.id.sw_linkCustomRinger);
		
		
		//Link Buttons
		btn_widget_foreground = (Button) findViewById(R.id.btn_widget_foreground);
		btn_widget_background = (Button) findViewById(R.id.btn_widget_background);
		btn_widget_text = (Button) findViewById(R.id.btn_widget_text);
		btn_widget_divider = (Button) findViewById(R.id.btn_widget_divider);
		btn_headset_profile = (Button) findViewById(R.id.btn_headset_profile);
		btn_car_profile = (Button) findViewById(R.id.btn_car_profile);
		btn_backup = (Button) findViewById(R.id.btn_backup);
		btn_restore = (Button) findViewById(R.id.btn_restore);
		
		//Load from SharedPreferences
		ll_widget_update = (LinearLayout) findViewById(R.id.ll_widget_update);
		LoadPreferences();
		LoadState();
		
		//Set the OnClick listeners
		btn_widget_foreground.setOnClickListener(colorListener);
		btn_widget_background.setOnClickListener(colorListener);
		btn_widget_text.setOnClickListener(colorListener);
		btn_widget_divider.setOnClickListener(colorListener);
		btn_headset_profile.setOnClickListener(selectProfileListener);
		btn_car_profile.setOnClickListener(selectProfileListener);
		btn_backup.setOnClickListener(backupRestoreListener);
		btn_restore.setOnClickListener(backupRestoreListener);
		
		//Setup switch listeners
		sw_useSpeakerphone.setOnCheckedChangeListener(onOffListener);
		sw_useSound.setOnCheckedChangeListener(onOffListener);
		sw_timeFormat.setOnCheckedChangeListener(onOffListener);
		sw_useNotifications.setOnCheckedChangeListener(onOffListener);
		sw_useHeadset.setOnCheckedChangeListener(onOffListener);
		sw_showIncall.setOnCheckedChangeListener(onOffListener);
		sw_useCarmode.setOnCheckedChangeListener(onOffListener);
		sw_useCustomRinger.setOnCheckedChangeListener(onOffListener);
		sw_linkCustomRinger.setOnCheckedChangeListener(onOffListener);
		
		// This row has no tag, so it gets its own listener instead of a shared one.
		ll_widget_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Send broadcast so the widgets refresh
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				Toast.makeText(getApplicationContext(), getString(R.string.pref_widget_update), Toast.LENGTH_SHORT).show();				
			}
		});
		
	}
	
	/**
	 * Receives selected profile after completed
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		try{
			// Any other result code, such as a cancelled picker, leaves the buttons and
			// preferences untouched. A null data intent or missing extra throws inside the try and
			// is silently ignored.
			if(resultCode == CHOOSE_PROFILE){
				String profile = data.getStringExtra("profile");
				if(selected_profile_button == 1){
					// An empty profile name still gets saved, but the button shows the "select
					// profile" prompt, which matches how LoadState shows an empty stored value.
					if(profile.length() > 0){
						btn_headset_profile.setText(profile);
					}else{
						btn_headset_profile.setText(getString(R.string.pref_select_profile));
					}
					// The headset and car branches mirror each other. They differ only in the
					// target button and the preference key, which LoadPreferences reads back into
					// headsetProfile and carModeProfile.
					Util.SavePreference(context, "headphonePluggedProfile", profile);
					
				}else if(selected_profile_button == 2){
					if(profile.length() > 0){
						btn_car_profile.setText(profile);
					}else{
						btn_car_profile.setText(getString(R.string.pref_select_profile));
					}
					Util.SavePreference(context, "carDockDocked", profile);
					
				}
			}
		}catch(Exception e){
			//do nothing profile not loaded
		}
	}
	
	
	/**
	 * Gets the preferences from file
	 */
	public void LoadPreferences(){
		// Each read supplies its own default for a missing key. Int options count as on only when
		// equal to 1, and boolean options are read as they are stored.
		SharedPreferences sp = getSharedPreferences("key", Context.MODE_PRIVATE);		
		
		//False
		Util.SavePreference(context, "vib_onoff", 0);
		
		useSound = sp.getInt("flags", 0);
		timeFormat = sp.getBoolean("timeFormat", false);
		// The stored key holds "hide" while the field means "show", so LoadState inverts it. A
		// stored true leaves the in-call switch unchecked.
		showInCall = sp.getBoolean("hide_incall", false);
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
		useCustomRinger = sp.getBoolean("cbCustomRinger", false);
		useNotifications = sp.getInt("notif_key", 0);
		useHeadset = sp.getInt("headphone", 0);
		useCarMode = sp.getBoolean("carDockKey", false);
		_linkCustomRinger = sp.getBoolean("linkCustomRinger", false);
		
		headsetProfile = sp.getString("headphonePluggedProfile", "");
		carModeProfile = sp.getString("carDockDocked", "");
		
		color_key_fore = sp.getInt("colorKey", android.graphics.Color.WHITE);
		color_key_back = sp.getInt("colorKeyBack", getResources().getColor(R.color.widget_default));
		color_key_profile = sp.getInt("colorKeyProfile", android.graphics.Color.WHITE);
		color_key_divider = sp.getInt("colorKeyDivider", getResources().getColor(R.color.widget_default));
	}
	
	/**
	 * Sets the views' states from the loaded preferences
	 */
	public void LoadState(){
		
		// Any value other than 1 shows as off, so a stored 0 or 2 both leave the switch unchecked.
		if(useSound == 1){
			sw_useSound.setChecked(true);
		}else{
			sw_useSound.setChecked(false);
		}
		
		sw_timeFormat.setChecked(timeFormat);
		
		// The inversion mirrors case 4 of onOffListener, which stores the negation of the switch.
		// Checked is saved as hide_incall false, and false reads back here as checked.
		if(showInCall){
			sw_showIncall.setChecked(false);
		}else{
			sw_showIncall.setChecked(true);
		}
		
		if(useSpeakerphone == 1){
			sw_useSpeakerphone.setChecked(true);
		}else{
			sw_useSpeakerphone.setChecked(false);
		}
		
		sw_useCustomRinger.setChecked(useCustomRinger);
		
		if(useNotifications == 1){
			sw_useNotifications.setChecked(true);
		}else{
			sw_useNotifications.setChecked(false);
		}
		
		if(useHeadset == 1){
			sw_useHeadset.setChecked(true);
		}else{
			sw_useHeadset.setChecked(false);
		}
		
		sw_useCarmode.setChecked(useCarMode);

		// A profile name replaces the button label; an empty name shows the prompt string instead.
		if(headsetProfile.length() > 0){
			btn_headset_profile.setText(headsetProfile);
		}else{
			btn_headset_profile.setText(getString(R.string.pref_select_profile));
		}
		
		if(carModeProfile.length() > 0){
			btn_car_profile.setText(carModeProfile);
		}else{
			btn_car_profile.setText(getString(R.string.pref_select_profile));
		}
		
		sw_linkCustomRinger.setChecked(_linkCustomRinger);
		
		// The swatch buttons take the stored colours directly. The preview below repeats them on
		// the sample widget views.
		btn_widget_foreground.setBackgroundColor(color_key_fore);
		btn_widget_background.setBackgroundColor(color_key_back);
		btn_widget_text.setBackgroundColor(color_key_profile);
		btn_widget_divider.setBackgroundColor(color_key_divider);
		
		// The preview is painted by the four helpers below. colorChangedListener calls them again
		// whenever one colour is picked.
		setWidgetExampleBackColor(color_key_back);
		setWidgetExampleForeColor(color_key_fore);
		setWidgetTextColor(color_key_profile);
		setWidgetDividerColor(color_key_divider);
	
	}
	
	/**
	 * All four back buttons in the sample widget take the same colour. setWidgetExampleForeColor
	 * does the same for the foreground buttons.
	 */
	private void setWidgetExampleBackColor(int color){
		//get back of example
		Button btn1 = (Button) findViewById(R.id.btn_back1);
		Button btn2 = (Button) findViewById(R.id.btn_back2);
		Button btn3 = (Button) findViewById(R.id.btn_back3);
		Button btn4 = (Button) findViewById(R.id.btn_back4);
		
		btn1.setBackgroundColor(color);
		btn2.setBackgroundColor(color);
		btn3.setBackgroundColor(color);
		btn4.setBackgroundColor(color);
		
	}
	
	private void setWidgetExampleForeColor(int color){
		Button btn1 = (Button) findViewById(R.id.btn_fore1);
		Button btn2 = (Button) findViewById(R.id.btn_fore2);
		Button btn3 = (Button) findViewById(R.id.btn_fore3);
		Button btn4 = (Button) findViewById(R.id.btn_fore4);		
		
		btn1.setBackgroundColor(color);
		btn2.setBackgroundColor(color);
		btn3.setBackgroundColor(color);
		btn4.setBackgroundColor(color);
	}
	
	private void setWidgetTextColor(int color){
		TextView tv1 = (TextView) findViewById(R.id.tv_profile1);
		TextView tv2 = (TextView) findViewById(R.id.tv_profile2);
		tv1.setTextColor(color);
		tv2.setTextColor(color);
	}
	
	private void setWidgetDividerColor(int color){
		LinearLayout ll_divider = (LinearLayout) findViewById(R.id.ll_divider_color);
		ll_divider.setBackgroundColor(color);
	}

	
	/**
	 * When user gets colour wheel
	 */
	private View.OnClickListener colorListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each colour button needs a numeric tag. A tag outside 1 to 4 does nothing, while a
			// missing or non-numeric tag throws.
			int dialogCode = Integer.parseInt(v.getTag().toString());
			switch(dialogCode){
			case 1:
				//Foreground of widget
				color_changed_tag = 1;
				// The dialog opens at the current colour. The choice comes back asynchronously to
				// colorChangedListener, which reads color_changed_tag set just above.
				new ColorSelectorDialog(Settings.this, colorChangedListener, color_key_fore).show();
				break;
			case 2:
				//Background of widget
				color_changed_tag = 2;
				new ColorSelectorDialog(Settings.this, colorChangedListener, color_key_back).show();
				break;
			case 3:
				// Text of widget
				color_changed_tag = 3;
				new ColorSelectorDialog(Settings.this, colorChangedListener, color_key_profile).show();
				break;
			case 4:
				color_changed_tag = 4;
				new ColorSelectorDialog(Settings.this, colorChangedListener, color_key_divider).show();
				break;
			default:break;
			}
			
		}
	};
	
	
	/**
	 * Colour selector dialog listener
	 * Returns after user clicks ok on colour selector dialog
	 */
	public ColorSelectorDialog.OnColorChangedListener colorChangedListener = new ColorSelectorDialog.OnColorChangedListener() {

		// For each of the four targets, the chosen colour goes to the preview, to the preference
		// key LoadPreferences reads, to the swatch button and to the field the next dialog opens
		// with. Both broadcasts then let widgets redraw at once.
		@Override
		public void colorChanged(int color) {			
			//Store int in preferences - picked depending on which value was clicked (color_changed_tag)
			switch(color_changed_tag){
			case 1:
				//FOREGROUND
				setWidgetExampleForeColor(color);
				 Util.SavePreference(context, "colorKey", color);
				//1 = foreground
				btn_widget_foreground.setBackgroundColor(color);
				color_key_fore = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 2:
				//BACKGROUND
				setWidgetExampleBackColor(color);
				Util.SavePreference(context, "colorKeyBack", color);
				//2 = background
				btn_widget_background.setBackgroundColor(color);
				color_key_back = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 3:
				//TEXT
				setWidgetTextColor(color);
				//3 = text
				Util.SavePreference(context, "colorKeyProfile", color);
				btn_widget_text.setBackgroundColor(color);
				color_key_profile = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());
				break;
			case 4:
				//DIVIDER
				setWidgetDividerColor(color);
				Util.SavePreference(context, "colorKeyDivider", color);
				//4 = divider
				btn_widget_divider.setBackgroundColor(color);
				color_key_divider = color;
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				VolumeManager.sendChangedSomethingProfileIntent(getApplicationContext());

				break;
			default: break;
							
			}
			// Resetting to 0 means a later callback with no click before it matches no case and
			// changes nothing.
			color_changed_tag = 0;
			
		}
	};
	
	/**
	 * When user toggles a switch
	 */
	private CompoundButton.OnCheckedChangeListener onOffListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Switch sw = (Switch) buttonView;
			// Tags select a preference: 1 sound, 3 time format, 4 in-call, 6 speakerphone, 7
			// custom ringer, 8 notifications, 9 headset, 10 car mode and 15 link ringer. Any other
			// number is ignored.
			int buttonCode = Integer.parseInt(sw.getTag().toString());
			
			// Each switch is stored in one of three forms: val as 1 or 0, isChecked as a boolean,
			// or bval as the inverted boolean.
			int val = 0;
			if(isChecked){
				val = 1;
			}
			// bval is the negation of isChecked and is used only for the "hide_incall" key.
			boolean bval = false;
			if(!isChecked){
				bval = true;
			}
			
			//save entry and notify of changes where needed
			switch(buttonCode){
			case 1: 
				Util.SavePreference(context, "flags", val); break;
			case 3: Util.SavePreference(context, "timeFormat", isChecked); break;
			case 4: 
				// In-call, speakerphone and custom ringer changes also broadcast, so running
				// components pick up the new value. The other cases only save.
				Util.SavePreference(context, "hide_incall", bval); 
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 6: 
				Util.SavePreference(context, "speakerphoneOnOff", val); 
				//notify of changes
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 7: 
				Util.SavePreference(context, "cbCustomRinger", isChecked); 
				VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				break;
			case 8: 
				Util.SavePreference(context, "notif_key", val);
				break;
			case 9: 
				Util.SavePreference(context, "headphone", val);
				// The service follows the switch: it is started when the switch is on and stopped
				// when it is off. The stored value is written first, so it is already saved when
				// the service starts.
				Intent serviceIntent = new Intent(getApplicationContext(), HeadphoneService.class);					
				if(isChecked){
					startService(serviceIntent);
				}else{
					stopService(serviceIntent);
				}
				break;
			case 10: Util.SavePreference(context, "carDockKey", isChecked); break;
			case 15: Util.SavePreference(context, "linkCustomRinger", isChecked); break;
			default: break;
			
			
			}
		
		}
	};

	
	
	/**
	 * When either of the choose profile buttons are clicked
	 */
	private View.OnClickListener selectProfileListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Tag 1 or 2 is kept for onActivityResult, which uses it to decide which button and
			// key the returned profile goes to.
			selected_profile_button = Integer.parseInt(v.getTag().toString());
			
			Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
			// Like onBackPressed, this drops the transition animation between this screen and the
			// picker.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(i, CHOOSE_PROFILE);		
		}
	};
	
	private View.OnClickListener backupRestoreListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Tag 45 restores and tag 46 backs up; any other tag builds a Backup but does nothing
			// with it.
			int buttonCode = Integer.parseInt(v.getTag().toString());
			Backup backup = new Backup(getApplicationContext());
			
			// After a successful restore, RestorePendingIntents is started so the repeating alarms
			// are set again from the restored data. A failed restore only shows the error toast.
			if(buttonCode == 45){
				//Restore
				if(backup.restoreDatabase()){
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_complete), Toast.LENGTH_SHORT).show();
					//Start service to set repeating alarms again
					Intent intent = new Intent(getApplicationContext(), RestorePendingIntents.class);
					startService(intent);
					
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_error), Toast.LENGTH_SHORT).show();
				}
			}else if(buttonCode == 46){
				//Backup
				if(backup.backupDatabase()){
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_complete), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Finishing here and passing 0, 0 to overridePendingTransition closes the screen with no exit
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}
}
