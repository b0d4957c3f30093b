/*
 * Runs the total silence sequence on the IntentService worker thread, started by
 * TotalSilenceStartupActivity. It mutes all volumes, switches off active schedules and exceptions,
 * clears the stored vibrate profile, cancels the pending quick alarm and broadcasts the total
 * silence action. This is the silencing branch of TotalSilence without the vibration and without
 * an activity.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.quick.QuickReceiver;

public class TotalSilenceIntentService extends IntentService {

	public TotalSilenceIntentService() {
		super("");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Util.log("TotalSilenceIntentService");
		
		VolumeManager vm = new VolumeManager(this);
		vm.SetAllVolumesSilent();
		
		//turn off schedules
		DBAdapter db = new DBAdapter(this);
		
		// On failure, only the exceptions table is created if missing and exceptions are switched
		// off again; the schedule update is not retried.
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
		// Uses the same request code and target as the quick alarm, so cancel removes that alarm
		// if one is set.
		PendingIntent pi = PendingIntent.getBroadcast( this, QuickReceiver.QUICK_REQUEST, i, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager al = (AlarmManager)getSystemService(ALARM_SERVICE);
		al.cancel(pi);
		
		if(Util.getSDKVersion() >= Util.JB) {
			VolumeManager.SetVibratAndRing(getApplicationContext(), false);
		}
		
		Intent silenceIntent = new Intent();
		silenceIntent.setAction("com.fenlatec.rice.audio.control.TOTAL_SILENCE");
		sendBroadcast(silenceIntent);
	}

}
