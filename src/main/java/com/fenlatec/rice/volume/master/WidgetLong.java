/*
 * Keeps a repeating alarm that starts WidgetServiceLong from the top of the current hour at the
 * stored interval. onReceive reloads preferences first and then acts on the broadcast action.
 * Enabling stores widget_long as 1, and disabling stores 0 and cancels the alarm. An update
 * schedules the alarm, and the manual-update action reschedules it only while the flag is 1.
 */
package com.fenlatec.rice.volume.master;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class WidgetLong extends AppWidgetProvider{
	
	/**
	 * Every schedule and cancel must pair this request code with the same service Intent, or
	 * cancel will not find the alarm.
	 */
	static int REQUEST_ID = 121213;
	static String VOLUME_KEY = "key";
	static String WIDGET_KEY = "widgetPrefs";
	static String WIDGET_LONG = "widget_long";
	/**
	 * Static, so all instances of this receiver share the values, and each onReceive refreshes
	 * them from preferences.
	 */
	static int widget_prefs;
	static int widget_long;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast with no action throws here before any branch runs.
		String action = intent.getAction().toString();
		LoadPreferences(context);
			
		if(action.equals("com.example.volumecontrol.MANUAL_UPDATE")){
			if(widget_long == 1){
				Intent i = new Intent(context, WidgetServiceLong.class);
				PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
				am.cancel(pi);
				
				LoadPreferences(context);
				
				// Zeroing minute, second and millisecond gives the start of this hour. At 14:37
				// the first trigger is 14:00, already past, so the alarm fires at once and then
				// repeats.
				Calendar TIME = Calendar.getInstance();
				TIME.set(Calendar.MINUTE, 0);
				TIME.set(Calendar.SECOND, 0);
				TIME.set(Calendar.MILLISECOND, 0);
				
				Intent in = new Intent(context, WidgetServiceLong.class);
				PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_ID, in, PendingIntent.FLAG_CANCEL_CURRENT);
				// The default 60 minutes gives 3,600,000 ms. The product is int arithmetic, so it
				// holds only up to 35,791 minutes.
				am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pendingIntent);
			}
		} else if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			SavePreference(WIDGET_LONG, 1, context);
		
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			//ignore
		
		} else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Calendar TIME = Calendar.getInstance();
			TIME.set(Calendar.MINUTE, 0);
			TIME.set(Calendar.SECOND, 0);
			TIME.set(Calendar.MILLISECOND, 0);
			
			Intent i = new Intent(context, WidgetServiceLong.class);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			// Unlike the manual path, this branch schedules without checking the widget_long flag.
			am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pi);
		} else if(AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			SavePreference(WIDGET_LONG, 0, context);
			Intent i = new Intent(context, WidgetServiceLong.class);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			am.cancel(pi);
		 
		}
		
	
	}
	
	/**
	 * Missing keys fall back to a 60-minute interval and a cleared flag.
	 */
	public void LoadPreferences(Context context){
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		widget_prefs = sp.getInt(WIDGET_KEY, 60);
		widget_long = sp.getInt(WIDGET_LONG, 0);
	}
	
	public void SavePreference(String key, int value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

}
