package com.fenlatec.rice.volume.master.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Exceptions: the list, the create screen, and calls, SMS and MMS from a chosen contact. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private static final String T = "true", F = "false", RINGTONE = "content://media/internal/audio/media/";
	private final ArrayList<Cursor> memberCursors = new ArrayList<Cursor>();

	@Before
	public void setUp()
	{
		Util.PHONE_RECEIVER_ACTIVE = Util.EXCEPTIONS_SMS_ACTIVE = false;
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertProfile("Meeting", "2", "2", "2", "2", "2", "2", "2", "1", "0", "0", "5");
		db.close();
		for (int s : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC})
			am.setStreamVolume(s, 6, 0);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// contacts: one contact (id 7, "Alice", 555-1234) and one group (3, "Family") whose members
		// are contact 9 (no number, no address) and contact 8 (555-777-8888, family@example.com);
		// media: ringtones
		ContentProvider provider = new ContentProvider()
		{
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return "audio/ogg"; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
			{
				String path = uri.getPath();
				boolean groups = path.startsWith("/groups"), phones = path.startsWith("/data/phones"), emails = path.startsWith("/data/emails");
				boolean eight = a != null && "8".equals(a[0]);
				MatrixCursor c = new MatrixCursor(groups ? new String[]{"_id", "title"} : phones || emails ? new String[]{"data1"}
						: p != null ? p : new String[]{"_id", "display_name", "has_phone_number", "photo_uri"});
				if (path.equals("/data"))
					c.addRow(new Object[]{"0", "9"});
				if (!emails || eight)
					c.addRow(groups ? new Object[]{"3", "Family"} : path.equals("/data") ? new Object[]{"1", "8"}
							: emails ? new Object[]{"family@example.com"} : phones ? new Object[]{eight ? "555-777-8888" : "555-1234"}
							: new Object[]{"7", "Alice", "1", null});
				if (phones || emails)
					memberCursors.add(c);
				return c;
			}
		};
		ShadowContentResolver.registerProviderInternal("com.android.contacts", provider);
		ShadowContentResolver.registerProviderInternal("media", provider);
	}

	private void except(String contact, String phone, boolean day, String start, String end)
	{
		String d = Boolean.toString(day);
		new ExceptionManager(app).updateInsertException("", T, T, T, "Meeting", "", RINGTONE + 2, contact, phone, start, "0", end, "0",
				d, d, d, d, d, d, d, F, "", "", "", F);
	}

	private ArrayList<ExceptionsObject> rows()
	{
		return new ExceptionsObject().fillExceptionsList(app);
	}

	private static void idle(int seconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// runs the services the receivers started, then what they posted
	private void runServices() throws Exception
	{
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class), i)
					.create().startCommand(0, 1);
		idle(0);
	}

	private void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
	}

	private void answer(Activity a, int id, int resultCode, Intent data)
	{
		click(a, id);
		ShadowActivity s = shadowOf(a);
		s.receiveResult(s.getNextStartedActivityForResult().intent, resultCode, data);
	}

	private String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listTogglesDeletesAndOpensEditAndNew()
	{
		except("bob", "", true, "", "");
		except("Alice", "5551234", true, "", "");
		Exceptions list = Robolectric.buildActivity(Exceptions.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_item_list);
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getChildCount());
		View row = lv.getChildAt(0);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.txt_contact)).getText().toString());
		assertEquals("SMS, Phone", ((TextView) row.findViewById(R.id.txt_whatsOnOff)).getText().toString());
		assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun", ((TextView) row.findViewById(R.id.txt_days)).getText().toString());
		// bob's row, without a number, reused for Alice shows her number
		View bob = lv.getChildAt(1);
		assertEquals(View.GONE, bob.findViewById(R.id.txt_phone).getVisibility());
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, bob, lv).findViewById(R.id.txt_phone).getVisibility());

		CheckBox cb = (CheckBox) row.findViewById(R.id.cb_onOff);
		cb.performClick();
		assertFalse(rows().get(1)._onoff);
		cb.performClick();
		assertTrue(rows().get(1)._onoff);

		// long press -> Edit opens CreateExceptions with the row; long press -> Delete removes it
		row.performLongClick();
		Intent dialog = shadowOf(list).getNextStartedActivity();
		click(Robolectric.buildActivity(ExceptionsDialogActivity.class, dialog).setup().get(), R.id.btn_edit_dialog);
		Intent edit = shadowOf(app).getNextStartedActivity();
		CreateExceptions create = Robolectric.buildActivity(CreateExceptions.class, edit).setup().get();
		assertEquals("Alice", text(create, R.id.btn_contactPicker));
		assertEquals("5551234", text(create, R.id.tv_phone));
		assertEquals("Meeting", text(create, R.id.btn_profilePicker));
		assertEquals(app.getString(R.string.exceptions_button_update), text(create, R.id.btn_save));

		click(Robolectric.buildActivity(ExceptionsDialogActivity.class, dialog).setup().get(), R.id.btn_delete_dialog);
		assertEquals(1, rows().size());
		assertEquals("bob", rows().get(0)._contactName);

		MenuWrapper menu = new MenuWrapper(new RoboMenu(list));
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(1));
		assertEquals(CreateExceptions.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createForContactAndGroupRefusesIncompleteAndEdits()
	{
		CreateExceptions a = Robolectric.buildActivity(CreateExceptions.class).setup().get();
		click(a, R.id.btn_save);
		answer(a, R.id.btn_contactPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals("5551234", text(a, R.id.tv_phone));
		click(a, R.id.btn_save);
		assertFalse(a.isFinishing());
		assertEquals(0, rows().size());

		answer(a, R.id.btn_profilePicker, Activity.RESULT_OK, new Intent().putExtra("profile", "Meeting"));
		click(a, R.id.tb_monday);
		click(a, R.id.tb_friday);
		click(a, R.id.cb_sms);
		answer(a, R.id.btn_startTime, 12345, new Intent().putExtra("hourOfDay", 9).putExtra("min", 30));
		answer(a, R.id.btn_endTime, 56789, new Intent().putExtra("hourOfDay", 17).putExtra("min", 0));
		click(a, R.id.btn_save);
		assertTrue(a.isFinishing());
		ExceptionsObject e = rows().get(0);
		assertEquals("Alice|5551234|Meeting|9:30-17:0", e._contactName + "|" + e._phoneNumber + "|" + e._profile + "|"
				+ e._startHour + ":" + e._startMinute + "-" + e._endHour + ":" + e._endMinute);
		assertTrue(e._onoff && e._phoneOnOff && !e._smsOnOff && e._dayMon && e._dayFri && !e._dayTue && !e._daySun);

		// a group, picked in GroupChoiceDialog
		a = Robolectric.buildActivity(CreateExceptions.class).setup().get();
		click(a, R.id.btn_groupPicker);
		ShadowActivity s = shadowOf(a);
		Intent pick = s.getNextStartedActivityForResult().intent;
		GroupChoiceDialog groups = Robolectric.buildActivity(GroupChoiceDialog.class, pick).setup().get();
		Button family = (Button) ((android.view.ViewGroup) groups.findViewById(R.id.ll_group)).getChildAt(0);
		assertEquals("Family", family.getText().toString());
		family.performClick();
		s.receiveResult(pick, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		answer(a, R.id.btn_profilePicker, Activity.RESULT_OK, new Intent().putExtra("profile", "Meeting"));
		click(a, R.id.btn_save);
		e = rows().get(1);
		assertEquals("Family|3|Family|", e._contactName + "|" + e._groupID + "|" + e._groupName + "|" + e._phoneNumber);

		// editing the first one changes its row
		a = Robolectric.buildActivity(CreateExceptions.class, new Intent().putExtra("obj", rows().get(0))).setup().get();
		answer(a, R.id.btn_profilePicker, Activity.RESULT_OK, new Intent().putExtra("profile", "Loud"));
		click(a, R.id.btn_save);
		assertEquals(2, rows().size());
		assertEquals("Loud", rows().get(0)._profile);
		assertTrue(rows().get(0)._dayMon);
	}

	@Test
	public void aSaveTheDatabaseRefusesIsNotShownAsSaved()
	{
		DBAdapter db = new DBAdapter(app);
		db.open();
		db.insertException("Alice", "5551234", "", "Meeting", T, F, "", "", "", F, T, F, F, F, F, F, "", "", "", "", T);
		db.close();
		// the database refuses these writes, as a full disk does
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("profileDB").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String t : new String[]{"INSERT ON exceptions", "UPDATE ON exceptions", "INSERT ON new_exceptions"})
			sql.execSQL("CREATE TRIGGER \"" + t + "\" BEFORE " + t + " BEGIN SELECT RAISE(FAIL, 'disk full'); END");
		sql.close();

		CreateException old = Robolectric.buildActivity(CreateException.class).setup().get();
		answer(old, R.id.btn_contactPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		answer(old, R.id.btn_profilePicker, CreateException.PROFILE_OTHER, new Intent().putExtra("profile", "Meeting"));
		click(old, R.id.tb_monday);
		click(old, R.id.cb_sms);
		click(old, R.id.btn_save);
		assertFalse(old.isFinishing());
		// editing the stored row
		old = Robolectric.buildActivity(CreateException.class, new Intent().putExtra("ID", "1")).setup().get();
		click(old, R.id.btn_save);
		assertFalse(old.isFinishing());

		CreateExceptions a = Robolectric.buildActivity(CreateExceptions.class).setup().get();
		answer(a, R.id.btn_contactPicker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		answer(a, R.id.btn_profilePicker, Activity.RESULT_OK, new Intent().putExtra("profile", "Meeting"));
		click(a, R.id.btn_save);
		assertFalse(a.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	private TelephonyManager tm()
	{
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private void call(String number, int state) throws Exception
	{
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		idle(0);
		shadowOf(tm()).setCallState(state, number);
		runServices();
	}

	@Test
	public void callFromContactInsideWindowAppliesProfileRingtoneAndCustomRingerThenRestores() throws Exception
	{
		except("Alice", "+1 555-1234", true, "", "");
		except("Carol", "5557777", true, "10", "10");
		except("Dave", "5558888", false, "", "");
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, RINGTONE + 1);
		for (String other : new String[]{"5550000", "5557777", "5558888"})
		{
			call(other, TelephonyManager.CALL_STATE_RINGING);
			assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertEquals(RINGTONE + 1, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
			call(other, TelephonyManager.CALL_STATE_IDLE);
			idle(5);
		}

		Util.SavePreference(app, "cbCustomRinger", true);
		call("5551234", TelephonyManager.CALL_STATE_RINGING);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		// the profile's custom ringer level (5) for the ring stream
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(RINGTONE + 2, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

		call("5551234", TelephonyManager.CALL_STATE_IDLE);
		idle(5);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertEquals(RINGTONE + 1, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

		// the calls' listeners are gone: a state change no broadcast tells of starts nothing
		shadowOf(tm()).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		runServices();
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void silentSoundsTakeTheExceptionsRingtonesAndGetSilenceBack() throws Exception
	{
		new ExceptionManager(app).updateInsertException("", T, T, T, "Meeting", RINGTONE + 3, RINGTONE + 2, "Alice", "5551234", "", "0", "", "0",
				T, T, T, T, T, T, T, F, "", "", "", F);
		call("5551234", TelephonyManager.CALL_STATE_RINGING);
		assertEquals(RINGTONE + 2, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		call("5551234", TelephonyManager.CALL_STATE_IDLE);
		idle(5);
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

		sms(new byte[] {0, 4, 7, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, 0});
		assertEquals(RINGTONE + 3, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		idle(5);
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void groupExceptionAppliesToCallsAndSmsFromItsMembersOnly() throws Exception
	{
		// as CreateExceptions saves a group: no number of its own
		new ExceptionManager(app).updateInsertException("", T, T, T, "Meeting", "", RINGTONE + 2, "Family", "", "", "0", "", "0",
				T, T, T, T, T, T, T, F, "", "3", "Family", F);
		call("5550000", TelephonyManager.CALL_STATE_RINGING);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		call("5550000", TelephonyManager.CALL_STATE_IDLE);
		idle(5);

		call("5557778888", TelephonyManager.CALL_STATE_RINGING);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		call("5557778888", TelephonyManager.CALL_STATE_IDLE);
		idle(5);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// an SMS from 5557778888 (10 digits), laid out as in the test below
		sms(new byte[] {0, 4, 10, (byte) 0x81, 0x55, 0x75, 0x77, (byte) 0x88, (byte) 0x88, 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, 0});
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(5);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// an MMS from the member's address
		mms("\u0089\u0015\u0080<family@example.com>\u0000");
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(30);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		for (Cursor c : memberCursors)
			assertTrue(c.isClosed());
	}

	@Test
	public void aWindowOverMidnightHoldsAfterMidnightToo() throws Exception
	{
		except("Alice", "5551234", true, "22", "7");
		TimeZone zone = TimeZone.getDefault();
		try
		{
			for (int minute : new int[] {12 * 60, 39})
			{
				// a zone in which it is now 12:00, then 00:39
				long offset = (minute * 60000L - System.currentTimeMillis() % 86400000L) % 86400000L;
				TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L
						: offset <= -43200000L ? offset + 86400000L : offset), "test"));
				call("5551234", TelephonyManager.CALL_STATE_RINGING);
				assertEquals(minute == 39 ? 2 : 6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
				call("5551234", TelephonyManager.CALL_STATE_IDLE);
				idle(5);
			}
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	private void sms(byte[] pdu) throws Exception
	{
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
		idle(0);
		runServices();
	}

	// an MMS notification with the given From header
	private void mms(String from) throws Exception
	{
		byte[] mms = ("\u008C\u0082\u0098T0123456789\u0000\u008D\u0090" + from).getBytes("ISO-8859-1");
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message").putExtra("data", mms);
		// Robolectric registers manifest receivers by action only, so the filter's MMS type is
		// matched through the package manager
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(push, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, push);
		idle(0);
		runServices();
	}

	@Test
	public void smsAndMmsFromContactApplyProfileUntilTheDelayEnds() throws Exception
	{
		except("Alice", "5551234", true, "", "");
		// SMS-DELIVER: no SMSC, first octet 04, sender of 7 digits (type 81) 5551234 in swapped BCD,
		// PID, DCS, time stamp, no text
		sms(new byte[] {0, 4, 7, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0, 0, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, 0});
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(5);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		// an MMS notification whose From header is "+15551234/TYPE=PLMN"
		mms("\u0089\u0015\u0080+15551234/TYPE=PLMN\u0000");
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(29);
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(1);
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
