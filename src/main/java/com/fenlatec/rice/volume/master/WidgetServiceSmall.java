/*
 * Draws the small widget's seven volume bars from live stream levels and pushes them into every
 * placed copy of that widget. Each start reads the saved colour and speakerphone level, reads
 * every stream's maximum and current level from AudioManager, converts the levels to bar widths,
 * paints them and stops. Full bars here are 70 px wide and 15 px high. WidgetSmall starts this
 * service again and again through a repeating alarm, at the interval saved in the shared
 * preference file.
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

public class WidgetServiceSmall extends Service {
	
	/**
	 * Current levels. The call level is the stream value plus one; the speakerphone level is read
	 * from preferences.
	 */
	int notification_volume, ringer_volume, systemVolume, media_volume, alarm_volume, incall_volume, speakerphone_volume;
	/**
	 * Static and shared by all instances of this class; getMaxVolumes refreshes them before each
	 * redraw reads them.
	 */
	static int notification_volume_MAX, ringer_volume_MAX, system_volume_MAX,  media_volume_MAX, alarm_volume_MAX, incall_volume_MAX;
	int color = Color.WHITE;
	/**
	 * Preference file name, the same one WidgetSmall uses for its interval and enable flag.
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
		// Maxima must be set before autoUpdate divides each level by them.
		getMaxVolumes();
		getCurrentVolumes();
		autoUpdate();
		// Stops after a single redraw; the next redraw comes from another start.
		stopSelf();		
		
		return START_STICKY;
		
	}
	
	@SuppressWarnings("deprecation")
	private void autoUpdate() {
		
		RemoteViews v = new RemoteViews(getPackageName(), R.layout.widget_layout_small);
		
		Intent intent = new Intent(getApplicationContext(), VolumeMasterActivity.class);
		// The click intent carries the widget-update action string as its action when the activity
		// opens.
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        v.setOnClickPendingIntent(R.id.widget_small_layout, pi);
        
        // Used in place of a bar when a helper returns 1, which marks a zero level.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_null);
        
        int math;
        // Example: system level 4 of max 15 scales to 1.87 steps, which counts as 2 steps, so 20
        // px.
        math = doMath((double) systemVolume, (double) system_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv1sml, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv1sml, setMap(math, color));

        
        math = doMath((double) ringer_volume, (double) ringer_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv2sml, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv2sml, setMap(math, color));

        math = doMath((double) notification_volume, (double) notification_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv3sml, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv3sml, setMap(math, color));

        // Each media step adds 4.5 and then truncates, so it really adds 4 px: 8 of 15 gives 32
        // px, 14 gives 56, and only a full level reaches 70.
        math = doMath3((double) media_volume, (double) media_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv4sml, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv4sml, setMap(math, color));

        math = doMath((double) alarm_volume, (double) alarm_volume_MAX);
        if (math == 1)
        	v.setImageViewBitmap(R.id.iv5sml, bitmap);
        else
        	v.setImageViewBitmap(R.id.iv5sml, setMap(math, color));
	
		// doMath2 gives 10 px at zero and never 1, so the call bars always draw a coloured bar.
		v.setImageViewBitmap(R.id.iv6sml, setMap(doMath2((double) incall_volume, (double) incall_volume_MAX), color));
        // Speakerphone is measured against the call maximum, which includes the plus-one offset.
        v.setImageViewBitmap(R.id.iv7sml, setMap(doMath2((double) speakerphone_volume, (double) incall_volume_MAX), color));
        
        
        ComponentName cn = new ComponentName(this, WidgetSmall.class);
        // Replaces the views of every placed WidgetSmall widget at once.
        AppWidgetManager.getInstance(this).updateAppWidget(cn, v);
	}
	
	/**
	 * Maps a level to a width on a 7-step scale, with 10 px per started step: 4.2 scaled steps
	 * loops five times for 50 px. Full gives 70, and zero gives the empty marker 1.
	 */
	private int doMath(double vol, double max) {
		vol = vol * 7 / max;
		double result = 0;
		
		if (vol < 7 && vol > 0) {
			for (int i = 0; i < vol; i++) {
				result = result + 10;
			}
		} else if (vol == 7)
			result = 70;
		else if (vol == 0)
			result = 1;	
		
		return (int) result;
	}
	
	/**
	 * A 6-step scale at 11.7 px per started step, truncated on return: 5 of 6 gives 58.5, returned
	 * as 58. Full gives 70, and zero gives 10.
	 */
	private int doMath2(double vol, double max) {
		vol = vol * 6 / max;
		double result = 0;
		
		if (vol < 6 && vol > 0) {
			for (int i = 0; i < vol; i++) {
				result = result + 11.7;
			}
		} else if (vol == 6)
			result = 70;
		else if (vol == 0)
			result = 10;
	
		return (int) result;
	}
	
	/**
	 * A 15-step scale whose int accumulator drops the half pixel on each step; full gives 70, and
	 * zero gives 1.
	 */
	private int doMath3(double vol, double max) {
		vol = vol * 15 / max;
		int result = 0;
		
		if (vol < 15 && vol > 0) {
			for (int i = 0; i < vol; i++) {
				result = (int) (result + 4.5);
			}
		} else if (vol == 15)
			result = 70;
		else if (vol == 0)
			result = 1;		
	
		return result;
	}
	
    /**
     * Makes a mutable ARGB_8888 copy of the drawable so a Canvas can flood it with the colour,
     * then scales it to WIDTH by 15 px.
     */
    private Bitmap setMap(int WIDTH, int color) {
    	
    	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_white).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        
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
		// Offset by one to match the plus one on the current call level, so a level of 0 still
		// gives a nonzero ratio.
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
		// Loads the colour and speakerphone level again after the load in onStartCommand.
		LoadPreferences();
	}
	
	
	/**
	 * The speakerphone level is a saved preference (default 3, giving 35 px), not a stream read.
	 * The colour default is opaque white.
	 */
	public void LoadPreferences() {
		SharedPreferences sp = getSharedPreferences(VOLUME_KEY, 0);		
		speakerphone_volume = sp.getInt(SPEAKERPHONE_VOLUME, 3);
		color = sp.getInt(COLOR_KEY, Color.WHITE);
	}
	
}
