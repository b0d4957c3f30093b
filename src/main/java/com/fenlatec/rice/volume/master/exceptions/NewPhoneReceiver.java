/*
 * Receives broadcasts but ignores them, since onReceive has no body.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NewPhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
