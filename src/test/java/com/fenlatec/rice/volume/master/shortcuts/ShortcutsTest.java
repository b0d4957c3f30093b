/*
 * Checks the app's launcher shortcuts under Robolectric the way a launcher uses them. Each maker
 * activity is started with ACTION_CREATE_SHORTCUT, its result is checked for label and icon, and
 * the returned intent is started as a tap would start it. The helpers chain: create or container
 * gives a maker, answer runs any picker the maker opened for a result and feeds that result back,
 * shortcut checks the maker's reply and pulls out the tap intent, and build launches that intent.
 * Tests share the app's profile database, AudioManager and AlarmManager, and each test seeds them
 * with saveProfile before making shortcuts.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.RingerMode;
import com.fenlatec.rice.volume.master.RingtoneChooser;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.quick.QuickReceiver;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;
import com.fenlatec.rice.volume.master.schedules.Schedules;
import com.fenlatec.rice.volume.master.vibrate.VibrateCustom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.Consumer;

/** The launcher shortcuts, created and tapped as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(AudioManager.class);
	private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(AlarmManager.class);
	/**
	 * The shadow exposes the alarms the code under test scheduled, so tests can read their trigger
	 * times and PendingIntents.
	 */
	private final ShadowAlarmManager alarms = shadowOf(alarmManager);

	@Before
	public void insideTrial()
	{
		// Setting the first install time to now puts each test inside the trial period;
		// afterTheTrialTheLauncherGetsNoShortcut moves it 40 days back to get the opposite case.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis();
	}

	/**
	 * All seven volume columns get the same level and the ringer column gets ringerMode, so one
	 * number is enough to check that a profile was applied.
	 */
	private void saveProfile(String name, int level, int ringerMode)
	{
		String l = Integer.toString(level);
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertProfile(name, l, l, l, l, l, l, l, Integer.toString(ringerMode), "0", "0", "0");
		db.close();
	}

	private String query(String sql, String... args)
	{
		// Opens the app's profileDB file directly rather than through DBAdapter, so assertions
		// read exactly what the code under test wrote; stringForQuery returns the first column of
		// the first row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("profileDB").getPath(), null, 0);
		String s = DatabaseUtils.stringForQuery(db, sql, args);
		db.close();
		return s;
	}

	/** Starts the activity the intent names, as the launcher does. */
	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> build(Intent i) throws Exception
	{
		// A shortcut intent carries only a class name, so the class is loaded by name at runtime,
		// which is why the cast is unchecked.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	private Activity create(Class<?> c) throws Exception
	{
		// setup runs create, start and resume, so a maker that answers the launcher while it
		// starts has already set its result and finished when get returns.
		return build(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, c)).setup().get();
	}

	/** The shortcut the launcher got back, checked for label and icon; returns the intent a tap starts. */
	private Intent shortcut(Activity a, String label)
	{
		ShadowActivity s = shadowOf(a);
		// A maker has to reply RESULT_OK and finish; with any other code the launcher adds no
		// shortcut.
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		assertTrue(a.isFinishing());
		assertEquals(label, s.getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = s.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon extra carries a resource name, not an id, so names are compared.
		assertEquals(app.getResources().getResourceName(R.drawable.audio_shortcut), icon.resourceName);
		return s.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	/** Runs the screen the caller started for a result, lets ui act on it, and hands its result back. */
	private Activity answer(Activity caller, Consumer<Activity> ui) throws Exception
	{
		// Takes the activity the caller most recently started for a result; it must be called
		// right after the action that started that activity.
		ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		ActivityController<Activity> c = build(r.intent);
		// The calling activity is set before setup so that the callee's own start-up code already
		// sees the maker as its caller.
		shadowOf(c.get()).setCallingActivity(caller.getComponentName());
		Activity callee = c.setup().get();
		ui.accept(callee);
		// Delivers the callee's result code and data to the caller's onActivityResult, standing in
		// for what the framework does when the callee finishes.
		shadowOf(caller).receiveResult(r.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		return caller;
	}

	/** ShortcutContainer, made for a launcher, after a tap on one of its buttons. */
	private Activity container(int button) throws Exception
	{
		Activity c = create(ShortcutContainer.class);
		// The button's click is what makes the shortcut, opens a picker, or opens the store.
		c.findViewById(button).performClick();
		return c;
	}

	private static void pickFirstProfile(Activity picker)
	{
		ListView lv = (ListView) picker.findViewById(R.id.lv_item_list);
		// getView builds row 0 afresh and clicks it, which picks the first saved profile; the
		// tests save only one profile before picking.
		lv.getAdapter().getView(0, null, lv).performClick();
	}

	@Test
	public void screenShortcutsCarryLabelAndIconAndATapOpensTheirScreen() throws Exception
	{
		// With the vibrate accessibility service switched on, VibrateModeShortcuts makes a
		// shortcut instead of sending the user to the accessibility settings, as the last test
		// shows.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.fenlatec.rice.volume.master/com.fenlatec.rice.volume.master.vibrate.NotificationAccessibilityService");
		// Each row holds the maker class, the label it must give, and the screen a tap must end
		// on.
		Object[][] single = {{AudioControlShortcuts.class, R.string.app_name, VolumeMasterActivity.class},
				{ExceptionsShortcuts.class, R.string.common_exceptions, Exceptions.class},
				{SchedulesShortcuts.class, R.string.common_schedules, Schedules.class},
				{RingerModeShortcuts.class, R.string.common_ringer, RingerMode.class},
				{QuickShortcuts.class, R.string.common_quick, QuickSchedule.class},
				{VibrateModeShortcuts.class, R.string.common_vibrate, VibrateCustom.class}};
		for (Object[] k : single)
		{
			Intent tap = shortcut(create((Class<?>) k[0]), app.getString((Integer) k[1]));
			// For these makers the tap intent opens an activity that in turn starts the target, so
			// the check reads the next activity the app started.
			build(tap).setup();
			assertEquals(((Class<?>) k[2]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// Each row holds a ShortcutContainer button, the label it must give, and the class the tap
		// intent must name.
		Object[][] picker = {{R.id.imageButton1, R.string.app_name, VolumeMasterActivity.class},
				{R.id.imageButton3, R.string.common_exceptions, Exceptions.class},
				{R.id.imageButton6, R.string.common_profiles, LoadProfileFromOther.class},
				{R.id.imageButton7, R.string.common_quick, QuickSchedule.class},
				{R.id.imageButton9, R.string.common_ringer_mode, RingerMode.class},
				{R.id.imageButton10, R.string.common_ringtone, RingtoneChooser.class},
				{R.id.imageButton11, R.string.common_schedules, Schedules.class},
				{R.id.imageButton13, R.string.common_vibrate, VibrateCustom.class}};
		for (Object[] k : picker)
		{
			Intent tap = shortcut(container((Integer) k[0]), app.getString((Integer) k[1]));
			assertEquals(((Class<?>) k[2]).getName(), tap.getComponent().getClassName());
			// Here the tap intent names the target itself, and launching it must produce an
			// instance of exactly that class.
			assertEquals(k[2], build(tap).setup().get().getClass());
		}
	}

	@Test
	public void profileShortcutLoadsTheProfilePickedWhenItWasMade() throws Exception
	{
		saveProfile("Work", 3, AudioManager.RINGER_MODE_VIBRATE);
		// Button 5 of the container and ProfilesShortcuts are two routes to a profile shortcut,
		// and both must behave the same.
		for (Activity maker : new Activity[] {container(R.id.imageButton5), create(ProfilesShortcuts.class)})
		{
			// The label is the picked profile's name, not a string resource.
			Intent tap = shortcut(answer(maker, ShortcutsTest::pickFirstProfile), "Work");
			// Music volume and ringer are moved away from the profile's values first, so the
			// checks below prove that the tap loaded the profile.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			build(tap).setup();
			// 3 is the level saveProfile wrote into every volume column of Work.
			assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		}
	}

	@Test
	public void backingOutOfTheProfilePickerMakesNoShortcut() throws Exception
	{
		saveProfile("Work", 3, AudioManager.RINGER_MODE_VIBRATE);
		Activity container = answer(container(R.id.imageButton5), Activity::onBackPressed);
		// Backing out leaves the container open so another button can be chosen.
		assertFalse(container.isFinishing());
		Activity maker = answer(create(ProfilesShortcuts.class), Activity::onBackPressed);
		// ProfilesShortcuts, by contrast, has nothing else to offer, so it finishes and tells the
		// launcher it was cancelled.
		assertTrue(maker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(maker).getResultCode());
	}

	@Test
	public void allProfilesShortcutLoadsWhatThePickerReturns() throws Exception
	{
		saveProfile("Work", 3, AudioManager.RINGER_MODE_VIBRATE);
		// This shortcut stores no profile; tapping it opens the profile picker.
		Activity tapped = build(shortcut(create(AllProfilesShortcuts.class), app.getString(R.string.common_profiles)))
				.setup().get();
		answer(tapped, ShortcutsTest::pickFirstProfile);
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// After the pick has been applied, the tapped activity closes itself.
		assertTrue(tapped.isFinishing());
	}

	@Test
	public void quickShortcutAppliesTheStartProfileAndSetsTheEndAlarm() throws Exception
	{
		// Two profiles with different levels show which one a tap applies: Meeting at level 1 is
		// the start, Home is the end.
		saveProfile("Home", 5, AudioManager.RINGER_MODE_NORMAL);
		saveProfile("Meeting", 1, AudioManager.RINGER_MODE_VIBRATE);
		for (Activity maker : new Activity[] {container(R.id.imageButton8), create(QuickOneShortcut.class)})
		{
			// Start profile at index 1, hour 1 and minute 30 give the label 01:30 and an end alarm
			// 1×60+30 = 90 minutes after the tap.
			Intent tap = shortcut(answer(maker, q -> {
				((Spinner) q.findViewById(R.id.sp_quick_start)).setSelection(1);
				((Spinner) q.findViewById(R.id.sp_quick_hour)).setSelection(1);
				((Spinner) q.findViewById(R.id.sp_quick_minute)).setSelection(30);
				q.findViewById(R.id.btn_quick_start).performClick();
			}), "01:30");
			am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			long before = System.currentTimeMillis();
			build(tap).setup();
			assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			// 90 minutes is 5,400,000 ms; the extra minute allowed above it absorbs the time the
			// test takes to reach the tap.
			assertTrue(alarm.getTriggerAtMs() - before >= 90 * 60000L && alarm.getTriggerAtMs() - before < 91 * 60000L);
			// The alarm's intent carries Home as the profile to restore when the quick timer ends.
			assertEquals("Home", shadowOf(alarm.operation).getSavedIntent().getStringExtra("endProfile"));
			// The shortcut's id extra points at its new_quick row, whose stored end time must
			// equal the alarm's trigger time.
			assertEquals(Long.toString(alarm.getTriggerAtMs()),
					query("SELECT endTime FROM new_quick WHERE _id=?", tap.getStringExtra("id")));
		}
	}

	@Test
	public void totalSilenceSilencesEveryStreamAndSwitchesSchedulesExceptionsAndTheQuickTimerOff() throws Exception
	{
		saveProfile("Work", 4, AudioManager.RINGER_MODE_NORMAL);
		for (Activity maker : new Activity[] {container(R.id.imageButton12), create(TotalSilence.class)})
		{
			// The state total silence must undo is set up here: a loaded profile, an active
			// schedule, an enabled exception, a vibrate profile and a pending quick alarm.
			new VolumeManager(app).loadProfile("Work", "test");
			DBAdapter db = new DBAdapter(app);
			db.open();
			db.updateActiveSchedule("Work", "true");
			db.insertNewException("true", "true", "true", "Work", "", "", "Ann", "123", "0", "0", "23", "59",
					"true", "true", "true", "true", "true", "true", "true", "true", "", "", "", "false");
			db.close();
			Util.SavePreference(app, Util.VIBRATE_CURRENT_PROFILE, "Work");
			PendingIntent quick = PendingIntent.getBroadcast(app, 98761,
					new Intent(app, QuickReceiver.class).putExtra("endProfile", "Work"), PendingIntent.FLAG_IMMUTABLE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
					AlarmManager.INTERVAL_DAY, quick);
			// Earlier broadcasts are cleared, so the final check sees only broadcasts sent after
			// the tap.
			shadowOf(app).clearBroadcastIntents();

			build(shortcut(maker, app.getString(R.string.common_total_silence))).setup();
			// Robolectric records started services without running them, so when the tap starts
			// one it is built and its work is run directly.
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null)
				Robolectric.buildService(TotalSilenceIntentService.class, service).create().get().onHandleIntent(service);

			int[] streams = {AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
					AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL};
			for (int s : streams)
				assertEquals(0, am.getStreamVolume(s));
			assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
			// No profile may still have its schedule switched on, and no exception may still be
			// enabled.
			assertEquals("0", query("SELECT count(*) FROM profiles WHERE scheduleOn='true'"));
			assertEquals("0", query("SELECT count(*) FROM new_exceptions WHERE onoff='true'"));
			// The vibrate profile preference is expected to hold an empty string, not to be
			// removed; null would fail this check.
			assertEquals("", app.getSharedPreferences("key", 0).getString(Util.VIBRATE_CURRENT_PROFILE, null));
			// The repeating quick alarm scheduled above must have been cancelled.
			assertEquals(null, alarms.peekNextScheduledAlarm());
			assertTrue(shadowOf(app).getBroadcastIntents().stream()
					.anyMatch(i -> "com.fenlatec.rice.audio.control.TOTAL_SILENCE".equals(i.getAction())));
		}
	}

	@Test
	public void pluginShortcutOpensTheStoreUntilThePluginIsInstalled() throws Exception
	{
		String[] plugins = {"charging", "location", "wifi"};
		int[] buttons = {R.id.imageButton2, R.id.imageButton4, R.id.imageButton14};
		// For each plugin that is not installed, the button opens its store page and leaves the
		// container open.
		for (int i = 0; i < 3; i++)
		{
			String pkg = "com.fenlatec.rice." + plugins[i] + ".plugin";
			Activity c = container(buttons[i]);
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + pkg, store.getDataString());
			assertFalse(c.isFinishing());
		}
		// Once the wifi plugin package exists, the same button returns a shortcut that opens the
		// plugin's MainActivity.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.fenlatec.rice.wifi.plugin";
		shadowOf(app.getPackageManager()).installPackage(installed);
		Intent tap = shortcut(container(R.id.imageButton14), app.getString(R.string.plugin_wifi));
		assertEquals("com.fenlatec.rice.wifi.plugin.MainActivity", tap.getComponent().getClassName());
	}

	@Test
	public void afterTheTrialTheLauncherGetsNoShortcut() throws Exception
	{
		// 40 days before now: 40 × 24 × 60 × 60 × 1000 ms, placed outside the trial period.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 40 * 24L * 60 * 60 * 1000;
		saveProfile("Work", 3, AudioManager.RINGER_MODE_VIBRATE);
		// Every maker, including the profile picker route, must finish with RESULT_CANCELED and no
		// result data.
		for (Activity a : new Activity[] {create(RingerModeShortcuts.class), create(AudioControlShortcuts.class),
				create(TotalSilence.class), answer(container(R.id.imageButton5), ShortcutsTest::pickFirstProfile)})
		{
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			assertEquals(null, shadowOf(a).getResultIntent());
		}
	}

	@Test
	public void vibrateShortcutSendsToAccessibilitySettingsWhileTheServiceIsOff() throws Exception
	{
		// This test does not switch the accessibility service on, so the maker sends the user to
		// the accessibility settings and cancels.
		Activity made = create(VibrateModeShortcuts.class);
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(made).getResultCode());
		// Opened as a plain activity, as a tap on an existing shortcut would, it also sends the
		// user there, and it does so only once.
		build(new Intent(app, VibrateModeShortcuts.class)).setup();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
