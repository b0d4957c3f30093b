/*
 * For each phone-state broadcast, registers a call-state listener. On ringing with no exception
 * active, it starts PhoneService with the incoming number. When the call later goes idle, it
 * clears the flag, starts RestoreService with caller "PHONE" and PhoneService's saved ringer
 * ringtone, and stops the custom ringer. Off-hook is only logged, so restoring waits for idle.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.custom.ringer.CustomHelper;

public class PhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		// A new listener is registered on every broadcast and unregisters itself once the phone is
		// idle. Listeners coordinate only through the static Util.PHONE_RECEIVER_ACTIVE flag.
		TelephonyManager telephone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener psl = new PhoneStateListener() {
	 		public void onCallStateChanged(int state, String incoming){
	 			switch(state) {
	 			case TelephonyManager.CALL_STATE_IDLE:
	 				// Unregisters on every idle state, even when nothing was applied.
	 				telephone.listen(this, PhoneStateListener.LISTEN_NONE);
	 				// Idle without an earlier ringing in this app needs nothing restored.
	 				if(!Util.PHONE_RECEIVER_ACTIVE) {
	 					break;
	 				} else {
	 					Util.log("IDLE");
	 					
	 					// RESTORE EXCEPTION
	 					Util.PHONE_RECEIVER_ACTIVE=false;
	 					startRestoreServiceService(context);
	 					
	 					// stop custom ringer
	 					CustomHelper.stopCustom(context);
	 					
	 				}
	 				break;

	 			case TelephonyManager.CALL_STATE_RINGING:
	 				// Only the first ringing callback starts the service, because
	 				// startNewPhoneService sets the flag at once.
	 				if (!Util.PHONE_RECEIVER_ACTIVE) {
	 					Util.log("RINGING");
	 					
	 					// apply exceptions if they exist
	 					startNewPhoneService(incoming, context);
	 				}
	 				break;

	 			case TelephonyManager.CALL_STATE_OFFHOOK:
	 				Util.log("OFHOOK");
	 			
	 				break;
	 			}
	 		}
	 	};

	 	telephone.listen(psl,PhoneStateListener.LISTEN_CALL_STATE);	
	}
	
	private void startNewPhoneService(String incoming, Context context) {
		// Set before the service starts, so a second ringing callback does not start another one.
		Util.PHONE_RECEIVER_ACTIVE=true;
		
		Intent i = new Intent(context, PhoneService.class);
		i.putExtra("phoneNumber", incoming);
		context.startService(i);	
	}
	
	private void startRestoreServiceService(Context context) {
		Bundle extras = new Bundle();
		extras.putString("caller", "PHONE");
		// Read when the call goes idle, so it holds whatever PhoneService.applyRingtone last
		// saved, or "" if no rule set a ringer.
		extras.putString("oldRingtone", PhoneService._oldRingtone);
  		Intent intent = new Intent(context, RestoreService.class);
  		intent.putExtras(extras);
  		context.startService(intent);	
	}

}
