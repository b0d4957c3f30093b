/*
 * Draws a home-screen widget of seven horizontal volume bars and rebuilds it for every placed
 * instance, either on a normal widget update or on a broadcast carrying the manual-update action.
 * Both paths run the same steps in the same order. LoadPreferences reads the colors and the
 * speakerphone setting, and GetVitals builds a fresh RemoteViews and the bar sizes in pixels. Then
 * clicks, volume levels, background, visibility and bar widths are written into those views, and
 * updateAppWidget pushes them. The helpers share the fields context, views and generalWidget, so
 * each one needs LoadPreferences and GetVitals to have run first.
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

public class WidgetSmallNoIcon extends AppWidgetProvider {

	/**
	 * Bar thickness and length in dp; GetVitals converts them to pixels, so at a density of 2.0
	 * the WIDTH of 56 becomes 112 pixels.
	 */
	float HEIGHT = 8;
	float WIDTH = 56;

	/**
	 * These hold dp values until GetVitals overwrites them with pixel values.
	 */
	float pixelHeight = HEIGHT;
	float pixelWidth = WIDTH;

	/**
	 * LoadPreferences replaces this value with the stored one, or with 1 when nothing is stored.
	 */
	int useSpeakerphone = 0;
	int foreColor = Color.WHITE;
	int backColor = Util.BACKCOLOR;
	String backgroundImageLocation = "/Audio Control/small_port_background_no_icon.png";

	Context context;
	RemoteViews views;
	GeneralWidgetClass generalWidget;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		this.context = context;
		
		LoadPreferences();

		// rebuild every instance of this widget
		for(int i = 0; i < appWidgetIds.length; ++i) 
		{
			int appWidgetId = appWidgetIds[i];

			// Runs inside the loop, so each widget ID starts from a new RemoteViews rather than
			// one already changed for the previous ID.
			GetVitals();

			SetClicks();

			// Called before autoUpdate, which reads the volume and maximum values from Util.
			VolumeManager.SetStaticMaxVolumes(context);

			VolumeManager.SetStaticCurrentVolumes(context);
			
			GeneralWidgetClass gw = new GeneralWidgetClass(context);
			// The image path and the fallback drawable layered_widget_bg are both handed to
			// checkBackground for the background view.
			gw.checkBackground(views, this.context, backgroundImageLocation, R.id.widget_small_background_no_icon, R.drawable.layered_widget_bg);

			setBackColor();

			// All seven bars are made visible first, so HideVolumes, which runs last, decides the
			// final visibility from useSpeakerphone.
			setAllVisible();

			autoUpdate();

			generalWidget.HideVolumes(useSpeakerphone, views);

			appWidgetManager.updateAppWidget(appWidgetId, views);

		}
		// The base implementation is called only after every instance has been pushed.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the manual-update action triggers a redraw here; every other action goes straight
		// to the superclass, which routes standard widget broadcasts such as updates to onUpdate.
		if(intent.getAction().toString().equals("com.example.volumecontrol.MANUAL_UPDATE")) {
			this.context = context;
			
			LoadPreferences();

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context); 
			ComponentName thisWidget = new ComponentName(this.context, getClass());
			// This broadcast carries no widget IDs, so every instance of this provider is looked
			// up.
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			for(int i = 0; i < appWidgetIds.length; ++i) 
			{
				int appWidgetId = appWidgetIds[i];

				GetVitals();

				SetClicks();

				VolumeManager.SetStaticMaxVolumes(context);

				VolumeManager.SetStaticCurrentVolumes(context);
				
				GeneralWidgetClass gw = new GeneralWidgetClass(context);
				gw.checkBackground(views, this.context, backgroundImageLocation, R.id.widget_small_background_no_icon, R.drawable.layered_widget_bg);

				setBackColor();
				
				setAllVisible();

				autoUpdate();

				generalWidget.HideVolumes(useSpeakerphone, views);

				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
		
		super.onReceive(context, intent);
	}

	private void LoadPreferences()
	{
		generalWidget = new GeneralWidgetClass(context);
		
		SharedPreferences sp = context.getSharedPreferences("key", Context.MODE_PRIVATE);
		// If nothing is stored, the current field value is kept.
		foreColor = sp.getInt("colorKey", foreColor);
		backColor = sp.getInt("colorKeyBack", backColor);
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
	}

	private void GetVitals()
	{
		views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_small_no_icon);

		// Convert the dp sizes of the bars to pixels
		Resources r = context.getResources();
		pixelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		pixelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
	}

	private void SetClicks()
	{
		// open app
		Intent intent = new Intent(context, VolumeMasterActivity.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Both pending intents use request code 0, but they target different activities, so
		// neither replaces the other; FLAG_UPDATE_CURRENT only refreshes the extras of a matching
		// existing one.
		PendingIntent pi1 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_main, pi1);

		// load a profile
		Intent profileIntent = new Intent(context, LoadProfileFromOther.class);
		// Marks the launch as coming from the widget for LoadProfileFromOther.
		profileIntent.putExtra("callingFromWidget", "widget");
		profileIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		PendingIntent pi2 = PendingIntent.getActivity(context, 0, profileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_touch_profile, pi2);
	}

	// set the background bitmap behind each bar
	private void setBackColor() 
	{
		// One bitmap serves all seven bars. It is sized from the pixel sizes, as the bars are.
		Bitmap resizedBitmap = generalWidget.setMap((int) pixelHeight, (int) pixelWidth, backColor);

		views.setImageViewBitmap(R.id.bg_iv1smlNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv2smlNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv3smlNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv4smlNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv5smlNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv6smlNoIcon, resizedBitmap);
		views.setImageViewBitmap(R.id.bg_iv7smlNoIcon, resizedBitmap);
	}

	private void setAllVisible() 
	{
		views.setViewVisibility(R.id.iv1smlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv2smlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv3smlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv4smlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv5smlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv6smlNoIcon, View.VISIBLE);
		views.setViewVisibility(R.id.iv7smlNoIcon, View.VISIBLE);
	}

	private void autoUpdate() 
	{
		// doMath scales a volume against its maximum into a bar length based on pixelWidth; the
		// system result is reused for two views, a plain bar and a ringer bar.
		int math = generalWidget.doMath(Util.system_volume, Util.MAX_SYSTEM, pixelWidth);
		generalWidget.SetHorizontalWidgetSizes(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv1smlNoIcon);
		generalWidget.SetRingerForHorizontal(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv2smlNoIcon);

		math = generalWidget.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, pixelWidth);
		generalWidget.SetHorizontalWidgetSizes(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv3smlNoIcon);

		math = generalWidget.doMath(Util.media_volume, Util.MAX_MEDIA, pixelWidth);
		generalWidget.SetHorizontalWidgetSizes(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv4smlNoIcon);

		math = generalWidget.doMath(Util.alarm_volume, Util.MAX_ALARM, pixelWidth);
		generalWidget.SetHorizontalWidgetSizes(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv5smlNoIcon);

		math = generalWidget.doMath(Util.incall_volume, Util.MAX_INCALL, pixelWidth);
		generalWidget.SetHorizontalWidgetSizes(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv6smlNoIcon);
		
		// The speakerphone bar is scaled against the in-call maximum, because there is no separate
		// speakerphone maximum.
		math = generalWidget.doMath(Util.speakerphone_volume, Util.MAX_INCALL, pixelWidth);
		generalWidget.SetHorizontalWidgetSizes(math, views, pixelHeight, pixelWidth, foreColor, R.id.iv7smlNoIcon);
	}
}
