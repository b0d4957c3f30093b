/*
 * Vibrates the device with a per-app pattern when a notification event arrives from an app that
 * has an enabled entry under the current profile. Each event reloads the profile name and its
 * on/off flag from shared preferences. It then queries the database for the row matching the
 * event's package and that profile. If the row's on/off text parses as true, the comma-separated
 * pattern becomes an array of durations and plays once. Any exception is logged and the event is
 * dropped.
 */
package com.fenlatec.rice.volume.master.vibrate;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityEvent;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.Util;

public class NotificationAccessibilityService extends AccessibilityService {

	String _profile = "";
	boolean _isOnOff = true;
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent e) {

	// Only notification events are handled; every other event type is ignored.
	if (e.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
			try {
				// Preferences are reread on every event, so changes made in the settings screen
				// apply without restarting the service.
				LoadPreferences();
				
				if (_isOnOff){
					
					String pattern = "";
					boolean onOff = false;
			        
					DBAdapter db = new DBAdapter(getApplicationContext());
					db.open();
					// A null package name makes toString() throw here; the catch below logs it.
					Cursor c = db.getVibrateWithProfileAndPackage(e.getPackageName().toString(), _profile);
					
					// Only the first matching row is used. With no row, onOff stays false and
					// nothing vibrates.
					if (c != null && c.moveToFirst()){

						pattern = c.getString(3);
				        // Column 4 holds the flag as text; anything other than "true" (ignoring
				        // case) counts as off.
				        onOff = Boolean.parseBoolean(c.getString(4));
				        
					}//end cursor if
					
					c.close();
					db.close();

					if (onOff){
						long[] arr = NotificationServiceHelper.parseVibrate(pattern);
						makeVibrate(arr);
					}
					
				}//end _isOnOff if

				
			} catch (Exception ex) {
				Util.log("onaccessibility event: " + ex);
			}			
		}//end event type check
	}//end onAccessibilityEvent
	
	@Override
	public void onServiceConnected() {
    }

	@Override
	public void onInterrupt() {
	}
	
    private void makeVibrate(long[] arr){
    	Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Repeat index -1 plays the pattern once without looping.
		v.vibrate(arr, -1);
    }
    
    public void LoadPreferences(){

    	SharedPreferences settings;
    	settings = getSharedPreferences("key", Context.MODE_PRIVATE);
    	
    	_profile = settings.getString(Util.VIBRATE_CURRENT_PROFILE, "");
    	// The key is prefixed with the profile name, so each profile keeps its own flag; a missing
    	// key means on.
    	_isOnOff = settings.getBoolean(_profile + Util.VIBRATE_GLOBAL_ONOFF, true);
    	
    }//end loadPreferences
	
}
