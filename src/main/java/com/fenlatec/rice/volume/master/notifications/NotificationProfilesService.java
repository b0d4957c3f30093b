/*
 * Handles taps on the five profile buttons of the ongoing notification, whose pending intents
 * start this service with an "id" extra from 1 to 5. It loads the profile saved for that slot, or
 * opens the setup screen if the slot is empty, then closes the notification bar and stops itself.
 */
package com.fenlatec.rice.volume.master.notifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;

import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class NotificationProfilesService extends Service
{
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		
		// get extra info from intent
		Bundle extras = intent.getExtras();
		// Stays 0 without extras, so the id check below skips all work.
		int id = 0;
		if(extras != null)
			id = extras.getInt("id");

		// valid id? load it!
		if(id > 0)
		{
			SharedPreferences sp = getSharedPreferences("notifications_key", 0);
			// For example, id 3 reads "notification_profle_3", the same key NotificationProfiles
			// reads for that button's icon.
			String profileName = sp.getString("notification_profle_" + id, "");
			LayoutInflater inflater;
			
	        if(Util.validString(profileName))
	        {
	    		// make volume manager and load profile
	    		VolumeManager vm = new VolumeManager(getApplicationContext());
	    		vm.loadProfile(profileName, "NotificationProfileService");
	    		
	    		// get inflater
	    		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
	    		// show toast that the profile was loaded
	    		new CustomToast(profileName + " " + getApplicationContext().getString(R.string.common_load_successful), getApplicationContext(), inflater, Color.GRAY, false);
	        }
	        else
	        {
	        	// profile not set, go to setup page!
	        	Intent i = new Intent(getApplicationContext(), NotificationProfileSetup.class);
	        	// Required because a service has no task to start an activity in.
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(i);
	        }
			
    		// close notification bar
    		Util.CloseNotificationBar(getApplicationContext());
		}

		// stop service
		stopSelf();
	
		// Each tap is handled once, so the system should not restart a killed service.
		return START_NOT_STICKY;
	} 
}
