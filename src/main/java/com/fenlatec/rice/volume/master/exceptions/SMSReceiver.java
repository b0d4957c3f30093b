/*
 * Reacts to an incoming SMS by finding the first enabled exception entry whose SMS option, day and
 * time checks pass and whose number matches the sender, or whose group holds the sender. It
 * applies that entry's notification ringtone and volume profile, then starts RestoreService to
 * undo them. Static flags in Util are shared with RestoreService: EXCEPTIONS_SMS_ACTIVE blocks new
 * matches until the restore clears it, and the *_CHANGED flags say what to undo. The previous
 * ringtone is kept in a static field and passed in the service intent.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

import java.util.ArrayList;

public class SMSReceiver extends BroadcastReceiver {
	
	static String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	ExceptionsHelper sHelper; 
	ArrayList<ExceptionsObject> except;
	/**
	 * Set by getSMSFrom from the last PDU and read in the match loop, so the sender must be parsed
	 * first.
	 */
	boolean _SMSisEmail = false;
	/**
	 * Static, so it keeps the value from an earlier message when the current one changes no
	 * ringtone.
	 */
	static String _oldRingtone = "";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Util.log("SMSReceiver onReceive");
		runSMSService(intent, context);
	}
	
	private void runSMSService(final Intent intent, final Context context)
	{
		// Posting defers the work to the current thread's looper, so it runs after onReceive
		// returns.
		Handler handler = new Handler(); 
		handler.post(new Runnable() { 
		public void run() { 
			final String action = intent.getAction();
			final Bundle bundle = intent.getExtras();
			
			sHelper = new ExceptionsHelper(context);
			ExceptionsObject data = new ExceptionsObject();
			except = data.fillExceptionsList(context);
			
			// A message arriving while an exception is still active is ignored, so the saved state
			// is not overwritten.
			if(action.equals(SMS_RECEIVED_ACTION) && !Util.EXCEPTIONS_SMS_ACTIVE)
			{
				// Reset first so RestoreService only undoes what this message changes.
				Util.EXCEPTIONS_SMS_VOLUMES_CHANGED = false;
				Util.EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED = false;
				
				String SMSFrom = getSMSFrom(bundle);
				if(Util.validString(SMSFrom))
				{
					for(ExceptionsObject sc : except)
					{
						String contactCriticalInfo = "";
						if(sc._smsOnOff && sc._onoff && sHelper.checkDaysOkay(sc) && sHelper.checkTimeOkay(sc))
						{
							contactCriticalInfo = sc._phoneNumber;
							if(!_SMSisEmail) // will be e-mail address if from an email
								contactCriticalInfo = Util.replaceNonNums(sc._phoneNumber);
							// Digits match as a substring either way: a contact "15551234" matches
							// a sender "5551234" because the contact contains the sender.
							if((Util.validString(contactCriticalInfo) && 
									(contactCriticalInfo.contains(SMSFrom) || SMSFrom.contains(contactCriticalInfo)))
											|| sHelper.isPhoneInGroup(sc, SMSFrom, _SMSisEmail))
							{
								updateVolume(sc, context);
								// Stops at the first matching entry; later entries are not
								// checked.
								return;
							}
						}
					}
				}
			}
		} 
	});
	}
	
	private void updateVolume(ExceptionsObject sc, Context context)
	{
		// The ringtone is applied first and may already set the active flag. The profile is loaded
		// only when one is named, and the restore is started in every case.
		if(!Util.EXCEPTIONS_SMS_ACTIVE)
		{
			applyRingtone(sc, context);
			if(Util.validString(sc._profile))
			{
				Util.EXCEPTIONS_SMS_ACTIVE = true;
				Util.EXCEPTIONS_SMS_VOLUMES_CHANGED = true;
				VolumeManager vm = new VolumeManager(context);
				// Current volumes are saved before the profile is loaded; RestoreService reloads
				// them from this prefix.
				vm.SaveShortTermVolumes("except_");
				vm.loadProfile(sc._profile, "NewSMSReceiver");
			}
			restore(context);
		}
	}
	
	private void restore(Context context)
	{
	    Bundle b = new Bundle();
	    b.putString("caller", "SMS");
	    // RestoreService only applies this value when the notification ringtone flag is set.
	    b.putString("oldRingtone", _oldRingtone);
	    
	    Intent intent = new Intent(context, RestoreService.class);
	    intent.putExtras(b);
	    context.startService(intent);
	}
	
	private void applyRingtone(ExceptionsObject sc, Context context)
	{
		if(Util.validString(sc._ringtoneNotification))
		{
			try
			{
				Util.EXCEPTIONS_SMS_ACTIVE = true;
				Util.EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED = true;
				// Read before the new URI is set, because this is the value restored later; a silent
				// sound (null) is kept as "", which RestoreService puts back as silence.
				Uri oldUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
				_oldRingtone = oldUri != null ? oldUri.toString() : "";
				Uri uri = Uri.parse(sc._ringtoneNotification);
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);
			}
			catch(Exception e)
			{
				Util.log("SMSReceiver applyRingtone " + e);
			}
		}
	}
	
	private String getSMSFrom(Bundle bundle)
	{
		String smsFrom = "";
		if(bundle != null) 
		{
			try
			{
				// Each PDU overwrites smsFrom and _SMSisEmail, so the last message's sender wins.
				Object[] pdus = (Object[]) bundle.get("pdus");

				SmsMessage[] msgs = new SmsMessage[pdus.length];

				for (int i = 0; i < msgs.length; i++) 
				{
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					if(msgs[i].isEmail())
					{
						_SMSisEmail = true;
						
						smsFrom = msgs[i].getEmailFrom().toString();
					} 
					else
					{
						_SMSisEmail = false;
						smsFrom = msgs[i].getOriginatingAddress().toString(); 
						smsFrom = Util.replaceNonNums(smsFrom);
					}
				}
				return smsFrom;
			}
			catch (Exception e)
			{
				// On an exception, whatever was read so far is returned, or "" if nothing was; an
				// empty result makes runSMSService skip matching.
				Util.log("SMSReceiver parse phone number error " + e);
			}
		}
		return smsFrom;
	}
}
