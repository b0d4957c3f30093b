/*
 * Acts as both the maker and the target of the total silence shortcut. Started with
 * ACTION_CREATE_SHORTCUT, it returns a shortcut that relaunches this same activity; any other
 * start silences the phone and finishes. The silencing path gives a short vibration, mutes all
 * volumes and switches off active schedules and exceptions. It then clears the stored vibrate
 * profile, cancels the pending quick alarm and broadcasts the total silence action.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.quick.QuickReceiver;

public class TotalSilence extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//check if invoked by launcher
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if(Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
		}else {
			//user clicked the shortcut
			//perform total silence action..
			//vibrate
			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));
    		
			VolumeManager vm = new VolumeManager(this);
			vm.SetAllVolumesSilent();
			
			//turn off schedules
			DBAdapter db = new DBAdapter(this);
			
			// If opening or updating fails, the fallback creates the exceptions table if missing
			// and turns exceptions off again; schedules are not retried there.
			try {
				db.open();
				db.setAllActiveSchedulesOff();
				db.setAllActiveNewExceptionsOff();
				db.close();
			}catch(Exception e) {
				db.createNewExceptionsTableIfNotExists();
				db.setAllActiveNewExceptionsOff();
				db.close();
			}
			
			Util.SavePreference(this, Util.VIBRATE_CURRENT_PROFILE, "");
			
			Intent i = new Intent(this, QuickReceiver.class);
			// Building the intent with the same target and request code as the quick alarm lets
			// AlarmManager.cancel remove any pending quick schedule.
			PendingIntent pi = PendingIntent.getBroadcast( this, QuickReceiver.QUICK_REQUEST, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager al = (AlarmManager)getSystemService(ALARM_SERVICE);
			al.cancel(pi);
			
			if(Util.getSDKVersion() >= Util.JB) {
				VolumeManager.SetVibratAndRing(getApplicationContext(), false);
			}
			
			Intent silenceIntent = new Intent();
			silenceIntent.setAction("com.fenlatec.rice.audio.control.TOTAL_SILENCE");
			sendBroadcast(silenceIntent);
			
			finish();
		}
	}
	
	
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
		// The shortcut targets this same class by name, so a tap re-enters onCreate without the
		// create-shortcut action and runs the silencing branch.
		launchIntent.setClassName(this, this.getClass().getName());
		//launch without a transition animation
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		Intent i = new Intent();
		i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		i.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.common_total_silence));
		i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		setResult(RESULT_OK, i);
		finish();
	}
}
