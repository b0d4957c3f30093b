/*
 * Schedules and cancels the repeating alarm that starts WidgetServiceMedLand, starting from the
 * beginning of the current hour. Each broadcast first reloads the interval and the WIDGET_MED_LAND
 * flag from preferences and then branches on the action. Enabling sets the flag to 1 and disabling
 * sets it to 0 and cancels the alarm. A system update schedules the alarm, while the manual-update
 * action cancels and reschedules it only when the flag is 1.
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

public class WidgetMedLand extends AppWidgetProvider{
	
	/**
	 * Both cancelling and scheduling use this code with an Intent for the same service, which is
	 * what lets cancel match the alarm.
	 */
	static int REQUEST_ID = 15551;
	static String VOLUME_KEY = "key";
	static String WIDGET_KEY = "widgetPrefs";
	static String WIDGET_MED_LAND = "WIDGET_MED_LAND";
	/**
	 * Shared static state, overwritten by LoadPreferences at the start of every onReceive.
	 */
	static int widget_prefs;
	static int widget_med_land;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents without an action throw here.
		String action = intent.getAction().toString();
		LoadPreferences(context);
			
		if(action.equals("com.example.volumecontrol.MANUAL_UPDATE")){
			if(widget_med_land == 1){
				Intent i = new Intent(context, WidgetServiceMedLand.class);
				PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
				am.cancel(pi);
				
				LoadPreferences(context);
				
				// The trigger is the current hour with minutes and smaller fields cleared. At
				// 09:20 that is 09:00, a past time, so the first run happens immediately.
				Calendar TIME = Calendar.getInstance();
				TIME.set(Calendar.MINUTE, 0);
				TIME.set(Calendar.SECOND, 0);
				TIME.set(Calendar.MILLISECOND, 0);
				
				Intent in = new Intent(context, WidgetServiceMedLand.class);
				PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_ID, in, PendingIntent.FLAG_CANCEL_CURRENT);
				// Minutes become milliseconds: 60 gives 3,600,000. As an int product, this holds
				// only for intervals up to 35,791 minutes.
				am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pendingIntent);
			}
		} else if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			SavePreference(WIDGET_MED_LAND, 1, context);
		
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			//ignore
		
		} else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Calendar TIME = Calendar.getInstance();
			TIME.set(Calendar.MINUTE, 0);
			TIME.set(Calendar.SECOND, 0);
			TIME.set(Calendar.MILLISECOND, 0);
			
			Intent i = new Intent(context, WidgetServiceMedLand.class);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			// This branch ignores the WIDGET_MED_LAND flag and schedules directly.
			am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pi);
		} else if(AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			SavePreference(WIDGET_MED_LAND, 0, context);
			Intent i = new Intent(context, WidgetServiceMedLand.class);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			am.cancel(pi);
		 
		}
	
	}
	
	/**
	 * With no stored values, the interval is 60 minutes and the flag reads 0.
	 */
	public void LoadPreferences(Context context){
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		widget_prefs = sp.getInt(WIDGET_KEY, 60);
		widget_med_land = sp.getInt(WIDGET_MED_LAND, 0);
	}
	
	public void SavePreference(String key, int value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

}
