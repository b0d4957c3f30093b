/*
 * Draws a landscape widget of seven vertical volume bars and pushes it to every placed instance of
 * this provider. The same redraw runs on a system update and on a custom manual-update broadcast.
 * LoadPreferences runs once per pass and reads the colors and the speakerphone setting. For each
 * widget id, GetVitals builds a fresh RemoteViews and pixel sizes, SetClicks wires two tap
 * targets, and the background, the bar backgrounds, the visibility and the bar lengths are written
 * in order. Every step reads or writes the shared instance fields, so the call order matters.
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

public class WidgetMedLandNoIcon extends AppWidgetProvider {

	/**
	 * Rebuilt by GetVitals for each widget id. Every setter in this class writes into it, and
	 * updateAppWidget pushes it, so no method may touch it before GetVitals runs.
	 */
	RemoteViews views;
	Context appContext;
	/**
	 * Created in LoadPreferences. setBackColor, autoUpdate and HideVolumes all depend on it, so
	 * LoadPreferences must run before any of them.
	 */
	GeneralWidgetClass generalWidget;
	
	/**
	 * Bar size in dp. GetVitals converts these to heightPx and widthPx, which the bars and
	 * setBackColor use.
	 */
	float HEIGHT=60;
	float WIDTH=10;
	/**
	 * Holds the dp value only until GetVitals overwrites both fields with pixels.
	 */
	float heightPx=HEIGHT;
	float widthPx=WIDTH;

	int useSpeakerphone=0;
	int foreColor=Color.WHITE;
	int backColor=Util.BACKCOLOR;
	
	/**
	 * Path handed to checkBackground, along with the target view id and a drawable resource.
	 */
	String backgroundImageLocation="/Audio Control/medium_land_background_no_icon.png";
	
	/**
	 * Static, so every instance of this provider sees the value last written by LoadPreferences.
	 */
	static int SDK_VERSION;
	
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		 
		 appContext=context;
			// Loaded once before the loop, so all widget ids in one pass get the same colors and
			// speakerphone setting.
			LoadPreferences();
			
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				
				int appWidgetId = appWidgetIds[i];
				
				// A new RemoteViews each pass means no state from the previous widget id carries
				// over, and the whole layout is written again every time.
				GetVitals();
				SetClicks(); 
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				GeneralWidgetClass gw=new GeneralWidgetClass(context);
				gw.checkBackground(views, appContext,backgroundImageLocation,R.id.medium_land_background_no_icon ,R.drawable.layered_widget_bg);
				
				setBackColor();
				// Must come before HideVolumes. HideVolumes runs later and can override these
				// visibility settings; in the other order, every bar would be shown again.
				setAllVisible();
				
					
				// Runs after the VolumeManager calls above in the same pass.
				autoUpdate();
				
				generalWidget.HideVolumes(useSpeakerphone,views);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		 
		 // Called after all ids have been pushed.
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
	 }
	 
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Only this custom action triggers the redraw here. Any other action goes only to
	    // super.onReceive, which dispatches the standard update action to onUpdate.
	    if (intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")) {
	    	appContext=context;
			LoadPreferences();
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
			// Looks up the ids that belong to this provider class. If none are placed, the array
			// is empty and nothing is pushed.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext, getClass()));
			
			for (int i = 0; i < appWidgetIds.length; i++)
			{
				
				int appWidgetId = appWidgetIds[i];
				
				GetVitals();
				SetClicks(); 
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				GeneralWidgetClass gw=new GeneralWidgetClass(context);
				gw.checkBackground(views, appContext,backgroundImageLocation,R.id.medium_land_background_no_icon ,R.drawable.layered_widget_bg);
				
				setBackColor();
				setAllVisible();
				
				autoUpdate();
				
				generalWidget.HideVolumes(useSpeakerphone,views);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
	    }
	    // Runs for every action, including after the manual redraw above.
	    super.onReceive(context, intent);
	}


	private void LoadPreferences()
	{
		generalWidget=new GeneralWidgetClass(appContext); 	
		SDK_VERSION=android.os.Build.VERSION.SDK_INT;
	
		SharedPreferences settings = appContext.getSharedPreferences("key", Context.MODE_PRIVATE); 
		foreColor = settings.getInt("colorKey", foreColor);
		backColor = settings.getInt("colorKeyBack", backColor);
		// Falls back to 1 when the key is missing. The field's initial 0 is always overwritten
		// before HideVolumes reads it.
		useSpeakerphone =settings.getInt("speakerphoneOnOff", 1);
	}
	
	private void GetVitals()
	{
		views=new RemoteViews(appContext.getPackageName(), R.layout.widget_layout_med_land_no_icon);
		Resources r = appContext.getResources();
		// Uses the screen density. At density 2.0, HEIGHT 60 gives 120.0f and WIDTH 10 gives
		// 20.0f.
		heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}
	
	private void SetClicks()
	{
		
		Intent configIntent0 = new Intent(appContext, VolumeMasterActivity.class);
		
		// Both PendingIntents use request code 0, but their intents name different activities, so
		// FLAG_UPDATE_CURRENT does not merge them.
		PendingIntent configPendingIntent0 = PendingIntent.getActivity(appContext, 0, configIntent0, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_main, configPendingIntent0);
		
		Intent configIntent1 = new Intent(appContext, LoadProfileFromOther.class);
		configIntent1.putExtra("callingFromWidget", "widget");
		// LoadProfileFromOther receives the ACTION_APPWIDGET_UPDATE action and the
		// "callingFromWidget" extra from this intent.
		configIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent configPendingIntent1 = PendingIntent.getActivity(appContext, 0, configIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_profile, configPendingIntent1);
	}
	
	private void setBackColor()
	{

		// One bitmap in backColor, sized from heightPx and widthPx as the bars are, is shared by all
		// seven background views.
		Bitmap bitMap = generalWidget.setMap((int)heightPx, (int)widthPx, backColor);
		
		views.setImageViewBitmap(R.id.bg_iv1mlNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv2mlNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv3mlNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv4mlNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv5mlNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv6mlNoIcon, bitMap);
		views.setImageViewBitmap(R.id.bg_iv7mlNoIcon, bitMap);
	}
	
	private void setAllVisible()
	{//sets every thing visible
		views.setViewVisibility(R.id.iv1mlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv2mlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv3mlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv4mlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv5mlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv6mlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv7mlNoIcon, View.VISIBLE);
	}
	

	private void autoUpdate()
	{//updates widget
		// The bars here are vertical, so doMath is given heightPx as the length. The system value
		// drives both iv1 and the ringer view iv2.
		int var=generalWidget.doMath(Util.system_volume,Util.MAX_SYSTEM,heightPx);
		generalWidget.SetVerticalWidgetSize(var,views,heightPx,widthPx,foreColor,R.id.iv1mlNoIcon);
		generalWidget.SetRingerForVertical(var,views,heightPx,widthPx,foreColor,R.id.iv2mlNoIcon);
		
		var=generalWidget.doMath(Util.notification_volume,Util.MAX_NOTIFICATION,heightPx);
		generalWidget.SetVerticalWidgetSize(var,views,heightPx,widthPx,foreColor,R.id.iv3mlNoIcon);
		
		var=generalWidget.doMath(Util.media_volume,Util.MAX_MEDIA,heightPx);
		generalWidget.SetVerticalWidgetSize(var,views,heightPx,widthPx,foreColor,R.id.iv4mlNoIcon);
		
		var=generalWidget.doMath(Util.alarm_volume,Util.MAX_ALARM,heightPx);
		generalWidget.SetVerticalWidgetSize(var,views,heightPx,widthPx,foreColor,R.id.iv5mlNoIcon);
		
		var=generalWidget.doMath(Util.incall_volume,Util.MAX_INCALL,heightPx);
		generalWidget.SetVerticalWidgetSize(var,views,heightPx,widthPx,foreColor,R.id.iv6mlNoIcon);
		
		// The speakerphone bar is scaled against MAX_INCALL, the same maximum as the in-call bar.
		var=generalWidget.doMath(Util.speakerphone_volume,Util.MAX_INCALL,heightPx);
		generalWidget.SetVerticalWidgetSize(var,views,heightPx,widthPx,foreColor,R.id.iv7mlNoIcon);
	}
}
