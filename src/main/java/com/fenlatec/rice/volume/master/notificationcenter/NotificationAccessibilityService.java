/*
 * Listens only for notification state changes and logs the package name of each app posting one,
 * with no other reaction. onServiceConnected installs this event filter.
 */
package com.fenlatec.rice.volume.master.notificationcenter;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityEvent;

import com.fenlatec.rice.volume.master.Util;

public class NotificationAccessibilityService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) 
	{
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
		{
			String packageName = event.getPackageName().toString();
			Util.log("Notification Center: " + packageName);
		}
		
	}

	@Override
	public void onInterrupt() 
	{
	}
	
	@Override
	public void onServiceConnected() 
	{
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	    info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
	    // Events of the same type are delivered at most once per 100 ms.
	    info.notificationTimeout = 100;
	    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
	    setServiceInfo(info);
	}

}
