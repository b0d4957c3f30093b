/*
 * Shows a dialog for one profile's schedule, named by the "profileName" extra. Edit opens
 * AlarmScheduler for that profile. Delete clears the schedule columns in DBAdapter, then cancels
 * the alarm whose request code is the profile's row id. Both buttons report SCHEDULES before
 * finishing; cancel finishes without setting a result.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Edit, delete and cancel choices for the schedule of the profile passed in "profileName"
 * (opened by a long press in Schedules).
 */
public class DialogActivity extends Activity
{
	Button btn_edit_dialog, btn_delete_dialog, btn_cancel_dialog;
	String profileName = "";
	/**
	 * Result code the caller receives after edit or delete.
	 */
	static int SCHEDULES = 7;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_dialog_layout);

		Bundle extras = getIntent().getExtras();
		// If the extra is missing, getString gives null and profileName becomes null.
		if (extras != null)
			profileName = extras.getString("profileName");

		btn_edit_dialog = (Button) findViewById(R.id.btn_edit_dialog);
		btn_delete_dialog = (Button) findViewById(R.id.btn_delete_dialog);
		btn_cancel_dialog = (Button) findViewById(R.id.btn_cancel_dialog);

		btn_edit_dialog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), AlarmScheduler.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra("profileName", profileName);
				startActivity(i);
				// Set before finish() so it reaches the calling activity.
				setResult(SCHEDULES);
				finish();
			}
		});

		btn_delete_dialog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Days cleared and the schedule off, then its alarm (request code = profile id) cancelled.
				String requestID = "";
				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				try
				{
					// All seven days become "false", hour and minute become "0", and scheduleOn
					// becomes "false".
					db.updateProfileSchedule(profileName, "false", "false", "false", "false", "false", "false", "false",
							"0", "0", "false");
					Cursor c = db.getProfile(profileName);
					if (c.moveToFirst())
						requestID = c.getString(0);
				}
				catch (Exception e)
				{
					Util.log("DialogActivity delete " + e);
				}
				db.close();

				// If no row was found or the database call threw, requestID stays "" and no alarm
				// is cancelled.
				if (requestID.length() > 0)
				{
					Intent i = new Intent(getApplicationContext(), AlarmReceiver.class);
					i.putExtra("profileName", profileName);
					// AlarmManager.cancel finds the alarm by the intent's component and this
					// request code; extras are not compared.
					PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), Integer.parseInt(requestID), i,
							PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager al = (AlarmManager) getSystemService(ALARM_SERVICE);
					al.cancel(pi);
				}
				setResult(SCHEDULES);
				finish();
			}
		});

		btn_cancel_dialog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// No result is set, so the caller gets RESULT_CANCELED.
				finish();
			}
		});
	}
}
