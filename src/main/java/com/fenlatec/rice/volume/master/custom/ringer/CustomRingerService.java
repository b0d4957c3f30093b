/*
 * Applies the custom notification volume and forces normal ringer mode whenever the service is
 * started, first saving the prior notification volume under the same key the receiver restores
 * from.
 */
package com.fenlatec.rice.volume.master.custom.ringer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class CustomRingerService extends Service
{
	static int ringerMode= AudioManager.RINGER_MODE_VIBRATE;
	static boolean isActive = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
          Util.log("customRingerService");

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The prior ringer mode is kept only in this static field, not in preferences.
		ringerMode = am.getRingerMode();
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		Util.SavePreference(getApplicationContext(), "customRingerTempVolume", currentVolume);
		int volume = VolumeManager.GetCustomRingerVolume(getApplicationContext());

		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        	// If the service is killed, the system does not restart it for this command.
        	return START_NOT_STICKY;
    	}
}
