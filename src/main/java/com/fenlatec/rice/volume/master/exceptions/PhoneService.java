/*
 * Started by PhoneReceiver with the caller's number; keeps its digits and finds the first stored
 * rule enabled for calls whose day, time and number or group match, then applies that rule's
 * ringer ringtone and profile. Matching is skipped while Util.EXCEPTIONS_SMS_ACTIVE is set. The
 * custom ringer starts once either way: in updateVolume after a profile loads, or at the end of
 * the run when none was loaded. onStartCommand posts the work to a Handler and calls stopSelf
 * right after.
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
import com.fenlatec.rice.volume.master.custom.ringer.CustomHelper;

import java.util.ArrayList;

public class PhoneService extends Service {
	
	/**
	 * Static so PhoneReceiver can hand it to RestoreService when the call ends.
	 */
	static String _oldRingtone = "";
	ExceptionsHelper sHelper;
	ArrayList<ExceptionsObject> screener;
	/**
	 * Set by updateVolume when a profile loads, so the run's final startCustom call is skipped and
	 * the ringer starts only once.
	 */
	boolean BLOCK_CUSTOM_RINGER = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.log("NewPhoneService onStartCommand");
		
		runPhoneService(intent,getApplicationContext());
		
		this.stopSelf();
		return Service.START_NOT_STICKY;
	}
	
	private void runPhoneService(final Intent intent,final Context context) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				
				// Flags are reset on each start so they describe only this call.
				Util.EXCEPTIONS_PHONE_VOLUMES_CHANGED=false;
				Util.EXCEPTIONS_PHONE_RINGER_RINGTONE_CHANGED=false;
				BLOCK_CUSTOM_RINGER=false;
				
				if (intent!=null) {
					sHelper = new ExceptionsHelper(getApplicationContext());
					// get number coming in
					String phoneNumber = "";
					try {
						Bundle extras = intent.getExtras(); 
					    if (extras != null) {
					          phoneNumber = extras.getString("phoneNumber");
					    } 
					    // Leaves only digits, so stored numbers, also cut to digits, compare in
					    // the same form.
					    phoneNumber = Util.replaceNonNums(phoneNumber);
					} catch (Exception e) {
						Util.log("error getting phone number: " + e);
					}
					if (Util.validString(phoneNumber)) {
						ExceptionsObject data = new ExceptionsObject();
			  			screener = data.fillExceptionsList(context);
			  			// A message exception in force blocks call exceptions, though the custom
			  			// ringer still starts.
			  			if (!Util.EXCEPTIONS_SMS_ACTIVE) {
							for (ExceptionsObject sc : screener) {
								if (sc._phoneOnOff && sc._onoff == true) {	
									if (sHelper.checkDaysOkay(sc) && sHelper.checkTimeOkay(sc)) {
										String contactPhone = Util.replaceNonNums(sc._phoneNumber);
										if (Util.validString(contactPhone) || Util.validString(sc._groupID)) {
											Util.log("is contact phone or group valid = true");
											// Same two-way substring test as MMSReceiver; a call
											// sender is always a number, so false is passed.
											if ((Util.validString(contactPhone) && (contactPhone.contains(phoneNumber) || phoneNumber.contains(contactPhone))) || sHelper.isPhoneInGroup(sc, phoneNumber, false) )  {
												Util.log("calling updateVolume()");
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
				// Runs whether or not a rule matched, unless a profile was loaded.
				if (!BLOCK_CUSTOM_RINGER) {
					CustomHelper.startCustom(getApplicationContext());
				}
				
			}
		});
	}


	private void updateVolume(ExceptionsObject sc, Context context) {
		applyRingtone(sc,context);
		if (Util.validString(sc._profile)) {
			Util.log("applying a profile from exceptions");
			Util.EXCEPTIONS_PHONE_VOLUMES_CHANGED=true;
			// Stops the generic startCustom at the end of the run, because the call below already
			// starts it after the profile loads.
			BLOCK_CUSTOM_RINGER=true;
			VolumeManager vm = new VolumeManager(getApplicationContext());
			vm.SaveShortTermVolumes("except_");
	    	vm.loadProfile(sc._profile, "NewPhoneService");
	    	// customs
	    	CustomHelper.startCustom(context);
		}
	}
		
		/**
		 * Unlike the message path, this sets no active flag; only the ringer-changed flag marks
		 * what RestoreService should undo.
		 */
		private void applyRingtone(ExceptionsObject sc, Context context) {
			if (Util.validString(sc._ringtoneRinger)) {
				try {
    				Util.EXCEPTIONS_PHONE_RINGER_RINGTONE_CHANGED=true;
    				// PhoneReceiver passes this static value to RestoreService when the call goes
    				// idle. A silent ringtone (null) is kept as "", which is put back as silence.
    				Uri oldUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    				_oldRingtone = oldUri != null ? oldUri.toString() : "";
    				Uri uri = Uri.parse(sc._ringtoneRinger);
    				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE , uri);
				} catch (Exception e) {
					Util.log("PhoneService applyRingtone " + e);
				}	
			}
		}
		
	
	
	
	
}
