/*
 * Renders the long widget variant that has no icon: seven vertical volume bars, repainted for
 * every placed copy on a system update or on the app's manual-update broadcast. Each pass loads
 * the colors and the speakerphone flag first. Then, per widget id, it builds new RemoteViews at 56
 * by 30 dp, wires the touch areas, refreshes the static volume values in Util, paints the
 * backgrounds, sets the bars and hides the unused ones before sending the result. The helper
 * methods share state through the fields, so they depend on being called in this order.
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

public class WidgetLongNoIcon extends AppWidgetProvider {
	/**
	 * Assigned at the start of each callback; the helper methods read it from here.
	 */
	Context context;
	/**
	 * Rebuilt by GetVitals for every widget id, so no widget inherits another's settings.
	 */
	RemoteViews views;
	/**
	 * Created in LoadPreferences; any helper that uses it before that call would hit a null.
	 */
	GeneralWidgetClass widgetHelper;
	
	/**
	 * Bar size in dp, taller than the icon layout's bars; GetVitals turns these into pixels.
	 */
	float HEIGHT = 56;
	float WIDTH = 30;
	
	float heightPx = 56; //Basic value, other sizes will be auto-adjusted and set in GetVitals()
	float widthPx = 30;
	
	/**
	 * LoadPreferences overwrites this, and an unset preference gives 1.
	 */
	int useSpeakerphone = 0;
	
	int foreColor = android.graphics.Color.WHITE;// Foreground color of widget seekbars
	int backColor = Util.BACKCOLOR;// Background color of widget
	/**
	 * Given to checkBackground along with the no-icon background view and a fallback drawable.
	 */
	String backgroundImageLocation = "/Audio Control/long_land_background_no_icon.png";
	
	/**
	 * An empty id array means no widget is touched; only the base call runs.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context;
		LoadPreferences();
		
		for(int i = 0; i< appWidgetIds.length;i++){
			int appWidgetId = appWidgetIds[i];
			
			// Builds the views and pixel sizes that every following step in the loop writes into
			// or reads.
			GetVitals();
			SetClicks();
			
			// Must precede autoUpdate, which reads the Util volume values refreshed here.
			VolumeManager.SetStaticMaxVolumes(context);
			VolumeManager.SetStaticCurrentVolumes(context);
			
			GeneralWidgetClass gw = new GeneralWidgetClass(context);
			gw.checkBackground(views, this.context, backgroundImageLocation, R.id.widget_long_background_no_icon, R.drawable.layered_widget_bg);
			
			setBackColor();
			setAllVisible();
			autoUpdate();
			// Placed last so the visibility chosen here overrides the blanket reset done by
			// setAllVisible.
			widgetHelper.HideVolumes(useSpeakerphone, views);
			
			// Sends the assembled views to this widget id.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Repaints on the app's own action; all other broadcasts only go through the base class.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")){
			this.context = context;
			LoadPreferences();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
			// The manager supplies every id placed for this provider class.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this.context, getClass()));
			
			for(int i = 0; i< appWidgetIds.length;i++){
				int appWidgetId = appWidgetIds[i];
				
				GetVitals();
				SetClicks();
				
				VolumeManager.SetStaticMaxVolumes(context);
				VolumeManager.SetStaticCurrentVolumes(context);
				
				GeneralWidgetClass gw = new GeneralWidgetClass(context);
				gw.checkBackground(views, this.context, backgroundImageLocation, R.id.widget_long_background_no_icon, R.drawable.layered_widget_bg);
			
				setBackColor();
				setAllVisible();
				autoUpdate();
				widgetHelper.HideVolumes(useSpeakerphone, views);
				
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		
		}
		
		// Lets AppWidgetProvider route standard widget broadcasts, which is how onUpdate gets
		// called.
		super.onReceive(context, intent);
	}
	
	
	/**
	 * Public here, unlike in the other variants. The color defaults are the current field values,
	 * and the speakerphone flag defaults to 1 when the key is missing.
	 */
	public void LoadPreferences(){
		widgetHelper = new GeneralWidgetClass(context);
		SharedPreferences sp = context.getSharedPreferences("key", 0);
		foreColor = sp.getInt("colorKey", foreColor);// Second argument is the default if the key isn't found
		backColor = sp.getInt("colorKeyBack", backColor);
		useSpeakerphone = sp.getInt("speakerphoneOnOff",1);
	}
	
	
	/**
	 * Public here. It must run before SetClicks, setBackColor and autoUpdate, which all need the
	 * views and sizes it sets.
	 */
	public void GetVitals(){		
		views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_long_no_icon);
		
		Resources r = context.getResources();
		// Density scaling: at 2.0, 56 dp gives 112 px, and 30 dp gives 60 px.
		heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}
	
	
	private void SetClicks(){
		Intent intent = new Intent(context, VolumeMasterActivity.class);
		// Request code 0 matches piProfile, but the intents name different activities, so the two
		// stay distinct; FLAG_UPDATE_CURRENT swaps in new extras on an existing match.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	views.setOnClickPendingIntent(R.id.widget_touch_main, pi);
    	
		Intent profileIntent = new Intent(context, LoadProfileFromOther.class);
		profileIntent.putExtra("callingFromWidget", "widget");
		// The action and the extra reach LoadProfileFromOther with the launch intent.
		profileIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent piProfile = PendingIntent.getActivity(context, 0, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	views.setOnClickPendingIntent(R.id.widget_touch_profile, piProfile);
	}
	
	
	private void setAllVisible(){
		// Show every volume bar; unused ones are hidden afterwards
		views.setViewVisibility(R.id.iv1lgNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv2lgNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv3lgNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv4lgNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv5lgNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv6lgNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv7lgNoIcon, View.VISIBLE);
	}
	
	/**
	 * The cast drops fractions: at density 1.33, 56 dp is about 74.5 px, so the bitmap is 74
	 * pixels high. The height goes before the width.
	 */
	private void setBackColor(){
		// Bitmap should be the same for each seekBar/progressBar in the same instance of a widget, no need to create based on the seekBars individual height/width.
		Bitmap resizedBitmap = widgetHelper.setMap((int)heightPx, (int)widthPx, backColor);	
	   
		views.setImageViewBitmap(R.id.bg_iv1lgNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv2lgNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv3lgNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv4lgNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv5lgNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv6lgNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv7lgNoIcon, resizedBitmap);
	}
	
	/**
	 * Scales each stored volume with doMath and applies it to one bar, in order from iv1lgNoIcon
	 * to iv7lgNoIcon.
	 */
	private void autoUpdate(){
		// MATH and update the seekBar/ImageViews
	    int math = widgetHelper.doMath(Util.system_volume, Util.MAX_SYSTEM, heightPx);
	    // The same system result is reused for the ringer bar below.
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv1lgNoIcon); // SYSTEM
	    widgetHelper.SetRingerForVertical(math, views, heightPx, widthPx, foreColor, R.id.iv2lgNoIcon); // SYSTEM/RINGER
	    
	    math = widgetHelper.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv3lgNoIcon); // NOTIFICATION
	    
	    math = widgetHelper.doMath(Util.media_volume, Util.MAX_MEDIA, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv4lgNoIcon); // MEDIA
	    
	    math = widgetHelper.doMath(Util.alarm_volume, Util.MAX_ALARM, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv5lgNoIcon); // ALARM
	    
	    math = widgetHelper.doMath(Util.incall_volume, Util.MAX_INCALL, heightPx);
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv6lgNoIcon); // IN-CALL
	    
	    // The speakerphone bar uses the in-call maximum as its scale.
	    math = widgetHelper.doMath(Util.speakerphone_volume, Util.MAX_INCALL, heightPx);// Speakerphone
	    widgetHelper.SetVerticalWidgetSize(math, views, heightPx, widthPx, foreColor, R.id.iv7lgNoIcon); // SPEAKERPHONE
	}


}
