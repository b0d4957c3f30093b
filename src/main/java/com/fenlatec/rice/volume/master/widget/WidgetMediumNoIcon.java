/*
 * Draws a larger horizontal widget of seven volume bars for every placed instance of this
 * provider. It redraws on a system update and on a custom manual-update broadcast. LoadPreferences
 * reads the colors and the speakerphone setting once per pass. Each widget id then gets a fresh
 * RemoteViews from GetVitals, tap targets from SetClicks, then background, bar backgrounds,
 * visibility and bar lengths, in that order, before it is pushed. The steps share instance fields,
 * so each depends on the ones before it.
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
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;

public class WidgetMediumNoIcon extends AppWidgetProvider {

	/**
	 * GetVitals recreates it for each widget id; the other private methods write into it before it
	 * is pushed.
	 */
	RemoteViews views;
	Context appContext;
	/**
	 * Assigned in LoadPreferences. The drawing steps and HideVolumes need it, so they must come
	 * after that call.
	 */
	GeneralWidgetClass generalWidget;
	
	float HEIGHT=16;
	float WIDTH=120;
	/**
	 * Starts as the dp value; GetVitals replaces it with pixels.
	 */
	float heightPx=HEIGHT;
	float widthPx=WIDTH;
	
	int useSpeakerphone=0;
	int foreColor=Color.WHITE;
	int backColor=Util.BACKCOLOR;
	
	/**
	 * Same image path as WidgetMedium, but drawn into the widget_medium_background_no_icon view.
	 */
	String backgroundImageLocation="/Audio Control/medium_background.png";
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		 appContext=context;
			// One preferences read covers all widget ids in this pass.
			LoadPreferences();
			
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				int appWidgetId = appWidgetIds[i];
				
				// Each id gets a new RemoteViews, so nothing from the last id leaks into this one.
				GetVitals();
				SetClicks();
				
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				
				GeneralWidgetClass gw=new GeneralWidgetClass(context);
				gw.checkBackground(views, appContext,backgroundImageLocation,R.id.widget_medium_background_no_icon, R.drawable.layered_widget_bg );
				
				
				setBackColor();
				// Must precede HideVolumes, which comes later and can override it. In the reverse
				// order, every bar would be shown again.
				setAllVisible();
				
					
				// Follows the VolumeManager calls in the same pass.
				autoUpdate();
				generalWidget.HideVolumes(useSpeakerphone,views);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		 
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
	 }
	 
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Only this custom action redraws here. super.onReceive still runs for all actions and
	    // sends the standard update action to onUpdate.
	    if (intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")) {
	    	appContext=context;
			LoadPreferences();
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
			// Ids for this provider class only. An empty array means nothing is drawn.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext, getClass()));
			
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				int appWidgetId = appWidgetIds[i];
				
				GetVitals();
				SetClicks();
				
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				GeneralWidgetClass gw=new GeneralWidgetClass(context);
				gw.checkBackground(views, appContext,backgroundImageLocation, R.id.widget_medium_background_no_icon,R.drawable.layered_widget_bg );
				
				setBackColor();
				setAllVisible();
				
					
				autoUpdate();
				generalWidget.HideVolumes(useSpeakerphone,views);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
	    }
	    super.onReceive(context, intent);
	}

	private void LoadPreferences()
	{
		generalWidget=new GeneralWidgetClass(appContext); 	
	
		SharedPreferences settings = appContext.getSharedPreferences("key", Context.MODE_PRIVATE); 
		foreColor = settings.getInt("colorKey", foreColor);
		backColor = settings.getInt("colorKeyBack", backColor);
		// Uses 1 when the key is unset. HideVolumes reads this value later.
		useSpeakerphone =settings.getInt("speakerphoneOnOff", 1);
	}
	
	private void GetVitals()
	{
		views=new RemoteViews(appContext.getPackageName(), R.layout.widget_layout_medium_no_icon);
		Resources r = appContext.getResources();
		heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		// At density 3.0, HEIGHT 16 gives 48.0f px and WIDTH 120 gives 360.0f px.
		widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}
	
	private void SetClicks()
	{
		Intent configIntent0 = new Intent(appContext, VolumeMasterActivity.class);
		
		// Request code 0 is shared by both clicks. The intents name different activities, so
		// FLAG_UPDATE_CURRENT keeps them apart.
		PendingIntent configPendingIntent0 = PendingIntent.getActivity(appContext, 0, configIntent0, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_main, configPendingIntent0);
		
		Intent configIntent1 = new Intent(appContext, LoadProfileFromOther.class);
		configIntent1.putExtra("callingFromWidget", "widget");
		// LoadProfileFromOther receives ACTION_APPWIDGET_UPDATE as the action and
		// "callingFromWidget" as an extra.
		configIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent configPendingIntent1 = PendingIntent.getActivity(appContext, 0, configIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_profile, configPendingIntent1);
	}
	
	private void setBackColor()
	{

		// Built from heightPx and widthPx, as the bars are. The same bitmap fills all seven
		// backgrounds.
		Bitmap bitMap = generalWidget.setMap((int)heightPx, (int)widthPx, backColor);	
			
		views.setImageViewBitmap(R.id.bg_iv1medNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv2medNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv3medNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv4medNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv5medNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv6medNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv7medNoIcon, bitMap);	
	}
	
	private void setAllVisible()
	{//sets every thing visible
		views.setViewVisibility(R.id.iv1medNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv2medNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv3medNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv4medNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv5medNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv6medNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv7medNoIcon, View.VISIBLE);	
	}
	
	private void autoUpdate()
	{//updates widget
		// doMath is given widthPx because these bars run horizontally. The system value also
		// drives the ringer view iv2.
		int var=generalWidget.doMath(Util.system_volume,Util.MAX_SYSTEM,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx,foreColor,R.id.iv1medNoIcon);
		generalWidget.SetRingerForHorizontal(var,views,heightPx,widthPx,foreColor,R.id.iv2medNoIcon);
		
		var=generalWidget.doMath(Util.notification_volume,Util.MAX_NOTIFICATION,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx,foreColor,R.id.iv3medNoIcon);
		
		var=generalWidget.doMath(Util.media_volume,Util.MAX_MEDIA,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx,foreColor,R.id.iv4medNoIcon);
		
		var=generalWidget.doMath(Util.alarm_volume,Util.MAX_ALARM,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx,foreColor,R.id.iv5medNoIcon);
		
		var=generalWidget.doMath(Util.incall_volume,Util.MAX_INCALL,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx,foreColor,R.id.iv6medNoIcon);
		
		// Scaled with MAX_INCALL, the same maximum as the in-call bar above.
		var=generalWidget.doMath(Util.speakerphone_volume,Util.MAX_INCALL,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx,foreColor,R.id.iv7medNoIcon);
		
	}
}
