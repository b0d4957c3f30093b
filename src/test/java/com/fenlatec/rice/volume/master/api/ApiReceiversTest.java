/*
 * Tests the broadcast API for other apps through the receivers the manifest registers. send
 * broadcasts an action, optionally with an "id" string extra. When a reply is expected, it first
 * registers a receiver for the reply action that stores the last reply in answer. It then idles
 * the main looper so the broadcast and any reply are delivered before the test reads stream
 * volumes, the ringer mode or answer.
 */
package com.fenlatec.rice.volume.master.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenlatec.rice.volume.master.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The broadcast API for other apps, through the receivers the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ApiReceiversTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	private Intent answer;

	/**
	 * Returns the new row id, which is the value the API's "id" extra names.
	 */
	private long saveProfile(String name, String level, int ringerMode)
	{
		DBAdapter db = new DBAdapter(context);
		db.open();
		long id = db.insertProfile(name, level, level, level, level, level, level, level,
				Integer.toString(ringerMode), "0", "0", "0");
		db.close();
		return id;
	}

	private void send(String action, String answerAction, String id)
	{
		// A new reply receiver is registered on each call and never unregistered; all of them
		// write the same answer field.
		if (answerAction != null)
		{
			context.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context c, Intent i)
				{
					answer = i;
				}
			}, new IntentFilter(answerAction));
		}
		Intent i = new Intent(action);
		// The id travels as a string extra, not a long.
		if (id != null) i.putExtra("id", id);
		context.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void applyProfileByIdSetsStreamsAndRingerModeAndUnknownIdChangesNothing()
	{
		saveProfile("Quiet", "1", AudioManager.RINGER_MODE_VIBRATE);
		long id = saveProfile("Loud", "4", AudioManager.RINGER_MODE_NORMAL);
		// Silent first, so a normal ringer mode afterwards proves the profile set it.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		send("com.example.dev.volume.master.APPLY_AUDIO_PROFILE", null, Long.toString(id));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());

		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// Id 999 matches no row, so music stays at 2 and the ringer stays normal.
		send("com.example.dev.volume.master.APPLY_AUDIO_PROFILE", null, "999");
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void profileListAnswersIdAndNameOfEveryProfileOrNothing()
	{
		String returnAction = "com.example.dev.volume.master.RETURN_AUDIO_CONTROL_PROFILE_LIST";
		send("com.example.dev.volume.master.REQUEST_AUDIO_CONTROL_PROFILE_LIST", returnAction, null);
		// With no profiles a reply still arrives with an empty list; a missing extra would be
		// null, and size() would throw.
		assertEquals(0, answer.getStringArrayListExtra("profileList").size());

		long home = saveProfile("Home", "3", AudioManager.RINGER_MODE_NORMAL);
		long work = saveProfile("Work", "1", AudioManager.RINGER_MODE_VIBRATE);
		send("com.example.dev.volume.master.REQUEST_AUDIO_CONTROL_PROFILE_LIST", returnAction, null);
		ArrayList<String> list = answer.getStringArrayListExtra("profileList");
		assertEquals(2, list.size());
		// Each entry is "id:name", in insertion order.
		assertEquals(home + ":Home", list.get(0));
		assertEquals(work + ":Work", list.get(1));
	}

	@Test
	public void versionRequestAnswersTheManifestVersionCode() throws Exception
	{
		send("com.example.dev.audio.control.GET_VERSION_CODE", "com.example.dev.audio.control.VERSION_CODE", null);
		int manifestCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// Pins the manifest code to 1 so the reply is compared with a known value; the -1 default
		// fails the check if the extra is missing.
		assertEquals(1, manifestCode);
		assertEquals(manifestCode, answer.getIntExtra("versionCode", -1));
	}
}
