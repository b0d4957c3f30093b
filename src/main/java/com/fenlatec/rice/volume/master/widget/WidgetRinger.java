/*
 * One-tap ringer widget: a tap broadcasts RINGER_UPDATE back to this provider. The provider
 * advances the ringer mode once, then redraws every placed widget with the background, the click
 * intent and an icon for the new mode. State lives in fields assigned at the top of onReceive, so
 * setRingerMode, setRingerImage and setOnClickEvents may only run after context, remoteViews and
 * audioManager are set.
 */
package com.fenlatec.rice.volume.master.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.R;

public class WidgetRinger extends AppWidgetProvider {

	String backgroundImageLocation = "/Audio Control/ringer_widget_background.png";
	
	Context context;
	/**
	 * One RemoteViews is reused for all widgets in a pass, since every widget shows the same
	 * global ringer mode.
	 */
	RemoteViews remoteViews;
	AudioManager audioManager;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout_ringer);

		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		final String action = intent.getAction().toString();

		int appWidgetId;

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this.context);
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(this.context, getClass()));

		// advance the ringer mode once per tap, not once per placed widget
		if (appWidgetIds.length > 0
				&& action.equals("com.example.Audio.Control.RINGER_UPDATE")) {
			setRingerMode();
		}

		for (int i = 0; i < appWidgetIds.length; i++) {
			appWidgetId = appWidgetIds[i];

			GeneralWidgetClass gw = new GeneralWidgetClass(context);
			gw.checkBackground(remoteViews, this.context,
					backgroundImageLocation, R.id.iv_ringer_background,
					R.drawable.layered_widget_ringer_bg);

			setOnClickEvents();
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
		
	}

	/**
	 * Cycles silent to vibrate to normal and back to silent; any other mode value is left
	 * unchanged.
	 */
	private void setRingerMode() {
		int ringerMode = audioManager.getRingerMode();
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		}

	}

	/**
	 * Decodes a fresh bitmap on each call and embeds it in the RemoteViews; an unrecognised mode
	 * leaves the previous image.
	 */
	private void setRingerImage() {
		int ringerMode = audioManager.getRingerMode();
		Bitmap bitmap_silent;
		Bitmap bitmap_vibrate;
		Bitmap bitmap_normal;

		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			bitmap_silent  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ringer_silent);
			remoteViews.setImageViewBitmap(R.id.iv_current_mode, bitmap_silent);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			bitmap_vibrate  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ringer_vibrate);
			remoteViews.setImageViewBitmap(R.id.iv_current_mode, bitmap_vibrate);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			bitmap_normal  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ringer_normal);
			remoteViews.setImageViewBitmap(R.id.iv_current_mode, bitmap_normal);
			break;
		}
	}

	private void setOnClickEvents() {

		Intent i = new Intent(context, WidgetRinger.class);
		i.setAction("com.example.Audio.Control.RINGER_UPDATE");
		// Request code 0 and the same action for every widget mean all widgets share one
		// PendingIntent; no widget id is needed because the ringer mode is global.
		PendingIntent p = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.iv_current_mode, p);

		// The icon is set here so each redraw shows the mode read after any change made earlier in
		// onReceive.
		setRingerImage();

	}

}
