/*
 * Handles car-dock enter and exit broadcasts. On entering it saves the current volumes and loads
 * the profile chosen for car dock, and on leaving it restores the saved volumes. Nothing happens
 * unless "carDockKey" is on and "carDockDocked" names a non-empty profile. Both steps use the
 * "carDock_" prefix so they read and write the same saved set.
 */
package com.fenlatec.rice.volume.master.dock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class CarDockReceiver extends BroadcastReceiver
{
	String _profile = "";
	boolean _isCarDockSettingActive = false;
	int systemVolume = 0, ringerVolume = 0, notificationVolume = 0, mediaVolume = 0, 
	alarmVolume = 0, incallVolume = 0, speakerphoneVolume = 0;
	int ringerSetting = 0, callVibrateSetting = 0, notificationVibrateSetting = 0;
	
	AudioManager am;
	Context c;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction(); 
		c = context;
		
		// LoadPreferences reads through c, so c must be assigned just before this call.
		LoadPreferences();
		
		if (_isCarDockSettingActive && _profile != null && _profile.length() > 0)
		{
			VolumeManager vm = new VolumeManager(context);
			am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			if (action.equals(Util.ENTER_CAR_MODE)) 
			{
				vm.SaveShortTermVolumes("carDock_");
				vm.loadProfile(_profile, "CarDockReceiver");
			}
			else if (action.equals(Util.EXIT_CAR_MODE))
			{
				vm.LoadShortTermVolumes("carDock_");
			}
		}
	}

	public void LoadPreferences()
	{
		SharedPreferences preferences = c.getSharedPreferences("key", Context.MODE_PRIVATE);
		_profile = preferences.getString("carDockDocked", "");
		_isCarDockSettingActive = preferences.getBoolean("carDockKey", false);	
	}

}
