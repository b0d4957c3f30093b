package com.fenlatec.rice.volume.master.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

/**
 * Draws the profiles widget "appWidgetId" as one row per saved profile when "reCreate" is set. A
 * tap on a row starts this service with the row's name in "whichButtonWasPressed", which applies
 * that profile.
 */
public class WidgetServiceProfiles extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		String pressed = intent.getStringExtra("whichButtonWasPressed");
		// loadProfile sends the profile broadcast, on which WidgetProfiles redraws every widget.
		if (Util.validString(pressed))
			new VolumeManager(this).loadProfile(pressed, "WidgetServiceProfiles");
		if (Util.validString(intent.getStringExtra("reCreate")))
			draw(appWidgetId, null);
		stopSelf();
		return START_NOT_STICKY;
	}

	/** One row per profile, leaveOut excepted. */
	void draw(int appWidgetId, String leaveOut) {
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.widget_layout_profiles);
		v.removeAllViews(R.id.ll_profiles);
		DBAdapter db = new DBAdapter(this);
		db.open();
		Cursor c = db.getAllProfileNames();
		int row = 0;
		while (c.moveToNext()) {
			String name = c.getString(1);
			if (name.equals(leaveOut))
				continue;
			RemoteViews item = new RemoteViews(getPackageName(), R.layout.widget_profiles_item);
			item.setTextViewText(R.id.txt_profile_item, name);
			Intent i = new Intent(this, WidgetServiceProfiles.class);
			i.putExtra("appWidgetId", appWidgetId);
			i.putExtra("reCreate", "");
			i.putExtra("whichButtonWasPressed", name);
			// A request code per widget and row keeps the rows' PendingIntents apart.
			item.setOnClickPendingIntent(R.id.txt_profile_item, PendingIntent.getService(this, appWidgetId * 1000 + row++, i,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			v.addView(R.id.ll_profiles, item);
		}
		c.close();
		db.close();
		AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, v);
	}
}
