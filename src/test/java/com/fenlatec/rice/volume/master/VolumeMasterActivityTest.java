/*
 * Tests the main screen as set up by Robolectric: the profile list and its empty text, the editor
 * dialog that creates, edits and deletes profiles, tapping a row to apply a profile, and the menu.
 * The helpers share the same database and preferences as the app. saveProfile inserts rows
 * directly, column reads one stored value back, prefs and toastText expose what the app wrote and
 * showed, and save fills the open editor and presses Save, then drains the main looper so the list
 * and toasts are up to date before assertions run.
 */
package com.fenlatec.rice.volume.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.exceptions.Exceptions;
import com.fenlatec.rice.volume.master.quick.QuickSchedule;
import com.fenlatec.rice.volume.master.schedules.Schedules;
import com.fenlatec.rice.volume.master.vibrate.VibrateCustom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class VolumeMasterActivityTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

	/**
	 * Writes one level into the seven level columns, the ringer mode as the eighth value and "0"
	 * into the last three. It is package-private and static so PickerAndRingerTest can reuse it.
	 */
	static void saveProfile(Context c, String name, int level, int ringerMode)
	{
		DBAdapter db = new DBAdapter(c);
		db.open();
		String l = Integer.toString(level);
		db.insertProfile(name, l, l, l, l, l, l, l, Integer.toString(ringerMode), "0", "0", "0");
		db.close();
	}

	private String column(String name, int col)
	{
		DBAdapter db = new DBAdapter(context);
		db.open();
		Cursor c = db.getProfile(name);
		// Gives null when no row has this name, which is how the delete test shows the profile is
		// gone. Column 5 holds the media level the editor saves, and column 0 is used as an alarm
		// request code.
		String value = c.moveToFirst() ? c.getString(col) : null;
		c.close();
		db.close();
		return value;
	}

	private SharedPreferences prefs()
	{
		return context.getSharedPreferences("key", Context.MODE_PRIVATE);
	}

	private static String toastText()
	{
		// Reads the custom toast view's tv_toast; getLatestToast is null until a toast is shown,
		// so call this only after one.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
	}

	/** Fills the open editor (name, media level) and presses Save. */
	private static AlertDialog save(String name, int media)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The editor is a ScrollView whose first child lays out the fields: child 0 is the name
		// and child 8 the seek bar saved as column 5.
		LinearLayout ll = (LinearLayout) ((ScrollView) shadowOf(d).getView()).getChildAt(0);
		((EditText) ll.getChildAt(0)).setText(name);
		((SeekBar) ll.getChildAt(8)).setProgress(media);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the Save click posted, such as the list refresh and the toast, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		// Returned so callers can check whether Save was refused (dialog still showing) or
		// accepted (dialog closed).
		return d;
	}

	@Test
	public void startListsTheSavedProfilesOrSaysThereAreNone()
	{
		VolumeMasterActivity a = Robolectric.setupActivity(VolumeMasterActivity.class);
		TextView empty = (TextView) a.findViewById(R.id.tv_empty);
		assertEquals(0, ((ListView) a.findViewById(R.id.lv_item_list)).getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No profiles saved yet.", empty.getText().toString());

		saveProfile(context, "Home", 3, AudioManager.RINGER_MODE_NORMAL);
		saveProfile(context, "Work", 1, AudioManager.RINGER_MODE_VIBRATE);
		// A new activity is set up because the list is filled at setup, and the first one existed
		// before the two rows were saved.
		a = Robolectric.setupActivity(VolumeMasterActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.lv_item_list);
		assertEquals(2, lv.getCount());
		// Items are profile names, in insertion order.
		assertEquals("Home", lv.getItemAtPosition(0));
		assertEquals("Work", lv.getItemAtPosition(1));
		assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
	}

	@Test
	public void createEditWithVibrateStepAndDeleteAProfileAndRefuseAnEmptyOrTakenName()
	{
		VolumeMasterActivity a = Robolectric.setupActivity(VolumeMasterActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.lv_item_list);
		a.findViewById(R.id.btn_createNew).performClick();
		assertTrue(VolumeMasterActivity._isEditing);
		// A name of only spaces is refused like an empty one: the dialog stays open and a toast
		// asks for a name.
		AlertDialog d = save("  ", 9);
		assertTrue(d.isShowing());
		assertEquals("Enter a name.", toastText());
		save("Night", 9);
		assertFalse(d.isShowing());
		assertFalse(VolumeMasterActivity._isEditing);
		assertEquals(1, lv.getCount());
		assertEquals("9", column("Night", 5));

		a.findViewById(R.id.btn_createNew).performClick();
		// A second profile named Night is refused with the dialog kept open; dismissing it makes
		// the next latest dialog the row menu.
		assertTrue(save("Night", 2).isShowing());
		assertEquals("That name is already taken.", toastText());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// Item 0 of the long-press menu opens the editor on Night, and its neutral button starts
		// VibrateCustom.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent vibrate = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(VibrateCustom.class.getName(), vibrate.getComponent().getClassName());
		assertEquals("Night", vibrate.getStringExtra("profile"));
		// The profile being edited is kept in the "key" preferences under VIBRATE_CREATE_PROFILE
		// while the vibrate screen is open.
		assertEquals("Night", prefs().getString(Util.VIBRATE_CREATE_PROFILE, null));
		assertTrue(VolumeMasterActivity._isEditing);
		shadowOf(a).receiveResult(vibrate, Activity.RESULT_CANCELED, null);
		// A cancelled vibrate screen resets that preference to an empty string.
		assertEquals("", prefs().getString(Util.VIBRATE_CREATE_PROFILE, null));
		// Saving under Night's own name while editing updates the row instead of being refused, so
		// the count stays 1.
		save("Night", 3);
		assertEquals("3", column("Night", 5));
		assertEquals(1, lv.getCount());

		// Night's schedule alarm, as AlarmScheduler sets it, goes with the profile
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The request code is Night's column 0; the scheduled count drops to zero after the delete
		// only if an alarm keyed that way is cancelled.
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(context,
				Integer.parseInt(column("Night", 0)), new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// Item 1 of the long-press menu deletes the profile.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, lv.getCount());
		assertEquals(null, column("Night", 1));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent deleted = sent.get(sent.size() - 1);
		assertEquals("com.example.volume.master.PROFILE_DELETED", deleted.getAction());
		// The deletion is announced under the same "profileName" extra key that
		// WidgetServiceProfilesRebuild reads.
		assertEquals("Night", deleted.getStringExtra("profileName"));
	}

	@Test
	public void tapAppliesTheProfileToTheStreamsAndRingerMode()
	{
		saveProfile(context, "Meeting", 2, AudioManager.RINGER_MODE_VIBRATE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		VolumeMasterActivity a = Robolectric.setupActivity(VolumeMasterActivity.class);
		ListView lv = (ListView) a.findViewById(R.id.lv_item_list);
		lv.performItemClick(null, 0, 0);
		// All six of these streams take the profile's level 2, and the ringer mode switches from
		// normal to vibrate.
		int[] streams = {AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
			AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL};
		for (int s : streams)
			assertEquals(2, am.getStreamVolume(s));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertEquals("Meeting applied", toastText());
	}

	@Test
	public void menuOpensTheTutorialAndTheOtherScreens()
	{
		VolumeMasterActivity a = Robolectric.setupActivity(VolumeMasterActivity.class);
		Class<?>[] screens = {Schedules.class, Exceptions.class, QuickSchedule.class, SettingsActivity.class};
		for (int i = 0; i < screens.length; i++)
		{
			// Menu item ids 1 to 4 open the screens in array order, and id 5 opens the tutorial.
			shadowOf(a).clickMenuItem(i + 1);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(a).clickMenuItem(5);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());
		// The tutorial is built from the intent the menu sent, to show that intent is enough to
		// start it.
		Tutorial t = Robolectric.buildActivity(Tutorial.class, next).setup().get();
		assertTrue(t.findViewById(android.R.id.content) != null);
	}
}
