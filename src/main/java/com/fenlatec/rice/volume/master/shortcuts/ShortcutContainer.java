/*
 * Serves as the launcher's create-shortcut picker: when started with ACTION_CREATE_SHORTCUT it
 * shows fourteen image buttons, and a click usually returns a shortcut intent to the caller and
 * finishes. Most buttons build a fixed launch intent and pass it to setupLocalShortcut, while the
 * three plugin buttons point at another package's activity only when that package is installed.
 * Two buttons instead open a chooser for a result, and onActivityResult turns the chosen quick
 * schedule or profile into a shortcut that carries those values as extras. Trial expiry is checked
 * only on those two result paths, where it finishes without returning a shortcut.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenlatec.rice.volume.master.ContextExit;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.RingerMode;
import com.fenlatec.rice.volume.master.RingtoneChooser;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VibrateSettings;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;
import com.fenlatec.rice.volume.master.schedules.Schedules;
import com.fenlatec.rice.volume.master.vibrate.VibrateCustom;

public class ShortcutContainer extends SherlockActivity {
	/**
	 * Each button is wired to btnListener, which picks its action from the button's tag; these
	 * fields are assigned only on the create-shortcut path.
	 */
	ImageButton imageButton1, imageButton2,
							imageButton3, imageButton4,
							imageButton5, imageButton6,
							imageButton7, imageButton8,
							imageButton9, imageButton10,
							imageButton11, imageButton12,
							imageButton13, imageButton14;
	/**
	 * Stays null unless onCreate loaded the layout, and the visibility check at the end of
	 * onCreate relies on that.
	 */
	LinearLayout plugin_container;
	/**
	 * Request codes that tell onActivityResult which chooser returned: QUICK_ONE for the quick
	 * schedule screen, PROFILE_OTHER for the profile list.
	 */
	private static int QUICK_ONE = 321321;
	private static int PROFILE_OTHER = 541;
	public static final String ACTION_SCHEDULES = "actionSchedules";
	public static final String ACTION_QUICK = "actionQuick";
	
	private View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag must be decimal text naming a case from 1 to 14. A number outside that range
			// matches no case and does nothing, and a missing or non-numeric tag throws.
			int tag = Integer.parseInt(v.getTag().toString());
			
			switch (tag) {
			case 1: {
				Intent launchIntent = new Intent(getApplicationContext(), VolumeMasterActivity.class);
				
				setupLocalShortcut(getString(R.string.app_name), launchIntent);
				}
				break;
				
			// If the plugin package is present, the shortcut targets its activity by explicit
			// package and class name. Otherwise ContextExit handles it, and this activity stays
			// open with no result set.
			case 2: {
				//charging plugin
				if(Util.isPackageInstalled(getApplicationContext(), "com.fenlatec.rice.charging.plugin")) {
					Intent launchIntent = new Intent();
					launchIntent.setClassName("com.fenlatec.rice.charging.plugin", "com.fenlatec.rice.charging.plugin.MainActivity");
					setupLocalShortcut(getString(R.string.plugin_charging), launchIntent);
				}else {
					ContextExit.goChargingPlugin(getApplicationContext());
				}
				}
				break;
				
			case 3: {
				Intent launchIntent = new Intent(getApplicationContext(), Exceptions.class);
				
				Util.log("exceptions class name: "+Exceptions.class.getName());
				setupLocalShortcut(getString(R.string.common_exceptions), launchIntent);
				}
				break;
				
			// Same installed-or-not split as the charging case, for the location plugin.
			case 4: {
				//location plugin
				if(Util.isPackageInstalled(getApplicationContext(), "com.fenlatec.rice.location.plugin")) {
					Intent launchIntent = new Intent();
					launchIntent.setClassName("com.fenlatec.rice.location.plugin", "com.fenlatec.rice.location.plugin.MainActivity");
					setupLocalShortcut(getString(R.string.plugin_location), launchIntent);
				}else {
					ContextExit.goLocationPlugin(getApplicationContext());
				}
				}
				break;
				
			// Unlike most cases, this does not finish. It opens the profile list for a result, and
			// the chosen name comes back to onActivityResult under PROFILE_OTHER.
			case 5: {
				Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
				startActivityForResult(i, PROFILE_OTHER);
				}
				break;
				
			// Returns a shortcut to the profile list itself, passing it the callingFromWidget
			// extra.
			case 6: {
				Intent launchIntent = new Intent(getApplicationContext(), LoadProfileFromOther.class);
				launchIntent.putExtra("callingFromWidget", "widget");
				
				setupLocalShortcut(getString(R.string.common_profiles), launchIntent);
				
			}break;
			
			case 7: {
				Intent launchIntent = new Intent(getApplicationContext(), QuickSchedule.class);
				
				setupLocalShortcut(getString(R.string.common_quick), launchIntent);
				
			}break;
			
			// Opens the quick schedule screen with the fromQuickWidget extra for a result; the
			// returned id, profiles and time feed setupQuickOneShortcut.
			case 8: {
				Intent i = new Intent(getApplicationContext(), QuickSchedule.class);
				i.putExtra("fromQuickWidget", "yep");
				startActivityForResult(i, QUICK_ONE);
				}
				break;
			
			case 9: {
				Intent launchIntent = new Intent(getApplicationContext(), RingerMode.class);
				
				setupLocalShortcut(getString(R.string.common_ringer_mode), launchIntent);
				
			}break;
				
			case 10: {
				Intent launchIntent = new Intent(getApplicationContext(), RingtoneChooser.class);
				
				setupLocalShortcut(getString(R.string.common_ringtone), launchIntent);
			}break;
			
			case 11: {
				Intent launchIntent = new Intent(getApplicationContext(), Schedules.class);
				
				setupLocalShortcut(getString(R.string.common_schedules), launchIntent);
			}break;
			
			// The total silence shortcut points at TotalSilenceStartupActivity, which hands the
			// work to TotalSilenceIntentService.
			case 12: {
				Intent launchIntent = new Intent(getApplicationContext(), TotalSilenceStartupActivity.class);
				
				setupLocalShortcut(getString(R.string.common_total_silence), launchIntent);
			}break;
			
			// Picks the vibrate screen by platform level: VibrateCustom from ICS on,
			// VibrateSettings below it, both under the same label.
			case 13: {
				if(Util.getSDKVersion() >= Util.ICS) {
					Intent launchIntent = new Intent(getApplicationContext(), VibrateCustom.class);
						setupLocalShortcut(getString(R.string.common_vibrate), launchIntent);
				}else {
					Intent launchIntent = new Intent(getApplicationContext(), VibrateSettings.class);
					setupLocalShortcut(getString(R.string.common_vibrate), launchIntent);
				}
			}break;
			
			// Same installed-or-not split as the charging case, for the wifi plugin.
			case 14: {
				//wifi plugin
				if(Util.isPackageInstalled(getApplicationContext(), "com.fenlatec.rice.wifi.plugin")) {
					Intent launchIntent = new Intent();
					launchIntent.setClassName("com.fenlatec.rice.wifi.plugin", "com.fenlatec.rice.wifi.plugin.MainActivity");
					setupLocalShortcut(getString(R.string.plugin_wifi), launchIntent);
				}else {
					ContextExit.goWifiPlugin(getApplicationContext());
				}
			}break;
				
			}//switch
		}
	};
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String action = getIntent().getAction();
		   
	        if (action != null && action.equals(Intent.ACTION_CREATE_SHORTCUT) ) {
	        	setContentView(R.layout.shortcut_container_layout);
	        	
	        	plugin_container = (LinearLayout)findViewById(R.id.plugin_container);
	        	
	        	imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
	        	imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
	        	imageButton3 = (ImageButton)findViewById(R.id.imageButton3);
	        	imageButton4 = (ImageButton)findViewById(R.id.imageButton4);
	        	imageButton5 = (ImageButton)findViewById(R.id.imageButton5);
	        	imageButton6 = (ImageButton)findViewById(R.id.imageButton6);
	        	imageButton7 = (ImageButton)findViewById(R.id.imageButton7);
	        	imageButton8 = (ImageButton)findViewById(R.id.imageButton8);
	        	imageButton9 = (ImageButton)findViewById(R.id.imageButton9);
	        	imageButton10 = (ImageButton)findViewById(R.id.imageButton10);
	        	imageButton11 = (ImageButton)findViewById(R.id.imageButton11);
	        	imageButton12 = (ImageButton)findViewById(R.id.imageButton12);
	        	imageButton13 = (ImageButton)findViewById(R.id.imageButton13);
	        	imageButton14 = (ImageButton)findViewById(R.id.imageButton14);
	        	
	        	imageButton1.setOnClickListener(btnListener);
	        	imageButton2.setOnClickListener(btnListener);
	        	imageButton3.setOnClickListener(btnListener);
	        	imageButton4.setOnClickListener(btnListener);
	        	imageButton5.setOnClickListener(btnListener);
	        	imageButton6.setOnClickListener(btnListener);
	        	imageButton7.setOnClickListener(btnListener);
	        	imageButton8.setOnClickListener(btnListener);
	        	imageButton9.setOnClickListener(btnListener);
	        	imageButton10.setOnClickListener(btnListener);
	        	imageButton11.setOnClickListener(btnListener);
	        	imageButton12.setOnClickListener(btnListener);
	        	imageButton13.setOnClickListener(btnListener);
	        	imageButton14.setOnClickListener(btnListener);
	        
	        }
	        
	        //the layout is only loaded for the create shortcut action
	        if( plugin_container != null && Util.getSDKVersion() < Util.ICS_MR1) {
	        	plugin_container.setVisibility(View.GONE);
	        }
	}
    

	
	
	/**
	 * Wraps launchIntent in the standard shortcut result, using the shared audio_shortcut icon and
	 * the given label. It returns this with RESULT_OK and finishes, so each fixed button press
	 * ends the picker.
	 */
	private void setupLocalShortcut(String name, Intent launchIntent) {
		   // Set up intent Shortcut extras.
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.audio_shortcut);
        Intent i = new Intent();
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        
        // Unlike the quick and profile paths, this result also carries the launcher install
        // action.
        i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        setResult(RESULT_OK, i);
        finish();
	}

    
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	private void setupQuickOneShortcut(String id, String startProfile, String endProfile, String hour, String minute) {
		//check trial period
		if(Util.hasExpired(getApplicationContext())) {
			// An expired trial finishes with no result set, so the launcher receives
			// RESULT_CANCELED and adds nothing.
			finish();
			return;
		}
		
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.audio_shortcut);
		// The shortcut launches QuickOneStartupActivity with the five chooser values as string
		// extras, so each shortcut carries its own schedule values.
		Intent launchIntent = new Intent(this, QuickOneStartupActivity.class);
		launchIntent.putExtra("id", id);
		launchIntent.putExtra("startProfile", startProfile);
		launchIntent.putExtra("endProfile", endProfile);
		launchIntent.putExtra("hour", hour);
		launchIntent.putExtra("minute", minute);
		
		Intent i = new Intent();
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		// The label is the chosen time; for example, hour "9" and minute "5" give "09:05".
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, timeAsString(hour, minute));
		i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		setResult(RESULT_OK, i);
		finish();
	}
	
	
	
	
	/**
	 * Same expiry rule as the quick path. The profile name serves as both the shortcut label and
	 * the profileName extra for ProfileShortcutStartupActivity.
	 */
	private void setupProfileShortcut(String profile) {
		if(Util.hasExpired(getApplicationContext())) {
			finish();
			return;
		}
		
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
					R.drawable.audio_shortcut);
			// Create the container intent
			//this intent is returned back to the launcher app
			Intent launchIntent = new Intent(this, ProfileShortcutStartupActivity.class);
			launchIntent.putExtra("profileName", profile);
			
			Intent i = new Intent();
			i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			i.putExtra(Intent.EXTRA_SHORTCUT_NAME, profile);
			i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			setResult(RESULT_OK, i);
			finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled (for a profile, only with a non-empty name). Any other result
		// leaves this activity open with no shortcut returned, and data is read only on that path.
		if(requestCode == QUICK_ONE && resultCode == RESULT_OK) {
			// These keys must match what QuickSchedule puts in its result; any missing extra
			// arrives here as null.
			String id = data.getStringExtra("id");
			String startProfile = data.getStringExtra("startProfile");
			String endProfile = data.getStringExtra("endProfile");
			String hour = data.getStringExtra("hour");
			String minute = data.getStringExtra("minute");
			
			setupQuickOneShortcut(id, startProfile, endProfile, hour, minute);
			
		}else if(requestCode == PROFILE_OTHER && resultCode == RESULT_OK && !TextUtils.isEmpty(data.getStringExtra("profile"))) {
			String profile = data.getStringExtra("profile");
			
			setupProfileShortcut(profile);
		}
	}
	
	
	/**
	 * Prepends "0" to the hour, and a further "0" to a one-character minute. For example, "9" and
	 * "30" give "09:30", and "9" and "5" give "09:05".
	 */
	private String timeAsString(String hr, String min) {
		String time = "";
		if(min.length() > 1) {
			time = "0"+hr+":"+min;
		}else {
			time = "0"+hr+":0"+min;//add zero to minute
		}
		return time;
	}
	
}
