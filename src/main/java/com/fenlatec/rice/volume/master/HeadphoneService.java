package com.fenlatec.rice.volume.master;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Runs while the headset setting is on. Plugging a headset in saves the volumes and applies
 * "headphonePluggedProfile"; unplugging brings the saved volumes back, as CarDockReceiver does for
 * the car dock. HEADSET_PLUG can only be received by a receiver registered at run time.
 */
public class HeadphoneService extends Service
{
	private static final String PREFIX = "headphone_";
	
	// True between a plug that applied the profile and the next unplug.
	private boolean _applied = false;
	
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The sticky broadcast sent on registering tells the old state, not a change.
			if (isInitialStickyBroadcast())
				return;
			
			VolumeManager vm = new VolumeManager(getApplicationContext());
			int state = intent.getIntExtra("state", 0);
			
			if (state == 1 && !_applied)
			{
				SharedPreferences sp = getSharedPreferences("key", Context.MODE_PRIVATE);
				String profile = sp.getString("headphonePluggedProfile", "");
				if (Util.validString(profile))
				{
					vm.SaveShortTermVolumes(PREFIX);
					vm.loadProfile(profile, "HeadphoneService");
					_applied = true;
				}
			}
			else if (state == 0 && _applied)
			{
				vm.LoadShortTermVolumes(PREFIX);
				_applied = false;
			}
		}
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		unregisterReceiver(headsetReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
