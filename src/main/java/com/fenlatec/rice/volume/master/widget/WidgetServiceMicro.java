/*
 * Service started for a small widget that draws seven horizontal volume bars, sets what a tap on
 * the widget opens, then stops itself. onStartCommand reads the widget id and converts the bar
 * height and width from dp to pixels. It then loads colours and the widget's tap target from
 * preferences and refreshes the static current and maximum volumes in Util through VolumeManager.
 * autoUpdate then reads those values, builds one RemoteViews and hands each volume pair to
 * GeneralWidgetClass for sizing.
 */
package com.fenlatec.rice.volume.master.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;

public class WidgetServiceMicro extends Service {
	/**
	 * Bar height and width; onStartCommand replaces these literals with pixel equivalents, e.g. 8
	 * and 70 pixels at a display density of 2.
	 */
	float H = 4f, W = 35f;

	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Static, so it is shared by all instances of the service; LoadPreferences rewrites it on
	 * every start.
	 */
	static String widget_pref;

	int useSpeakerphone = 0;
	int foreColor = Color.WHITE;
	int backColor = Util.BACKCOLOR;

	GeneralWidgetClass generalWidget;
	String backgroundImageLocation = "/Audio Control/micro_port_background.png";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		generalWidget = new GeneralWidgetClass(this);

		// Without extras the id stays INVALID_APPWIDGET_ID, and the preference keys are built from
		// that value.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Resources r = getResources();
		H = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f,
				r.getDisplayMetrics());
		W = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f,
				r.getDisplayMetrics());

		LoadPreferences();

		// Must run before autoUpdate, which reads the volumes from Util's static fields.
		VolumeManager.SetStaticMaxVolumes(getApplicationContext());
		VolumeManager.SetStaticCurrentVolumes(getApplicationContext());

		autoUpdate();
		stopSelf();
		return Service.START_STICKY;

	}

	private void autoUpdate() {
		RemoteViews v = new RemoteViews(getPackageName(),
				R.layout.widget_layout_micro);

		// Removes every occurrence of the widget id from the stored value to get the target name;
		// e.g. id 12 with stored 12quick gives quick. A value matching no branch sets no click
		// intent.
		String selection = widget_pref.replace(mAppWidgetId + "", "");

		if (selection.equals("main")) {
			Intent intent = new Intent(getApplicationContext(),
					VolumeMasterActivity.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			// Each target adds its own offset to the widget id as request code, and
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), mAppWidgetId + 3044, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("profile")) {
			Intent intent = new Intent(getApplicationContext(),
					LoadProfileFromOther.class);
			intent.putExtra("callingFromWidget", "widget");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), mAppWidgetId + 3045, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);
		} else if (selection.equals("quick")) {
			Intent intent = new Intent(getApplicationContext(),
					QuickSchedule.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), mAppWidgetId + 3049, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);

		} else if (selection.equals("exception")) {
			Intent intent = new Intent(getApplicationContext(),
					Exceptions.class);
			intent.putExtra("fromWidget", "yep");
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), mAppWidgetId + 3050, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			v.setOnClickPendingIntent(R.id.widget_container, pi);

		}

		GeneralWidgetClass gw = new GeneralWidgetClass(getApplicationContext());
		gw.checkBackground(v, getApplicationContext(), backgroundImageLocation,
				R.id.widget_micro_background, R.drawable.layered_widget_bg);
					
		// Background bitmaps and visibility are reset before sizing so that HideVolumes, called
		// last, decides which bars stay shown.
		setBackColor(v);
		setAllVisible(v);

		// doMath takes the current volume, its maximum and the pixel width; the ringer bar below
		// reuses the result computed from the system volume.
		int math = generalWidget.doMath(Util.system_volume, Util.MAX_SYSTEM, W);
		generalWidget.SetHorizontalWidgetSizes(math, v, H, W, foreColor,
				R.id.iv1micro);

		generalWidget.SetRingerForHorizontal(math, v, H, W, foreColor,
				R.id.iv2micro);

		math = generalWidget.doMath(Util.notification_volume,
				Util.MAX_NOTIFICATION, W);
		generalWidget.SetHorizontalWidgetSizes(math, v, H, W, foreColor,
				R.id.iv3micro);

		math = generalWidget.doMath(Util.media_volume, Util.MAX_MEDIA, W);
		generalWidget.SetHorizontalWidgetSizes(math, v, H, W, foreColor,
				R.id.iv4micro);

		math = generalWidget.doMath(Util.alarm_volume, Util.MAX_ALARM, W);
		generalWidget.SetHorizontalWidgetSizes(math, v, H, W, foreColor,
				R.id.iv5micro);

		math = generalWidget.doMath(Util.incall_volume, Util.MAX_INCALL, W);
		generalWidget.SetHorizontalWidgetSizes(math, v, H, W, foreColor,
				R.id.iv6micro);

		// The speakerphone bar is scaled against the in-call maximum.
		math = generalWidget.doMath(Util.speakerphone_volume, Util.MAX_INCALL,
				W);
		generalWidget.SetHorizontalWidgetSizes(math, v, H, W, foreColor,
				R.id.iv7micro);

		// Runs after setAllVisible, so its visibility choice, driven by useSpeakerphone, overrides
		// the all-visible state.
		generalWidget.HideVolumes(useSpeakerphone, v);

		// Instruct the widget manager to update the widget
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		appWidgetManager.updateAppWidget(mAppWidgetId, v);
	}

	private void setAllVisible(RemoteViews v) {
		v.setViewVisibility(R.id.system_container, View.VISIBLE);
		v.setViewVisibility(R.id.ringer_container, View.VISIBLE);


		v.setViewVisibility(R.id.iv1micro, View.VISIBLE);
		v.setViewVisibility(R.id.iv2micro, View.VISIBLE);

		v.setViewVisibility(R.id.iv3micro, View.VISIBLE);
		v.setViewVisibility(R.id.iv4micro, View.VISIBLE);
		v.setViewVisibility(R.id.iv5micro, View.VISIBLE);
		v.setViewVisibility(R.id.iv6micro, View.VISIBLE);
		v.setViewVisibility(R.id.iv7micro, View.VISIBLE);
	}

	private void setBackColor(RemoteViews v) {

		// One bitmap in the background colour, at the pixel bar size truncated to int, is shared
		// by all seven background views.
		Bitmap resizedBitmap = generalWidget.setMap((int) H, (int) W, backColor);
		
		v.setImageViewBitmap(R.id.bg_iv1micro, resizedBitmap);

		v.setImageViewBitmap(R.id.bg_iv2micro, resizedBitmap);

		v.setImageViewBitmap(R.id.bg_iv3micro, resizedBitmap);

		v.setImageViewBitmap(R.id.bg_iv4micro, resizedBitmap);

		v.setImageViewBitmap(R.id.bg_iv5micro, resizedBitmap);

		v.setImageViewBitmap(R.id.bg_iv6micro, resizedBitmap);

		v.setImageViewBitmap(R.id.bg_iv7micro, resizedBitmap);

	}

	/**
	 * Reads the same preferences file as the other widgets; speakerphone defaults to 1 when unset,
	 * while the colours keep their current field values as defaults.
	 */
	public void LoadPreferences() {
		SharedPreferences sp = getSharedPreferences("key", 0);
		widget_pref = sp.getString(
				mAppWidgetId + "widget_micro_preference", "");
		foreColor = sp.getInt("colorKey", foreColor);
		backColor = sp.getInt("colorKeyBack", backColor);
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
	}

}
