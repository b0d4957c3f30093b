/*
 * Runs Robolectric tests against the application context and its AudioManager, starting each
 * screen the way its callers start it. The profile picker LoadProfileFromOther, RingerMode,
 * RingtoneChooser and CustomRingerReceiver are each tested. Profiles come from
 * VolumeMasterActivityTest.saveProfile. pick is the shared path for the picker tests: it builds
 * the activity with a given intent, sets an optional calling activity, taps the first row and
 * returns the shadow, whose result code and intent the tests then check. The ringer tests check
 * the ringer mode, the default ringtone and stream volumes after driving dialogs, results and call
 * states.
 */
package com.fenlatec.rice.volume.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.fenlatec.rice.volume.master.custom.ringer.CustomRingerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile picker, RingerMode, RingtoneChooser and the custom ringer, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class PickerAndRingerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

	/** Starts the picker (optionally for a result to the given caller class) and taps the first row. */
	private ShadowActivity pick(Intent intent, String caller)
	{
		ActivityController<LoadProfileFromOther> c = Robolectric.buildActivity(LoadProfileFromOther.class, intent);
		// The caller is set on the shadow before setup() runs the lifecycle, so the activity has
		// it from onCreate on; with null there is no calling activity, as when a widget starts the
		// picker.
		if (caller != null)
			shadowOf(c.get()).setCallingActivity(new ComponentName(context, caller));
		LoadProfileFromOther p = c.setup().get();
		ListView lv = (ListView) p.findViewById(R.id.lv_item_list);
		// Builds row 0 through the adapter and clicks that view; row 0 is the only profile each
		// picker test saves.
		lv.getAdapter().getView(0, null, lv).performClick();
		// Every tap tested here ends the picker, so the shadow's result code and intent are final
		// when returned.
		assertTrue(p.isFinishing());
		return shadowOf(p);
	}

	@Test
	public void pickerAppliesTheProfileFromAWidgetAndReturnsItsNameToAScreen()
	{
		// Loud sets every level to 5 with the normal ringer mode.
		VolumeMasterActivityTest.saveProfile(context, "Loud", 5, AudioManager.RINGER_MODE_NORMAL);
		Intent widget = new Intent(context, LoadProfileFromOther.class).putExtra("callingFromWidget", "widget");
		// With "callingFromWidget" and no caller, the picker applies the profile itself, so music
		// goes to 5.
		pick(widget, null);
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Music is reset to 1 so the next pick shows whether it applies anything.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		// Started for a result from SettingsActivity, the picker only returns the name under
		// "profile" with RESULT_OK, and music stays at 1.
		ShadowActivity screen = pick(new Intent(context, LoadProfileFromOther.class), "com.fenlatec.rice.volume.master.SettingsActivity");
		assertEquals(Activity.RESULT_OK, screen.getResultCode());
		assertEquals("Loud", screen.getResultIntent().getStringExtra("profile"));
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void pickerGivesEachCallerTheResultCodeItChecks()
	{
		VolumeMasterActivityTest.saveProfile(context, "Loud", 5, AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		// The result code depends on the calling class, not on the extras: the shortcut caller
		// gets 541 even with "callingFromWidget" set.
		Intent shortcut = new Intent(context, LoadProfileFromOther.class).putExtra("callingFromWidget", "widget")
			.putExtra("fromShortcut", true);
		assertEquals(541, pick(shortcut, "com.fenlatec.rice.volume.master.shortcuts.AllProfilesShortcuts").getResultCode());
		// the shortcut loads the returned profile itself
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		Intent plain = new Intent(context, LoadProfileFromOther.class);
		// The same plain intent yields 541, 12345678 or RESULT_OK depending only on which class
		// name is set as the caller.
		assertEquals(541, pick(plain, "com.fenlatec.rice.volume.master.exceptions.CreateException").getResultCode());
		assertEquals(12345678, pick(plain, "com.fenlatec.rice.volume.master.Settings").getResultCode());
		assertEquals(Activity.RESULT_OK, pick(plain, "com.fenlatec.rice.volume.master.exceptions.CreateExceptions").getResultCode());
	}

	@Test
	public void ringerModeSetsTheChosenModeAndRingtonePickerSetsTheDefaultRingtone()
	{
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		RingerMode r = Robolectric.setupActivity(RingerMode.class);
		// Ringer starts normal, and item 1 of the dialog RingerMode shows on setup switches it to
		// vibrate.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());

		RingtoneChooser c = Robolectric.setupActivity(RingtoneChooser.class);
		// On setup RingtoneChooser starts the system ringtone picker for a result; that intent is
		// taken so it can be answered.
		Intent picker = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Answering RESULT_OK with a picked URI makes the chooser store it as the default ringtone
		// and finish.
		shadowOf(c).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertTrue(c.isFinishing());
	}

	@Test
	public void customRingerSetsItsLevelDuringACallAndLeavesNoListenerAfter()
	{
		// Custom ringer on with level 2, while notification starts at 6.
		Util.SavePreference(context, "cbCustomRinger", true);
		Util.SavePreference(context, "customRingerKey", 2);
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE})
		{
			// A fresh receiver gets the phone-state broadcast before the state changes, so the
			// change reaches what that receiver set up for the call.
			new CustomRingerReceiver().onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			shadowOf(tm).setCallState(state, "5551234");
			// Ringing drops notification to the custom level 2; idle brings back the earlier 6.
			assertEquals(state == TelephonyManager.CALL_STATE_RINGING ? 2 : 6, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		}
		// no listener is left to act on a state change no broadcast tells of
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}
}
