/*
 * A started service that registers one repeating alarm with AlarmManager for each profile whose
 * schedule has at least one day set and is marked active. For each such row, it finds the first
 * moment at the stored hour and minute that falls on a selected weekday. It then sets a daily
 * RTC_WAKEUP broadcast to AlarmReceiver carrying the profile name, with the row ID as request
 * code. Each start makes one pass over the database, after which the service stops itself.
 * Schedules starts it when a schedule is switched on.
 */
package com.fenlatec.rice.volume.master.schedules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.fenlatec.rice.volume.master.AlarmReceiver;
import com.fenlatec.rice.volume.master.DBAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RestorePendingIntents extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        DBAdapter db = new DBAdapter(this);
    	db.open();
    	try //Accesses the SQLite database to re-register the alarms of all active schedules
    	{
    		Cursor c = db.getAllProfiles();
    		if (c.moveToFirst())
    		{
    			do
    			{
    				//Check if any day of the week is selected
    				if (c.getString(12).equals("true")||c.getString(13).equals("true")||c.getString(14).equals("true")||c.getString(15).equals("true")||c.getString(16).equals("true")||c.getString(17).equals("true")||c.getString(18).equals("true"))
    				{
    					//Check if the schedule is actually enabled
    				    if (c.getString(21).equals("true"))
    				    {
    				    	//Scheduled request code for this profile
    				        int requestID = Integer.parseInt(c.getString(0));
    				    	//Scheduled profile name
    				    	String profileName = c.getString(1);
    				    	//Scheduled time in 24hr format
    				        int hour = Integer.parseInt(c.getString(19));
    				        int minute = Integer.parseInt(c.getString(20));
    						Calendar now = Calendar.getInstance();
    						ArrayList<Date> dates = new ArrayList<Date>();
    					 	// Only hour and minute are overwritten, so cal keeps today's date and
    					 	// the current seconds and milliseconds.
    					 	Calendar cal = Calendar.getInstance();
    					 	cal.set(Calendar.HOUR_OF_DAY, hour);
    					 	cal.set(Calendar.MINUTE, minute);
    					 	
    					 	//If the time has not passed yet today, start from today, otherwise from tomorrow
    						if(now.before(cal))
    						{
    							// Scans seven consecutive days starting today, so each weekday is
    							// tested once and dates come out in time order. For example, at
    							// 07:00 on a Tuesday, an 08:00 schedule for Tuesday and Friday
    							// yields today 08:00, then Friday 08:00.
    							for(int i=0; i<7;i++)
    							{
    								// Columns 12 to 18 hold the Sunday to Saturday flags; here
    								// contains is used rather than equals, so any flag text that
    								// includes true matches.
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.SUNDAY && c.getString(12).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.MONDAY && c.getString(13).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.TUESDAY && c.getString(14).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.WEDNESDAY && c.getString(15).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.THURSDAY && c.getString(16).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.FRIDAY && c.getString(17).contains("true"))
    				 					dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.SATURDAY && c.getString(18).contains("true"))
    									dates.add(cal.getTime());
    								// The day advances after the checks, which is what lets today
    								// itself be included.
    								cal.add(cal.DAY_OF_YEAR, 1);
    							}
    						}
    				 		else
    				 		{
    							// The time has already passed today, so the day advances before
    							// checking and the scan covers tomorrow through the same weekday
    							// next week. For example, at 09:00 on a Tuesday, an 08:00
    							// Tuesday-only schedule lands on next Tuesday.
    							for(int i=0; i<7;i++)
    							{
    								cal.add(cal.DAY_OF_YEAR, 1);
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.SUNDAY && c.getString(12).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.MONDAY && c.getString(13).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.TUESDAY && c.getString(14).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.WEDNESDAY && c.getString(15).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.THURSDAY && c.getString(16).contains("true"))
    									dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.FRIDAY && c.getString(17).contains("true"))
    				 					dates.add(cal.getTime());
    								if(cal.get(cal.DAY_OF_WEEK)==Calendar.SATURDAY && c.getString(18).contains("true"))
    									dates.add(cal.getTime());
    							}
    				 		}
    					 	
    					 	// The earlier test guarantees some flag equals true, and the scan
    					 	// meets every weekday once, so dates is not empty and its first entry
    					 	// is the soonest match.
    					 	Calendar calendar = Calendar.getInstance();
    						calendar.setTime(dates.get(0));
    						Intent i=new Intent(getApplicationContext(),AlarmReceiver.class);			  
   					   	    i.putExtra("profileName", profileName);		
   					   	    // The request code plus target class identify this PendingIntent, the
   					   	    // same one Schedules rebuilds to cancel. FLAG_UPDATE_CURRENT swaps in
   					   	    // the new profile name extra, and setting the alarm again replaces any
   					   	    // alarm already tied to that PendingIntent.
   					   	    PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), requestID, i, 
   					   	      PendingIntent.FLAG_UPDATE_CURRENT);
   					   	    AlarmManager al = (AlarmManager) getSystemService(ALARM_SERVICE); 
   					   	    // Fires at the first matching date, then repeats every INTERVAL_DAY,
   					   	    // which is 24 hours.
   					   	    al.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
   					   	    
    				    }
    				 	
    				}
    			} 
    			while (c.moveToNext());
    		}
    		c.close();
    	}
    	catch(Exception e)
    	{
    		// An exception ends the pass early; alarms set before it stay registered.
    		db.close();
    	}
		db.close();
		// All the work runs synchronously in onStartCommand, and the service then stops itself
		// after this single pass.
		stopSelf();

		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is not supported; the service is only ever started.
		return null;
	}
}
