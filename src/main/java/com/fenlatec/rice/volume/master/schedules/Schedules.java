/*
 * Lists the profiles that have a schedule and lets the user add a schedule, switch one on or off,
 * or open one. fillList reads all profile rows, keeps those with a day flag set, wraps them as
 * ScheduleInfo and binds them through ScheduleItemAdapter. Each row shows the time, the days and a
 * ringer icon. Ticking a row's checkbox marks the schedule active and starts RestorePendingIntents
 * to register alarms. Unticking marks it inactive and cancels its alarm using a PendingIntent
 * matching the one that service builds. The list is rebuilt on resume and whenever a child
 * activity returns result code SCHEDULES.
 */
package com.fenlatec.rice.volume.master.schedules;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatec.rice.volume.master.AlarmReceiver;
import com.fenlatec.rice.volume.master.AlarmScheduler;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.DialogActivity;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Schedules extends Activity
{
	Button addNewSchedule;
	RelativeLayout profiles_layout;
	boolean sunday, monday, tuesday, wednesday, thursday, friday, saturday;
	int hour, minute;
	/**
	 * Serves as the request code when starting AlarmScheduler and DialogActivity, as the result
	 * code this activity returns, and as the child result that triggers a rebuild.
	 */
	static int SCHEDULES=7;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedules_layout);
			
		profiles_layout = (RelativeLayout)findViewById(R.id.profiles_layout);

		// Tapping outside the list returns SCHEDULES to the caller and closes without a transition
		// animation.
		profiles_layout.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
		        Intent i=new Intent(getApplicationContext(),VolumeMasterActivity.class);
		        setResult(SCHEDULES,i);
				finish();
				overridePendingTransition(0,0);
		    }
		});
		
		addNewSchedule = (Button)findViewById(R.id.btn_addNewSchedule);
		addNewSchedule.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Rows are counted one by one, but only whether the total is above zero matters.
				int numProfiles=0;
		        DBAdapter db = new DBAdapter(getApplicationContext());
		    	db.open();
		    	try
		    	{
		    		Cursor c = db.getAllProfiles();
		    		if (c.moveToFirst())
		    		{
		    			do
		    			{
		    				numProfiles++;
		    			} 
		    			while (c.moveToNext());
		    		}
		    		c.close();
		    	}
		    	catch(Exception e)
		    	{
		    		db.close();
		    	}
		    	db.close();
		    	// A schedule must be attached to a profile, so with none saved a toast is shown
		    	// instead of opening AlarmScheduler.
		    	if(numProfiles>0)
		    	{
			        Intent i=new Intent(getApplicationContext(),AlarmScheduler.class);  
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        startActivityForResult(i,SCHEDULES);
		    	}
		    	else
		    		Toast.makeText(getApplicationContext(), "Please create a profile first.", Toast.LENGTH_SHORT).show();
			}
		});
		fillList();
	}
	
	/**
	 * Rebuilds the list each time the activity comes to the foreground, so it also runs right
	 * after the fillList call in onCreate.
	 */
	@Override
	public void onResume() 
	{
	    /*this method will be called when the activity will start again*/
		fillList();
	    super.onResume();
	}
	
	protected void onActivityResult(int code, int res, Intent data)
	{
		super.onActivityResult(code, res, data);
		// Only a child result code equal to SCHEDULES triggers a rebuild; any other code leaves
		// the list as it is.
		if(res==SCHEDULES)
			fillList();
	}
	
	//Filling the list of scheduled profiles
		private void fillList()
		{
			ArrayList<ScheduleInfo> schedules= new ArrayList<ScheduleInfo>();
			DBAdapter db = new DBAdapter(this);
			db.open();
			try
			{
				Cursor c = db.getAllProfiles();
				if (c.moveToFirst())
				{
					do
					{
						// Column 9 is the ringer mode, 12 to 18 the Sunday to Saturday flags, 19
						// and 20 the hour and minute, and 21 the active flag. A row is listed when
						// any of columns 12 to 19 equals true.
						if (c.getString(12).equals("true")||c.getString(13).equals("true")||c.getString(14).equals("true")||c.getString(15).equals("true")||c.getString(16).equals("true")||c.getString(17).equals("true")||c.getString(18).equals("true")||c.getString(19).equals("true"))
						schedules.add(new ScheduleInfo(c.getString(0), c.getString(1), c.getString(9), c.getString(12), c.getString(13), c.getString(14), c.getString(15), c.getString(16), c.getString(17), c.getString(18), c.getString(19), c.getString(20), c.getString(21)));
					} 
					while (c.moveToNext());
				}
				c.close();
			}
			catch(Exception e)
			{
				// If reading fails partway through, the rows collected so far are still shown.
				db.close();
			}
			db.close();
			ListView lv_allSchedules = (ListView)findViewById(R.id.lv_allSchedules);
			lv_allSchedules.setAdapter(new ScheduleItemAdapter(this, android.R.layout.simple_list_item_1, schedules));
		}
		
		//Contains the details for each stored profile, so that they may also be displayed easily
		public class ScheduleInfo
		{
			/**
			 * All values stay as stored strings; hour, minute and ringerMode are parsed only in
			 * getView.
			 */
			public String ID, profileName, ringerMode, sun, mon, tue, wed, thu, fri, sat, hour, minute, active;

			public ScheduleInfo(String id, String pName, String ringer, String sunday, String monday, String tuesday, String wednesday, String thursday, String friday, String saturday, String hour, String minute, String checkbox) 
			{
				ID = id;
				profileName = pName;
				ringerMode = ringer;
				sun = sunday;
				mon = monday;
				tue = tuesday;
				wed = wednesday;
				thu = thursday;
				fri = friday;
				sat = saturday;
				this.hour = hour;
				this.minute = minute;
				active = checkbox;
			}
		}

	public class ScheduleItemAdapter extends ArrayAdapter<ScheduleInfo> 
	{
	    private ArrayList<ScheduleInfo> schedules;
	    /**
	     * Shared by all rows and reassigned in getView and ManageSchedule, so it only refers to
	     * the checkbox last handled.
	     */
	    CheckBox cb;
	    Button btn_ringer_adapter;
	    public ScheduleItemAdapter(Context context, int textViewResourceId, ArrayList<ScheduleInfo> scheduleList)
	    {
	    	super(context, textViewResourceId, scheduleList);
	    	this.schedules = scheduleList;
	    }
	    
		/**
		 * One listener instance serves every row's checkbox; the checkbox's own tag tells which
		 * schedule was clicked.
		 */
		private View.OnClickListener cbListener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				ManageSchedule(v);	    		
			}
		};

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	View v = convertView;
	    	if (v == null) 
	    	{
	    		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		v = vi.inflate(R.layout.schedules_layout_adapter, null);
	    	}
	    	
	    	final ScheduleInfo schedule = schedules.get(position);
	    	if (schedule != null) 
	    	{
	    		
	    		v.setTag(schedule.profileName);
	    		// A long press opens DialogActivity for this profile, passing whosCalling as 2 and
	    		// the row's tag as profileName.
	    		v.setOnLongClickListener(new View.OnLongClickListener() 
				{
					@Override
					public boolean onLongClick(View v) 
					{
						Intent i;
						// findViewWithTag checks the view itself first, so view here is the
						// pressed row.
						View view = v.findViewWithTag(v.getTag());
				        i = new Intent(getApplicationContext(), DialogActivity.class);
		        		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        		Bundle extras=new Bundle();
		        		extras.putString("whosCalling", "2");
		        		extras.putString("profileName", view.getTag().toString());
		        		i.putExtras(extras);
		        		startActivityForResult(i,SCHEDULES);
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
	    		v.setTag(schedule.profileName);
	    		TextView tv_lv_profileName = (TextView)v.findViewById(R.id.tv_lv_profileName);
	    		TextView tv_lv_time = (TextView)v.findViewById(R.id.tv_lv_time);
	    		TextView tv_lv_days = (TextView)v.findViewById(R.id.tv_lv_days);
		    	tv_lv_profileName.setText(schedule.profileName);

		    	
				cb = (CheckBox)v.findViewById(R.id.cb_lv_adapter);
				// Tagged "name:ID". ManageSchedule keeps the text before the last colon, so
				// "Work:4" gives "Work" and "Work: late:5" gives "Work: late".
				cb.setTag(schedule.profileName + ":" + schedule.ID);
		    	cb.setOnClickListener(cbListener);
		    	
		    	
		    	
		        btn_ringer_adapter = (Button)v.findViewById(R.id.btn_ringer_adapter);
		    	// ringerMode is compared against AudioManager's silent, vibrate and normal
		    	// constants to pick the icon.
		    	if(Integer.parseInt(schedule.ringerMode)==AudioManager.RINGER_MODE_SILENT)
		    		btn_ringer_adapter.setBackgroundResource(R.drawable.sound_off_icon);
				else if(Integer.parseInt(schedule.ringerMode)==AudioManager.RINGER_MODE_VIBRATE)
		    		btn_ringer_adapter.setBackgroundResource(R.drawable.vibrate_icon);
		    	else if (Integer.parseInt(schedule.ringerMode)==AudioManager.RINGER_MODE_NORMAL)
		    		btn_ringer_adapter.setBackgroundResource(R.drawable.sound_icon);
		    	
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(schedule.hour));
				cal.set(Calendar.MINUTE, Integer.parseInt(schedule.minute));
				// Uses a 12-hour format with AM/PM, so hour 14 and minute 5 display as 02:05 PM.
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
				java.util.Date today = new java.sql.Date(cal.getTimeInMillis());	
				String timeNow = sdf.format(today);			
		    	tv_lv_time.setText(timeNow);
		    	String days="";
		    	// Days are listed Monday first and Sunday last, so a schedule with Sunday and
		    	// Monday set shows Mon, Sun.
		    	if(schedule.mon.equals("true"))
		    		days=days+"Mon, ";
		    	if(schedule.tue.equals("true"))
		    		days=days+"Tue, ";
		    	if(schedule.wed.equals("true"))
		    		days=days+"Wed, ";
		    	if(schedule.thu.equals("true"))
		    		days=days+"Thu, ";
		    	if(schedule.fri.equals("true"))
		    		days=days+"Fri, ";
		    	if(schedule.sat.equals("true"))
		    		days=days+"Sat, ";
		    	if(schedule.sun.equals("true"))
		    		days=days+"Sun, ";
		    	// Drops the trailing separator; when no day is set, the text stays empty.
		    	if (days.endsWith(", "))
		    		days = days.substring(0, days.length() - 2);
		    	tv_lv_days.setText(days);
		    	//Set both states, since the row view may be recycled
		    	cb.setChecked(schedule.active.equals("true"));
	    	}
	    	return v;
	    }
	    
	    private void ManageSchedule(View v) 
	    {
	    	// The clicked view is the checkbox itself, and findViewWithTag returns it, so cb holds
	    	// the box that was just toggled.
	    	cb = (CheckBox)v.findViewWithTag(v.getTag());
	    	String profileName = v.getTag().toString().substring(0, v.getTag().toString().lastIndexOf(":"));
	    	if (cb.isChecked())
	    	{
	             DBAdapter db = new DBAdapter(getApplicationContext());
	             db.open();
	             try
	             {
	            	 db.updateActiveSchedule(profileName, "true");
	             }
	             catch(Exception e)
	             {
	            	 db.close();
	             }
	             db.close();
	             
	             // RestorePendingIntents re-registers alarms for every active schedule, not only
	             // this one, and each existing alarm is replaced through its matching
	             // PendingIntent.
	             Intent i=new Intent(getApplicationContext(),RestorePendingIntents.class);  
	             startService(i);
	    	}
	    	else
	    	{
	             DBAdapter db = new DBAdapter(getApplicationContext());
	             db.open();
	             try
	             {
	            	 db.updateActiveSchedule(profileName, "false");
	             }
	             catch(Exception e)
	             {
	            	 db.close();
	             }
	             db.close();
	             
	    		 // unsetSchedule writes false again, then cancels this profile's alarm.
	    		 unsetSchedule(profileName);
	    	}    		
	    }
	    
		private void unsetSchedule(String profileName)
		{
			DBAdapter db = new DBAdapter(getApplicationContext());
			db.open();
			try
			{
		   		db.updateActiveSchedule(profileName, "false");
			}
			catch(Exception e)
			{
				db.close();
			}
			db.close();
	
			
			// The request code and target class must match those RestorePendingIntents used,
			// because PendingIntent matching compares the Intent's class but not its extras.
			int requestID = getRequestID(profileName);
			Intent i=new Intent(getApplicationContext(),AlarmReceiver.class);			  
		   	i.putExtra("profileName", profileName);		
		   	PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), requestID, i, 
		   	      PendingIntent.FLAG_CANCEL_CURRENT);
		   	AlarmManager al = (AlarmManager) getSystemService(ALARM_SERVICE); 
		   	// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent with a fresh one,
		   	// and AlarmManager.cancel still removes alarms whose Intent matches it.
		   	al.cancel(pi);	    
		}
		
		/**
		 * Returns column 0 of the profile's row. If several rows match, the last one wins; if none
		 * do, the empty string makes Integer.parseInt throw NumberFormatException.
		 */
		private int getRequestID(String profileName)
		{
			String requestID="";
	        DBAdapter db = new DBAdapter(getApplicationContext());
	    	db.open();
	    	try
	    	{
	    		Cursor c = db.getProfile(profileName);
	    		if (c.moveToFirst())
	    		{
	    			do
	    			{
	    				requestID = c.getString(0);
	    			} 
	    			while (c.moveToNext());
	    		}
	    		c.close();
	    	}
	    	catch(Exception e)
	    	{
	    		db.close();
	    	}
	    	db.close();
	    	return Integer.parseInt(requestID);
		}
	}
	
	
	/**
	 * Back closes without setting a result or playing a transition, so the caller gets
	 * RESULT_CANCELED rather than SCHEDULES.
	 */
	public void onBackPressed() 
    {
		finish();
		overridePendingTransition(0,0);
    }
}
