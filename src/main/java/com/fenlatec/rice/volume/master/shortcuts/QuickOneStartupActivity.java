/*
 * Runs a one-off timed profile switch from the extras it is started with, then finishes. It
 * computes the end time from the hour/minute duration, saves it with DBAdapter, and schedules a
 * daily-repeating QuickReceiver broadcast that carries the end profile. If the start profile
 * exists, it also loads it, vibrates, and shows a "start -> time -> end" toast.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.quick.QuickReceiver;

import java.util.Calendar;

public class QuickOneStartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// With no extras, nothing is saved, scheduled or loaded; the activity just closes.
		if (extras != null) {
			// Each of the five keys must be present, or toString on the null value throws.
			String id = extras.get("id").toString();
			String startProfile = extras.get("startProfile").toString();
			String endProfile = extras.get("endProfile").toString();
			String hour = extras.get("hour").toString();
			String minute = extras.get("minute").toString();

			Calendar endCal = Calendar.getInstance();
			// For example, started at 09:15 with hour "2" and minute "50", the end time becomes
			// 12:05 the same day.
			endCal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
			endCal.add(Calendar.MINUTE, Integer.parseInt(minute));

			DBAdapter db = new DBAdapter(getApplicationContext());
			db.open();
			db.resetNewQuickEndTime();
			db.updateNewQuickEndTime(id, Long.toString(endCal.getTimeInMillis()));
			db.close();

			Intent i = new Intent(getApplicationContext(), QuickReceiver.class);
			i.putExtra("endProfile", endProfile);

			// Uses the same QUICK_REQUEST code and receiver as QuickOneShortcut, so a launch from
			// either class cancels the other's pending broadcast before this one is created.
			PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), QuickReceiver.QUICK_REQUEST, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager al = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
			al.setRepeating(AlarmManager.RTC_WAKEUP, endCal.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pi);

			VolumeManager vm = new VolumeManager(getApplicationContext());

			// Only the load, vibration and toast are skipped for an unknown start profile; the
			// stored end time and the alarm remain.
			if (vm.DoesProfileExist(startProfile)) {
				// Passes the same second argument as QuickOneShortcut.
				vm.loadProfile(startProfile, "QuickOneShortcut");

				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));

				@SuppressWarnings("unused")
				CustomToast toast = new CustomToast(startProfile + " -> "
						+ timeAsString(hour, minute) + " -> " + endProfile, this, getLayoutInflater(),
						Color.WHITE, true);
			}
		}
		finish();
	}

	/**
	 * Same formatting as QuickOneShortcut: ("3","7") gives "03:07".
	 */
	private String timeAsString(String hr, String min) {
		String result;
		if (min.length() > 1) {
			result = "0" + hr + ":" + min;
		} else {
			result = "0" + hr + ":0" + min;
		}
		return result;
	}
}
