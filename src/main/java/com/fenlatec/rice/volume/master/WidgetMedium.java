/*
 * Drives the refresh alarm for WidgetServiceMedium. It reads the shared interval and the
 * widget_medium flag on every broadcast, then chooses what to do from the action. The enable and
 * disable broadcasts set the flag to 1 and 0, and disabling also cancels the alarm. The update
 * broadcast starts the repeating alarm, and the manual-update action restarts it only when the
 * flag is 1.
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

public class WidgetMedium extends AppWidgetProvider{
	
	/**
	 * Cancel finds the alarm only when this code and the service Intent match the ones used to
	 * schedule it.
	 */
	static int REQUEST_ID = 112358;
	static String VOLUME_KEY = "key";
	static String WIDGET_KEY = "widgetPrefs";
	static String WIDGET_MEDIUM = "widget_medium";
	/**
	 * Static fields shared across receiver instances, re-read from preferences each time onReceive
	 * starts.
	 */
	static int widget_prefs;
	static int widget_medium;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast that carries no action throws at this point.
		String action = intent.getAction().toString();
		LoadPreferences(context);
			
		if(action.equals("com.example.volumecontrol.MANUAL_UPDATE")){
			if(widget_medium == 1){
				Intent i = new Intent(context, WidgetServiceMedium.class);
				PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
				am.cancel(pi);
				
				LoadPreferences(context);
				
				// Clearing minute, second and millisecond moves the start back to the top of this
				// hour. At 18:05 it becomes 18:00, already passed, so the service starts at once.
				Calendar TIME = Calendar.getInstance();
				TIME.set(Calendar.MINUTE, 0);
				TIME.set(Calendar.SECOND, 0);
				TIME.set(Calendar.MILLISECOND, 0);
				
				Intent in = new Intent(context, WidgetServiceMedium.class);
				PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_ID, in, PendingIntent.FLAG_CANCEL_CURRENT);
				// The interval in ms is minutes times 60000, so the 60 default gives 3,600,000.
				// The int product stays valid only up to 35,791 minutes.
				am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pendingIntent);
			}
		} else if(AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			SavePreference(WIDGET_MEDIUM, 1, context);
		
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			//ignore
		
		} else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			Calendar TIME = Calendar.getInstance();
			TIME.set(Calendar.MINUTE, 0);
			TIME.set(Calendar.SECOND, 0);
			TIME.set(Calendar.MILLISECOND, 0);
			
			Intent i = new Intent(context, WidgetServiceMedium.class);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			// Scheduling here does not depend on the widget_medium flag.
			am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pi);
		} else if(AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)){
			SavePreference(WIDGET_MEDIUM, 0, context);
			Intent i = new Intent(context, WidgetServiceMedium.class);
			PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			am.cancel(pi);
		}
	
	}
	
	/**
	 * Absent keys yield a 60-minute interval and a flag of 0.
	 */
	public void LoadPreferences(Context context){
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		widget_prefs = sp.getInt(WIDGET_KEY, 60);
		widget_medium = sp.getInt(WIDGET_MEDIUM, 0);
	}
	
	public void SavePreference(String key, int value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

}
