/*
 * Keeps the small widget on a repeating alarm that starts WidgetServiceSmall, and records in
 * preferences whether the widget is placed. Enabling stores a flag of 1; disabling stores 0 and
 * cancels the alarm. An update broadcast schedules the alarm, and a manual-update broadcast
 * reschedules it only while the flag is 1. The interval and the flag come from the preference file
 * the services use, so a changed interval applies at the next update or manual update.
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

public class WidgetSmall extends AppWidgetProvider {
	/**
	 * Reloaded at the start of every broadcast: widget_prefs is the interval in minutes, and
	 * widget_small is 1 while the widget is enabled.
	 */
	static int widget_prefs, widget_small;
	static String VOLUME_KEY = "key";
	static String WIDGET_KEY = "widgetPrefs";
	static String WIDGET_SMALL = "widget_small";	
	/**
	 * Every branch builds the service PendingIntent with this same request code.
	 */
	static int REQUEST_ID = 5432345;
	
	public void onReceive(Context context, Intent intent) {                
        String action = intent.getAction().toString();
        LoadPreferences(context);
        // A custom action, acted on only while the enable flag is 1.
        if (action.equals("com.example.volumecontrol.MANUAL_UPDATE")) {   
        
        	if (widget_small == 1) {
	        	Intent i = new Intent(context, WidgetServiceSmall.class);
				PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Clears the existing schedule before the new one is set.
				am.cancel(pi);
	
				LoadPreferences(context);
				
		        // The start time is the top of the current hour, at or before now, so the first
		        // firing comes at once and later ones follow every widget_prefs minutes; 15
		        // minutes gives 900000 ms.
		        Calendar TIME = Calendar.getInstance();
		        TIME.set(Calendar.MINUTE, 0);
		        TIME.set(Calendar.SECOND, 0);
		        TIME.set(Calendar.MILLISECOND, 0);
		 
		        Intent in = new Intent(context, WidgetServiceSmall.class);
		     
		        PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_ID, in, PendingIntent.FLAG_CANCEL_CURRENT);
		
				// An RTC alarm does not wake the device; a due firing waits until the device is
				// awake.
				am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pendingIntent);  					
				
				} 
       	        	
        }
        
        else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
                                
        	// Marks the widget as placed, which lets manual updates reschedule.
        	SavePreference(WidgetSmall.WIDGET_SMALL, 1, context);
			
	    } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        
        	} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
        	
	        // This branch schedules without checking the enable flag.
	        LoadPreferences(context);
	
	        Calendar TIME = Calendar.getInstance();
	        TIME.set(Calendar.MINUTE, 0);
	        TIME.set(Calendar.SECOND, 0);
	        TIME.set(Calendar.MILLISECOND, 0);
	 
	        Intent i = new Intent(context, WidgetServiceSmall.class);
	        PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	                                    
			// Uses the same top-of-hour start and minute interval as the manual-update branch.
			am.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), (widget_prefs * 60000), pi);
        	} 

        else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {                
        
			// Clearing the flag stops later manual updates from scheduling again.
			SavePreference(WidgetSmall.WIDGET_SMALL, 0, context);			
			
			Intent i = new Intent(context, WidgetServiceSmall.class);                        
	        PendingIntent pi = PendingIntent.getService(context, REQUEST_ID, i, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        m.cancel(pi);        	
        }
    }
	
	/**
	 * With nothing saved, the interval defaults to 60 minutes and the flag to 0.
	 */
	public void LoadPreferences(Context context) {
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);		
		widget_prefs = sp.getInt(WIDGET_KEY, 60);
		widget_small = sp.getInt(WIDGET_SMALL, 0);
	}
	
	/**
	 * Mode 0 is a private file; commit writes synchronously, and its boolean result is ignored.
	 */
	public void SavePreference(String key, int value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(VOLUME_KEY, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	} 
}
