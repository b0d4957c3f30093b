package com.fenlatec.rice.volume.master.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import com.fenlatec.rice.volume.master.DBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher shortcuts, created and tapped as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);

	@Before
	public void insideTrial()
	{
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis();
	}

	private void saveProfile(String name, String level, int ringerMode)
	{
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertProfile(name, level, level, level, level, level, level, level, Integer.toString(ringerMode), "0", "0", "0");
		db.close();
	}

	@Test
	public void profileShortcutAppliesItsProfile()
	{
		saveProfile("Work", "3", AudioManager.RINGER_MODE_VIBRATE);
		Intent tap = new Intent(app, ProfileShortcutStartupActivity.class).putExtra("profileName", "Work");
		Robolectric.buildActivity(ProfileShortcutStartupActivity.class, tap).create();
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
	}
}
