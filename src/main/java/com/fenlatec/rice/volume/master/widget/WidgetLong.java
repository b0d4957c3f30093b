/*
 * Draws a home-screen widget of seven vertical volume bars on the long layout, and repaints every
 * placed copy either when the system sends an update or when the app broadcasts its own
 * manual-update action. Both entry points run the same pass. LoadPreferences reads the colors and
 * the speakerphone setting once. Then, for each widget id, GetVitals makes a fresh RemoteViews and
 * the pixel sizes, and SetClicks wires the two touch areas. VolumeManager refreshes the static
 * volume values in Util, and setBackColor, setAllVisible, autoUpdate and HideVolumes fill views
 * before it is pushed. The fields carry state between these helpers, so the order of calls
 * matters.
 */
package com.fenlatec.rice.volume.master.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;

public class WidgetLong extends AppWidgetProvider {
	/**
	 * Set at the start of each callback; every helper reads this field instead of taking the
	 * context as a parameter.
	 */
	Context context;
	/**
	 * GetVitals replaces this with a new instance for each widget id, so changes made for one
	 * widget never carry into the next.
	 */
	RemoteViews views;
	/**
	 * Null until LoadPreferences runs; setBackColor, autoUpdate and HideVolumes call through it,
	 * so they must come after that method.
	 */
	GeneralWidgetClass widgetHelper;
	
	/**
	 * Bar height and width in dp; GetVitals turns them into heightPx and widthPx.
	 */
	float HEIGHT = 49;
	float WIDTH = 30;
	
	float heightPx = 49; //Basic value, other sizes will be auto-adjusted and set in GetVitals()
	float widthPx = 30;
	
	/**
	 * Overwritten in LoadPreferences, where a missing preference yields 1, not this 0.
	 */
	int useSpeakerphone = 0;
	
	int foreColor = android.graphics.Color.WHITE;// Foreground color of widget seekbars
	int backColor = Util.BACKCOLOR;// Background color of widget
	/**
	 * Passed to checkBackground together with the layout's background view id and a fallback
	 * drawable.
	 */
	String backgroundImageLocation = "/Audio Control/long_land_background.png";
	
	/**
	 * The system passes the ids it wants refreshed; an empty array skips the loop and only the
	 * super call runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context;
		LoadPreferences();
		
		for(int i = 0; i< appWidgetIds.length;i++){
			int appWidgetId = appWidgetIds[i];
			
			// Must come first in the loop, because every later step writes into views and reads
			// the pixel sizes set here.
			GetVitals();
			SetClicks();
			
			// Refreshes the Util volume fields that autoUpdate reads, so it must run before
			// autoUpdate.
			VolumeManager.SetStaticMaxVolumes(context);
			VolumeManager.SetStaticCurrentVolumes(context);
			
			GeneralWidgetClass gw = new GeneralWidgetClass(context);
			gw.checkBackground(views, this.context, backgroundImageLocation, R.id.widget_long_background, R.drawable.layered_widget_bg);
			
			setBackColor();
			setAllVisible();
			autoUpdate();
			// Comes after setAllVisible and autoUpdate, so the visibility it sets is the last one
			// written before the push.
			widgetHelper.HideVolumes(useSpeakerphone, views);
			
			// Nothing on screen changes until the finished views are sent for this id.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Handles the app's own refresh broadcast, then lets the base class dispatch the standard
	 * widget broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The ids come from the manager for this class rather than from the intent, so every
		// placed copy is repainted.
		if (intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")){
			this.context = context;
			LoadPreferences();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this.context, getClass()));
			
			for(int i = 0; i< appWidgetIds.length;i++){
				int appWidgetId = appWidgetIds[i];
				
				GetVitals();
				SetClicks();
				
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
			
				GeneralWidgetClass gw = new GeneralWidgetClass(context);
				gw.checkBackground(views, this.context, backgroundImageLocation, R.id.widget_long_background, R.drawable.layered_widget_bg);
				
				setBackColor();
				setAllVisible();
				autoUpdate();
				widgetHelper.HideVolumes(useSpeakerphone, views);
				
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		
		}
		
		// Runs for every broadcast, so system update broadcasts still reach onUpdate through
		// AppWidgetProvider.
		super.onReceive(context, intent);
	}
	
	
	/**
	 * The stored colors fall back to the current field values, and an absent speakerphone key
	 * gives 1; mode 0 is private mode.
	 */
	private void LoadPreferences(){
		widgetHelper = new GeneralWidgetClass(context);
		SharedPreferences sp = context.getSharedPreferences("key", 0);
		foreColor = sp.getInt("colorKey", foreColor);// Second argument is the default if the key isn't found
		backColor = sp.getInt("colorKeyBack", backColor);
		useSpeakerphone = sp.getInt("speakerphoneOnOff",1);
	}
	
	
	private void GetVitals(){
		views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_long);
		
		Resources r = context.getResources();
		// Scales dp by screen density: at density 2.0, 49 dp becomes 98 px, and 30 dp becomes 60
		// px.
		heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}
	
	private void SetClicks(){
		Intent intent = new Intent(context, VolumeMasterActivity.class);
		// This shares request code 0 with pi2, but the two intents name different activities, so
		// they stay separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an
		// existing match.
		PendingIntent pi1 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	views.setOnClickPendingIntent(R.id.widget_touch_main, pi1);
    	
		Intent profileIntent = new Intent(context, LoadProfileFromOther.class);
		profileIntent.putExtra("callingFromWidget", "widget");
		// The action and the extra travel inside the intent to LoadProfileFromOther.
		profileIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent pi2 = PendingIntent.getActivity(context, 0, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	views.setOnClickPendingIntent(R.id.widget_touch_profile, pi2);
	}
	
	
	private void setAllVisible(){
		// Show every volume bar; unused ones are hidden afterwards
		views.setViewVisibility(R.id.iv1lg, View.VISIBLE);
		views.setViewVisibility(R.id.iv2lg, View.VISIBLE);
		views.setViewVisibility(R.id.iv3lg, View.VISIBLE);
		views.setViewVisibility(R.id.iv4lg, View.VISIBLE);
		views.setViewVisibility(R.id.iv5lg, View.VISIBLE);
		views.setViewVisibility(R.id.iv6lg, View.VISIBLE);
		views.setViewVisibility(R.id.iv7lg, View.VISIBLE);
	}
	
	/**
	 * The sizes are truncated to int: at density 1.5, 49 dp is 73.5 px, so the bitmap is 73 pixels
	 * high. The height is passed before the width.
	 */
	private void setBackColor(){
		// Bitmap should be the same for each seekBar/progressBar in the same instance of a widget, no need to create based on the seekBars individual height/width.
		Bitmap resizedBitmap = widgetHelper.setMap((int)heightPx, (int)widthPx, backColor);	
	   
		views.setImageViewBitmap(R.id.bg_iv1lg, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv2lg, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv3lg, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv4lg, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv5lg, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv6lg, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv7lg, resizedBitmap);
	}
	
	/**
	 * Each step scales one stored volume against its maximum with doMath and applies the result to
	 * one bar, from iv1 to iv7.
	 */
	private void autoUpdate(){
		// MATH and update the seekBar/ImageViews
	    int math = widgetHelper.doMath(Util.system_volume, Util.MAX_SYSTEM, heightPx);
	    // One system-volume result drives both this bar and the ringer bar on the next line.
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv1lg); // SYSTEM
	    widgetHelper.SetRingerForVertical(math, views, heightPx, widthPx, foreColor, R.id.iv2lg); // SYSTEM/RINGER
	    
	    math = widgetHelper.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv3lg); // NOTIFICATION
	    
	    math = widgetHelper.doMath(Util.media_volume, Util.MAX_MEDIA, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv4lg); // MEDIA
	    
	    math = widgetHelper.doMath(Util.alarm_volume, Util.MAX_ALARM, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv5lg); // ALARM
	    
	    math = widgetHelper.doMath(Util.incall_volume, Util.MAX_INCALL, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv6lg); // IN-CALL
	    
	    // The speakerphone volume is scaled against the in-call maximum.
	    math = widgetHelper.doMath(Util.speakerphone_volume, Util.MAX_INCALL, heightPx);// Speakerphone
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv7lg); // SPEAKERPHONE
	}


}
