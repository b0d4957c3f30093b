/*
 * Fills two spinners with the saved profile names from VolumesData.fillList, and two with hours 0
 * to 9 and minutes 0 to 59. The start button saves the choice as a new_quick row. It then either
 * hands the row back to a calling widget, or stores the end time and arms the QuickReceiver alarm
 * with the end profile. In that case it also loads the start profile at once and shows a summary
 * toast.
 */
package com.fenlatec.rice.volume.master.quick;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumesData;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Quick timer: a start profile now and an end profile after the chosen hours and minutes. With
 * "fromQuickWidget" = "yep", when started for a result, it only saves the timer and returns it as
 * String extras.
 */
public class QuickSchedule extends Activity
{
	Spinner sp_quick_start, sp_quick_end, sp_quick_hour, sp_quick_minute;
	Button btn_quick_start;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_schedule_layout);

		sp_quick_start  = (Spinner) findViewById(R.id.sp_quick_start);
		sp_quick_end    = (Spinner) findViewById(R.id.sp_quick_end);
		sp_quick_hour   = (Spinner) findViewById(R.id.sp_quick_hour);
		sp_quick_minute = (Spinner) findViewById(R.id.sp_quick_minute);
		btn_quick_start = (Button) findViewById(R.id.btn_quick_start);

		ArrayList<String> profiles = new ArrayList<String>();
		// Both profile spinners get this same list, in the order fillList returns it.
		for (VolumesData v : new VolumesData().fillList(this))
			profiles.add(v.profileName);
		ArrayList<String> hours = new ArrayList<String>(), minutes = new ArrayList<String>();
		// The hour is shown as "0" + hour, so it stays below 10.
		for (int i = 0; i < 60; i++)
		{
			if (i < 10) hours.add(Integer.toString(i));
			minutes.add(Integer.toString(i));
		}
		fill(sp_quick_start, profiles);
		fill(sp_quick_end, profiles);
		fill(sp_quick_hour, hours);
		fill(sp_quick_minute, minutes);

		btn_quick_start.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A null end item means the profile list is empty, since both spinners share one
				// list; nothing is saved then.
				if (sp_quick_end.getSelectedItem() == null)
					Toast.makeText(getApplicationContext(), R.string.quick_no_end_profile, Toast.LENGTH_SHORT).show();
				else
					startQuick((String) sp_quick_start.getSelectedItem(), (String) sp_quick_end.getSelectedItem(),
							(String) sp_quick_hour.getSelectedItem(), (String) sp_quick_minute.getSelectedItem());
			}
		});
	}

	private void fill(Spinner sp, ArrayList<String> items)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
	}

	/** Same steps as shortcuts.QuickOneStartupActivity, after saving the timer as a new_quick row. */
	private void startQuick(String startProfile, String endProfile, String hour, String minute)
	{
		DBAdapter db = new DBAdapter(getApplicationContext());
		db.open();
		// The row is inserted on both paths, before the widget branch returns; its id is the
		// insert's return value as text.
		String id = Long.toString(db.insertNewQuick(startProfile, endProfile, hour, minute));
		db.close();

		// getCallingActivity is non-null only when this screen was started with
		// startActivityForResult; then no alarm is set and no profile is loaded here.
		if ("yep".equals(getIntent().getStringExtra("fromQuickWidget")) && getCallingActivity() != null)
		{
			Intent result = new Intent();
			result.putExtra("id", id);
			result.putExtra("startProfile", startProfile);
			result.putExtra("endProfile", endProfile);
			result.putExtra("hour", hour);
			result.putExtra("minute", minute);
			setResult(RESULT_OK, result);
			finish();
			return;
		}

		Calendar endCal = Calendar.getInstance();
		// Added to the current time; at 10:50 with "1" and "20" the end is 12:10, and Calendar
		// rolls over midnight, so 23:30 plus 0 and 45 ends at 00:15 the next day.
		endCal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		endCal.add(Calendar.MINUTE, Integer.parseInt(minute));

		db.open();
		// Clears any end time stored before, then records this one for the new row.
		db.resetNewQuickEndTime();
		db.updateNewQuickEndTime(id, Long.toString(endCal.getTimeInMillis()));
		db.close();

		Intent i = new Intent(getApplicationContext(), QuickReceiver.class);
		i.putExtra("endProfile", endProfile);
		// The fixed request code with FLAG_CANCEL_CURRENT replaces any running quick timer, and
		// QuickReceiver rebuilds the same code to cancel the alarm after it fires.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), QuickReceiver.QUICK_REQUEST, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager al = (AlarmManager) getSystemService(ALARM_SERVICE);
		al.setRepeating(AlarmManager.RTC_WAKEUP, endCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

		new VolumeManager(getApplicationContext()).loadProfile(startProfile, "QuickSchedule");

		@SuppressWarnings("unused")
		CustomToast toast = new CustomToast(startProfile + " -> 0" + hour + (minute.length() > 1 ? ":" : ":0") + minute
				+ " -> " + endProfile, this, getLayoutInflater(), Color.WHITE, true);
		finish();
	}
}
