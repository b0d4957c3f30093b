package com.fenlatec.rice.volume.master;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Leaves the app for the store page of a plugin that is not installed. Callers pass the
 * application context, so the activity starts in a new task.
 */
public class ContextExit
{
	public static void goChargingPlugin(Context c)
	{
		goMarket(c, "com.fenlatec.rice.charging.plugin");
	}
	
	public static void goLocationPlugin(Context c)
	{
		goMarket(c, "com.fenlatec.rice.location.plugin");
	}
	
	public static void goWifiPlugin(Context c)
	{
		goMarket(c, "com.fenlatec.rice.wifi.plugin");
	}
	
	private static void goMarket(Context c, String pkg)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}
}
