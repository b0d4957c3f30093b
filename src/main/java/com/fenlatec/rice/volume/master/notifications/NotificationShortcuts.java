package com.fenlatec.rice.volume.master.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.RingerMode;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;
import com.fenlatec.rice.volume.master.schedules.Schedules;

/**
 * Posts an ongoing notification with five buttons, each opening an activity. Its id 5513 differs
 * from the other notification classes. It does nothing below JB.
 */
public class NotificationShortcuts 
{	
	
	// hold static notification id
	private static final int NOTIFICATION_ID = 5513;


	// public allows preference to turn off or on
	public NotificationShortcuts(Context context, boolean isOn)
	{
		// only available on jb and up
		if(Util.getSDKVersion() >= Util.JB)
		{
			// Below JB neither branch runs, so an existing notification is left as it is.
			if(isOn)
				showNotification(context);
			else hideNotification(context);
		}
	}
	// constructor loads state from preferences
    public NotificationShortcuts(Context context)
    {
    	// only available on jb and up
    	if(Util.getSDKVersion() >= Util.JB)
    	{    		
    		// what is set from prefs?
    		SharedPreferences sp = context.getSharedPreferences("notifications_key", 0);
    		// The key defaults to false, so the shortcuts stay hidden until enabled.
    		boolean isOn = sp.getBoolean("notificationShortcutOnOff", false);

    		// show or hide it
    		if(isOn)
    			showNotification(context);
    		else hideNotification(context);
    	}
    }
    
	// hide the shortcuts
    private void hideNotification(Context context)
    {
    	Util.log("hideNotification shortcuts");

    	// grab notification service and cancel it
    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancel(NOTIFICATION_ID);   	     	
    	
    }
    
    // show the shortcuts
    private void showNotification(Context context)
    {
    	Util.log("showNotification shortcuts");

    	// for pending intents
    	int flag = PendingIntent.FLAG_UPDATE_CURRENT;
    	
    	// create pending intents for each shortcut
    	Intent i = new Intent(context, VolumeMasterActivity.class);
    	Intent p = new Intent(context, LoadProfileFromOther.class);
    	// NotificationWidget's profile button sends the same extra, so both open
    	// LoadProfileFromOther the same way.
    	p.putExtra("callingFromWidget", "widget");
    	Intent s = new Intent(context, Schedules.class);
    	Intent q = new Intent(context, QuickSchedule.class);
    	Intent r = new Intent(context, RingerMode.class);
    	// A notification click has no activity to launch from, so each target needs NEW_TASK.
    	// setFlags replaces any flags already set.
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	q.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	r.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Each intent targets a different class, so these stay separate pending intents whatever
    	// the code. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
    	PendingIntent intent1 = PendingIntent.getActivity(context, 10, i, flag);
    	PendingIntent intent2 = PendingIntent.getActivity(context, 20, p, flag);
    	PendingIntent intent3 = PendingIntent.getActivity(context, 30, s, flag);
    	PendingIntent intent4 = PendingIntent.getActivity(context, 40, q, flag);
    	PendingIntent intent5 = PendingIntent.getActivity(context, 50, r, flag);
           	
		Notification notification = new Notification();
		notification.icon = R.drawable.notification_icon;
		// Ongoing and no-clear keep the shortcuts in place through clear-all.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// create remote view with layout
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification_shortcut_layout);

		// add intents to remote view
    	remoteView.setOnClickPendingIntent(R.id.ib_main, intent1);
    	// The button-to-intent pairing must stay aligned with the intents built above.
    	remoteView.setOnClickPendingIntent(R.id.ib_profiles, intent2);
    	remoteView.setOnClickPendingIntent(R.id.ib_schedules, intent3);
    	remoteView.setOnClickPendingIntent(R.id.ib_quick, intent4);
    	remoteView.setOnClickPendingIntent(R.id.ib_ringer, intent5);
    	    	
		// show custom view
		notification.contentView = remoteView;
		
		// on gingerbread and up keep the notification at the top
		notification.when = Util.getSDKVersion() >= Util.GB ? Long.MAX_VALUE : Long.MIN_VALUE + 1;
        
		// lowest priority on jb and up
		if(Util.getSDKVersion() >= Util.JB)
			notification.priority = Notification.PRIORITY_MIN;
		
		// use the empty status bar icon
		notification.icon = R.drawable.progress_null;

		// notify bar
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces the existing notification, so no cancel is made
        // first.
        notificationManager.notify(NOTIFICATION_ID, notification);
        
    }
    
    
		
}
