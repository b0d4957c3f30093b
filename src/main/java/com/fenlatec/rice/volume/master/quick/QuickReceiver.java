package com.fenlatec.rice.volume.master.quick;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.VolumeManager;

/**
 * End of a quick timer: applies the "endProfile" extra, clears the stored end time and cancels
 * the repeating alarm (request code 98761) that fired it.
 */
public class QuickReceiver extends BroadcastReceiver
{
	public static final int QUICK_REQUEST = 98761;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		new VolumeManager(context).loadProfile(intent.getStringExtra("endProfile"), "QuickReceiver");

		DBAdapter db = new DBAdapter(context);
		db.open();
		db.resetNewQuickEndTime();
		db.close();

		PendingIntent pi = PendingIntent.getBroadcast(context, QUICK_REQUEST, new Intent(context, QuickReceiver.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager al = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		al.cancel(pi);
	}
}
