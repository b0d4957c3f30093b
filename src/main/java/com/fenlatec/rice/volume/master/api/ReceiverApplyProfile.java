/*
 * Applies a stored audio profile when the apply action arrives with an "id" extra, handing the
 * lookup and applying to VolumeManager.LoadProfileByID.
 */
package com.fenlatec.rice.volume.master.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class ReceiverApplyProfile extends BroadcastReceiver 
{
	String action = "com.example.dev.volume.master.APPLY_AUDIO_PROFILE";
	
	@Override
	public void onReceive(final Context context, Intent intent) 
	{
		Bundle b = intent.getExtras();
		
		// Broadcasts without extras are dropped before the action is even compared, so a request
		// must carry at least the id.
		if (b != null)
		{
			if (intent.getAction().equals(action))
			{
				// Any exception while creating the manager or loading the profile is caught and
				// only logged.
				try
				{
					final String id = b.getString("id");
					final VolumeManager vm = new VolumeManager(context);
					
					vm.LoadProfileByID(context, id, "ReceiverApplyProfile");
				}
				catch (final Exception e) 
				{
					Util.log("failed attempt to apply profile from external source");
				}
			}
		}
	}
}
