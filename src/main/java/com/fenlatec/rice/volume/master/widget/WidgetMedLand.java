/*
 * Paints the medium widget in landscape as seven narrow vertical volume bars, refreshing every
 * placed copy when the system updates it or when the app broadcasts its manual-update action. One
 * shared routine runs each time: it loads the colors and the speakerphone flag, and then for each
 * widget id it builds fresh RemoteViews at 50 by 10 dp. It then sets the click targets, refreshes
 * the static volume values in Util, paints the backgrounds, and sizes and filters the bars before
 * handing the views to the manager. Because the helpers pass data through fields, each depends on
 * the ones called before it.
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

public class WidgetMedLand extends AppWidgetProvider {
	/**
	 * Saved at the start of each callback for the helper methods to use.
	 */
	Context context;
	/**
	 * A new instance is made for each widget id in GetVitals.
	 */
	RemoteViews views;
	/**
	 * Only set by LoadPreferences; setBackColor, autoUpdate and HideVolumes need it to be
	 * non-null.
	 */
	GeneralWidgetClass widgetHelper;
	
	/**
	 * Bar height and width in dp; GetVitals converts them to pixels.
	 */
	float HEIGHT = 50;
	float WIDTH = 10;
	
	float heightPx = 50; //Basic value, other sizes will be auto-adjusted and set in GetVitals()
	float widthPx = 10;
	
	/**
	 * Replaced in LoadPreferences, where a missing key gives 1.
	 */
	int useSpeakerphone = 0;
	
	int foreColor = android.graphics.Color.WHITE;// Foreground color of widget seekbars
	int backColor = Util.BACKCOLOR;// Background color of widget
	/**
	 * checkBackground receives this path with the medium background view id and a fallback
	 * drawable.
	 */
	String backgroundImageLocation = "/Audio Control/medium_land_background.png";
	
	/**
	 * When the id array is empty, the loop is skipped and only the super call happens.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context;
		LoadPreferences();
		
		for(int i = 0; i< appWidgetIds.length;i++){
			int appWidgetId = appWidgetIds[i];
			
			// Creates the views and pixel sizes that the rest of the loop relies on.
			GetVitals();
			SetClicks();
			
			// Refreshes the Util volume values, and must run before autoUpdate reads them.
			VolumeManager.SetStaticMaxVolumes(context);
			VolumeManager.SetStaticCurrentVolumes(context);
			
			GeneralWidgetClass gw = new GeneralWidgetClass(context);
			gw.checkBackground(views, this.context, backgroundImageLocation, R.id.medium_land_background, R.drawable.layered_widget_bg);
			
			setBackColor();
			setAllVisible();
			autoUpdate();
			// Runs after the bars are made visible and sized, so its visibility choice is the
			// final one.
			widgetHelper.HideVolumes(useSpeakerphone, views);
			
			// Pushes this widget's finished views.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Only the app's manual-update action triggers a repaint here; the base class handles the
	 * rest.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")){
			this.context = context;
			LoadPreferences();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
			// The ids come from the manager, covering every copy of this provider.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this.context, getClass()));
			
			for(int i = 0; i< appWidgetIds.length;i++){
				int appWidgetId = appWidgetIds[i];
				
				GetVitals();
				SetClicks();
				
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
			
				GeneralWidgetClass gw = new GeneralWidgetClass(context);
				gw.checkBackground(views, this.context, backgroundImageLocation, R.id.medium_land_background, R.drawable.layered_widget_bg);
			
				setBackColor();
				setAllVisible();
				autoUpdate();
				widgetHelper.HideVolumes(useSpeakerphone, views);
				
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
		
		// Forwards each broadcast so AppWidgetProvider can dispatch system updates to onUpdate.
		super.onReceive(context, intent);
	}
	
	
	/**
	 * The color fallbacks are the current field values, and the speakerphone fallback is 1; mode 0
	 * is private mode.
	 */
	private void LoadPreferences(){
		widgetHelper = new GeneralWidgetClass(context);
		SharedPreferences sp = context.getSharedPreferences("key", 0);
		foreColor = sp.getInt("colorKey", foreColor);// Second argument is the default if the key isn't found
		backColor = sp.getInt("colorKeyBack", backColor);
		useSpeakerphone = sp.getInt("speakerphoneOnOff",1);
	}
	
	
	private void GetVitals(){		
		views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_med_land);
		
		Resources r = context.getResources();
		// At density 2.0, 50 dp becomes 100 px, and 10 dp becomes 20 px.
		heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}
	
	private void SetClicks(){
		Intent intent = new Intent(context, VolumeMasterActivity.class);
		// This shares request code 0 with pi2, yet the intents target different activities, so
		// both PendingIntents exist; FLAG_UPDATE_CURRENT refreshes extras on a match.
		PendingIntent pi1 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	views.setOnClickPendingIntent(R.id.widget_touch_main, pi1);
    	
		Intent profileIntent = new Intent(context, LoadProfileFromOther.class);
		profileIntent.putExtra("callingFromWidget", "widget");
		// The action and the extra go to LoadProfileFromOther with the launch.
		profileIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent pi2 = PendingIntent.getActivity(context, 0, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	views.setOnClickPendingIntent(R.id.widget_touch_profile, pi2);
	}
	
	/**
	 * One bitmap of 50 by 10 dp, in pixels, is shared by all seven backgrounds.
	 */
	private void setBackColor(){
		// Bitmap should be the same for each seekBar/progressBar in the same instance of a widget, no need to create based on the seekBars individual height/width.
		Bitmap resizedBitmap = widgetHelper.setMap((int)heightPx, (int)widthPx, backColor);	
	   
		// The sizes were truncated: at density 0.75, 50 dp and 10 dp give 37.5 and 7.5 px, so the
		// bitmap is 37 by 7.
		views.setImageViewBitmap(R.id.bg_iv1ml, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv2ml, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv3ml, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv4ml, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv5ml, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv6ml, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv7ml, resizedBitmap);
	}
	
	private void setAllVisible(){
		// Show every volume bar; unused ones are hidden afterwards
		views.setViewVisibility(R.id.iv1ml, View.VISIBLE);
		views.setViewVisibility(R.id.iv2ml, View.VISIBLE);
		views.setViewVisibility(R.id.iv3ml, View.VISIBLE);
		views.setViewVisibility(R.id.iv4ml, View.VISIBLE);
		views.setViewVisibility(R.id.iv5ml, View.VISIBLE);
		views.setViewVisibility(R.id.iv6ml, View.VISIBLE);
		views.setViewVisibility(R.id.iv7ml, View.VISIBLE);
	}
	
	/**
	 * Converts each stored volume with doMath and applies it to one bar, from iv1ml to iv7ml.
	 */
	private void autoUpdate(){
		
		// MATH and update the seekBar/ImageViews
	    int math = widgetHelper.doMath(Util.system_volume, Util.MAX_SYSTEM, heightPx);
	    // This system result also sizes the ringer bar on the next line.
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv1ml); // SYSTEM
	    widgetHelper.SetRingerForVertical(math, views, heightPx, widthPx, foreColor, R.id.iv2ml); // SYSTEM/RINGER
	    
	    math = widgetHelper.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv3ml); // NOTIFICATION
	    
	    math = widgetHelper.doMath(Util.media_volume, Util.MAX_MEDIA, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv4ml); // MEDIA
	    
	    math = widgetHelper.doMath(Util.alarm_volume, Util.MAX_ALARM, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv5ml); // ALARM
	    
	    math = widgetHelper.doMath(Util.incall_volume, Util.MAX_INCALL, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv6ml); // IN-CALL
	    
	    // Speakerphone is scaled against the in-call maximum.
	    math = widgetHelper.doMath(Util.speakerphone_volume, Util.MAX_INCALL, heightPx);// Speakerphone
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv7ml); // SPEAKERPHONE
	}


}
