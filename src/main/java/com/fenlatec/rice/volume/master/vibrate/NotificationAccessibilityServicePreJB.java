/*
 * Handles notification events with the same steps as NotificationAccessibilityService: reload the
 * profile and its flag, look up the row for the event's package under that profile, and play the
 * row's pattern once when the row is on. Here LoadPreferences runs outside the try block, so an
 * exception while reading preferences is not caught or logged by this handler. Other event types
 * are ignored.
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

public class NotificationAccessibilityServicePreJB extends AccessibilityService {

	String _profile = "";
	boolean _isOnOff = true;
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent e) {

		

	if (e.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED){
		
		LoadPreferences();
		
			try {
								
				if (_isOnOff){
					
					String pattern = "";
					boolean onOff = false;
			        
					DBAdapter db = new DBAdapter(getApplicationContext());
					db.open();
					// The query uses the package from the event and the profile loaded above; a
					// null package name throws here and is logged by the catch.
					Cursor c = db.getVibrateWithProfileAndPackage(e.getPackageName().toString(), _profile);

					
					// With no row, or a row whose on/off text isn't "true", onOff stays false and
					// nothing vibrates.
					if (c != null && c.moveToFirst()){

						pattern = c.getString(3);
				        onOff = Boolean.parseBoolean(c.getString(4));
				        
					}//end cursor if
					
					c.close();
					db.close();

					if (onOff){
						// A pattern with a non-numeric piece makes parseVibrate throw
						// NumberFormatException, which the catch below logs.
						long[] arr = NotificationServiceHelper.parseVibrate(pattern);
						makeVibrate(arr);
					}
					
				}//end _isOnOff if

				
			} catch (Exception ex) {
				Util.log("error with accessibility event: " + ex);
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
		// Repeat index -1 plays the pattern once.
		v.vibrate(arr, -1);
    }
    
    public void LoadPreferences(){

    	SharedPreferences settings;
    	settings = getSharedPreferences("key", Context.MODE_PRIVATE);
    	
    	_profile = settings.getString(Util.VIBRATE_CURRENT_PROFILE, "");
    	// The key is the profile name plus the on/off suffix, giving each profile its own flag;
    	// absent means on.
    	_isOnOff = settings.getBoolean(_profile + Util.VIBRATE_GLOBAL_ONOFF, true);
    	
    }//end loadPreferences
	
	
}
