/*
 * Drives the quick timer screen end to end. Each test saves profiles through DBAdapter, then opens
 * QuickSchedule through start(), which picks a start profile and a duration and presses start.
 * When no activity waits for a result, the start profile is applied at once and an alarm is set
 * for the end. endTime() reads the stored end straight from the database so it can be compared
 * with that alarm. Firing the alarm applies the end profile and clears the stored end. When a
 * caller waits, the screen only hands back the chosen timer as a result.
 */
package com.fenlatec.rice.volume.master.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Spinner;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.shortcuts.ShortcutContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The quick timer, through QuickSchedule and the alarm it sets for QuickReceiver. */
@RunWith(RobolectricTestRunner.class)
public class QuickScheduleTest
{
	/**
	 * One application context, so the profiles saved here are the same rows that QuickSchedule
	 * reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Used to read back the volume and ringer mode that a profile has applied.
	 */
	private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The shadow lists the alarms the activity scheduled and lets the test fire them through their
	 * PendingIntent.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Saves a profile with one level in all seven volume slots, so whichever stream the code sets
	 * reads back that level. For example, "Meeting" at "1" gives music 1.
	 */
	private void saveProfile(String name, String level, int ringerMode)
	{
		DBAdapter db = new DBAdapter(context);
		db.open();
		// The ringer mode is stored as its integer text. The last three fields are fixed at "0".
		db.insertProfile(name, level, level, level, level, level, level, level, Integer.toString(ringerMode), "0", "0", "0");
		db.close();
	}

	/** Picks start "Meeting", 1 h 30 min, end "Home" and presses start; caller is who waits for a result. */
	private Activity start(Intent intent, ComponentName caller)
	{
		// The activity is built but not yet created, so the caller can be attached first.
		ActivityController<QuickSchedule> c = Robolectric.buildActivity(QuickSchedule.class, intent);
		// Set before setup(), so the activity already sees its caller, or null, while it is
		// created and when start is pressed.
		shadowOf(c.get()).setCallingActivity(caller);
		Activity a = c.setup().get();
		((Spinner) a.findViewById(R.id.sp_quick_start)).setSelection(1);
		((Spinner) a.findViewById(R.id.sp_quick_hour)).setSelection(1);
		((Spinner) a.findViewById(R.id.sp_quick_minute)).setSelection(30);
		// The end spinner is left on its first entry, which is "Home" because that profile was
		// saved first.
		a.findViewById(R.id.btn_quick_start).performClick();
		return a;
	}

	/**
	 * Returns the endTime of the last row in new_quick, or null when the table has no rows.
	 */
	private String endTime()
	{
		// The database file is opened directly by path with flags 0 (read-write), bypassing
		// DBAdapter.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("profileDB").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT endTime FROM new_quick", null);
		String s = c.moveToLast() ? c.getString(0) : null;
		db.close();
		return s;
	}

	@Test
	public void startProfileNowThenEndProfileWhenTheAlarmFires() throws Exception
	{
		saveProfile("Home", "5", AudioManager.RINGER_MODE_NORMAL);
		saveProfile("Meeting", "1", AudioManager.RINGER_MODE_VIBRATE);
		// Taken before start, so the trigger time can be bounded from below by a time known to be
		// earlier.
		long before = System.currentTimeMillis();
		// what a micro widget's tap starts: its extra, and nobody waiting for a result
		Activity a = start(new Intent(context, QuickSchedule.class).putExtra("fromQuickWidget", "yep"), null);

		assertTrue(a.isFinishing());
		assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		long end = alarm.getTriggerAtMs();
		// 1 h 30 min is 90 * 60000 = 5,400,000 ms. The trigger must lie in the one-minute window
		// that starts at before plus that amount.
		assertTrue(end >= before + 90 * 60000L && end < before + 91 * 60000L);
		// The stored end is the trigger time in milliseconds, written as text.
		assertEquals(Long.toString(end), endTime());

		// Sending the PendingIntent delivers the alarm's broadcast, and idling the main looper
		// lets its receiver run before the checks.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		// The end is cleared to an empty string rather than removed, so the row is still there.
		assertEquals("", endTime());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void pickerModeOnlyReturnsTheTimerAndNoEndProfileIsRefused()
	{
		// No profiles exist yet, so the end spinner has nothing to choose.
		Activity empty = start(new Intent(context, QuickSchedule.class), null);
		assertEquals("Please choose an end profile.", ShadowToast.getTextOfLatestToast());
		// A refused start leaves the screen open.
		assertTrue(!empty.isFinishing());

		saveProfile("Home", "5", AudioManager.RINGER_MODE_NORMAL);
		saveProfile("Meeting", "1", AudioManager.RINGER_MODE_VIBRATE);
		// Set to 3 so that the later check shows the "Meeting" level of 1 was not applied.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Although the widget extra is present, having a caller puts the screen in result mode.
		Activity a = start(new Intent(context, QuickSchedule.class).putExtra("fromQuickWidget", "yep"),
				new ComponentName(context, ShortcutContainer.class));
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("Meeting", result.getStringExtra("startProfile"));
		assertEquals("Home", result.getStringExtra("endProfile"));
		assertEquals("1", result.getStringExtra("hour"));
		assertEquals("30", result.getStringExtra("minute"));
		// The result also carries an "id" extra, which reads "1" here.
		assertEquals("1", result.getStringExtra("id"));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// In result mode, no alarm is scheduled.
		assertNull(alarms.getNextScheduledAlarm());
	}
}
