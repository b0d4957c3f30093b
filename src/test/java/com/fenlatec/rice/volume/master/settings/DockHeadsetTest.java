package com.fenlatec.rice.volume.master.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.HeadphoneService;
import com.fenlatec.rice.volume.master.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DockHeadsetTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

	private void saveProfile(String name, String level)
	{
		DBAdapter db = new DBAdapter(context);
		db.open();
		db.insertProfile(name, level, level, level, level, level, level, level, "2", "0", "0", "0");
		db.close();
	}

	private void send(Intent i)
	{
		context.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void headsetPlugAppliesProfileAndUnplugRestores()
	{
		saveProfile("Phones", "5");
		Util.SavePreference(context, "headphonePluggedProfile", "Phones");
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		ServiceController<HeadphoneService> sc = Robolectric.buildService(HeadphoneService.class).create().startCommand(0, 1);
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		sc.destroy();
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void carModeAppliesProfileAndExitRestores()
	{
		saveProfile("Car", "6");
		Util.SavePreference(context, "carDockDocked", "Car");
		Util.SavePreference(context, "carDockKey", true);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		send(new Intent(Util.ENTER_CAR_MODE));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		send(new Intent(Util.EXIT_CAR_MODE));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
