/*
 * Covers the schedule list, the screen that edits a schedule, and the alarms a schedule arms.
 * Helpers write profiles and schedule fields straight through DBAdapter and read back the ten
 * schedule columns with row(). Turning a schedule on only starts RestorePendingIntents, so tests
 * run that service themselves through restore() and then inspect the alarms it set. alarmFor()
 * finds an alarm by the profile name in its intent, and assertArmed() checks its request code,
 * target, time, weekday and daily repeat. Firing an alarm applies its profile and re-arms it for a
 * later chosen day.
 */
package com.fenlatec.rice.volume.master.schedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlatec.rice.volume.master.AlarmReceiver;
import com.fenlatec.rice.volume.master.AlarmScheduler;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.DialogActivity;
import com.fenlatec.rice.volume.master.LoadProfileForScheduler;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The schedule list, creating/editing/deleting a schedule, and the alarms firing. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest
{
	/**
	 * Shared application context, so the database rows written here are the ones the screens and
	 * the service read.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	/**
	 * One day, 86,400,000 ms. It is used both as the expected repeat interval and as the unit in
	 * time bounds.
	 */
	private static final long DAY = AlarmManager.INTERVAL_DAY;

	/**
	 * DBAdapter.open() returns the adapter, so this yields an open handle that the caller must
	 * close.
	 */
	private DBAdapter db()
	{
		return new DBAdapter(context).open();
	}

	/**
	 * Returns the new row id cast to int. assertArmed expects it as the alarm's request code.
	 */
	private int saveProfile(String name, String level, int ringerMode)
	{
		DBAdapter db = db();
		long id = db.insertProfile(name, level, level, level, level, level, level, level, Integer.toString(ringerMode),
				"0", "0", "0");
		db.close();
		return (int) id;
	}

	/** days: Sun..Sat flags */
	private void schedule(String name, String days, int hour, int minute, boolean on)
	{
		// Each of the seven characters maps to "true" only when it is 'x'. For example, "-x---x-"
		// marks index 1 (Mon) and index 5 (Fri).
		String[] d = new String[7];
		for (int i = 0; i < 7; i++)
			d[i] = Boolean.toString(days.charAt(i) == 'x');
		DBAdapter db = db();
		// All schedule fields are stored as text: the day flags and the on flag as "true"/"false",
		// and hour and minute as plain numbers.
		db.updateProfileSchedule(name, d[0], d[1], d[2], d[3], d[4], d[5], d[6], Integer.toString(hour),
				Integer.toString(minute), Boolean.toString(on));
		db.close();
	}

	/**
	 * Reads columns 12 to 21 of the named profile: seven day flags from Sunday, then hour, minute
	 * and the on flag at index 9. It assumes the profile exists.
	 */
	private List<String> row(String name)
	{
		DBAdapter db = db();
		Cursor c = db.getProfile(name);
		c.moveToFirst();
		String[] r = new String[10];
		for (int i = 0; i < 10; i++)
			r[i] = c.getString(12 + i);
		db.close();
		return Arrays.asList(r);
	}

	private void restore()
	{
		// A service started by the app is only recorded, not run, so this creates it and delivers
		// one start command with start id 1. In the tests that command arms an alarm for each
		// schedule that is on.
		Robolectric.buildService(RestorePendingIntents.class).create().startCommand(0, 1);
	}

	/**
	 * Returns the first scheduled alarm whose intent carries this profileName extra, or null when
	 * none matches.
	 */
	private ScheduledAlarm alarmFor(String name)
	{
		for (ScheduledAlarm a : alarms.getScheduledAlarms())
			if (name.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("profileName")))
				return a;
		return null;
	}

	/** The alarm comes at hour:minute on one of the chosen weekdays (Sun = 1). */
	private void assertArmed(ScheduledAlarm a, int id, int hour, int minute, Integer... weekdays)
	{
		// The request code is the profile's row id, which gives each profile's alarm its own
		// PendingIntent.
		assertEquals(id, shadowOf(a.operation).getRequestCode());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		// Calendar uses the default time zone, so hour and minute are compared in local time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(a.getTriggerAtMs());
		assertEquals(hour, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, cal.get(Calendar.MINUTE));
		assertTrue(Arrays.asList(weekdays).contains(cal.get(Calendar.DAY_OF_WEEK)));
		// The trigger must fall between one minute ago and seven days plus one hour ahead.
		assertTrue(a.getTriggerAtMs() > System.currentTimeMillis() - 60000 && a.getTriggerAtMs() < System.currentTimeMillis() + 7 * DAY + 3600000);
		// The alarm repeats daily even when only some weekdays are chosen.
		assertEquals(DAY, a.getIntervalMs());
	}

	private View firstRow(Activity a)
	{
		// The list's rows exist only after layout, which the idle on the next line lets run.
		ListView lv = (ListView) a.findViewById(R.id.lv_allSchedules);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the list has no rows, which the delete test relies on.
		return lv.getChildAt(0);
	}

	private String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void browseSchedulesAndSwitchThemOnAndOff()
	{
		// With no profiles saved, the add button refuses and opens nothing.
		Activity list = Robolectric.buildActivity(Schedules.class).setup().get();
		list.findViewById(R.id.btn_addNewSchedule).performClick();
		assertEquals("Please create a profile first.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		int work = saveProfile("Work", "2", AudioManager.RINGER_MODE_VIBRATE);
		saveProfile("Home", "5", AudioManager.RINGER_MODE_NORMAL);
		// Saved switched off so the checkbox starts unchecked.
		schedule("Work", "-x---x-", 8, 5, false);
		// The screen is rebuilt so that it loads the profiles and schedule saved above.
		list = Robolectric.buildActivity(Schedules.class).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.lv_allSchedules)).getAdapter().getCount());
		View row = firstRow(list);
		assertEquals("Work", text(row, R.id.tv_lv_profileName));
		// The time is shown on a 12-hour clock with a leading zero and AM/PM.
		assertEquals("08:05 AM", text(row, R.id.tv_lv_time));
		// Chosen days are shown as short names joined by ", ".
		assertEquals("Mon, Fri", text(row, R.id.tv_lv_days));
		CheckBox cb = (CheckBox) row.findViewById(R.id.cb_lv_adapter);
		assertFalse(cb.isChecked());

		// Checking writes the on flag and starts RestorePendingIntents, rather than setting the
		// alarm here.
		cb.performClick();
		assertEquals("true", row("Work").get(9));
		Intent service = shadowOf(list).getNextStartedService();
		assertEquals(RestorePendingIntents.class.getName(), service.getComponent().getClassName());
		restore();
		assertArmed(alarmFor("Work"), work, 8, 5, Calendar.MONDAY, Calendar.FRIDAY);

		// Unchecking writes "false", and the alarm is gone with no service run needed.
		cb.performClick();
		assertEquals("false", row("Work").get(9));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// With a profile present, the add button opens AlarmScheduler.
		list.findViewById(R.id.btn_addNewSchedule).performClick();
		assertEquals(AlarmScheduler.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aScheduleWhoseNameHoldsAColonSwitchesOnAndOff()
	{
		// The profile name contains ": ", and toggling must still reach the same row and the same
		// alarm.
		int late = saveProfile("Work: late", "2", AudioManager.RINGER_MODE_VIBRATE);
		schedule("Work: late", "-x-----", 20, 0, false);
		CheckBox cb = (CheckBox) firstRow(Robolectric.buildActivity(Schedules.class).setup().get()).findViewById(R.id.cb_lv_adapter);
		cb.performClick();
		assertEquals("true", row("Work: late").get(9));
		restore();
		assertArmed(alarmFor("Work: late"), late, 20, 0, Calendar.MONDAY);
		cb.performClick();
		assertEquals("false", row("Work: late").get(9));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void createEditAndDeleteASchedule()
	{
		int work = saveProfile("Work", "2", AudioManager.RINGER_MODE_VIBRATE);
		Activity sched = Robolectric.buildActivity(AlarmScheduler.class).setup().get();
		ShadowActivity s = shadowOf(sched);
		// Saving with no profile chosen is refused with a toast.
		sched.findViewById(R.id.btn_saveSchedule).performClick();
		assertEquals("Please select a Profile.", ShadowToast.getTextOfLatestToast());

		// profile from the picker screen
		sched.findViewById(R.id.btn_chooseProfile).performClick();
		// The picker is started for a result, so it is built from that intent and its result is
		// handed back to the scheduler by hand.
		Intent pick = s.getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(LoadProfileForScheduler.class, pick).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.lv_allProfiles);
		// Tapping the first row of the picker's list sets the picker's result.
		lv.getAdapter().getView(0, null, lv).performClick();
		s.receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Work", ((TextView) sched.findViewById(R.id.tv_chosenProfile)).getText().toString());

		// A profile alone is not enough: at least one day is required, and the screen stays open.
		sched.findViewById(R.id.btn_saveSchedule).performClick();
		assertEquals("Please select at least one day.", ShadowToast.getTextOfLatestToast());
		assertFalse(sched.isFinishing());

		sched.findViewById(R.id.btn_chooseTime).performClick();
		// The time button shows a TimePickerDialog. Pressing its positive button passes the
		// updated time back to the screen.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.onClick(time, DialogInterface.BUTTON_POSITIVE);
		((ToggleButton) sched.findViewById(R.id.tb_monday)).setChecked(true);
		((ToggleButton) sched.findViewById(R.id.tb_wednesday)).setChecked(true);
		sched.findViewById(R.id.btn_saveSchedule).performClick();
		assertEquals("Schedule Saved Successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(sched.isFinishing());
		// Saving stores Mon and Wed, 7:30, and switches the schedule on, as the final "true"
		// shows.
		assertEquals(Arrays.asList("false", "true", "false", "true", "false", "false", "false", "7", "30", "true"), row("Work"));
		assertEquals(RestorePendingIntents.class.getName(), s.getNextStartedService().getComponent().getClassName());
		restore();
		assertArmed(alarmFor("Work"), work, 7, 30, Calendar.MONDAY, Calendar.WEDNESDAY);

		// edit: a long press on the row opens DialogActivity, whose edit opens AlarmScheduler on the profile
		Activity list = Robolectric.buildActivity(Schedules.class).setup().get();
		firstRow(list).performLongClick();
		Intent dialogIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		// The long press tells DialogActivity who opened it with the text "2".
		assertEquals("2", dialogIntent.getStringExtra("whosCalling"));
		Activity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
		dialog.findViewById(R.id.btn_edit_dialog).performClick();
		Intent edit = shadowOf(dialog).getNextStartedActivity();
		assertEquals("Work", edit.getStringExtra("profileName"));
		// The edit screen is built from DialogActivity's intent and loads the saved days and time.
		sched = Robolectric.buildActivity(AlarmScheduler.class, edit).setup().get();
		assertTrue(((ToggleButton) sched.findViewById(R.id.tb_wednesday)).isChecked());
		assertEquals("07:30 AM", ((TextView) sched.findViewById(R.id.tv_time)).getText().toString());
		((ToggleButton) sched.findViewById(R.id.tb_wednesday)).setChecked(false);
		((ToggleButton) sched.findViewById(R.id.tb_friday)).setChecked(true);
		sched.findViewById(R.id.btn_saveSchedule).performClick();
		// Wednesday is now off and Friday on. Time and the on flag are kept.
		assertEquals(Arrays.asList("false", "true", "false", "false", "false", "true", "false", "7", "30", "true"), row("Work"));

		// delete: days cleared, schedule off, alarm cancelled, gone from the list
		dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
		dialog.findViewById(R.id.btn_delete_dialog).performClick();
		assertTrue(dialog.isFinishing());
		List<String> r = row("Work");
		// Delete clears all seven days. Hour and minute are not checked.
		assertEquals(Arrays.asList("false", "false", "false", "false", "false", "false", "false"), r.subList(0, 7));
		assertEquals("false", r.get(9));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The rebuilt list has no rows, so firstRow returns null.
		assertNull(firstRow(Robolectric.buildActivity(Schedules.class).setup().get()));
	}

	@Test
	public void alarmAppliesTheProfileAndRearmsAndRestoreRearmsEveryActiveSchedule() throws Exception
	{
		int work = saveProfile("Work", "2", AudioManager.RINGER_MODE_VIBRATE);
		int home = saveProfile("Home", "5", AudioManager.RINGER_MODE_NORMAL);
		// "Off" gets a schedule that is switched off, so restore must skip it.
		saveProfile("Off", "1", AudioManager.RINGER_MODE_SILENT);
		schedule("Work", "-x--x--", 9, 15, true);
		schedule("Home", "xxxxxxx", 18, 0, true);
		schedule("Off", "x------", 6, 0, false);
		restore();
		// Only the two schedules that are on are armed.
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Every weekday from Sunday (1) to Saturday (7) is allowed for Home.
		assertArmed(alarmFor("Home"), home, 18, 0, 1, 2, 3, 4, 5, 6, 7);
		assertArmed(alarmFor("Work"), work, 9, 15, Calendar.MONDAY, Calendar.THURSDAY);

		// Set to normal first, so the switch to vibrate is visible.
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Turns on the notification preference, so firing the alarm also posts one notification.
		Util.SavePreference(context, "notif_key", 1);
		long now = System.currentTimeMillis();
		// Delivers Work's alarm broadcast, and the idle lets AlarmReceiver run.
		alarmFor("Work").operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Profile levels reach the alarm stream as well as music.
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// re-armed on the next chosen day after today, at the time it fired
		ScheduledAlarm next = alarmFor("Work");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(next.getTriggerAtMs());
		assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY).contains(cal.get(Calendar.DAY_OF_WEEK)));
		// The new trigger must be at least DAY minus one hour (23 h) after firing and at most
		// seven days plus one hour after.
		assertTrue(next.getTriggerAtMs() >= now + DAY - 3600000 && next.getTriggerAtMs() <= now + 7 * DAY + 3600000);
		// Still two alarms, so re-arming replaced Work's alarm rather than adding a second one.
		assertEquals(2, alarms.getScheduledAlarms().size());
	}
}
