package com.fenlatec.rice.volume.master;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Applies, saves and restores volume settings. Profiles are read from DBAdapter by position:
 * 1 name, 2 system, 3 ringer, 4 notification, 5 media, 6 alarm, 7 in-call, 8 speakerphone,
 * 9 ringer mode, 10 call vibrate, 11 notification vibrate, 22 custom ringer.
 */
public class VolumeManager
{
	/** AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE, as AlarmReceiver uses: changes make no sound. */
	private static final int FLAG = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
	
	/** The streams in the column order of the profiles table (2..7). */
	static final int[] STREAMS = {AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
		AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL};
	private static final String[] NAMES = {"system", "ringer", "notification", "media", "alarm", "incall"};
	
	private Context c;
	private AudioManager am;
	
	public VolumeManager(Context context)
	{
		c = context;
		am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/* Static state in Util */
	
	public static void SetStaticMaxVolumes(Context context)
	{
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		Util.MAX_SYSTEM       = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		Util.MAX_RINGER       = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		Util.MAX_NOTIFICATION = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		Util.MAX_MEDIA        = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Util.MAX_ALARM        = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Speakerphone shares the in-call maximum.
		Util.MAX_INCALL       = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public static void SetStaticCurrentVolumes(Context context)
	{
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		Util.system_volume       = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		Util.ringer_volume       = am.getStreamVolume(AudioManager.STREAM_RING);
		Util.notification_volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		Util.media_volume        = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		Util.alarm_volume        = am.getStreamVolume(AudioManager.STREAM_ALARM);
		Util.incall_volume       = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		Util.speakerphone_volume = GetCustomSpeakerphoneVolume(context);
	}
	
	/* Stored levels that are not audio streams */
	
	public static int GetCustomRingerVolume(Context context)
	{
		return context.getSharedPreferences("key", Context.MODE_PRIVATE).getInt("customRingerKey", 0);
	}
	
	public static int GetCustomSpeakerphoneVolume(Context context)
	{
		// 3 is the default the widget services use.
		return context.getSharedPreferences("key", Context.MODE_PRIVATE).getInt("speakerphoneVolume", 3);
	}
	
	public static void SetAudioStream(AudioManager am, int stream, int volume)
	{
		am.setStreamVolume(stream, volume, FLAG);
	}
	
	/* "Vibrate when ringing" system setting (Jelly Bean on) */
	
	public static boolean IsVibrateAndRingON(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1;
	}
	
	/** Needs WRITE_SETTINGS; without it the setting stays as it is. */
	public static void SetVibratAndRing(Context context, boolean on)
	{
		try
		{
			Settings.System.putInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, on ? 1 : 0);
		}
		catch (Exception e)
		{
			Util.log("SetVibratAndRing " + e);
		}
	}
	
	public static boolean DoPhoneAbilitiesExist(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/* Widget refresh broadcasts */
	
	public static void sendChangedSomethingIntent(Context context)
	{
		context.sendBroadcast(new Intent("com.example.volumecontrol.MANUAL_UPDATE"));
	}
	
	public static void sendChangedSomethingProfileIntent(Context context)
	{
		context.sendBroadcast(new Intent("com.example.MANUAL_PROFILE_UPDATE"));
	}
	
	/** Icon by the profile's ringer mode, as Schedules shows it; unknown names get sound_icon. */
	public static int GetNotificationIcon(Context context, String profileName)
	{
		int mode = AudioManager.RINGER_MODE_NORMAL;
		DBAdapter db = new DBAdapter(context);
		db.open();
		try
		{
			Cursor cur = db.getProfile(profileName);
			if (cur.moveToFirst())
				mode = Integer.parseInt(cur.getString(9));
		}
		catch (Exception e)
		{
			Util.log("GetNotificationIcon " + e);
		}
		db.close();
		
		if (mode == AudioManager.RINGER_MODE_SILENT)
			return R.drawable.sound_off_icon;
		else if (mode == AudioManager.RINGER_MODE_VIBRATE)
			return R.drawable.vibrate_icon;
		return R.drawable.sound_icon;
	}
	
	/** Names of the saved profiles whose six stream levels equal the current ones; never null. */
	public static ArrayList<String> DoSettingsMatchProfile(Context context)
	{
		ArrayList<String> matches = new ArrayList<String>();
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		DBAdapter db = new DBAdapter(context);
		db.open();
		try
		{
			Cursor cur = db.getAllProfiles();
			if (cur.moveToFirst())
			{
				do
				{
					boolean match = true;
					for (int i = 0; i < STREAMS.length; i++)
						match &= Integer.parseInt(cur.getString(i + 2)) == am.getStreamVolume(STREAMS[i]);
					if (match)
						matches.add(cur.getString(1));
				} while (cur.moveToNext());
			}
		}
		catch (Exception e)
		{
			Util.log("DoSettingsMatchProfile " + e);
		}
		db.close();
		return matches;
	}
	
	/* Profiles */
	
	/** Applies the named profile; unknown names change nothing. caller only labels the log. */
	public void loadProfile(String profileName, String caller)
	{
		Util.log(caller + " loadProfile " + profileName);
		DBAdapter db = new DBAdapter(c);
		db.open();
		try
		{
			applyProfile(db.getProfile(profileName));
		}
		catch (Exception e)
		{
			Util.log("loadProfile " + e);
		}
		db.close();
	}
	
	/** As loadProfile, by the row id that ReceiverRequestProfileList publishes. */
	public void LoadProfileByID(Context context, String id, String caller)
	{
		Util.log(caller + " LoadProfileByID " + id);
		DBAdapter db = new DBAdapter(context);
		db.open();
		try
		{
			applyProfile(db.getProfileByID(id));
		}
		catch (Exception e)
		{
			Util.log("LoadProfileByID " + e);
		}
		db.close();
	}
	
	/**
	 * Model: AlarmReceiver.loadProfileSettings. The ringer mode is set after the streams, so the
	 * stored mode wins over a mode change a ring volume of 0 may cause. Does nothing without a row.
	 */
	private void applyProfile(Cursor cur)
	{
		if (!cur.moveToFirst())
			return;
		
		int[] levels = new int[STREAMS.length];
		for (int i = 0; i < STREAMS.length; i++)
			levels[i] = Integer.parseInt(cur.getString(i + 2));
		int speakerphone = Integer.parseInt(cur.getString(8));
		int ringerMode   = Integer.parseInt(cur.getString(9));
		int vibRinger    = Integer.parseInt(cur.getString(10));
		int vibNotif     = Integer.parseInt(cur.getString(11));
		int customRinger = Integer.parseInt(cur.getString(22));
		String name = cur.getString(1);
		
		for (int i = 0; i < STREAMS.length; i++)
			am.setStreamVolume(STREAMS[i], levels[i], FLAG);
		
		Util.SavePreference(c, "speakerphoneVolume", speakerphone);
		Util.SavePreference(c, "customRingerKey", customRinger);
		
		am.setRingerMode(ringerMode);
		
		// As in ExceptionRestoreService, vibrate settings only apply before ICS.
		if (Util.getSDKVersion() < Util.ICS)
		{
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibRinger);
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibNotif);
		}
		
		Util.SavePreference(c, Util.VIBRATE_CURRENT_PROFILE, name);
		
		sendChangedSomethingIntent(c);
		sendChangedSomethingProfileIntent(c);
	}
	
	public boolean DoesProfileExist(String profileName)
	{
		DBAdapter db = new DBAdapter(c);
		db.open();
		boolean result = db.doesProfileExist(profileName);
		db.close();
		return result;
	}
	
	/* Snapshots under prefix + name in "key", e.g. "except_ringer" */
	
	public void SaveShortTermVolumes(String prefix)
	{
		SharedPreferences.Editor ed = c.getSharedPreferences("key", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < STREAMS.length; i++)
			ed.putInt(prefix + NAMES[i], am.getStreamVolume(STREAMS[i]));
		ed.putInt(prefix + "speakerphone", GetCustomSpeakerphoneVolume(c));
		ed.putInt(prefix + "customRinger", GetCustomRingerVolume(c));
		ed.putInt(prefix + "ringerMode", am.getRingerMode());
		if (Util.getSDKVersion() < Util.ICS)
		{
			ed.putInt(prefix + "vibRinger", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
			ed.putInt(prefix + "vibNotification", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
		}
		ed.commit();
	}
	
	/** Restores a SaveShortTermVolumes snapshot; a value never saved keeps the current one. */
	public void LoadShortTermVolumes(String prefix)
	{
		SharedPreferences sp = c.getSharedPreferences("key", Context.MODE_PRIVATE);
		for (int i = 0; i < STREAMS.length; i++)
			am.setStreamVolume(STREAMS[i], sp.getInt(prefix + NAMES[i], am.getStreamVolume(STREAMS[i])), FLAG);
		Util.SavePreference(c, "speakerphoneVolume", sp.getInt(prefix + "speakerphone", GetCustomSpeakerphoneVolume(c)));
		Util.SavePreference(c, "customRingerKey", sp.getInt(prefix + "customRinger", GetCustomRingerVolume(c)));
		if (Util.getSDKVersion() < Util.ICS)
		{
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, sp.getInt(prefix + "vibRinger", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)));
			am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, sp.getInt(prefix + "vibNotification", am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)));
		}
		am.setRingerMode(sp.getInt(prefix + "ringerMode", am.getRingerMode()));
		sendChangedSomethingIntent(c);
	}
	
	/** Total silence: every stream and the stored speakerphone and custom ringer levels to 0, ringer silent. */
	public void SetAllVolumesSilent()
	{
		for (int i = 0; i < STREAMS.length; i++)
			am.setStreamVolume(STREAMS[i], 0, FLAG);
		Util.SavePreference(c, "speakerphoneVolume", 0);
		Util.SavePreference(c, "customRingerKey", 0);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		sendChangedSomethingIntent(c);
	}
	
	/* Probes: does setting one stream leave the other alone? Results go to "key" for the screens. */
	
	public boolean DoesSystemVolumeExist(Context context)
	{
		boolean result = isSeparate(AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING);
		Util.SavePreference(context, "useCustomKernelSystem", result);
		return result;
	}
	
	public boolean DoSeperateRingerNotificationsExist(Context context)
	{
		boolean result = isSeparate(AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING);
		Util.SavePreference(context, "useCustomKernelRinger", result);
		return result;
	}
	
	/** Sets stream a to a level (never 0) unlike b's, checks b, then puts both back. */
	private boolean isSeparate(int a, int b)
	{
		int oldA = am.getStreamVolume(a);
		int oldB = am.getStreamVolume(b);
		am.setStreamVolume(a, oldB == 1 ? 2 : 1, 0);
		boolean result = am.getStreamVolume(b) == oldB;
		am.setStreamVolume(b, oldB, 0);
		am.setStreamVolume(a, oldA, 0);
		return result;
	}
}
