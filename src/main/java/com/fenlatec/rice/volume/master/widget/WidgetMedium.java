/*
 * Draws a widget of seven horizontal volume bars and pushes it to every placed instance of this
 * provider. It redraws on a system update and on a custom manual-update broadcast. LoadPreferences
 * reads the colors and the speakerphone setting once per pass. Then, for each widget id, GetVitals
 * builds a fresh RemoteViews with pixel sizes, SetClicks wires the two tap targets, and the
 * background, bar backgrounds, visibility and bar lengths are written in that order. The methods
 * share state through instance fields, so they must run in this order.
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

public class WidgetMedium extends AppWidgetProvider {

	/**
	 * Replaced by GetVitals for each widget id and pushed at the end of each pass. SetClicks and
	 * the drawing methods write into it and need it to exist.
	 */
	RemoteViews views;
	Context appContext;
	/**
	 * Set in LoadPreferences and used by setBackColor, autoUpdate and HideVolumes.
	 */
	GeneralWidgetClass generalWidget;
	
	float HEIGHT=12;
	float WIDTH=100;
	/**
	 * These hold dp values until GetVitals converts them to pixels.
	 */
	float heightPx=HEIGHT;
	float widthPx=WIDTH;
	
	int useSpeakerphone=0;
	int foreColor=Color.WHITE;
	int backColor=Util.BACKCOLOR;
	
	/**
	 * Path passed to checkBackground together with the widget_medium_background view id.
	 */
	String backgroundImageLocation="/Audio Control/medium_background.png";
	
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		 appContext=context;
			// Read once per pass, so every widget id gets the same colors.
			LoadPreferences();
			
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				int appWidgetId = appWidgetIds[i];
				
				// A new RemoteViews each pass, so the entire layout is rewritten for each id.
				GetVitals();
				SetClicks();
				
				 
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				
				GeneralWidgetClass gw=new GeneralWidgetClass(context);
				gw.checkBackground(views, appContext,backgroundImageLocation,R.id.widget_medium_background ,R.drawable.layered_widget_bg);
				
				setBackColor();
				// Placed before HideVolumes, which runs later and can override it; swapping the
				// two would show every bar again.
				setAllVisible();
				 
					
				// Runs after the VolumeManager calls earlier in the same pass.
				autoUpdate();
				generalWidget.HideVolumes(useSpeakerphone,views);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			 }
		 
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
	 }
	 
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Only this custom action redraws here. Every action, this one included, still reaches
	    // super.onReceive, which sends the standard update action to onUpdate.
	    if (intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")) {
	    	appContext=context;
			LoadPreferences();
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
			// Gets the ids placed for this provider class. With none placed the loop does not run.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext, getClass()));
			
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				int appWidgetId = appWidgetIds[i];
				
				GetVitals();
				SetClicks();
				
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				
				GeneralWidgetClass gw=new GeneralWidgetClass(context);
				gw.checkBackground(views, appContext,backgroundImageLocation,R.id.widget_medium_background,R.drawable.layered_widget_bg );
				
				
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

		//restore settings
		SharedPreferences settings = appContext.getSharedPreferences("key", Context.MODE_PRIVATE); 
		foreColor = settings.getInt("colorKey", foreColor);
		backColor = settings.getInt("colorKeyBack", backColor);
		// Defaults to 1 when the key is absent; the value is passed to HideVolumes.
		useSpeakerphone =settings.getInt("speakerphoneOnOff", 1);
	}
	
	private void GetVitals()
	{
		views=new RemoteViews(appContext.getPackageName(), R.layout.widget_layout_medium);
		Resources r = appContext.getResources();
		// At density 1.5, HEIGHT 12 becomes 18.0f px and WIDTH 100 becomes 150.0f px.
		heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}
	
	private void SetClicks()
	{
		//touch activities
		Intent configIntent0 = new Intent(appContext, VolumeMasterActivity.class);
		// Both clicks use request code 0, but the intents target different activities, so they
		// stay separate PendingIntents.
		PendingIntent configPendingIntent0 = PendingIntent.getActivity(appContext, 0, configIntent0, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_main, configPendingIntent0);
		
		Intent configIntent1 = new Intent(appContext, LoadProfileFromOther.class);
		configIntent1.putExtra("callingFromWidget", "widget");
		// Besides the extra, LoadProfileFromOther is opened with ACTION_APPWIDGET_UPDATE as the
		// intent action.
		configIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent configPendingIntent1 = PendingIntent.getActivity(appContext, 0, configIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_profile, configPendingIntent1);
	}

	private void setBackColor()
	{

		// The bitmap is sized from heightPx and widthPx, as the bars are. One bitmap serves all seven
		// backgrounds.
		Bitmap bitMap = generalWidget.setMap((int)heightPx, (int)widthPx, backColor);
			
		views.setImageViewBitmap(R.id.bg_iv1med, bitMap);
		views.setImageViewBitmap(R.id.bg_iv2med, bitMap);
		views.setImageViewBitmap(R.id.bg_iv3med, bitMap);
		views.setImageViewBitmap(R.id.bg_iv4med, bitMap);
		views.setImageViewBitmap(R.id.bg_iv5med, bitMap);
		views.setImageViewBitmap(R.id.bg_iv6med, bitMap);
		views.setImageViewBitmap(R.id.bg_iv7med, bitMap);	
	}
	
	private void setAllVisible()
	{//sets every thing visible
		views.setViewVisibility(R.id.iv1med, View.VISIBLE);
		views.setViewVisibility(R.id.iv2med, View.VISIBLE);
		views.setViewVisibility(R.id.iv3med, View.VISIBLE);
		views.setViewVisibility(R.id.iv4med, View.VISIBLE);
		views.setViewVisibility(R.id.iv5med, View.VISIBLE);
		views.setViewVisibility(R.id.iv6med, View.VISIBLE);
		views.setViewVisibility(R.id.iv7med, View.VISIBLE);	
	}

	private void autoUpdate()
	{//updates widget
		// Horizontal bars grow along the width, so doMath is given widthPx. The system value also
		// drives the ringer view iv2.
		int var=generalWidget.doMath(Util.system_volume,Util.MAX_SYSTEM,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx ,foreColor,R.id.iv1med);
		generalWidget.SetRingerForHorizontal(var,views,heightPx,widthPx,foreColor,R.id.iv2med);
		
		var=generalWidget.doMath(Util.notification_volume,Util.MAX_NOTIFICATION,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx ,foreColor,R.id.iv3med);
		
		var=generalWidget.doMath(Util.media_volume,Util.MAX_MEDIA,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx ,foreColor,R.id.iv4med);
		
		var=generalWidget.doMath(Util.alarm_volume,Util.MAX_ALARM,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx ,foreColor,R.id.iv5med);
		
		var=generalWidget.doMath(Util.incall_volume,Util.MAX_INCALL,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx ,foreColor,R.id.iv6med);
		
		// The speakerphone level is measured against MAX_INCALL.
		var=generalWidget.doMath(Util.speakerphone_volume,Util.MAX_INCALL,widthPx );
		generalWidget.SetHorizontalWidgetSizes(var,views,heightPx,widthPx ,foreColor,R.id.iv7med);		
	}
}
