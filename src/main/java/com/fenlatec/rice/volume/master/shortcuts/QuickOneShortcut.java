/*
 * Builds and runs launcher shortcuts for a one-off timed profile switch. Creation goes through
 * QuickSchedule, whose result carries an id, start and end profiles, and an hour/minute duration;
 * setupShortcut packs these into the shortcut's launch intent. A launch reads them back and stores
 * the computed end time through DBAdapter. It then schedules a QuickReceiver broadcast for that
 * time carrying the end profile, and loads the start profile if it exists. QuickOneStartupActivity
 * performs the same launch steps.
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
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.quick.QuickReceiver;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;

import java.util.Calendar;

public class QuickOneShortcut extends Activity {

	/**
	 * Request code for QuickSchedule; onActivityResult acts only when it matches.
	 */
	static int QUICK_ONE = 321321;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			Intent i = new Intent(getApplicationContext(), QuickSchedule.class);
			i.putExtra("fromQuickWidget", "yep");
			startActivityForResult(i, QUICK_ONE);
		} else {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// All five extras must be present; a missing key makes toString throw on null.
				String id = extras.get("id").toString();
				String startProfile = extras.get("startProfile").toString();
				String endProfile = extras.get("endProfile").toString();
				String hour = extras.get("hour").toString();
				String minute = extras.get("minute").toString();

				Calendar endCal = Calendar.getInstance();
				// The duration is added to the current time, and Calendar carries any overflow: at
				// 22:50 with hour "1" and minute "20", endCal becomes 00:10 of the next day.
				endCal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
				endCal.add(Calendar.MINUTE, Integer.parseInt(minute));

				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				db.resetNewQuickEndTime();
				// The end time is stored as the decimal string of its epoch milliseconds.
				db.updateNewQuickEndTime(id, Long.toString(endCal.getTimeInMillis()));
				db.close();

				Intent i = new Intent(getApplicationContext(), QuickReceiver.class);
				i.putExtra("endProfile", endProfile);

				// FLAG_CANCEL_CURRENT with the fixed QUICK_REQUEST code and the same QuickReceiver
				// target cancels any earlier pending broadcast of this kind before creating this
				// one.
				PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), QuickReceiver.QUICK_REQUEST, i,
						PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager al = (AlarmManager) getApplicationContext().getSystemService(
						ALARM_SERVICE);
				// The alarm first fires at the computed end time and then repeats once a day.
				al.setRepeating(AlarmManager.RTC_WAKEUP, endCal.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY, pi);

				VolumeManager vm = new VolumeManager(getApplicationContext());

				// The database write and the alarm happen regardless; only the load, vibration and
				// toast depend on the start profile existing.
				if (vm.DoesProfileExist(startProfile)) {
					vm.loadProfile(startProfile, "QuickOneShortcut");

					Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));

					@SuppressWarnings("unused")
					CustomToast toast = new CustomToast(startProfile + " -> "
							+ timeAsString(hour, minute) + " -> " + endProfile, this,
							getLayoutInflater(), Color.WHITE, true);
				}
			}
			finish();
		}
	}

	private void setupShortcut(String id, String startProfile, String endProfile, String hour,
			String minute) {
		if (Util.hasExpired(getApplicationContext())) {
			finish();
			return;
		}

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.audio_shortcut);

		Intent launchIntent = new Intent();
		launchIntent.setClassName(this, getClass().getName());
		launchIntent.putExtra("id", id);
		launchIntent.putExtra("startProfile", startProfile);
		launchIntent.putExtra("endProfile", endProfile);
		launchIntent.putExtra("hour", hour);
		launchIntent.putExtra("minute", minute);

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		// The shortcut is labelled with the duration, for example "01:30" for hour "1" and minute
		// "30".
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, timeAsString(hour, minute));
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled QuickSchedule, or any other request code, produces no shortcut.
		if (requestCode == QUICK_ONE && resultCode == Activity.RESULT_OK) {
			String id = data.getStringExtra("id");
			String startProfile = data.getStringExtra("startProfile");
			String endProfile = data.getStringExtra("endProfile");
			String hour = data.getStringExtra("hour");
			String minute = data.getStringExtra("minute");

			setupShortcut(id, startProfile, endProfile, hour, minute);
		}
	}

	/**
	 * Formats a duration: the hour always gets a leading "0", and a one-character minute gets one
	 * too. For example, ("1","5") gives "01:05" and ("2","30") gives "02:30".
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
