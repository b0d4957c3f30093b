package com.fenlatec.rice.volume.master.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The micro widget, set up by MicroWidgetSetup. WidgetServiceMicro draws each instance, on an
 * update and on the "something changed" broadcast.
 */
public class WidgetMicro extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++)
			context.startService(new Intent(context, WidgetServiceMicro.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.example.volumecontrol.MANUAL_UPDATE".equals(intent.getAction())) {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			onUpdate(context, m, m.getAppWidgetIds(new ComponentName(context, getClass())));
		}
		super.onReceive(context, intent);
	}
}
