/*
 * Drives the settings screens and checks what each switch changes elsewhere. Preferences are read
 * back from the "key" store. Widgets are created through the AppWidgetManager shadow and their
 * views are inspected. Profiles are written through DBAdapter and chosen through
 * LoadProfileFromOther by pick(), which relays the picker's result by hand. Services the screen
 * starts are only recorded, so tests build and start them themselves. Broadcasts and UI updates
 * run on the main looper, which idle() drains after each send or click so that assertions see
 * their effects.
 */
package com.fenlatec.rice.volume.master.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.HeadphoneService;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.SettingsActivity;
import com.fenlatec.rice.volume.master.SettingsICS;
import com.fenlatec.rice.volume.master.TimeDialog;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;
import com.fenlatec.rice.volume.master.VolumesData;
import com.fenlatec.rice.volume.master.colorpicker.ColorSelectorDialog;
import com.fenlatec.rice.volume.master.notifications.NotificationProfileSetup;
import com.fenlatec.rice.volume.master.notifications.NotificationProfilesService;
import com.fenlatec.rice.volume.master.schedules.RestorePendingIntents;
import com.fenlatec.rice.volume.master.widget.WidgetMedium;
import com.fenlatec.rice.volume.master.widget.WidgetsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;


/** The settings screen and what it switches on: headset and car-dock profiles, widget colours, backup, notification bars. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowWidgetsByProvider.class)
public class SettingsTest
{
	/**
	 * One application, so preferences, database rows, widgets and notifications are shared by the
	 * screens under test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The preference store named "key", in private mode (0), where the toggles write their values.
	 */
	private final SharedPreferences key = app.getSharedPreferences("key", 0);
	/**
	 * Lets a test create widgets for a provider and read the views last pushed to them.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Saves a profile with one level in all seven volume slots and returns its row id.
	 */
	private long profile(String name, int level, int ringerMode)
	{
		DBAdapter db = new DBAdapter(app);
		db.open();
		long id = db.insertProfile(name, "" + level, "" + level, "" + level, "" + level, "" + level, "" + level, "" + level,
				"" + ringerMode, "0", "0", "0");
		db.close();
		return id;
	}

	private int music()
	{
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Runs everything queued on the main looper, such as receivers and posted UI updates.
	 */
	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Broadcasts, then idles, so that any receivers have run before the caller checks volumes.
	 */
	private void send(Intent i)
	{
		app.sendBroadcast(i);
		idle();
	}

	/**
	 * The standard "state" extra: 1 for plugged in, 0 for unplugged.
	 */
	private void plug(int state)
	{
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	private SettingsActivity open()
	{
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		idle();
	}

	private String started()
	{
		// Takes the next recorded service start off the app's queue, so each call consumes one.
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	/** The profile button opens LoadProfileFromOther; the named row is tapped there and its result handed back. */
	private void pick(SettingsActivity s, int button, String name)
	{
		click(s, button);
		Intent req = shadowOf(s).getNextStartedActivityForResult().intent;
		ActivityController<LoadProfileFromOther> c = Robolectric.buildActivity(LoadProfileFromOther.class, req);
		shadowOf(c.get()).setCallingActivity(new ComponentName(app, SettingsActivity.class));
		ListView lv = (ListView) c.setup().get().findViewById(R.id.lv_item_list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((VolumesData) lv.getAdapter().getItem(i)).profileName.equals(name))
				lv.getAdapter().getView(i, null, lv).performClick();
		ShadowActivity picker = shadowOf(c.get());
		// The picker's result code and intent are delivered to the settings screen as if the
		// picker had finished.
		shadowOf(s).receiveResult(req, picker.getResultCode(), picker.getResultIntent());
	}

	private Bitmap mediaBar(int widget)
	{
		// The media bar drawn into the widget's image. Its first pixel shows the colour and its
		// width shows the music level.
		return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widget).findViewById(R.id.iv4med)).getDrawable()).getBitmap();
	}

	@Test
	public void togglesWriteTheirPreferencesAndWhatReadsThemFollows()
	{
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// Music is set to 10 first, so the widget has a level to draw.
		int w = widgets.createWidget(WidgetMedium.class, R.layout.widget_layout_medium);
		idle();
		// The speakerphone part is shown before the preference has ever been written.
		assertEquals(View.VISIBLE, widgets.getViewFor(w).findViewById(R.id.speakerphone_container).getVisibility());

		SettingsActivity s = open();
		assertTrue(((ToggleButton) s.findViewById(R.id.tb_useSpeakerphone)).isChecked());
		click(s, R.id.tb_useSpeakerphone);
		click(s, R.id.tb_useNotifications);
		// Switching speakerphone off stores 0, since the read falls back to 1 when nothing is
		// stored.
		assertEquals(0, key.getInt("speakerphoneOnOff", 1));
		assertEquals(1, key.getInt("notif_key", 0));
		// Turning the toggle off also redraws the widget, with no separate update call.
		assertEquals(View.GONE, widgets.getViewFor(w).findViewById(R.id.speakerphone_container).getVisibility());
		// A freshly opened screen reads the stored value back.
		assertFalse(((ToggleButton) open().findViewById(R.id.tb_useSpeakerphone)).isChecked());

		// 24-hour time is switched on the older screen; TimeDialog follows it
		SettingsICS ics = Robolectric.buildActivity(SettingsICS.class).setup().get();
		assertFalse(((Switch) ics.findViewById(R.id.sw_timeFormat)).isChecked());
		click(ics, R.id.sw_timeFormat);
		// The switch writes timeFormat, and TimeDialog reads it when built.
		assertTrue(key.getBoolean("timeFormat", false));
		TimeDialog td = Robolectric.buildActivity(TimeDialog.class).setup().get();
		assertTrue(((TimePicker) td.findViewById(R.id.timePicker)).is24HourView());
	}

	@Test
	public void headsetProfileIsAppliedOnPlugAndVolumesComeBackOnUnplug()
	{
		profile("Phones", 5, AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		SettingsActivity s = open();
		pick(s, R.id.btn_headset_profile, "Phones");
		// The pick stores the profile's name and shows it on the button.
		assertEquals("Phones", key.getString("headphonePluggedProfile", ""));
		assertEquals("Phones", ((TextView) s.findViewById(R.id.btn_headset_profile)).getText().toString());

		while (shadowOf(app).getNextStoppedService() != null);
		click(s, R.id.tb_useHeadset);
		assertEquals(1, key.getInt("headphone", 0));
		// Started by hand, because the toggle only records the start.
		ServiceController<HeadphoneService> service = Robolectric.buildService(HeadphoneService.class).create().startCommand(0, 1);
		// The toggle's recorded start was for HeadphoneService.
		assertEquals(HeadphoneService.class.getName(), started());

		plug(1);
		// Plugging in applies the headset profile's level of 5.
		assertEquals(5, music());
		plug(0);
		// Unplugging brings back the 2 that music had before.
		assertEquals(2, music());

		click(s, R.id.tb_useHeadset);
		// Switching off stops the service. Destroying it then leaves no receiver, so plugging in
		// again changes nothing.
		assertEquals(HeadphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		plug(1);
		assertEquals(2, music());
	}

	@Test
	public void carDockProfileIsAppliedInCarModeAndVolumesComeBackOnLeaving()
	{
		profile("Car", 6, AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		SettingsActivity s = open();
		// The car profile's name is stored under carDockDocked.
		pick(s, R.id.btn_car_profile, "Car");
		assertEquals("Car", key.getString("carDockDocked", ""));
		click(s, R.id.tb_useCarmode);

		// Entering car mode applies the car profile's 6, and leaving brings back the earlier 3.
		send(new Intent(Util.ENTER_CAR_MODE));
		assertEquals(6, music());
		send(new Intent(Util.EXIT_CAR_MODE));
		assertEquals(3, music());

		// switched off: the dock changes nothing
		click(s, R.id.tb_useCarmode);
		send(new Intent(Util.ENTER_CAR_MODE));
		assertEquals(3, music());
	}

	@Test
	public void pickedWidgetColourIsSavedAndWidgetsRedrawAlsoOnUpdateWidgets()
	{
		// Music is set to the level whose bar width is used as the full width below.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
		int w = widgets.createWidget(WidgetMedium.class, R.layout.widget_layout_medium);
		SettingsActivity s = open();
		click(s, R.id.btn_widget_foreground);
		// The foreground colour button shows a ColorSelectorDialog.
		ColorSelectorDialog d = (ColorSelectorDialog) ShadowDialog.getLatestDialog();
		// starts on the stored colour (white when none); mixed to red, nothing is saved before OK
		assertEquals(255, ((SeekBar) d.findViewById(R.id.sb_green)).getProgress());
		((SeekBar) d.findViewById(R.id.sb_green)).setProgress(0);
		((SeekBar) d.findViewById(R.id.sb_blue)).setProgress(0);
		assertFalse(key.contains("colorKey"));
		// Only OK stores the colour and closes the dialog.
		d.findViewById(R.id.btn_color_ok).performClick();
		idle();
		assertFalse(d.isShowing());
		// 0xFFFF0000 is opaque red: starting from white, green and blue were set to 0.
		assertEquals(0xFFFF0000, key.getInt("colorKey", 0));
		// The stored colour is redrawn into the widget at once.
		assertEquals(0xFFFF0000, mediaBar(w).getPixel(0, 0));

		int full = mediaBar(w).getWidth();
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Update widgets redraws the widget at the new level and shows its toast.
		click(s, R.id.ll_widget_update);
		assertEquals(app.getString(R.string.pref_widget_update), ShadowToast.getTextOfLatestToast());
		// The bar width follows the music level, so 5 of the earlier 15 gives a third of the full
		// width, within one pixel.
		assertEquals(full / 3, mediaBar(w).getWidth(), 1);
	}

	@Test
	public void restoreBringsBackTheBackedUpProfileAndReArmsSchedules()
	{
		// Marks external storage as mounted so backup and restore can use it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long id = profile("Work", 4, AudioManager.RINGER_MODE_NORMAL);
		DBAdapter db = new DBAdapter(app);
		db.open();
		// Switches Work's schedule on for every day at 7:30, so restore has one active schedule to
		// re-arm.
		db.updateProfileSchedule("Work", "true", "true", "true", "true", "true", "true", "true", "7", "30", "true");
		db.close();
		SettingsActivity s = open();

		// nothing backed up yet: restore fails and re-arms nothing
		click(s, R.id.btn_restore);
		assertEquals(app.getString(R.string.pref_restore_error), ShadowToast.getTextOfLatestToast());
		// A failed restore starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		click(s, R.id.btn_backup);
		assertEquals(app.getString(R.string.pref_backup_complete), ShadowToast.getTextOfLatestToast());

		db.open();
		// Changes the levels to 1 and switches schedules off after the backup, so restore has
		// something to undo.
		db.updateProfile("" + id, "Work", "1", "1", "1", "1", "1", "1", "1", "2", "0", "0", "0");
		db.setAllActiveSchedulesOff();
		db.close();

		click(s, R.id.btn_restore);
		assertEquals(app.getString(R.string.pref_restore_complete), ShadowToast.getTextOfLatestToast());
		db.open();
		Cursor c = db.getProfile("Work");
		c.moveToFirst();
		// Column 5, one of the level columns, is back to the backed-up "4".
		assertEquals("4", c.getString(5));
		// Column 21 is the schedule's on flag, back to "true".
		assertEquals("true", c.getString(21));
		c.close();
		db.close();

		// A successful restore starts RestorePendingIntents, which is run by hand to arm the
		// alarm.
		assertEquals(RestorePendingIntents.class.getName(), started());
		Robolectric.buildService(RestorePendingIntents.class).create().startCommand(0, 1);
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void backupAndRestoreFailWhileTheStorageRootCannotBeWritten()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Points external storage at a directory that does not exist, so writes under it fail.
		ShadowEnvironment.setExternalStorageDirectory(app.getCacheDir().toPath().resolve("missing"));
		SettingsActivity s = open();
		click(s, R.id.btn_backup);
		assertEquals(app.getString(R.string.pref_backup_error), ShadowToast.getTextOfLatestToast());
		click(s, R.id.btn_restore);
		assertEquals(app.getString(R.string.pref_restore_error), ShadowToast.getTextOfLatestToast());
		// Neither action starts the schedule service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void notificationBarsComeAndGoAndASlotsProfileIsAppliedByItsButton()
	{
		profile("Quiet", 1, AudioManager.RINGER_MODE_VIBRATE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		SettingsActivity s = open();
		// The shortcuts toggle posts or removes notification 5513, and the profiles toggle posts
		// or removes 4413.
		click(s, R.id.tb_useNotificationShortcuts);
		assertNotNull(nm.getNotification(5513));
		click(s, R.id.tb_useNotificationShortcuts);
		assertNull(nm.getNotification(5513));

		click(s, R.id.tb_useNotificationProfiles);
		assertNotNull(nm.getNotification(4413));
		// both on, then gone with the app's process: the app's start shows them again
		click(s, R.id.tb_useNotificationShortcuts);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Starting the main screen posts again each bar whose toggle is on.
		Robolectric.setupActivity(VolumeMasterActivity.class);
		assertNotNull(nm.getNotification(5513));
		assertNotNull(nm.getNotification(4413));
		click(s, R.id.notification_profiles_edit);
		Intent setupIntent = shadowOf(s).getNextStartedActivity();
		// Telephony is declared before the setup screen is built, so the screen is created with
		// that feature present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		NotificationProfileSetup setup = Robolectric.buildActivity(NotificationProfileSetup.class, setupIntent).setup().get();
		// slot five: Robolectric keeps the one Intent the bar fills for all five buttons, which last holds id 5
		click(setup, R.id.ib_five);
		ListView lv = (ListView) setup.findViewById(R.id.lv_profiles);
		View row = lv.getAdapter().getView(0, null, lv);
		// the speakerphone bar shows, as the preference (on unless switched off) says
		assertEquals(View.VISIBLE, row.findViewById(R.id.pb7).getVisibility());
		row.performClick();
		// Tapping the profile row stores its name under the fifth slot's key, spelt as it stands.
		assertEquals("Quiet", app.getSharedPreferences("notifications_key", 0).getString("notification_profle_5", ""));

		// The bar's RemoteViews are inflated so that its buttons can be read and clicked.
		View bar = nm.getNotification(4413).contentView.apply(app, null);
		ImageView five = (ImageView) bar.findViewById(R.id.ib_five);
		// The slot shows the vibrate icon because "Quiet" uses the vibrate ringer mode.
		assertEquals(R.drawable.vibrate_icon, shadowOf(five.getDrawable()).getCreatedFromResId());
		five.performClick();
		// The button's click starts NotificationProfilesService with the slot's intent, which is
		// then run by hand.
		Intent tap = shadowOf(app).getNextStartedService();
		Robolectric.buildService(NotificationProfilesService.class, tap).create().startCommand(0, 1);
		// The service applies "Quiet": level 1 and vibrate.
		assertEquals(1, music());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());

		// Switching off removes the profiles bar.
		click(s, R.id.tb_useNotificationProfiles);
		assertNull(nm.getNotification(4413));
	}

	@Test
	public void capabilityCheckInTheMenuStoresItsResultAndHidesTheCustomRinger()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		SettingsActivity s = open();
		View customRinger = s.findViewById(R.id.custom_ringer_container);
		// The custom ringer setting is shown, and no check result has been stored yet.
		assertEquals(View.VISIBLE, customRinger.getVisibility());
		assertFalse(key.contains("useCustomKernelRinger"));
		// Menu item 1 runs the capability check.
		shadowOf(s).clickMenuItem(1);
		// Robolectric's streams are all separate
		assertTrue(key.getBoolean("useCustomKernelSystem", false));
		assertTrue(key.getBoolean("useCustomKernelRinger", false));
		// Once the check has stored its result, the custom ringer setting is hidden.
		assertEquals(View.GONE, customRinger.getVisibility());
	}
}
