/*
 * Temporarily sets the ring stream to a custom ringer volume and later puts back the earlier
 * volume and ringer mode. startCustom saves the current ring volume and mode in the "key"
 * preferences and sets the static Util.CUSTOM_SERVICE_VOLUME_CHANGED flag. stopCustom restores the
 * saved values two seconds later, but only if that flag is set and the feature is still on. The
 * feature counts as on only on ICS or newer with "cbCustomRinger" enabled.
 */
package com.fenlatec.rice.volume.master.custom.ringer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class CustomHelper 
{	
	public CustomHelper() { }
	
	public static void stopCustom(Context c)
	{	
		delayedReset(c);
	}
	
	// restores the saved ringer volume and mode two seconds later
	private static void delayedReset(final Context c)
	{
		// A Handler built without a Looper binds to the calling thread's looper, so stopCustom
		// must be called on a thread that has one.
		final Handler handler = new Handler();
		
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				try
				{
					boolean isCustomRingerActive = LoadCustomCBPreferences(c);
					
					if (isCustomRingerActive && Util.CUSTOM_SERVICE_VOLUME_CHANGED)
					{
						final AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
						// With nothing saved, both reads fall back to 0, which for the ringer mode
						// equals RINGER_MODE_SILENT.
						int restoreVolume = LoadCurrentVolumePreferences(c);
						am.setStreamVolume(AudioManager.STREAM_RING, restoreVolume, 0);
						
						int restoreRingerMode = LoadCurrentRingerModePreferences(c);
						am.setRingerMode(restoreRingerMode);
					}
				}
				catch (Exception e) {
					Util.log("CustomHelper handler error" + e);
				}
		    }
		}, 2000);
	}
	
	public static void startCustom(Context c)
	{
		final SharedPreferences preferences = c.getSharedPreferences("key", Context.MODE_PRIVATE);
		final boolean kernelRingerExists = preferences.getBoolean("useCustomKernelRinger", false);
		
		boolean isCustomRingerActive = LoadCustomCBPreferences(c);
		
		if (isCustomRingerActive)
		{
			Util.log("adjusting custom ringer volume");
			
			final AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();
			int currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
			int customRingerVolume = VolumeManager.GetCustomRingerVolume(c);
			
			// The switch happens only when the volume differs, skipUse allows the current mode,
			// and "useCustomKernelRinger" is off. Otherwise the flag is cleared so a later stop
			// restores nothing.
			if (currentVolume != customRingerVolume && !skipUse(c, ringerMode) && !kernelRingerExists)
			{
				Util.log("using custom ringer");
				Util.SavePreference(c, "customRingerModeKey", ringerMode);
				Util.SavePreference(c, "customRingerTempVolume", currentVolume);
				VolumeManager.SetAudioStream(am, AudioManager.STREAM_RING, customRingerVolume);
				
				Util.CUSTOM_SERVICE_VOLUME_CHANGED = true;
				
				// At a custom volume of 0, a non-normal mode is set again. Normal mode on JB or
				// newer becomes vibrate or silent depending on IsVibrateAndRingON, and below JB
				// the mode is left alone.
				if (customRingerVolume == 0)
				{			
					if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
					{
						am.setRingerMode(ringerMode);
					}
					else if (Util.getSDKVersion() >= Util.JB)
					{
						boolean jbCheck = VolumeManager.IsVibrateAndRingON(c);
						
						if (jbCheck)
						{
							am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						}
						else
						{
							am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
					}
				}
			}
			else
			{
				Util.log("currentVolume == customRingerVolume");
				Util.CUSTOM_SERVICE_VOLUME_CHANGED = false;
			}
		}
	}
	
	private static int LoadCurrentVolumePreferences(Context c)
	{
		SharedPreferences preferences = c.getSharedPreferences("key", Context.MODE_PRIVATE);  
		return preferences.getInt("customRingerTempVolume", 0);
	}
	
	private static int LoadCurrentRingerModePreferences(Context c)
	{
		SharedPreferences preferences = c.getSharedPreferences("key", Context.MODE_PRIVATE);  
		return preferences.getInt("customRingerModeKey", 0);
	}
	
	public static boolean LoadCustomCBPreferences(Context c)
	{
		boolean result = false;
		
		SharedPreferences preferences = c.getSharedPreferences("key", Context.MODE_PRIVATE);  
		
		if (Util.getSDKVersion() >= Util.ICS)
		{
			result = preferences.getBoolean("cbCustomRinger", false);
		}
		
		return result;
	}
	
	/**
	 * True only when "customRingerSkipVibSilent" is on and the mode is not normal. With skip on,
	 * vibrate gives true; with skip off, every mode gives false.
	 */
	private static boolean skipUse(Context c, int ringerMode)
	{
		boolean result = false;
		
		SharedPreferences preferences = c.getSharedPreferences("key", Context.MODE_PRIVATE);  
		boolean skip = preferences.getBoolean("customRingerSkipVibSilent", false);
		
		if (skip)
		{
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}

		return result;
	}
}
