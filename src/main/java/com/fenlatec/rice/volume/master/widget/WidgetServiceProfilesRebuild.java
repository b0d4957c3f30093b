package com.fenlatec.rice.volume.master.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

/**
 * Redraws the profiles widget "appWidgetId" after the profile "profileName" was deleted.
 */
public class WidgetServiceProfilesRebuild extends WidgetServiceProfiles {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		draw(intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID), intent.getStringExtra("profileName"));
		stopSelf();
		return START_NOT_STICKY;
	}
}
