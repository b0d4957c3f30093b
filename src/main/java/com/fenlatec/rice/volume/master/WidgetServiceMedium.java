/*
 * Draws the medium widget's seven volume bars from live stream levels and pushes them into every
 * placed copy of the widget. Each start runs one pass: it reads the saved colour and speakerphone
 * level, then each stream's maximum and current level from AudioManager, turns each level into a
 * pixel width, paints a bar of that width and stops. The width helpers use fixed scales: seven
 * steps for system, ringer, notification and alarm, fifteen for media, and six for the two call
 * bars. A full bar is 150 px wide.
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

public class WidgetServiceMedium extends Service {
	
	/**
	 * Current levels, filled by getCurrentVolumes; the call level holds the stream value plus one,
	 * and the speakerphone level comes from preferences instead of a stream.
	 */
	int notification_volume, ringer_volume, systemVolume,  media_volume, alarm_volume, incall_volume, speakerphone_volume;
	/**
	 * Static, so all instances of this class share them; getMaxVolumes overwrites them on every
	 * start before autoUpdate divides by them.
	 */
	static int notification_volume_MAX, ringer_volume_MAX, system_volume_MAX,  media_volume_MAX, alarm_volume_MAX, incall_volume_MAX;
	int color = Color.WHITE;
	/**
	 * Name of the preference file; WidgetSmall reads and writes the same file.
	 */
	static String VOLUME_KEY = "key";
	static String SPEAKERPHONE_VOLUME = "speakerphoneVolume";
	static String COLOR_KEY = "colorKey";
		
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LoadPreferences();
		// Maxima must be in place before autoUpdate runs, since every width is a level divided by
		// its maximum.
		getMaxVolumes();
		getCurrentVolumes();
		autoUpdate();
		// The service ends after one redraw, so each refresh needs a new start.
		stopSelf();		
		
		return START_STICKY;
		
	}
	
	@SuppressWarnings("deprecation")
	private void autoUpdate() {
		
		// Built fresh on each pass, so every image view is set below.
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.widget_layout_medium);
		
		Intent intent = new Intent(getApplicationContext(), VolumeMasterActivity.class);
        // Tapping the widget layout opens VolumeMasterActivity.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        v.setOnClickPendingIntent(R.id.widget_medium_layout, pi);
        
        // Shown instead of a bar when a stream is at zero, which the width helpers report as a
        // width of 1.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_null);
        
        int math;
        // Example: system level 4 of max 15 scales to 1.87 steps, which doMath counts as 2 steps,
        // giving 43 px.
        math = doMath((double) systemVolume, (double) system_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv1med, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv1med, setMap(math, color));

        
        math = doMath((double) ringer_volume, (double) ringer_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv2med, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv2med, setMap(math, color));

        math = doMath((double) notification_volume, (double) notification_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv3med, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv3med, setMap(math, color));

        // Media uses the 15-step scale at 10 px per step, so 8 of 15 gives 80 px.
        math = doMath3((double) media_volume, (double) media_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv4med, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv4med, setMap(math, color));

        math = doMath((double) alarm_volume, (double) alarm_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv5med, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv5med, setMap(math, color));
	
		// doMath2 returns 21 px for a zero level and never 1, so the call bars are never swapped
		// for the empty drawable. Example: a call maximum of 5 is stored as 6, and a current call
		// level of 0 becomes 1, which draws 21 px.
		v.setImageViewBitmap(R.id.iv6med, setMap(doMath2((double) incall_volume, (double) incall_volume_MAX), color));
        // Speakerphone is scaled against the call maximum, which already carries the plus-one
        // offset.
        v.setImageViewBitmap(R.id.iv7med, setMap(doMath2((double) speakerphone_volume, (double) incall_volume_MAX), color));
        
        
        ComponentName cn = new ComponentName(this, WidgetMedium.class);
        // Replaces the views of every placed widget of the WidgetMedium provider.
        AppWidgetManager.getInstance(this).updateAppWidget(cn, v);
	}
	
	/**
	 * Maps a level to a width on a 7-step scale. A partial step counts as a whole one because the
	 * loop runs while i < vol; each step adds 21.5 px and the int cast truncates. Exactly full
	 * gives 150, and zero gives 1 as the empty marker. Example: 5 of 7 loops five times to 107.5,
	 * which is returned as 107.
	 */
	private int doMath(double vol, double max) {
		vol = vol * 7 / max;
		double result = 0;
		
		if (vol < 7 && vol > 0) {
			for (int i = 0; i < vol; i++) {
				result = result + 21.5;
			}
		} else if (vol == 7)
			result = 150;
		else if (vol == 0)
			result = 1;	
		
		return (int) result;
	}
	
	/**
	 * Same scheme on a 6-step scale, but zero gives 21.5, truncated to 21, instead of the empty
	 * marker. Example: 4 of 6 gives 86.
	 */
	private int doMath2(double vol, double max) {
		vol = vol * 6 / max;
		double result = 0;
		
		if (vol < 6 && vol > 0) {
			for (int i = 0; i < vol; i++) {
				result = result + 21.5;
			}
		} else if (vol == 6)
			result = 150;
		else if (vol == 0)
			result = 21.5;
		return (int) result;
	}
	
	/**
	 * A 15-step scale with whole steps of 10 px, so any level below full gives a multiple of 10;
	 * 15 of 15 gives 150, and zero gives 1.
	 */
	private int doMath3(double vol, double max) {
		vol = vol * 15 / max;
		int result = 0;
		
		if (vol < 15 && vol > 0) {
			for (int i = 0; i < vol; i++) {
				result = result + 10;
			}
		} else if (vol == 15)
			result = 150;
		else if (vol == 0)
			result = 1;		
	
		return result;
	}
	
    /**
     * Builds a solid bar. It copies the decoded drawable into a mutable ARGB_8888 bitmap so a
     * Canvas can paint it, then scales the result to WIDTH by a fixed 15 px height. A new bitmap
     * is decoded for every bar.
     */
    private Bitmap setMap(int WIDTH, int color) {
    	
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_white).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        
        // drawColor replaces every pixel, so the drawable only supplies the size.
        canvas.drawColor(color);
		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,WIDTH,15,true);
    	
		return resizedBitmap;
	}
    
	private void getMaxVolumes() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		system_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		ringer_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		notification_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		media_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		alarm_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The plus one here matches the plus one on the current call level, so a call level of 0
		// still maps to a nonzero ratio, such as 1 of 6.
		incall_volume_MAX = (am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + 1);
	}
    
	private void getCurrentVolumes() {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		systemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
		ringer_volume = am.getStreamVolume(AudioManager.STREAM_RING);
		notification_volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		media_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		alarm_volume = am.getStreamVolume(AudioManager.STREAM_ALARM);
		incall_volume = (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1);
		// Reloads the colour and speakerphone level, repeating the load at the start of
		// onStartCommand.
		LoadPreferences();
	}
	
	/**
	 * The speakerphone level comes from saved preferences, not AudioManager, with default 3 (a 64
	 * px bar). The colour defaults to white.
	 */
	public void LoadPreferences() {
		SharedPreferences sp = getSharedPreferences(VOLUME_KEY, 0);		
		speakerphone_volume = sp.getInt(SPEAKERPHONE_VOLUME, 3);
		color = sp.getInt(COLOR_KEY, Color.WHITE);
	}
	
}
