/*
 * Undoes a temporary ringtone and volume change after a delay. It is started with "caller" and
 * "oldRingtone" extras, as SMSReceiver does, and posts a Handler callback that works from the Util
 * flags recorded when the change was made. That callback puts back the saved default ringtone,
 * reloads the volumes saved under "except_" and clears the SMS active flag. The service stops
 * itself right after posting, without waiting for the callback.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class RestoreService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Util.log("onStartCommand RestoreService");
		
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			// caller is expected to be SMS, PHONE or MMS; any other value schedules nothing.
			String caller = extras.getString("caller");
			String oldRingtone = extras.getString("oldRingtone");
			if(caller.equals("SMS"))
			{
				if(Util.EXCEPTIONS_SMS_ACTIVE) // only reset while an SMS exception is active
					delayedReset(caller, oldRingtone, 5);
			}
			else if(caller.equals("PHONE"))
				delayedReset(caller, oldRingtone, 5);
			else if(caller.equals("MMS")) // MMS uses a longer delay
			{
				// As with SMS, the MMS restore is only scheduled while the SMS exception is
				// active; PHONE has no such check.
				if(Util.EXCEPTIONS_SMS_ACTIVE)
					delayedReset(caller, oldRingtone, 30);
			}
				
		}
		
		// The delayed runnable stays queued on the Handler's looper after the service stops.
		this.stopSelf();
		return START_NOT_STICKY;
	}
	
	/**
	 * sec is in seconds, so 5 becomes a 5000 ms delay in postDelayed.
	 */
	private void delayedReset(final String caller, final String oldRingtone, int sec)
	{
		Util.log("Restoring stuff");
		// A Handler created with no arguments posts to the looper of the creating thread, here the
		// thread running onStartCommand.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			   public void run() { 
				  try
				  {
					  // Only the parts flagged as changed are undone. Clearing
					  // EXCEPTIONS_SMS_ACTIVE lets SMSReceiver act on the next message.
					  if(caller.equals("SMS"))
					  {
						  if(Util.EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED)
							  applyNotificationRingtone(oldRingtone, getApplicationContext());
						  if(Util.EXCEPTIONS_SMS_VOLUMES_CHANGED)
							  updateVolume(getApplicationContext());
						  Util.EXCEPTIONS_SMS_ACTIVE = false;
					  }
					  else if(caller.equals("PHONE"))
					  {
						  // The PHONE path uses its own flags and leaves EXCEPTIONS_SMS_ACTIVE
						  // untouched.
						  if(Util.EXCEPTIONS_PHONE_RINGER_RINGTONE_CHANGED)
							  applyRingerRingtone(oldRingtone, getApplicationContext());
						  if(Util.EXCEPTIONS_PHONE_VOLUMES_CHANGED)
							  updateVolume(getApplicationContext());
					  }
					  else if(caller.equals("MMS"))
					  {
						  if(Util.EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED)
							  applyNotificationRingtone(oldRingtone, getApplicationContext());
						  if(Util.EXCEPTIONS_SMS_VOLUMES_CHANGED)
							  updateVolume(getApplicationContext());
						  Util.EXCEPTIONS_SMS_ACTIVE = false;
					  }
				  } 
				  catch(Exception e)
				  {
					  Util.log("RestoreService handler error" + e);
					  // The flag is cleared on failure too, so later messages are not ignored.
					  Util.EXCEPTIONS_SMS_ACTIVE = false;
				  }
			   } 
		}, sec*1000);
	}
	
	
	/**
	 * Reads back the volumes SMSReceiver saved under the same "except_" prefix before it loaded
	 * the exception profile.
	 */
	private void updateVolume(Context context)
	{
		VolumeManager vm = new VolumeManager(context);
		vm.LoadShortTermVolumes("except_");
	}
	
	private void applyNotificationRingtone(String oldRingtone, Context context)
	{
		// An empty value puts silence back, as it was before; an invalid one leaves the current
		// default ringtone in place.
		if(oldRingtone != null)
		{
			try
			{
				Uri uri = oldRingtone.length() > 0 ? Uri.parse(oldRingtone) : null;
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
			}
			catch(Exception e)
			{
				Util.log("RestoreService applyNotificationRingtone " + e);
			}
		}
	}
	
	private void applyRingerRingtone(String oldRingtone, Context context)
	{
		// As above: an empty value puts silence back.
		if(oldRingtone != null)
		{
			try
			{
				Uri uri = oldRingtone.length() > 0 ? Uri.parse(oldRingtone) : null;
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
			}
			catch(Exception e)
			{
				Util.log("RestoreService applyRingerRingtone " + e);
			}
		}
	}

}
