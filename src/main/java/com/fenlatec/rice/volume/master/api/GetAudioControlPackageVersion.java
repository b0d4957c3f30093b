/*
 * Replies to any broadcast it receives, whatever its action, by broadcasting the version code from
 * Util.getVersionCode under the "versionCode" int extra.
 */
package com.fenlatec.rice.volume.master.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlatec.rice.volume.master.Util;

public class GetAudioControlPackageVersion extends BroadcastReceiver 
{ 	
	@Override
	public void onReceive(Context c, Intent intent) 
	{
		Util.log("sending versionCode broadcast");
		int version = Util.getVersionCode(c);
		
		Intent i = new Intent("com.example.dev.audio.control.VERSION_CODE");
		i.putExtra("versionCode", version);
		c.sendBroadcast(i);
	}
}
