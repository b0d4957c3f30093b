package com.fenlatec.rice.volume.master.widget;

import android.content.Context;

import com.fenlatec.rice.volume.master.VolumeManager;

/**
 * Redraws every placed widget: the bar, micro, ringer and profile toggle widgets take the
 * "something changed" broadcast, the profiles widget its own.
 */
public class UpdateWidgets
{
	private static UpdateWidgets instance;
	private Context context;
	
	public static UpdateWidgets getInstance(Context context)
	{
		if (instance == null)
			instance = new UpdateWidgets();
		instance.context = context.getApplicationContext();
		return instance;
	}
	
	public void forceUpdate()
	{
		VolumeManager.sendChangedSomethingIntent(context);
		VolumeManager.sendChangedSomethingProfileIntent(context);
	}
}
