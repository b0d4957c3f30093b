/*
 * Handles a scheduled alarm for one named profile. It broadcasts a refresh action, then reads the
 * profile's stored volumes, ringer mode and vibrate settings from DBAdapter and applies them
 * through AudioManager. It then re-arms the alarm for the next day the profile is scheduled on,
 * and posts a notification if the user turned notifications on. The profile name travels in the
 * "profileName" extra, which this receiver also puts on the PendingIntent it schedules, so each
 * firing sets up the next one. The NotificationManager field must be assigned before
 * showNotification runs, and LoadPreferences refreshes the static notificationsONOFF flag that
 * showNotification reads.
 */
package com.fenlatec.rice.volume.master;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle extras = intent.getExtras();
		
		// Only intents carrying extras are handled; without them there is no profile name, so
		// nothing is changed or rescheduled.
		if(extras != null)
		{
			sendChangedSomethingIntent(context);
			
			String profileName = extras.getString("profileName");
			LoadProfile(profileName, context);
			ScheduleNextPendingIntent(context, profileName);
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			showNotification(profileName, context);
		}
		
	} // end onReceive()

	/**
	 * Finds the first of the next seven days, starting tomorrow, whose weekday flag reads "true"
	 * in the profile, and sets a daily repeating RTC_WAKEUP alarm from that moment. The alarm
	 * keeps the current clock time, so a firing at 07:30 schedules the next one at 07:30.
	 */
	private void ScheduleNextPendingIntent(Context context, String profileName) {
		
		String sun = "";
		String mon = "";
		String tue = "";
		String wed = "";
		String thu = "";
		String fri = "";
		String sat = "";
		String cb  = "";
		
		ArrayList<String> dayList = new ArrayList<String>();
		ArrayList<Date> dates = new ArrayList<Date>();
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		Cursor c = db.getProfile(profileName);
		
		// If several rows match the name, the values of the last row are the ones kept.
		if(c.moveToFirst())
		{
			do 
			{
				sun = c.getString(12);
				mon = c.getString(13);
				tue = c.getString(14);
				wed = c.getString(15);
				thu = c.getString(16);
				fri = c.getString(17);
				sat = c.getString(18);
				cb  = c.getString(21);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		
		// Column 21 must read exactly "true" for any alarm to be set; any other value leaves the
		// existing alarm as it is.
		if(cb.equals("true"))
		{
			if(sun.equals("true")) {dayList.add("sun");} // Calendar.DAY_OF_WEEK starts at 1 and goes to 7
			if(mon.equals("true")) {dayList.add("mon");}
			if(tue.equals("true")) {dayList.add("tue");}
			if(wed.equals("true")) {dayList.add("wed");}
			if(thu.equals("true")) {dayList.add("thu");}
			if(fri.equals("true")) {dayList.add("fri");}
			if(sat.equals("true")) {dayList.add("sat");}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			
			// Example: today is Wednesday and only mon and fri are set. The loop visits Thu, Fri
			// (added), Sat, Sun, Mon (added), Tue and next Wed, so dates.get(0) is Friday. Today
			// is never picked because the day is advanced before the test.
			int count = 0;
			while(count < 7)
			{
				count++;
				
				cal.add(Calendar.DAY_OF_YEAR, 1);
				
				if	   ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)    && dayList.contains("sun"))	{dates.add(cal.getTime());}
				else if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)    && dayList.contains("mon"))	{dates.add(cal.getTime());}
				else if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)   && dayList.contains("tue"))	{dates.add(cal.getTime());}
				else if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) && dayList.contains("wed"))	{dates.add(cal.getTime());}
				else if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)  && dayList.contains("thu"))	{dates.add(cal.getTime());}
				else if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)    && dayList.contains("fri"))	{dates.add(cal.getTime());}
				else if((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)  && dayList.contains("sat"))	{dates.add(cal.getTime());}
				
			}// end while()
			
			int requestID = 0;
			requestID = getRequestID(profileName, context);
			
			Calendar calendar = Calendar.getInstance();
			// Takes the earliest match, which needs at least one day set; the scheduler screen
			// refuses to save without one.
			calendar.setTime(dates.get(0));
			
			Intent i =  new Intent(context, AlarmReceiver.class);
			i.putExtra("profileName", profileName);
			
			// Reusing the profile's stored ID as the request code with FLAG_UPDATE_CURRENT makes
			// this PendingIntent match any earlier one built the same way for this profile, so
			// setRepeating replaces that alarm instead of adding another.
			PendingIntent pi = PendingIntent.getBroadcast(context, requestID, i, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager al = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			al.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
			
		}
		
	}

	/**
	 * Returns column 0 of the profile row as the alarm request code; the column must hold an
	 * integer string or parseInt throws.
	 */
	private int getRequestID(String profileName, Context context) {
		
		String requestID = "";
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		try
		{
			Cursor c = db.getProfile(profileName);
			
			if(c.moveToFirst())
			{
				do 
				{
					requestID = (c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		}
		catch(Exception e)
		{db.close();}
		db.close();
		
		return Integer.parseInt(requestID);
	}

	/**
	 * Reads columns 2 to 11 of the profile row, parses each as an int and hands them to
	 * loadProfileSettings, so every one of these values must be a numeric string.
	 */
	private void LoadProfile(String profileName, Context context) {
		
		String systemVolume    = "";
		String ringerVolume    = "";
		String notificationVol = "";
		String mediaVolume     = "";
		String alarmVolume     = "";
		String incallVolume    = "";
		String speakerphoneVol = "";
		String ringerSetting   = "";
		String callVibrateSet  = "";
		String noteVibrateSet  = "";
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		try
		{
			Cursor c = db.getProfile(profileName);
					
			if(c.moveToFirst())
			{
				do 
				{
					systemVolume    = c.getString(2);
					ringerVolume    = c.getString(3);
					notificationVol = c.getString(4);
					mediaVolume 	= c.getString(5);
					alarmVolume 	= c.getString(6);
					incallVolume 	= c.getString(7);
					speakerphoneVol = c.getString(8);
					ringerSetting 	= c.getString(9);
					callVibrateSet  = c.getString(10);
					noteVibrateSet  = c.getString(11);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch(Exception e)
		{db.close();}
		db.close();
		
		loadProfileSettings(context, Integer.parseInt(systemVolume), Integer.parseInt(ringerVolume), Integer.parseInt(notificationVol), 
									 Integer.parseInt(mediaVolume), Integer.parseInt(alarmVolume), Integer.parseInt(incallVolume), 
									 Integer.parseInt(speakerphoneVol), Integer.parseInt(ringerSetting), Integer.parseInt(callVibrateSet), Integer.parseInt(noteVibrateSet));
		
	} // end LoadProfile
	
	/**
	 * Sets six stream volumes directly. The speakerphone level is not passed to AudioManager but
	 * stored under SPEAKERPHONE_VOLUME. Ringer mode and both vibrate settings are applied last.
	 */
	private void loadProfileSettings(Context context, int systemVolume, int ringerVolume, int notificationVol, int mediaVolume, int alarmVolume, int incallVolume,
			int speakerphoneVol, int ringerSetting, int callVibrateSet, int noteVibrateSet) 
	{ 
		   AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		   
		   // The volume changes play no sound or vibration.
		   am.setStreamVolume(AudioManager.STREAM_SYSTEM,        systemVolume,    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		   am.setStreamVolume(AudioManager.STREAM_RING,          ringerVolume,    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		   am.setStreamVolume(AudioManager.STREAM_NOTIFICATION,  notificationVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		   am.setStreamVolume(AudioManager.STREAM_MUSIC,         mediaVolume,     AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		   am.setStreamVolume(AudioManager.STREAM_ALARM,         alarmVolume,     AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		   am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,    incallVolume,    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		   
		   SavePreference(SPEAKERPHONE_VOLUME, speakerphoneVol, context);
		   
		   // The stored number is passed as is, so it must be one of AudioManager's ringer mode
		   // constants.
		   am.setRingerMode(ringerSetting);

		   am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,       callVibrateSet);
		   am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, noteVibrateSet);
		   
	} // end loadProfileSettings()
	
	/**
	 * Writes one int into the preferences file named by VOLUME_KEY; commit writes it synchronously
	 * before returning.
	 */
	public void SavePreference(String key, int value, Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Broadcasts the MANUAL_UPDATE action with no extras to any receivers registered for it;
	 * onReceive sends it before any profile setting changes.
	 */
	private void sendChangedSomethingIntent(Context context)
	{
		Intent i = new Intent();
		i.setAction("com.example.volumecontrol.MANUAL_UPDATE");
		context.sendBroadcast(i);
	}
	
	private void showNotification(String profileName, Context context)
	{
		LoadPreferences(context);
		
		// 1 means notifications are on; the default 0, used when NOTIF_KEY was never saved, keeps
		// them off.
		if(AlarmReceiver.notificationsONOFF == 1)
		{
			Intent intent = new Intent(context, VolumeMasterActivity.class);
	
			CharSequence from = "Audio Control";
			CharSequence message = profileName + " enabled";
			
			Notification notif = new Notification(R.drawable.ic_launcher, "Audio Control Profile Updated", System.currentTimeMillis());
			// Tapping opens VolumeMasterActivity; FLAG_CANCEL_CURRENT cancels any earlier
			// PendingIntent with request code 0 for that activity before a new one is made.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
			        PendingIntent.FLAG_CANCEL_CURRENT);
			
			notif.setLatestEventInfo(context, from, message, contentIntent);
			
			final int HELLO_ID = 98846;
			
			// A fixed ID means each new profile notification replaces the previous one instead of
			// stacking.
			nm.notify(HELLO_ID, notif);	
		}
	}
	
	/* Preferences */
	static String VOLUME_KEY       = "key";
	static String NOTIF_KEY        = "notif_key";
	static String SPEAKERPHONE_VOLUME = "speakerphoneVolume";
	
	/**
	 * Static, so the last loaded value is shared by all receiver instances; showNotification
	 * reloads it on every call.
	 */
	static int notificationsONOFF;
	
	NotificationManager nm;
	
	public void LoadPreferences(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, Context.MODE_PRIVATE);
		
		notificationsONOFF = sp.getInt(NOTIF_KEY, 0);
	}

}// end class
