package com.fenlatec.rice.volume.master;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Shared constants, state and helpers. Preferences go to the "key" file, notification toggles to
 * "notifications_key".
 */
public class Util
{
	private static final String TAG = "VolumeMaster";
	
	/* SDK levels compared with getSDKVersion() */
	public static final int GB      = Build.VERSION_CODES.GINGERBREAD;
	public static final int ICS     = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final int ICS_MR1 = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	public static final int JB      = Build.VERSION_CODES.JELLY_BEAN;
	
	/** Length of the trial, counted from the app's first install. */
	public static final int TRIAL_DAYS = 30;
	
	/** Default bar background, the same value as R.color.widget_default. */
	public static final int BACKCOLOR = 0xFF333333;
	
	/* Preference keys in "key" */
	public static final String VIBRATE_CURRENT_PROFILE = "vibrateCurrentProfile";
	public static final String VIBRATE_GLOBAL_ONOFF    = "vibrateGlobalOnOff";
	public static final String VIBRATE_CREATE_PROFILE  = "vibrateCreateProfile";
	
	public static final String ENTER_CAR_MODE = UiModeManager.ACTION_ENTER_CAR_MODE;
	public static final String EXIT_CAR_MODE  = UiModeManager.ACTION_EXIT_CAR_MODE;
	
	/* Stream maxima, filled by VolumeManager.SetStaticMaxVolumes. Until then the usual stream ranges. */
	public static int MAX_SYSTEM = 7, MAX_RINGER = 7, MAX_NOTIFICATION = 7, MAX_MEDIA = 15, MAX_ALARM = 7, MAX_INCALL = 5;
	
	/* Current levels, filled by VolumeManager.SetStaticCurrentVolumes */
	public static int system_volume, ringer_volume, notification_volume, media_volume, alarm_volume, incall_volume, speakerphone_volume;
	
	/* Exception and custom ringer state */
	public static boolean EXCEPTIONS_SMS_ACTIVE = false;
	public static boolean EXCEPTIONS_SMS_VOLUMES_CHANGED = false;
	public static boolean EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED = false;
	public static boolean EXCEPTIONS_PHONE_VOLUMES_CHANGED = false;
	public static boolean EXCEPTIONS_PHONE_RINGER_RINGTONE_CHANGED = false;
	public static boolean PHONE_RECEIVER_ACTIVE = false;
	public static boolean CUSTOM_SERVICE_ISACTIVE = false;
	public static boolean CUSTOM_SERVICE_VOLUME_CHANGED = false;
	
	public static int getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static void log(String s)
	{
		Log.d(TAG, String.valueOf(s));
	}
	
	public static boolean validString(String s)
	{
		return s != null && s.length() > 0;
	}
	
	/** Keeps only the digits, e.g. "(555) 123-4567" gives "5551234567"; null gives "". */
	public static String replaceNonNums(String s)
	{
		return s == null ? "" : s.replaceAll("[^\\d]", "");
	}
	
	/* Preferences: commit() writes synchronously, as in AlarmReceiver.SavePreference */
	public static void SavePreference(Context c, String key, int value)
	{
		c.getSharedPreferences("key", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	
	public static void SavePreference(Context c, String key, boolean value)
	{
		c.getSharedPreferences("key", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	public static void SavePreference(Context c, String key, String value)
	{
		c.getSharedPreferences("key", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	public static void SaveNotificationPreference(Context c, String key, boolean value)
	{
		c.getSharedPreferences("notifications_key", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	public static void SaveNotificationPreference(Context c, String key, String value)
	{
		c.getSharedPreferences("notifications_key", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	/** The app's own "timeFormat" setting, written by the Settings screens. */
	public static boolean Is24HourFormat(Context c)
	{
		SharedPreferences sp = c.getSharedPreferences("key", Context.MODE_PRIVATE);
		return sp.getBoolean("timeFormat", false);
	}
	
	/**
	 * True once TRIAL_DAYS have passed since the app was first installed, or when the install
	 * time cannot be read.
	 */
	public static boolean hasExpired(Context c)
	{
		try
		{
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return System.currentTimeMillis() - pi.firstInstallTime > TRIAL_DAYS * 24L * 60 * 60 * 1000;
		}
		catch (Exception e)
		{
			log("hasExpired " + e);
			return true;
		}
	}
	
	public static boolean isPackageInstalled(Context c, String pkg)
	{
		try
		{
			c.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	public static int getVersionCode(Context c)
	{
		try
		{
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}
	
	/** Collapses the status bar through the "statusbar" service (needs EXPAND_STATUS_BAR). */
	public static void CloseNotificationBar(Context c)
	{
		try
		{
			Object sb = c.getSystemService("statusbar");
			String method = getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse";
			Class.forName("android.app.StatusBarManager").getMethod(method).invoke(sb);
		}
		catch (Exception e)
		{
			log("CloseNotificationBar " + e);
		}
	}
}
