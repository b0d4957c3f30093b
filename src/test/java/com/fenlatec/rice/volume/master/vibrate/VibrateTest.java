/*
 * Tests the per-app vibration feature under Robolectric. Apps are added with patterns through
 * VibrateCustom's menu, the app picker and VibrateSetup, then listed, switched, edited and
 * deleted, and the two accessibility services are given notification events and checked for the
 * pattern they vibrate. setUp switches the vibrate service on, installs two fake apps labelled
 * Mail and Chat, and stores a Home profile; tearDown resets a static flag on VolumeMasterActivity
 * so it does not carry over to the next test. The helpers walk the chain of started activities, so
 * each must be called right after the click that starts the next screen.
 */
package com.fenlatec.rice.volume.master.vibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VibrateSettings;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

/** Per-app vibration: VibrateCustom and its picker, setup and dialog screens, and the accessibility services. */
@RunWith(RobolectricTestRunner.class)
public class VibrateTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// the user has switched the vibrate service on in the accessibility settings
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.fenlatec.rice.volume.master/com.fenlatec.rice.volume.master.vibrate.NotificationAccessibilityService");
		for (String[] a : new String[][] {{"com.mail", "Mail"}, {"com.chat", "Chat"}})
		{
			PackageInfo p = new PackageInfo();
			p.packageName = a[0];
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = a[0];
			// nonLocalizedLabel is the name the picker shows, which addApp matches against.
			p.applicationInfo.nonLocalizedLabel = a[1];
			shadowOf(app.getPackageManager()).installPackage(p);
		}
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertProfile("Home", "1", "1", "1", "1", "1", "1", "1", "2", "0", "0", "0");
		db.close();
	}

	@After
	public void tearDown()
	{
		// The flag is static, so without this reset it would stay set for later tests in the same
		// run.
		VolumeMasterActivity._isEditing = false;
	}

	/** Starts the activity the app asked for last, from the intent it gave. */
	@SuppressWarnings("unchecked")
	private Activity follow() throws Exception
	{
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call moves on
		// to the next started screen.
		Intent i = shadowOf(app).getNextStartedActivity();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** "+" in VibrateCustom, the app in the picker, the pattern in VibrateSetup. */
	private void addApp(Activity custom, String appName, String pattern) throws Exception
	{
		// Menu item id 2 starts VibrateAppPicker, which follow then launches.
		shadowOf(custom).clickMenuItem(2);
		ListView apps = ((VibrateAppPicker) follow()).getListView();
		// Clicks each row whose item equals the app name; the click starts VibrateSetup for that
		// app.
		for (int i = 0; i < apps.getCount(); i++)
			if (appName.equals(apps.getItemAtPosition(i)))
				shadowOf(apps).performItemClick(i);
		save(follow(), pattern);
	}

	private void save(Activity setup, String pattern)
	{
		((TextView) setup.findViewById(R.id.et_pattern)).setText(pattern);
		setup.findViewById(R.id.btn_save).performClick();
	}

	/** The row views of VibrateCustom's list after it comes back to the front. */
	private View[] rows(ActivityController<VibrateCustom> custom)
	{
		// A pause and resume makes the screen reload its list, as it would when coming back to the
		// front; idling the main looper then runs the queued work so the ListView has laid out its
		// rows.
		custom.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) custom.get().findViewById(R.id.lv_vibrate_setup);
		View[] rows = new View[lv.getChildCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = lv.getChildAt(i);
		return rows;
	}

	private String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void appsAddedWithPatternsAreListedSwitchedEditedAndDeleted() throws Exception
	{
		new VolumeManager(app).loadProfile("Home", "test");
		ActivityController<VibrateCustom> custom = Robolectric.buildActivity(VibrateCustom.class).setup();
		addApp(custom.get(), "Mail", "0,200,100,200");
		addApp(custom.get(), "Chat", "0,50");

		View[] rows = rows(custom);
		// Chat, added second, is listed first, and each row shows its saved pattern.
		assertEquals(2, rows.length);
		assertEquals("Chat", text(rows[0], R.id.txt_appName));
		assertEquals("0,50", text(rows[0], R.id.txt_vibratePattern));
		assertEquals("Mail", text(rows[1], R.id.txt_appName));

		// Unchecking Chat's box must persist through a reload.
		rows[0].findViewById(R.id.cb_onOff).performClick();
		rows = rows(custom);
		assertFalse(((CheckBox) rows[0].findViewById(R.id.cb_onOff)).isChecked());

		// A long click opens a dialog activity whose edit button opens VibrateSetup, prefilled
		// with Mail's stored pattern and with its on/off state passed as the string true.
		rows[1].performLongClick();
		follow().findViewById(R.id.btn_edit_dialog).performClick();
		Activity setup = follow();
		assertEquals("0,200,100,200", text(setup.getWindow().getDecorView(), R.id.et_pattern));
		assertEquals("true", setup.getIntent().getStringExtra("onoff"));
		save(setup, "0,300");
		rows = rows(custom);
		assertEquals("0,300", text(rows[1], R.id.txt_vibratePattern));

		// Deleting Chat through the same dialog leaves only Mail.
		rows[0].performLongClick();
		follow().findViewById(R.id.btn_delete_dialog).performClick();
		rows = rows(custom);
		assertEquals(1, rows.length);
		assertEquals("Mail", text(rows[0], R.id.txt_appName));
	}

	private long[] notify(AccessibilityService service, String packageName)
	{
		// Resetting clears the recorded pattern, so null afterwards means this event caused no
		// vibration.
		ShadowVibrator.reset();
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		e.setPackageName(packageName);
		service.onAccessibilityEvent(e);
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}

	@Test
	public void serviceVibratesWithThePatternOfListedEnabledAppsWhileTheFeatureIsOn() throws Exception
	{
		DBAdapter db = new DBAdapter(app);
		db.open();
		// Mail is listed and enabled, Chat is listed but disabled, and com.other is not listed at
		// all.
		db.insertVibrate("Home", "com.mail", "0,200,100,200", "true", "Mail");
		db.insertVibrate("Home", "com.chat", "0,50", "false", "Chat");
		db.close();
		// switched off for Home earlier; choosing Home again on the vibrate screen switches it on
		Util.SavePreference(app, "Home" + Util.VIBRATE_GLOBAL_ONOFF, false);
		ActivityController<VibrateCustom> custom = Robolectric.buildActivity(VibrateCustom.class).setup();
		// VibrateCustom opens the profile picker as it starts; its result is routed back by hand,
		// as answer does in the shortcut tests.
		Intent i = shadowOf(app).getNextStartedActivity();
		ActivityController<LoadProfileFromOther> pick = Robolectric.buildActivity(LoadProfileFromOther.class, i);
		shadowOf(pick.get()).setCallingActivity(custom.get().getComponentName());
		pick.setup();
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) pick.get().findViewById(R.id.lv_item_list)).getChildAt(0).performClick();
		shadowOf(custom.get()).receiveResult(i, shadowOf(pick.get()).getResultCode(), shadowOf(pick.get()).getResultIntent());
		assertTrue(((ToggleButton) custom.get().findViewById(R.id.tb_onOff)).isChecked());

		// Both service classes must answer the same way: the enabled app vibrates with its
		// pattern, the disabled and unlisted apps give no vibration.
		for (AccessibilityService s : new AccessibilityService[] {
				Robolectric.setupService(NotificationAccessibilityService.class),
				Robolectric.setupService(NotificationAccessibilityServicePreJB.class)})
		{
			assertArrayEquals(new long[] {0, 200, 100, 200}, notify(s, "com.mail"));
			assertNull(notify(s, "com.chat"));
			assertNull(notify(s, "com.other"));
		}

		// the toggle on the screen, opened again, switches it off and on
		View toggle = Robolectric.buildActivity(VibrateCustom.class).setup().get().findViewById(R.id.tb_onOff);
		toggle.performClick();
		// Once the toggle is off, even the enabled app no longer vibrates; a second click brings
		// the pattern back.
		assertNull(notify(Robolectric.setupService(NotificationAccessibilityService.class), "com.mail"));
		toggle.performClick();
		assertArrayEquals(new long[] {0, 200, 100, 200}, notify(Robolectric.setupService(NotificationAccessibilityService.class), "com.mail"));
	}

	@Test
	public void whileAProfileIsBeingCreatedTheScreenWorksOnTheNewProfile() throws Exception
	{
		new VolumeManager(app).loadProfile("Home", "test");
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertVibrate("Home", "com.mail", "0,200", "true", "Mail");
		db.close();
		Util.SavePreference(app, "Home" + Util.VIBRATE_GLOBAL_ONOFF, true);
		// New on the main screen, a name typed, then its Vibration button
		VolumeMasterActivity main = Robolectric.setupActivity(VolumeMasterActivity.class);
		main.findViewById(R.id.btn_createNew).performClick();
		// The profile editor is an AlertDialog whose first field, inside a ScrollView and a
		// LinearLayout, takes the name.
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) ((ScrollView) shadowOf(editor).getView()).getChildAt(0)).getChildAt(0)).setText("New");
		editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The Vibration button starts VibrateCustom for a result; that intent is what tells the
		// screen which profile it is working on.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<VibrateCustom> custom = Robolectric.buildActivity(VibrateCustom.class, i).setup();
		assertEquals("New", ((TextView) custom.get().findViewById(R.id.txt_currentProfile)).getText().toString());
		// Home already has Mail listed, yet the new profile's list is empty.
		assertEquals(0, rows(custom).length);

		addApp(custom.get(), "Chat", "0,50");
		View[] rows = rows(custom);
		assertEquals(1, rows.length);
		assertEquals("Chat", text(rows[0], R.id.txt_appName));
		db.open();
		// An empty string from vibrateSetupExists shows Chat was stored under New, not under Home.
		assertEquals("", db.vibrateSetupExists("Home", "com.chat"));
		db.close();
		// the new profile's own on/off: switched off, it stays off when the screen comes back
		ToggleButton toggle = (ToggleButton) custom.get().findViewById(R.id.tb_onOff);
		toggle.performClick();
		// The reload runs only for its pause and resume, to check that the off state survives the
		// screen coming back.
		rows(custom);
		assertFalse(toggle.isChecked());
		// Home's own on/off is left as it was
		assertTrue(app.getSharedPreferences("key", 0).getBoolean("Home" + Util.VIBRATE_GLOBAL_ONOFF, false));
	}

	@Test
	public void belowIcsTheVibrateScreenSwitchesTheCurrentProfilesCallVibrate()
	{
		new VolumeManager(app).loadProfile("Home", "test");
		CheckBox ringer = Robolectric.buildActivity(VibrateSettings.class).setup().get().findViewById(R.id.cb_vibrateRinger);
		// Home starts with its vibrate-on-call box unchecked.
		assertFalse(ringer.isChecked());
		ringer.performClick();
		DBAdapter db = new DBAdapter(app);
		db.open();
		Cursor c = db.getProfile("Home");
		c.moveToFirst();
		// After the click, columns 10 and 11 of Home's profile row read 1 and 0.
		assertEquals("1 0", c.getString(10) + " " + c.getString(11));
		c.close();
		db.close();
	}
}
