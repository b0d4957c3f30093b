/*
 * Draws the current levels of seven audio streams as colored bars on the long widget and pushes
 * the views to every instance. Each start reads the speakerphone level and bar color, queries
 * stream maxima and current levels, and scales each pair to a pixel height. It then stops itself.
 * Maxima must be read before autoUpdate, since every height divides by them. A height of 1 is a
 * sentinel that shows the empty progress image instead of a bar.
 */
package com.fenlatec.rice.volume.master;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.IBinder;
import android.widget.RemoteViews;

public class WidgetServiceLong extends Service {
	
	static String VOLUME_KEY = "key";
	static String SPEAKERPHONE_VOLUME = "speakerphoneVolume";
	static String COLOR_KEY = "colorKey";
	static int system_volume_MAX, ringer_volume_MAX, notification_volume_MAX, media_volume_MAX, alarm_volume_MAX, incall_volume_MAX;
	int systemVolume, ringer_volume, notification_volume, media_volume, alarm_volume, incall_volume,
	speakerphone_volume;
	/**
	 * Bar fill color, white until LoadPreferences reads COLOR_KEY.
	 */
	int color = Color.WHITE;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		LoadPreferences();
		getMaxVolumes();
		getCurrentVolumes();
		autoUpdate();
		stopSelf();
		return Service.START_STICKY;
	}
	
	private void autoUpdate(){
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.widget_layout_long);
		
		Intent intent = new Intent(getApplicationContext(), VolumeMasterActivity.class);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		v.setOnClickPendingIntent(R.id.widget_long_layout, pi);
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_null);
		
		int math;
		math = doMath(systemVolume, system_volume_MAX);
		// doMath returns 1 only for a zero level, so a silent stream shows progress_null rather
		// than a one-pixel bar.
		if(math == 1)
			v.setImageViewBitmap(R.id.iv1lg, bitmap);
		else
			v.setImageViewBitmap(R.id.iv1lg, setMap(math, color));
		
		math = doMath(ringer_volume, ringer_volume_MAX);
		if(math == 1)
			v.setImageViewBitmap(R.id.iv2lg, bitmap);
		else
			v.setImageViewBitmap(R.id.iv2lg, setMap(math, color));
		
		math = doMath(notification_volume, notification_volume_MAX);
		if(math == 1)
			v.setImageViewBitmap(R.id.iv3lg, bitmap);
		else
			v.setImageViewBitmap(R.id.iv3lg, setMap(math, color));
		
		// Media uses the 15-step scale of doMath3, whose zero case also gives the sentinel 1.
		math = doMath3(media_volume, media_volume_MAX);
		if(math == 1)
			v.setImageViewBitmap(R.id.iv4lg, bitmap);
		else
			v.setImageViewBitmap(R.id.iv4lg, setMap(math, color));
		
		math = doMath(alarm_volume, alarm_volume_MAX);
		if(math == 1)
			v.setImageViewBitmap(R.id.iv5lg, bitmap);
		else
			v.setImageViewBitmap(R.id.iv5lg, setMap(math, color));
		
		// In-call and speakerphone bars skip the sentinel check, and doMath2 maps zero to 13, so
		// they never show the empty image. The speakerphone level is scaled against the in-call
		// maximum.
		v.setImageViewBitmap(R.id.iv6lg, setMap(doMath2(incall_volume, incall_volume_MAX), color));
		v.setImageViewBitmap(R.id.iv7lg, setMap(doMath2(speakerphone_volume, incall_volume_MAX), color));
		
		ComponentName cn = new ComponentName(this, WidgetLong.class);
		// Updating by ComponentName replaces the views of every WidgetLong instance.
		AppWidgetManager.getInstance(this).updateAppWidget(cn, v);
	}
	
	/**
	 * Bar height in pixels for 7-step streams, vol scaled from max to 7 steps: 1 to 6 add 11 each
	 * (6 gives 66), 7 gives 80, 0 gives the sentinel 1.
	 */
	private int doMath(double vol, double max){
		// Off-step levels round up, since the loop runs once per integer below vol. For example, 5
		// of 15 scales to 2.33, loops 3 times, and gives 33.
		vol = vol * 7 / max;
		double result = 0;
		if((vol < 7) && (vol > 0))
			for(int i = 0; i < vol; i++)
				result += 11;
		else if(vol == 7)
			result= 80;
		else if(vol == 0)
			result = 1;
				
		return (int) result;
	}
	
	/**
	 * The in-call scale has 6 steps of 13 pixels and is full at 80; zero gives 13.3, cut to 13.
	 * With a call maximum of 5 (scale max 6), level 2 is held as 3, giving 39.
	 */
	private int doMath2(double vol, double max){
		vol = vol * 6 / max;
		double result = 0;
		if((vol < 6) && (vol > 0))
			for(int i = 0; i < vol; i++)
				result += 13;
		else if(vol == 6)
			result= 80;
		else if(vol == 0)
			result = 13.3;
		return (int) result;
	}
	
	/**
	 * Each pass truncates to int, so a media step adds 5, not 5.33. For example, 7 of 15 gives 35,
	 * full gives 80, and zero gives the sentinel 1.
	 */
	private int doMath3(double vol, double max){
		vol = vol * 15 / max;
		int result = 0;
		if((vol < 15) && (vol > 0))
		{
			for(int i = 0; i < vol; i++)	
				result = (int) (result + 5.33);
			return result;
		}
		else if(vol == 15)
			result = 80;
		else if(vol == 0)
			result = 1;
		return result;
	}
	
	private Bitmap setMap(int HEIGHT, int color){
		// The decoded resource is copied as mutable ARGB_8888 because a Canvas draws only into a
		// mutable bitmap; drawColor then floods it with the chosen color.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_white).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		// The bar is 60 pixels wide and as tall as the computed height, which createScaledBitmap
		// needs to be above zero.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 60, HEIGHT, true);
		return resizedBitmap;
	}
	
	private void getMaxVolumes(){
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		system_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		ringer_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		notification_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		media_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		alarm_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The call maximum is raised by one, matching the +1 on incall_volume, so a zero call
		// level still scales above zero.
		incall_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + 1;
	}
	
	private void getCurrentVolumes(){
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		systemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		ringer_volume = am.getStreamVolume(AudioManager.STREAM_RING);
		notification_volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		media_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		alarm_volume = am.getStreamVolume(AudioManager.STREAM_ALARM);
		incall_volume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1;
		
		LoadPreferences();
	}
	
	public void LoadPreferences(){
		SharedPreferences sp = getSharedPreferences(VOLUME_KEY, 0);
		// Speakerphone level comes from stored preferences, default 3.
		speakerphone_volume = sp.getInt(SPEAKERPHONE_VOLUME, 3);
		color = sp.getInt(COLOR_KEY, Color.WHITE);
	}

}
