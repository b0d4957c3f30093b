/*
 * Settings screen for the volume app that loads saved options into fields, shows them on toggles,
 * profile buttons, colour swatches and a widget preview, and writes each change back to
 * preferences. onCreate finds every view, then calls LoadPreferences, LoadState and TabletSetup,
 * and only then attaches listeners, so the setChecked calls in LoadState never reach
 * onOffListener. Most settings come from the "key" preferences and the notification toggles from
 * "notifications_key". The fields color_changed_tag and selected_profile_button remember which
 * control opened a colour dialog or the profile picker until its callback runs.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlatec.rice.volume.master.backup.Backup;
import com.fenlatec.rice.volume.master.colorpicker.ColorSelectorDialog;
import com.fenlatec.rice.volume.master.notifications.NotificationProfileSetup;
import com.fenlatec.rice.volume.master.notifications.NotificationProfiles;
import com.fenlatec.rice.volume.master.notifications.NotificationShortcuts;
import com.fenlatec.rice.volume.master.schedules.RestorePendingIntents;
import com.fenlatec.rice.volume.master.widget.UpdateWidgets;

public class SettingsActivity extends SherlockActivity {

	Context context;
	Vibrator vib;
	VolumeManager vm;
	
	Button btn_widget_foreground;
	Button btn_widget_background;
	Button btn_widget_background_color;
	Button btn_widget_text;
	Button btn_widget_divider;
	Button btn_headset_profile;
	Button btn_car_profile;
	Button btn_backup;
	Button btn_restore;
	
	ToggleButton tb_useSpeakerphone;
	ToggleButton tb_useNotifications;
	ToggleButton tb_useHeadset;
	ToggleButton tb_useCarmode;
	ToggleButton tb_useCustomRinger;
	ToggleButton tb_skipCustomRinger;
	ToggleButton tb_useNotificationProfiles;
	ToggleButton tb_useNotificationShortcuts;
	
	LinearLayout ll_widget_update;
	LinearLayout custom_ringer_container;
	LinearLayout speakerphone_container;
	LinearLayout notification_profiles_edit;
	LinearLayout notification_shortcuts_container;
	LinearLayout notification_profiles_container;
	
	ProgressBar pb_back1;
	ProgressBar pb_back2;
	ProgressBar pb_back3;
	ProgressBar pb_back4;
	ProgressBar pb_fore1;
	ProgressBar pb_fore2;
	ProgressBar pb_fore3;
	ProgressBar pb_fore4;
	
	/**
	 * Which colour control opened the open dialog: the clicked view's tag (1, 2, 3, 4 or 14), set
	 * by colorListener, read by colorChangedListener and reset to 0 once a colour is applied.
	 */
	int color_changed_tag = 0;
	/**
	 * Tag of the profile button that launched the picker: 1 is headset and 2 is car mode, as
	 * onActivityResult checks.
	 */
	int selected_profile_button = 1;
	int useSound = 0;
	boolean timeFormat = false;
	/**
	 * Stored as int 0/1 under "speakerphoneOnOff", unlike useCustomRinger, which is a boolean;
	 * each key must be read with the same getInt or getBoolean type it was saved with.
	 */
	int useSpeakerphone = 0;
	boolean useCustomRinger = true;
	int useNotifications = 0;
	int useHeadset = 0;
	boolean useCarMode = false;
	String headsetProfile = "";
	String carModeProfile = "";
	int color_key_fore;
	int color_key_back;
	int color_key_profile;
	int color_key_divider;
	int color_key_background_color;
	/**
	 * Boolean flags for custom ringer skipping and the two notification toggles, filled by
	 * LoadPreferences and LoadNotificationPrefs.
	 */
	boolean _skipCustomRinger = false;
	boolean _notificationShortcut = false;
	boolean _notificationProfile = false;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_layout);
		
		// Application context used for every Util.SavePreference call in the listeners.
		context = getApplicationContext();
		
		vm = new VolumeManager(getApplicationContext());

		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		tb_useSpeakerphone = (ToggleButton)findViewById(R.id.tb_useSpeakerphone);
		tb_useNotifications = (ToggleButton)findViewById(R.id.tb_useNotifications);
		tb_useHeadset = (ToggleButton)findViewById(R.id.tb_useHeadset);
		tb_useCarmode = (ToggleButton)findViewById(R.id.tb_useCarmode);
		tb_useCustomRinger = (ToggleButton)findViewById(R.id.tb_useCustomRinger);
		tb_skipCustomRinger = (ToggleButton)findViewById(R.id.tb_skipCustomRinger);
		tb_useNotificationProfiles = (ToggleButton)findViewById(R.id.tb_useNotificationProfiles);
		tb_useNotificationShortcuts = (ToggleButton)findViewById(R.id.tb_useNotificationShortcuts);
		
		btn_widget_foreground = (Button)findViewById(R.id.btn_widget_foreground);
		btn_widget_background = (Button)findViewById(R.id.btn_widget_background);
		btn_widget_background_color = (Button)findViewById(R.id.btn_widget_background_color);
		btn_widget_text = (Button)findViewById(R.id.btn_widget_text);
		btn_widget_divider = (Button)findViewById(R.id.btn_widget_divider);
		btn_headset_profile = (Button)findViewById(R.id.btn_headset_profile);
		btn_car_profile = (Button)findViewById(R.id.btn_car_profile);
		btn_backup = (Button)findViewById(R.id.btn_backup);
		btn_restore = (Button)findViewById(R.id.btn_restore);
		
		ll_widget_update = (LinearLayout)findViewById(R.id.ll_widget_update);
		custom_ringer_container = (LinearLayout)findViewById(R.id.custom_ringer_container);
		speakerphone_container = (LinearLayout)findViewById(R.id.speakerphone_container);
		notification_profiles_edit = (LinearLayout)findViewById(R.id.notification_profiles_edit);
		notification_shortcuts_container = (LinearLayout)findViewById(R.id.notification_shortcuts_container);
		notification_profiles_container = (LinearLayout)findViewById(R.id.notification_profiles_container);
		
		// Notification shortcut and profile rows are only offered from Util.JB up, so older
		// devices cannot switch them on.
		if (Util.getSDKVersion() < Util.JB) {
			notification_shortcuts_container.setVisibility(View.GONE);
			notification_profiles_container.setVisibility(View.GONE);
		} else { //only show notification containers for JellyBean and up
			notification_shortcuts_container.setVisibility(View.VISIBLE);
			notification_profiles_container.setVisibility(View.VISIBLE);
		}
		
		// LoadPreferences must run before LoadState, which copies the fields it fills onto the
		// views; TabletSetup runs last so it can hide rows that hideCustomRinger may have made
		// visible.
		LoadPreferences();
		LoadState();
		TabletSetup();

		// Listeners are attached after LoadState so restoring saved states does not save them
		// again or restart services twice.
		btn_widget_foreground.setOnClickListener(colorListener);
		btn_widget_background.setOnClickListener(colorListener);
		btn_widget_background_color.setOnClickListener(colorListener);
		btn_widget_text.setOnClickListener(colorListener);
		btn_widget_divider.setOnClickListener(colorListener);
		btn_headset_profile.setOnClickListener(selectProfileListener);
		btn_car_profile.setOnClickListener(selectProfileListener);
		btn_backup.setOnClickListener(backupRestoreListener);
		btn_restore.setOnClickListener(backupRestoreListener);
		
		tb_useSpeakerphone.setOnCheckedChangeListener(onOffListener);
		tb_useNotifications.setOnCheckedChangeListener(onOffListener);
		tb_useHeadset.setOnCheckedChangeListener(onOffListener);
		tb_useCarmode.setOnCheckedChangeListener(onOffListener);
		tb_useCustomRinger.setOnCheckedChangeListener(onOffListener);
		tb_skipCustomRinger.setOnCheckedChangeListener(onOffListener);
		tb_useNotificationProfiles.setOnCheckedChangeListener(onOffListener);
		tb_useNotificationShortcuts.setOnCheckedChangeListener(onOffListener);
		
		// Tapping this row rebuilds all widgets on demand, without changing any setting.
		ll_widget_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateWidgets widgetUpdate = UpdateWidgets.getInstance(getApplicationContext());
            	widgetUpdate.forceUpdate();
            	Toast.makeText(getApplicationContext(), getString(R.string.pref_widget_update), Toast.LENGTH_SHORT).show();
			}
			
		});
		
		notification_profiles_edit.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View view){
			    Intent intent = new Intent(getApplicationContext(), NotificationProfileSetup.class);
			    startActivity(intent);
			}
		});		
	}

	/**
	 * On devices without phone abilities both the speakerphone and custom ringer rows are hidden,
	 * overriding hideCustomRinger, which only ever shows the ringer row when those abilities
	 * exist.
	 */
	private void TabletSetup() {
		if (VolumeManager.DoPhoneAbilitiesExist(getApplicationContext())) {
			speakerphone_container.setVisibility(View.VISIBLE);
		} else {
			speakerphone_container.setVisibility(View.GONE);
			custom_ringer_container.setVisibility(View.GONE);
		}
	}
	
	/* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
    	if (Util.getSDKVersion() >= Util.ICS) {
    		// Item id 1 must match case 1 in onOptionsItemSelected, and the empty title leaves only
    		// the icon.
    		menu.add(Menu.NONE, 1, 1, "").setIcon(R.drawable.ic_cog).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    	return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
            	// Reruns the volume detection in VolumeManager, then rechecks whether the custom
            	// ringer row should be visible.
            	setupVolumes(getApplicationContext());
            	return true;
            default:
            	return false;
        }
    }
	
	/**
	 * Uses a new local VolumeManager that shadows the field; the detection calls' return values
	 * are ignored, and hideCustomRinger then rereads the "useCustomKernelRinger" preference.
	 */
	private void setupVolumes(Context context) {
		VolumeManager vm = new VolumeManager(context);
		vm.DoesSystemVolumeExist(context);
		vm.DoSeperateRingerNotificationsExist(context);
		hideCustomRinger();
	};

	/**
	 * Starts HeadphoneService when headset handling is on and stops it when off; called from the
	 * headset toggle and from LoadState on every screen creation.
	 */
	private void SetHeadset(boolean isChecked) {
		Intent serviceIntent = new Intent(getApplicationContext(), HeadphoneService.class);
		if(isChecked == true)
		{
			startService(serviceIntent);
		}
		else
		{
			stopService(serviceIntent);
		}  
	}

	/**
	 * Each toggle's view tag picks its preference. result turns the checked state into 0/1 for
	 * keys stored as ints; other keys save the boolean. Example: checking tag 9 saves "headphone"
	 * = 1 and starts HeadphoneService.
	 */
	private CompoundButton.OnCheckedChangeListener onOffListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ToggleButton tb = (ToggleButton)buttonView;
			// The tag must be a numeric string; a missing or non-numeric tag throws here.
			int tag = Integer.parseInt(tb.getTag().toString());
			int result = 0;
			
			if (isChecked) {
				result = 1;
			}
			
			switch(tag)
			{
				case 6: //Use Speakerphone
					setCheckBox(tb, isChecked);
					Util.SavePreference(context, "speakerphoneOnOff", result);
					
					UpdateWidgets widgetUpdate = UpdateWidgets.getInstance(getApplicationContext());
   	        		// The speakerphone choice is shown on widgets, so they are rebuilt at once.
   	        		widgetUpdate.forceUpdate();
				break;
				case 7: //Use custom ringer
					setCheckBox(tb, isChecked);
					Util.SavePreference(context, "cbCustomRinger", isChecked);
					
					widgetUpdate = UpdateWidgets.getInstance(getApplicationContext());
   	        		widgetUpdate.forceUpdate();
   	        		
   	        		// Skipping only applies when the custom ringer is on, so the skip toggle
   	        		// follows this toggle's state.
   	        		tb_skipCustomRinger.setEnabled(isChecked);
				break;
				case 8: //Use Notifications
					setCheckBox(tb, isChecked);
					Util.SavePreference(context, "notif_key", result);
				break;
				case 9: //Use Headset
					setCheckBox(tb, isChecked);
					Util.SavePreference(context, "headphone", result);
					
					SetHeadset(isChecked);
				break;
				case 10: //Use Car Mode
					setCheckBox(tb, isChecked);
					Util.SavePreference(context, "carDockKey", isChecked);
				break;
				case 20: //Use Custom Ringer Skipping
					setCheckBox(tb,isChecked);
					Util.SavePreference(context, "customRingerSkipVibSilent", isChecked);
				break;
				case 21: //Use Custom Notification Shortcuts
					setCheckBox(tb, isChecked);
					// Saved with SaveNotificationPreference, whose keys LoadNotificationPrefs
					// reads back from "notifications_key".
					Util.SaveNotificationPreference(context, "notificationShortcutOnOff", isChecked);
					// The object is not kept, so any effect of turning shortcuts on or off comes
					// from its construction.
					new NotificationShortcuts(context, isChecked);
				break;
				case 22: //Use Custom Notification Profiles
					setCheckBox(tb, isChecked);
					Util.SaveNotificationPreference(context, "notificationProfileOnOff", isChecked);
					// Same pattern as shortcuts: the new object is discarded, so its construction
					// carries the change.
					new NotificationProfiles(context, isChecked);
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    try {
		    // 1234 is the request code selectProfileListener uses to launch the profile picker;
		    // other results are ignored.
		    if (resultCode == RESULT_OK && requestCode == 1234) {
		    	// Stays empty when no result Intent is returned, which clears the saved profile.
		    	String profile = "";
		        
		    	if (data != null) {
		    		profile = data.getStringExtra("profile");
		    	}
		    	
		    	// An empty name shows the generic profile label and saves an empty string, which
		    	// LoadState also treats as no profile chosen.
		    	if (selected_profile_button == 1) { //headset
		    		if (profile.length() > 0) {
		    			btn_headset_profile.setText(profile);
		    		} else {
		    			btn_headset_profile.setText(getString(R.string.common_profile));
		    		}
		    		// Same key LoadPreferences reads into headsetProfile.
		    		Util.SavePreference(context, "headphonePluggedProfile", profile);
		    	} 
		    	
		    	if (selected_profile_button == 2) { //car mode
		    		if (profile.length() > 0) {
		    			btn_car_profile.setText(profile);
		    		} else {
		    			btn_car_profile.setText(getString(R.string.common_profile));
		    		}
		    		// Same key LoadPreferences reads into carModeProfile.
		    		Util.SavePreference(context, "carDockDocked", profile);
		    	}
		    }
	    } catch (Exception e) {
	    	Util.log("error choosing profile: " + e);
	   	}
	}
	
	/**
	 * Button tags choose the action: 45 restores the database and 46 backs it up, each reporting
	 * success or failure in a toast.
	 */
	private View.OnClickListener backupRestoreListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			
			Backup backup = new Backup(getApplicationContext());
			if (tag == 45) { //restore
				if (backup.restoreDatabase()) {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_complete), Toast.LENGTH_SHORT).show();
					
					//restore pending intents from the restored database
					Intent intent = new Intent(getApplicationContext(), RestorePendingIntents.class);
					startService(intent);
				
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_restore_error), Toast.LENGTH_SHORT).show();
				}
			} else if (tag == 46) { //backup
				if (backup.backupDatabase()) {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_complete), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_backup_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	};
	
	/**
	 * Records which profile button was tapped before opening the picker, because the result only
	 * says which profile was chosen.
	 */
	private View.OnClickListener selectProfileListener = new View.OnClickListener() {
		public void onClick(View v) {
			Util.log("here");
			selected_profile_button = Integer.parseInt(v.getTag().toString());
			Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
			startActivityForResult(i, 1234);
		}
	};
	
	/**
	 * Opens the colour picker seeded with the colour currently kept for that control and notes the
	 * control in color_changed_tag for the callback.
	 */
	private View.OnClickListener colorListener = new View.OnClickListener() {
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			switch(tag) 
			{
				case 1: //Widget foreground
					color_changed_tag = 1;
					new ColorSelectorDialog(SettingsActivity.this, colorChangedListener, color_key_fore).show();
				break;
				case 2: //Widget background
					color_changed_tag = 2;
					new ColorSelectorDialog(SettingsActivity.this, colorChangedListener, color_key_back).show();
				break;
				case 3: //Widget text
					color_changed_tag = 3;
					new ColorSelectorDialog(SettingsActivity.this, colorChangedListener, color_key_profile).show();
				break;
				case 4: //Widget divider
					color_changed_tag = 4;
					new ColorSelectorDialog(SettingsActivity.this, colorChangedListener, color_key_divider).show();
				break;
				case 14://Widget background color
					color_changed_tag = 14;
					new ColorSelectorDialog(SettingsActivity.this, colorChangedListener, color_key_background_color).show();
				break;
			}
		}
	};
	
	/**
	 * Applies the picked colour to the preview, saves it under that control's key, repaints the
	 * swatch and updates the field so the next dialog opens on it. With tag 0 no case matches and
	 * only the widget refresh runs.
	 */
	public ColorSelectorDialog.OnColorChangedListener colorChangedListener = new ColorSelectorDialog.OnColorChangedListener() {
		public void colorChanged(int color) 
		{
			switch (color_changed_tag) 
			{
				case 1: //Widget foreground
					setWidgetExampleForeColor(color);
					Util.SavePreference(context, "colorKey", color);
					btn_widget_foreground.setBackgroundColor(color);
					color_key_fore = color;
				break;
				case 2: //Widget background
					setWidgetExampleBackColor(color);
					Util.SavePreference(context, "colorKeyBack", color);
					btn_widget_background.setBackgroundColor(color);
					color_key_back = color;
				break;
				case 3: //Widget text
					setWidgetTextColor(color);
					Util.SavePreference(context, "colorKeyProfile", color);
					btn_widget_text.setBackgroundColor(color);
					color_key_profile = color;
				break;
				case 4: //Widget divider
					setWidgetDividerColor(color);
					Util.SavePreference(context, "colorKeyDivider", color);
					btn_widget_divider.setBackgroundColor(color);
					color_key_divider = color;
				break;
				case 14: //widget background color
					setWidgetFullBackgroundColor(color);
					Util.SavePreference(context, "widgetBackgroundColor", color);
					btn_widget_background_color.setBackgroundColor(color);
					color_key_background_color = color;
				break;
			}
			// Cleared so a later callback with no control noted saves nothing.
			color_changed_tag = 0;
			
			UpdateWidgets widgetUpdate = UpdateWidgets.getInstance(getApplicationContext());
    		widgetUpdate.forceUpdate();
		}
	};

	/**
	 * Reads every saved setting into fields with its default, without touching views except for
	 * the custom ringer row visibility.
	 */
	public void LoadPreferences()
	{
		SharedPreferences sp = getSharedPreferences("key", MODE_PRIVATE);
		
		//Reset the flags
		Util.SavePreference(context, "flags", 0);
		Util.SavePreference(context, "vib_onoff", 0);
		
		// Speakerphone defaults to 1 (on); the other toggles default to off.
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
		useCustomRinger = sp.getBoolean("cbCustomRinger", false);
		useNotifications = sp.getInt("notif_key", 0);
		useHeadset = sp.getInt("headphone", 0);
		useCarMode = sp.getBoolean("carDockKey", false);
		_skipCustomRinger = sp.getBoolean("customRingerSkipVibSilent", false);
		
		headsetProfile = sp.getString("headphonePluggedProfile", "");
		carModeProfile = sp.getString("carDockDocked", "");
		
		color_key_fore = sp.getInt("colorKey", Color.WHITE);
		// Colour defaults come from app resources when nothing has been saved yet.
		color_key_back = sp.getInt("colorKeyBack", getResources().getColor(R.color.widget_default));
		color_key_profile = sp.getInt("colorKeyProfile", Color.WHITE);
		color_key_divider = sp.getInt("colorKeyDivider", getResources().getColor(R.color.widget_default));
		color_key_background_color = sp.getInt("widgetBackgroundColor", getResources().getColor(R.color.actionbar_gray));
		
		LoadNotificationPrefs();
		hideCustomRinger();
	}
	
	public void LoadNotificationPrefs() {
		SharedPreferences sp = getSharedPreferences("notifications_key", MODE_PRIVATE);
		_notificationProfile = sp.getBoolean("notificationProfileOnOff", false);
		_notificationShortcut = sp.getBoolean("notificationShortcutOnOff", false);
	}
	
	/**
	 * The kernel ringer flag hides the custom ringer row; otherwise it is shown only with phone
	 * abilities, and left as it is on devices without them.
	 */
	private void hideCustomRinger() {
		SharedPreferences sp = getSharedPreferences("key", MODE_PRIVATE);
		boolean kernelRingerExists = sp.getBoolean("useCustomKernelRinger", false);

		if (kernelRingerExists) {
			custom_ringer_container.setVisibility(View.GONE);
		} else if (VolumeManager.DoPhoneAbilitiesExist(getApplicationContext())) {
			custom_ringer_container.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Copies loaded fields onto the views. Each toggle gets both setChecked and setCheckBox, since
	 * setCheckBox only restyles and does not change the checked state.
	 */
	public void LoadState()
	{
		if(useSpeakerphone == 1)
		{
			tb_useSpeakerphone.setChecked(true);
			setCheckBox(tb_useSpeakerphone, true);
		}
		else
		{
			tb_useSpeakerphone.setChecked(false);
			setCheckBox(tb_useSpeakerphone, false);
		}
		
		tb_useCustomRinger.setChecked(useCustomRinger);
		setCheckBox(tb_useCustomRinger, useCustomRinger);
		
		tb_skipCustomRinger.setChecked(_skipCustomRinger);
		setCheckBox(tb_skipCustomRinger, _skipCustomRinger);
		
		if(useNotifications == 1)
		{
			tb_useNotifications.setChecked(true);
			setCheckBox(tb_useNotifications, true);
		}
		else
		{
			tb_useNotifications.setChecked(false);
			setCheckBox(tb_useNotifications, false);
		}
		
		// Starting or stopping the headset service here matches the running service to the saved
		// choice every time the screen opens.
		if(useHeadset == 1)
		{
			tb_useHeadset.setChecked(true);
			setCheckBox(tb_useHeadset, true);
			
			SetHeadset(true);
		}
		else
		{
			tb_useHeadset.setChecked(false);
			setCheckBox(tb_useHeadset, false);
			
			SetHeadset(false);
		}
		
		tb_useCarmode.setChecked(useCarMode);
		setCheckBox(tb_useCarmode, useCarMode);
		
		// An empty saved name shows the generic profile label instead of a blank button.
		if (headsetProfile.length() > 0) {
			btn_headset_profile.setText(headsetProfile);
		} else {
			btn_headset_profile.setText(getString(R.string.common_profile));
		}
		
		if (carModeProfile.length() > 0) {
			btn_car_profile.setText(carModeProfile);
		} else {
			btn_car_profile.setText(getString(R.string.common_profile));
		}
		
		btn_widget_foreground.setBackgroundColor(color_key_fore);
		btn_widget_background.setBackgroundColor(color_key_back);
		btn_widget_text.setBackgroundColor(color_key_profile);
		btn_widget_divider.setBackgroundColor(color_key_divider);
		btn_widget_background_color.setBackgroundColor(color_key_background_color);
		
		tb_useNotificationShortcuts.setChecked(_notificationShortcut);
		setCheckBox(tb_useNotificationShortcuts, _notificationShortcut);
		
		tb_useNotificationProfiles.setChecked(_notificationProfile);
		setCheckBox(tb_useNotificationProfiles, _notificationProfile);
		
		// Paints the preview to match the saved colours, the same calls colorChangedListener uses
		// for one colour.
		setWidgetExampleBackColor(color_key_back);
		setWidgetExampleForeColor(color_key_fore);
		setWidgetTextColor(color_key_profile);
		setWidgetDividerColor(color_key_divider);
		setWidgetFullBackgroundColor(color_key_background_color);
	}
	
	/**
	 * The four btn_back views in the preview all take the background colour.
	 */
	private void setWidgetExampleBackColor(int color) {
		Button btn1 = (Button)findViewById(R.id.btn_back1);
		Button btn2 = (Button)findViewById(R.id.btn_back2);
		Button btn3 = (Button)findViewById(R.id.btn_back3);
		Button btn4 = (Button)findViewById(R.id.btn_back4);
		
		btn1.setBackgroundColor(color);
		btn2.setBackgroundColor(color);
		btn3.setBackgroundColor(color);
		btn4.setBackgroundColor(color);		
	}
	
	/**
	 * The four btn_fore views in the preview all take the foreground colour.
	 */
	private void setWidgetExampleForeColor(int color) {
		Button btn1 = (Button)findViewById(R.id.btn_fore1);
		Button btn2 = (Button)findViewById(R.id.btn_fore2);
		Button btn3 = (Button)findViewById(R.id.btn_fore3);
		Button btn4 = (Button)findViewById(R.id.btn_fore4);
		
		btn1.setBackgroundColor(color);
		btn2.setBackgroundColor(color);
		btn3.setBackgroundColor(color);
		btn4.setBackgroundColor(color);
	}
	
	/**
	 * Both preview profile labels take the widget text colour.
	 */
	private void setWidgetTextColor(int color) {
		TextView tv1 = (TextView)findViewById(R.id.tv_profile1);
		TextView tv2 = (TextView)findViewById(R.id.tv_profile2);
		
		tv1.setTextColor(color);
		tv2.setTextColor(color);
	}
	
	private void setWidgetDividerColor(int color) {
		LinearLayout ll_divider = (LinearLayout)findViewById(R.id.ll_divider_color);
		ll_divider.setBackgroundColor(color);
	}
	
	/**
	 * The colour goes onto both preview containers, the RelativeLayout and the LinearLayout.
	 */
	private void setWidgetFullBackgroundColor(int color) {
		RelativeLayout rl_background_color = (RelativeLayout)findViewById(R.id.rl_background_color);
		LinearLayout ll_background_color = (LinearLayout)findViewById(R.id.ll_background_color);
		
		rl_background_color.setBackgroundColor(color);
		ll_background_color.setBackgroundColor(color);
	}
	
	/**
	 * Moves the toggle's text to one side with 50dp of padding, rounded to whole pixels: at
	 * density 2.0, 50 * 2.0 + 0.5 = 100.5, so 100px. Off pads on the right so the text sits left;
	 * on pads on the left so it sits right.
	 */
	public void setCheckBox(ToggleButton tb, boolean isChecked) {
		final float scale = getResources().getDisplayMetrics().density;
    	int padding = (int) (50 * scale + 0.5f);
    	tb.setTextColor(Color.BLACK);
    	
    	if (!isChecked) {
    		tb.setPadding(0, 0, padding, 0);
    	} else {
    		tb.setPadding(padding, 0, 0, 0);
    	}
	}
	
	/**
	 * Back only finishes this activity; every change was already saved when it was made.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
}
