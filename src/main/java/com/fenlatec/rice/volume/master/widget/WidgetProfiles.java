/*
 * Widget provider that hands all drawing to services. Each update, or a manual refresh broadcast,
 * starts WidgetServiceProfiles once per placed widget with a recreate flag. A profile-deleted
 * broadcast starts WidgetServiceProfilesRebuild for each widget with the removed profile's name.
 */
package com.fenlatec.rice.volume.master.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class WidgetProfiles extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context) ;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// create all the widgets currently visible on the homescreen
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Ids equal to INVALID_APPWIDGET_ID are skipped. The extras are what WidgetServiceProfiles
	 * receives, with an empty button name since no button was pressed.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			Intent service_intent = new Intent(context,
					WidgetServiceProfiles.class);
			service_intent.putExtra("reCreate", "something");
			service_intent.putExtra("appWidgetId", appWidgetId);

			service_intent.putExtra("whichButtonWasPressed", "");
			context.startService(service_intent);

		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals("com.example.volume.master.PROFILE_DELETED")) {
			// Without extras the deleted-profile broadcast does nothing, as no name can be
			// forwarded.
			if (intent.getExtras() != null) {
				String profileName = intent.getExtras().getString("profileName");

				AppWidgetManager aManager = AppWidgetManager
						.getInstance(context);

				int[] arr = aManager.getAppWidgetIds(new ComponentName(context,
						WidgetProfiles.class));
				for (int i = 0; i < arr.length; i++) {
					Intent rebuild_intent = new Intent(context,
							WidgetServiceProfilesRebuild.class);
					rebuild_intent.putExtra("appWidgetId", arr[i]);
					rebuild_intent.putExtra("profileName", profileName);
					context.startService(rebuild_intent);
				}
			}
		} else if (action.equals("com.example.MANUAL_PROFILE_UPDATE")) {

			// Same service start as updateAppWidget, repeated for every placed widget of this
			// provider.
			AppWidgetManager aManager = AppWidgetManager.getInstance(context);

			int[] arr = aManager.getAppWidgetIds(new ComponentName(context,
					WidgetProfiles.class));
			for (int i = 0; i < arr.length; i++) {
				Intent update_intent = new Intent(context,
						WidgetServiceProfiles.class);
				update_intent.putExtra("reCreate", "something");
				update_intent.putExtra("appWidgetId", arr[i]);

				update_intent.putExtra("whichButtonWasPressed", "");
				context.startService(update_intent);
			}
		}
		// The base class still dispatches standard widget broadcasts, such as updates, to
		// onUpdate.
		super.onReceive(context, intent);
	}

}
