/*
 * Both builds the vibrate shortcut and handles its taps, but on ICS and later only while
 * NotificationServiceHelper reports its service active. Otherwise it opens the accessibility
 * settings, shows a notice and finishes. With the service active, a create-shortcut start returns
 * a shortcut that targets this class. Any other start vibrates briefly, then opens VibrateCustom
 * on ICS and later or VibrateSettings below it.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VibrateSettings;
import com.fenlatec.rice.volume.master.vibrate.NotificationServiceHelper;
import com.fenlatec.rice.volume.master.vibrate.VibrateCustom;

public class VibrateModeShortcuts extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//check if invoked by launcher
		Intent intent = getIntent();
		String action = intent.getAction();
		
		//check accessibility service required
		if(Util.getSDKVersion() >= Util.ICS) {
			
			// This check runs before the action test, so even adding the shortcut requires the
			// service to be enabled first.
			if(!NotificationServiceHelper.isServiceActive(getApplicationContext())) {
				Intent i = new Intent();
				i.setAction("android.settings.ACCESSIBILITY_SETTINGS");
				startActivity(i);
				
				finish();
				new CustomToast(getString(R.string.vibrate_service_required), this, getLayoutInflater(), Color.GRAY, true);
				return;
			}
		}
		
		
		if(Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
		}else {
			//vibrate
			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));
			
			if(Util.getSDKVersion() >= Util.ICS) {
				Intent i = new Intent(this, VibrateCustom.class);
				startActivity(i);
				finish();
			}else {
				Intent i = new Intent(this, VibrateSettings.class);
				startActivity(i);
				finish();
			}
		}
	}
	
	
	/**
	 * An expired trial finishes without a result, so the launcher adds nothing.
	 */
	private void setupShortcut() {
		//check trial period
		if(Util.hasExpired(getApplicationContext())) {
			finish();
			return;
		}
		
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.audio_shortcut);
		// Create the intent that is returned back to android home 
		//screen
		
		Intent launchIntent = new Intent();
		// Targeting this class means each tap re-runs onCreate, including the service check.
		launchIntent.setClassName(this, this.getClass().getName());
		
		Intent i = new Intent();
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.common_vibrate));
		i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		setResult(RESULT_OK, i);
		finish();
	}
}
