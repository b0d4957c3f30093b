package com.fenlatec.rice.volume.master.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.widget.GeneralWidgetClass;

/**
 * Posts a notification whose expanded view shows the volume bars. Unlike the profile and shortcut
 * classes, the constructors apply no SDK check.
 */
public class NotificationWidget 
{
	
	// hold static notification id
	private static final int NOTIFICATION_ID = 4413;

	// hold widget helper
	GeneralWidgetClass widgetHelper;

	// default height / width
    float HEIGHT = 49.0F;
    /**
     * HEIGHT and WIDTH are in dp. GetVitals converts them to pixels; at density 2.0, 49 dp becomes
     * 98 px and 30 dp becomes 60 px.
     */
    float WIDTH = 30.0F;
    /**
     * These hold the dp values until GetVitals overwrites them.
     */
    float scaledHeight = HEIGHT;
    float scaledWidth = WIDTH;
    
    // hold values for toggle and color
    int useSpeakerphone = 0;
    /**
     * LoadPreferences overwrites these defaults.
     */
    int foreColor = Color.WHITE;
    int backColor = Util.BACKCOLOR;
    
    // constructor loads state from preferences
    public NotificationWidget(Context context)
    {   
    	// what is set from prefs?
		SharedPreferences sp = context.getSharedPreferences("notifications_key", 0);
		// The key defaults to false, so the widget stays hidden until enabled.
		boolean isOn = sp.getBoolean("notificationWidgetOnOff", false);

		// show or hide it
		if(isOn)
			showNotification(context);
		else hideNotification(context);
    }
    
    // public allows preference to turn off or on
    public NotificationWidget(Context context, boolean isOn)
    {
		if(isOn)
			showNotification(context);
		else hideNotification(context);
    }

    
	// hide the widget
    private void hideNotification(Context context)
    {
    	Util.log("hideNotification shortcuts");

    	// grab notification service and cancel it
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// This id 4413 is shared with NotificationProfiles, so hiding either one removes whichever
    	// is posted.
    	nm.cancel(NOTIFICATION_ID);   	     	
    	
    }
   
    // show the widget
    private void showNotification(Context context)
    {
    	Util.log("showNotification shortcuts");
    	
    	// cancel any notifications
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancel(NOTIFICATION_ID);

    	// for pending intents
    	int flag = PendingIntent.FLAG_UPDATE_CURRENT;
    	
    	// create pending intents for main widget and profile
    	Intent mainIntent = new Intent(context, VolumeMasterActivity.class);
    	mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Codes 100 and 200 keep these apart from the profile and shortcut pending intents.
    	PendingIntent intent1 = PendingIntent.getActivity(context, 100, mainIntent, flag);
    	Intent p = new Intent(context, LoadProfileFromOther.class);
    	p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	p.putExtra("callingFromWidget", "widget");
    	PendingIntent intent2 = PendingIntent.getActivity(context, 200, p, flag);
    	
    	// notification instance with remote view
		Notification notification = new Notification.Builder(context)
    		.setContentTitle("")
    		.setContentText("")
    		.setPriority(Notification.PRIORITY_MIN)
    		.setSmallIcon(R.drawable.progress_null)
    		.build();
		// The builder's title and text are empty and the custom view is set only as the expanded
		// view, so the collapsed form shows empty content.
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_widget_layout);

		// add intents to remote view
    	remoteView.setOnClickPendingIntent(R.id.widget_touch_main, intent1);
    	remoteView.setOnClickPendingIntent(R.id.widget_touch_profile, intent2);
    	    	
    	// helper method to set volume levels
    	updatingNotification(context, remoteView); 
    	    	
		// use the custom view as the expanded view
        notification.bigContentView = remoteView;
        
        // grab notification service and notify it
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification); 

    }
		
	// fills the remote view with the current volume levels
    private void updatingNotification(Context context, RemoteViews v)
	{
		// loads all needed preferences
		LoadPreferences(context);
		
		// Order matters. LoadPreferences creates widgetHelper, which every later step uses, and
		// GetVitals sets the pixel sizes that autoUpdate reads.
		GetVitals(context, v);
		
		// set statics
		VolumeManager.SetStaticMaxVolumes(context);
		// These run before autoUpdate, which reads the Util volume and max fields.
		VolumeManager.SetStaticCurrentVolumes(context);
		
		// set background images
		setBackColor(v);
		
		// set all seekbars visible at first
		setAllVisible(v);
		
		// update notification with values
		autoUpdate(v);
		
		// hide off bars
		widgetHelper.HideVolumes(useSpeakerphone, v);
		
	}
	
	
	/**
	 * Sizes each bar from its volume and maximum, using the pixel sizes. The system volume feeds
	 * both not1 and not2.
	 */
	private void autoUpdate(RemoteViews v)
	{
		
		int math = widgetHelper.doMath(Util.system_volume, Util.MAX_SYSTEM, scaledHeight);
		widgetHelper.SetVerticalWidgetSize(math, v, scaledHeight, scaledWidth, foreColor, R.id.not1);
		widgetHelper.SetRingerForVertical(math, v, scaledHeight, scaledWidth, foreColor, R.id.not2);
		
		math = widgetHelper.doMath(Util.notification_volume, Util.MAX_NOTIFICATION, scaledHeight);
		widgetHelper.SetVerticalWidgetSize(math, v, scaledHeight, scaledWidth, foreColor, R.id.not3);
		
		math = widgetHelper.doMath(Util.media_volume, Util.MAX_MEDIA, scaledHeight);
		widgetHelper.SetVerticalWidgetSize(math, v, scaledHeight, scaledWidth, foreColor, R.id.not4);
		
		math = widgetHelper.doMath(Util.alarm_volume, Util.MAX_ALARM, scaledHeight);
		widgetHelper.SetVerticalWidgetSize(math, v, scaledHeight, scaledWidth, foreColor, R.id.not5);
		
		math = widgetHelper.doMath(Util.incall_volume, Util.MAX_INCALL, scaledHeight);
		widgetHelper.SetVerticalWidgetSize(math, v, scaledHeight, scaledWidth, foreColor, R.id.not6);
		
		// The speakerphone bar uses the in-call maximum.
		math = widgetHelper.doMath(Util.speakerphone_volume, Util.MAX_INCALL, scaledHeight);
		widgetHelper.SetVerticalWidgetSize(math, v, scaledHeight, scaledWidth, foreColor, R.id.not7);
	}

	    
    // get pixel sizes
    private void GetVitals(Context context, RemoteViews v)
    {
		Resources r = context.getResources();
		// Converts dp to pixels using the display density.
		scaledHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT, r.getDisplayMetrics());
		scaledWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDTH, r.getDisplayMetrics());
    }
    
    /**
     * The bitmap uses the scaled pixel sizes, as the bars do. One bitmap
     * is shared by all seven backgrounds.
     */
    private void setBackColor(RemoteViews v)
    {
		// getting picture with color for background and using same map since all should be same color
		Bitmap background = widgetHelper.setMap((int)scaledHeight, (int)scaledWidth, backColor);
		v.setImageViewBitmap(R.id.bg_not1, background);
		v.setImageViewBitmap(R.id.bg_not2, background);
		v.setImageViewBitmap(R.id.bg_not3, background);
		v.setImageViewBitmap(R.id.bg_not4, background);
		v.setImageViewBitmap(R.id.bg_not5, background);
		v.setImageViewBitmap(R.id.bg_not6, background);
		v.setImageViewBitmap(R.id.bg_not7, background);
    }
    
    /**
     * HideVolumes runs after this, so its changes apply over seven visible bars.
     */
    private void setAllVisible(RemoteViews v)
    {
		// make all seekbars visible at first
		v.setViewVisibility(R.id.not1, View.VISIBLE);
		v.setViewVisibility(R.id.not2, View.VISIBLE);
		v.setViewVisibility(R.id.not3, View.VISIBLE);
		v.setViewVisibility(R.id.not4, View.VISIBLE);
		v.setViewVisibility(R.id.not5, View.VISIBLE);
		v.setViewVisibility(R.id.not6, View.VISIBLE);
		v.setViewVisibility(R.id.not7, View.VISIBLE);
    }
    
    
    // load colors and speakerphone toggle pref
    private void LoadPreferences(Context c)
    {
    	// The helper is recreated on every update and must exist before any other step runs.
    	widgetHelper = new GeneralWidgetClass(c);

        // get preferences and colors   
        SharedPreferences sp = c.getSharedPreferences("key", 0);
        foreColor = sp.getInt("colorKey", foreColor);
        backColor = sp.getInt("colorKeyBack", backColor);
        // The speakerphone toggle defaults to 1 here, while the field starts at 0; this line
        // always overwrites the field.
        useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);  
        
    }
}
