/*
 * Snapshots and restores the device's audio state. BundleVolumes packs six stream volumes, the
 * custom speakerphone and ringer volumes, the ringer mode and, below ICS, two vibrate settings
 * into a Bundle. The service takes those values as its extras, writes them back, refreshes the
 * widgets and stops itself. The keys used by both methods must match.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.widget.UpdateWidgets;

public class ExceptionRestoreService extends Service
{
	/**
	 * Passed on every restore so volume changes play no sound or vibration.
	 */
	public static final int flag = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		Util.log("ExceptionsRestoreService onStartCommand");
		
		final Bundle b = intent.getExtras();
		
        // Without extras no audio setting changes, yet the widgets still refresh and the service
        // still stops.
        if (b != null)
        {
        	// An exception at any step skips all the later ones. If the ring volume throws, for
        	// example, the system volume is already restored but the remaining streams and the
        	// mode are not.
        	try
        	{
        		AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);  
        		am.setStreamVolume(AudioManager.STREAM_SYSTEM, b.getInt("system"), flag);
        		am.setStreamVolume(AudioManager.STREAM_RING, b.getInt("ringer"), flag);
        		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, b.getInt("notification"), flag);
        		am.setStreamVolume(AudioManager.STREAM_MUSIC, b.getInt("media"), flag);
        		am.setStreamVolume(AudioManager.STREAM_ALARM, b.getInt("alarm"), flag);
        		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, b.getInt("incall"), flag);
      		
        		// The two custom volumes are not stream volumes, so they go back into preferences
        		// under "speakerphoneVolume" and "customRingerKey".
        		Util.SavePreference(getApplicationContext(), "speakerphoneVolume", b.getInt("speakerphone"));
        		Util.SavePreference(getApplicationContext(), "customRingerKey", b.getInt("custom_ringer"));
        		
        		// Restored only below ICS, the same case in which BundleVolumes stores them.
        		if (Util.getSDKVersion() < Util.ICS)
        		{
        			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, b.getInt("vib_notification"));
        			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, b.getInt("vib_ringer"));
        		}
        		
        		am.setRingerMode(b.getInt("ringer_mode"));
        	}
        	catch (Exception e) 
        	{
        		
        	}
        }
        
        final UpdateWidgets updateWidgets = UpdateWidgets.getInstance(getApplicationContext());
		updateWidgets.forceUpdate();
        	
        stopSelf();
        
        return Service.START_STICKY;
	}
	
	public static Bundle BundleVolumes(Context c)
	{
		Util.log("ExceptionsRestoreService BundleVolumes");
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);  

		Bundle b = new Bundle();
		
		try
		{
			b.putInt("system", am.getStreamVolume(AudioManager.STREAM_SYSTEM));
			b.putInt("ringer", am.getStreamVolume(AudioManager.STREAM_RING));
			b.putInt("notification", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
			b.putInt("media", am.getStreamVolume(AudioManager.STREAM_MUSIC));
			b.putInt("alarm", am.getStreamVolume(AudioManager.STREAM_ALARM));
			b.putInt("incall", am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));			
			b.putInt("speakerphone", VolumeManager.GetCustomSpeakerphoneVolume(c));
			b.putInt("custom_ringer", VolumeManager.GetCustomRingerVolume(c));
			
			if (Util.getSDKVersion() < Util.ICS)
			{
				b.putInt("vib_notification", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
				b.putInt("vib_ringer", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
			}
			
			b.putInt("ringer_mode", am.getRingerMode());
		}
		catch (Exception e) 
		{ 
			// Any failed read returns null rather than a partial bundle, so callers must handle
			// null.
			b = null;
		}
		
		return b;
	}
}
