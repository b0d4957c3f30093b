package com.fenlatec.rice.volume.master.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

/**
 * Posts an ongoing notification with five buttons; each starts NotificationProfilesService with an
 * id from 1 to 5. It does nothing below JB.
 */
public class NotificationProfiles 
{
	// hold static notification id
	private static final int NOTIFICATION_ID = 4413;


	// public allows preference to turn off or on
	public NotificationProfiles(Context context, boolean isOn)
	{
		// only available on jb and up
		if(Util.getSDKVersion() >= Util.JB)
		{
			// All work happens in the constructor, so the instance itself is not needed after
			// construction.
			if(isOn)
				showNotification(context);
			else hideNotification(context);
		}
	}
	// constructor loads state from preferences
    public NotificationProfiles(Context context)
    {
    	// only available on jb and up
    	if(Util.getSDKVersion() >= Util.JB)
    	{    		
    		// what is set from prefs?
    		SharedPreferences sp = context.getSharedPreferences("notifications_key", 0);
    		// The key defaults to false, so the notification stays hidden until the preference is
    		// written.
    		boolean isOn = sp.getBoolean("notificationProfileOnOff", false);

    		// show or hide it
    		if(isOn)
    			showNotification(context);
    		else hideNotification(context);
    	}
    }
    
	// hide the profiles
    private void hideNotification(Context context)
    {
    	Util.log("hideNotification shortcuts");

    	// grab notification service and cancel it
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// This cancels by id alone. NotificationWidget posts under the same id 4413, so this also
    	// removes that notification.
    	nm.cancel(NOTIFICATION_ID);   	     	
    	
    }
    
    // show the profiles
    private void showNotification(Context context)
    {
    	Util.log("showNotification shortcuts");
    	
    	// cancel any notifications
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancel(NOTIFICATION_ID);

    	// for pending intents
    	int flag = PendingIntent.FLAG_UPDATE_CURRENT;
    	
    	// create pending intents for the profiles
    	Intent i = new Intent(context, NotificationProfilesService.class);
    	// Extras do not count when pending intents are matched, so each button needs its own
    	// request code. Without them, FLAG_UPDATE_CURRENT would make all five buttons carry the
    	// last id.
    	i.putExtra("id", 1);
    	PendingIntent intent1 = PendingIntent.getService(context, 1, i, flag);
    	i.putExtra("id", 2);
    	PendingIntent intent2 = PendingIntent.getService(context, 2, i, flag);
    	i.putExtra("id", 3);
    	PendingIntent intent3 = PendingIntent.getService(context, 3, i, flag);
    	i.putExtra("id", 4);
    	PendingIntent intent4 = PendingIntent.getService(context, 4, i, flag);
    	i.putExtra("id", 5);
    	PendingIntent intent5 = PendingIntent.getService(context, 5, i, flag);
           	
		// Ongoing and no-clear keep the bar from being removed by a swipe or by clear-all.
		Notification notification = new Notification();
		notification.icon = R.drawable.notification_icon;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// create remote view with layout
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_profiles_layout);

		// add intents to remote view
    	remoteView.setOnClickPendingIntent(R.id.ib_one, intent1);
    	remoteView.setOnClickPendingIntent(R.id.ib_two, intent2);
    	remoteView.setOnClickPendingIntent(R.id.ib_three, intent3);
    	remoteView.setOnClickPendingIntent(R.id.ib_four, intent4);
    	remoteView.setOnClickPendingIntent(R.id.ib_five, intent5);
    	
    	// add correct icons
    	SharedPreferences sp = context.getSharedPreferences("notifications_key", 0);
    	String s;
    	// These keys must match the "notification_profle_" + id lookup in
    	// NotificationProfilesService. An unset slot reads as "".
    	s = sp.getString("notification_profle_1", "");
    	setIcon(s, remoteView, context, R.id.ib_one);
    	s = sp.getString("notification_profle_2", "");
    	setIcon(s, remoteView, context, R.id.ib_two);
    	s = sp.getString("notification_profle_3", "");
    	setIcon(s, remoteView, context, R.id.ib_three);
    	s = sp.getString("notification_profle_4", "");
    	setIcon(s, remoteView, context, R.id.ib_four);
    	s = sp.getString("notification_profle_5", "");
    	setIcon(s, remoteView, context, R.id.ib_five);    	
    	    	
		// show custom view
		notification.contentView = remoteView;
		
		// on gingerbread and up keep the notification at the top
		notification.when = Util.getSDKVersion() >= Util.GB ? Long.MAX_VALUE : Long.MIN_VALUE + 1;
        
		// lowest priority
		notification.priority = Notification.PRIORITY_MIN;
		
		// use the empty status bar icon
		notification.icon = R.drawable.progress_null;

		// notify bar
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);

    }    
    
    
    /**
     * The icon changes only when the stored name passes Util.validString. Otherwise the button
     * keeps the layout's default image.
     */
    private void setIcon(String s, RemoteViews v, Context context, int id)
    {
    	if(Util.validString(s))
    	{
    		int ic = VolumeManager.GetNotificationIcon(context, s);
    		v.setImageViewResource(id, ic);
    	}

    }
    
}
