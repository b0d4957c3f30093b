/*
 * On a WAP push broadcast, pulls the sender's number or e-mail out of the raw MMS bytes and walks
 * the stored rules for the first one that is enabled for messages, fits the current day and time,
 * and matches the sender by number or group. A match changes the notification ringtone and loads
 * the profile, then starts RestoreService with caller "MMS" and the saved old ringtone. While
 * Util.EXCEPTIONS_SMS_ACTIVE is set, later messages are ignored, and the calls path in
 * PhoneService also skips matching.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

import java.util.ArrayList;

public class MMSReceiver extends BroadcastReceiver {
	ExceptionsHelper sHelper;
	ArrayList<ExceptionsObject> except;
	static String MMS_RECEIVED_ACTION =  "android.provider.Telephony.WAP_PUSH_RECEIVED";
	/**
	 * Static so the value saved in applyRingtone is still there when restore builds its extras.
	 */
	static String _oldRingtone = "";
	/**
	 * Set by getMMSPhoneNumber and passed to isPhoneInGroup, so group matching knows if the sender
	 * is an address and not a number.
	 */
	private boolean _isEmail =  false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log("MMSReceiver onReceive");
		runMMSService(intent, context);
	}
	
	private void runMMSService (final Intent intent, final Context context) {
		// A Handler built in onReceive posts to the main looper, so the matching runs after
		// onReceive has returned.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				String action = intent.getAction();
				sHelper = new ExceptionsHelper(context);
				ExceptionsObject data = new ExceptionsObject();
				except = data.fillExceptionsList(context);
				
				// GET MESSAGE
				if (action.equals(MMS_RECEIVED_ACTION)) {
					
					if (!Util.EXCEPTIONS_SMS_ACTIVE) {
						// Both change flags are cleared before matching so they describe only this
						// message.
						Util.EXCEPTIONS_SMS_VOLUMES_CHANGED = false;
						Util.EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED = false;
						
						String phoneNumber = getMMSPhoneNumber(context, intent);
						if ( Util.validString(phoneNumber) ) {
							for (ExceptionsObject sc : except) {
								// A rule needs both its master switch and its message switch on.
								if (sc._smsOnOff && sc._onoff == true) {	
									if (sHelper.checkDaysOkay(sc) && sHelper.checkTimeOkay(sc)) {
										String contactPhone = Util.replaceNonNums(sc._phoneNumber);
										if (Util.validString(contactPhone) || Util.validString(sc._groupID)) {
											// Matching is a substring test in either direction on
											// digits: stored "15551234567" and sender "5551234567"
											// match because the sender is contained in the stored
											// number; break makes the first rule in database order
											// win.
											if ((Util.validString(contactPhone) && (contactPhone.contains(phoneNumber) || phoneNumber.contains(contactPhone))) || sHelper.isPhoneInGroup(sc, phoneNumber, _isEmail) )  {
												updateVolume(sc, context);
												break;
											} 
										}
									}	
								}	
							}	
						}
						
					}

				}
			}
		 });
	}
	
	private String getMMSPhoneNumber(Context context, Intent intent) {
		String result="";
		try {
		  // Retrieve the sender's number or e-mail address
		  Bundle extras = intent.getExtras();
		 
		  if (extras != null) {
		    // Get type of the access point
		    String type = intent.getType();
		 
		    // Only the MMS content type is parsed; other types leave the result empty.
		    if (type.trim().equalsIgnoreCase("application/vnd.wap.mms-message")) {
		    	
		    	// Get sender of the message
		    	byte[] buffer = extras.getByteArray("data");
		 
		    	// Decodes the payload with the platform default charset so text markers can be
		    	// searched.
		    	String incomingMMS = new String(buffer);
		    	
		    	// Parse MMS content to retrieve mobile number
		    	int indx = incomingMMS.indexOf("/TYPE");
		    	// The sender is read from the 15 characters before "/TYPE": with "/TYPE" at index
		    	// 40 the window is 25 to 40, cut from its first "+" on and reduced to digits; a
		    	// "+" at window index 0 is not taken, and the result stays empty.
		    	if (  indx  >  0 && (indx - 15) > 0) {
		    		int newIndx =indx-15;
		    		incomingMMS = incomingMMS.substring( newIndx, indx );
		    		indx = incomingMMS.indexOf("+");
		    		if (indx > 0) {
		    			incomingMMS = incomingMMS.substring(indx);
		    			_isEmail = false;
		    			result = Util.replaceNonNums(incomingMMS);
		    		}
		    	} else {
		    		// Used when "/TYPE" is missing or within the first 15 characters; text between
		    		// the first "<" and first ">" is taken as an e-mail, and if either is absent
		    		// substring throws and the catch returns "".
		    		_isEmail=true;
		    		int startIndex = incomingMMS.indexOf("<");
		    		int endIndex = incomingMMS.indexOf(">");
		    		String emailAddress = incomingMMS.substring(startIndex+1, endIndex);
		    		result = emailAddress;
		    	}
    
		    }
		  }
		} catch (Exception e) {
			Util.log("MMS received phone/email exception: " + e);
			result = "";
		}
		 
		return result;
	}
	
	private void updateVolume(ExceptionsObject sc, Context context) {
		// Checked again because a rule matched earlier may already have set the flag.
		if (!Util.EXCEPTIONS_SMS_ACTIVE) {
			// Runs before restore so _oldRingtone holds the old value when restore reads it.
			applyRingtone(sc,context);
			if (Util.validString(sc._profile)) {
				Util.EXCEPTIONS_SMS_ACTIVE=true;
				Util.EXCEPTIONS_SMS_VOLUMES_CHANGED=true;
				VolumeManager vm = new VolumeManager(context);
				// Current volumes are saved under the "except_" prefix before loadProfile
				// overwrites them.
				vm.SaveShortTermVolumes("except_");
		    	vm.loadProfile(sc._profile, "NewMMSReceiver");
			}
			// RestoreService is started after every match, even when the rule has no ringtone and
			// no profile.
			restore(context);
		}
	}
	
	private void restore(Context context) {
		Bundle extras = new Bundle();
		extras.putString("caller", "MMS");
		extras.putString("oldRingtone", _oldRingtone);
  		Intent intent = new Intent(context, RestoreService.class);
  		intent.putExtras(extras);
  		context.startService(intent);	
	}
	
	private void applyRingtone(ExceptionsObject sc, Context context) {
		if (Util.validString(sc._ringtoneNotification)) {
			try {
				// The active flag is set before the change, so a ringtone-only rule also blocks
				// later matches.
				Util.EXCEPTIONS_SMS_ACTIVE=true;
    			Util.EXCEPTIONS_SMS_NOTIFICATION_RINGTONE_CHANGED=true;
    			// _oldRingtone is static and is read by restore. A silent sound (null) is kept
    			// as "", which RestoreService puts back as silence.
    			Uri oldUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    			_oldRingtone = oldUri != null ? oldUri.toString() : "";
    			Uri uri = Uri.parse(sc._ringtoneNotification);
    			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION , uri);
			} catch (Exception e) {
				Util.log("SMSReceiver applyRingtone " + e);
			}	
		}
	}

}
