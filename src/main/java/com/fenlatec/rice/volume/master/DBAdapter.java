/*
 * Wraps the profileDB SQLite database and its five tables (profiles, exceptions, new_exceptions,
 * vibrate, new_quick) behind one method per query. open() must run before any other call, because
 * every method uses the db field, which stays null until then and again after close(). Inserts and
 * updates build their ContentValues through values(), which pairs the arguments with one of the
 * column arrays by position, so each method's parameter order has to follow its array. Query
 * methods hand back open cursors that the caller reads and closes; only doesProfileExist and
 * vibrateSetupExists close their own.
 */
package com.fenlatec.rice.volume.master;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * Access to the profileDB database. Callers read cursors by position, so the column order
 * of each table is fixed. Every value is stored as text.
 */
public class DBAdapter
{
	/**
	 * SQLiteOpenHelper opens or creates the database under this name in the app's private database
	 * directory.
	 */
	private static final String DATABASE_NAME = "profileDB";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. That only adds missing
	 * tables; it never changes the columns of a table that already exists.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Table names, shared by the CREATE statements and every query so the two cannot drift apart.
	 */
	private static final String PROFILES = "profiles", EXCEPTIONS = "exceptions",
			NEW_EXCEPTIONS = "new_exceptions", VIBRATE = "vibrate", NEW_QUICK = "new_quick";
	/**
	 * Each selection has one placeholder, bound by the single value built with args().
	 */
	private static final String BY_ID = "_id=?", BY_NAME = "name=?";

	// profiles columns 1-11 and 22, in the order insertProfile/updateProfile take them
	private static final String[] PROFILE_COLS = {"name", "system", "ringer", "notification", "media", "alarm",
			"incall", "speakerphone", "ringerMode", "vibrateRinger", "vibrateNotification", "customRinger"};
	// profiles columns 12-21
	private static final String[] SCHEDULE_COLS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat",
			"hour", "minute", "scheduleOn"};
	// columns 1..n of the other tables, in table order
	private static final String[] EXCEPTION_COLS = {"contact", "phoneNumber", "emailAddress", "profile", "sms",
			"phone", "otherEmail", "otherEmailTwo", "gmail", "sun", "mon", "tue", "wed", "thu", "fri", "sat",
			"startHour", "startMinute", "endHour", "endMinute", "onoff"};
	/**
	 * Same order as the parameters of insertNewException and updateNewException, which pass 24
	 * values against these 24 columns.
	 */
	private static final String[] NEW_EXCEPTION_COLS = {"onoff", "phoneOnOff", "smsOnOff", "profile",
			"ringtoneNotification", "ringtoneRinger", "contactName", "phoneNumber", "startHour", "startMinute",
			"endHour", "endMinute", "dayMon", "dayTue", "dayWed", "dayThu", "dayFri", "daySat", "daySun",
			"globalOnOff", "contactPhoto", "groupID", "groupName", "useDefault"};
	/**
	 * Order of insertVibrate's parameters.
	 */
	private static final String[] VIBRATE_COLS = {"profile", "packageName", "pattern", "onoff", "appName"};
	/**
	 * insertNewQuick passes four values plus an empty endTime, so the fifth column always starts
	 * as "".
	 */
	private static final String[] QUICK_COLS = {"startProfile", "endProfile", "hour", "minute", "endTime"};

	/**
	 * Written out by hand rather than with create() because of the NOT NULL DEFAULT columns.
	 * Column order is _id, then PROFILE_COLS up to vibrateNotification (1 to 11), then
	 * SCHEDULE_COLS (12 to 21), then customRinger (22). A row from insertProfile therefore gets
	 * 'false' for every day and for scheduleOn, and '0' for hour and minute.
	 */
	private static final String CREATE_PROFILES = "CREATE TABLE IF NOT EXISTS " + PROFILES
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, system TEXT, ringer TEXT,"
			+ " notification TEXT, media TEXT, alarm TEXT, incall TEXT, speakerphone TEXT, ringerMode TEXT,"
			+ " vibrateRinger TEXT, vibrateNotification TEXT, sun TEXT NOT NULL DEFAULT 'false',"
			+ " mon TEXT NOT NULL DEFAULT 'false', tue TEXT NOT NULL DEFAULT 'false', wed TEXT NOT NULL DEFAULT 'false',"
			+ " thu TEXT NOT NULL DEFAULT 'false', fri TEXT NOT NULL DEFAULT 'false', sat TEXT NOT NULL DEFAULT 'false',"
			+ " hour TEXT NOT NULL DEFAULT '0', minute TEXT NOT NULL DEFAULT '0', scheduleOn TEXT NOT NULL DEFAULT 'false',"
			+ " customRinger TEXT NOT NULL DEFAULT '0')";

	/**
	 * Builds no connection until open() asks it for one.
	 */
	private final DatabaseHelper DBHelper;
	/**
	 * Null before open() and after close(); any method called in that state throws
	 * NullPointerException, apart from the two that reopen.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context ctx)
	{
		// Creating the helper does not touch the database file; that happens on the first
		// getWritableDatabase in open().
		DBHelper = new DatabaseHelper(ctx);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// A null CursorFactory gives the default cursor type.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Called only when the database file is first created; the profiles table comes first,
			// then the other four through create().
			db.execSQL(CREATE_PROFILES);
			db.execSQL(create(EXCEPTIONS, EXCEPTION_COLS));
			db.execSQL(create(NEW_EXCEPTIONS, NEW_EXCEPTION_COLS));
			db.execSQL(create(VIBRATE, VIBRATE_COLS));
			db.execSQL(create(NEW_QUICK, QUICK_COLS));
		}

		/**
		 * Runs inside the upgrade transaction that SQLiteOpenHelper sets up for a version change.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// every statement is IF NOT EXISTS, so this only adds missing tables
			onCreate(db);
		}
	}

	// id column followed by the given text columns
	private static String create(String table, String[] cols)
	{
		// For example, create("new_quick", QUICK_COLS) gives "CREATE TABLE IF NOT EXISTS new_quick
		// (_id INTEGER PRIMARY KEY AUTOINCREMENT, startProfile TEXT, endProfile TEXT, hour TEXT,
		// minute TEXT, endTime TEXT)". join puts " TEXT, " between names and the final " TEXT"
		// types the last one, so cols must not be empty.
		return "CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TextUtils.join(" TEXT, ", cols) + " TEXT)";
	}

	// pairs the first values.length columns with the values
	private static ContentValues values(String[] cols, String... values)
	{
		ContentValues cv = new ContentValues();
		// Bounded by values.length: fewer values than columns leave the later columns out of the
		// statement, which is how updateException skips onoff. More values than columns throws
		// ArrayIndexOutOfBoundsException. A null value is stored as SQL NULL.
		for (int i = 0; i < values.length; i++)
			cv.put(cols[i], values[i]);
		return cv;
	}

	private static String[] args(String... args)
	{
		// Varargs turns a call like args(id) into the String[] that the query methods expect for
		// selectionArgs.
		return args;
	}

	public DBAdapter open() throws SQLException
	{
		// Creates the database or runs onUpgrade if needed, and throws if it cannot be opened. It
		// returns this, so a caller can chain new DBAdapter(ctx).open().
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Closes the connection the helper holds. Clearing db lets the two methods that reopen on
		// null see that the adapter is closed.
		DBHelper.close();
		db = null;
	}

	//---profiles---

	public long insertProfile(String name, String system, String ringer, String notification, String media,
			String alarm, String incall, String speakerphone, String ringerMode, String vibrateRinger,
			String vibrateNotification, String customRinger)
	{
		// Returns the new row id, or -1 when the insert fails; a null name breaks the NOT NULL
		// constraint and also gives -1.
		return db.insert(PROFILES, null, values(PROFILE_COLS, name, system, ringer, notification, media, alarm,
				incall, speakerphone, ringerMode, vibrateRinger, vibrateNotification, customRinger));
	}

	public boolean updateProfile(String id, String name, String system, String ringer, String notification,
			String media, String alarm, String incall, String speakerphone, String ringerMode, String vibrateRinger,
			String vibrateNotification, String customRinger)
	{
		// Rewrites all 12 PROFILE_COLS for the row with this id; the schedule columns stay as they
		// are. Returns true when a row changed.
		return db.update(PROFILES, values(PROFILE_COLS, name, system, ringer, notification, media, alarm, incall,
				speakerphone, ringerMode, vibrateRinger, vibrateNotification, customRinger), BY_ID, args(id)) > 0;
	}

	public boolean deleteProfile(String id)
	{
		return db.delete(PROFILES, BY_ID, args(id)) > 0;
	}

	public Cursor getAllProfiles()
	{
		// Every column in table order, so index 0 is _id, 1 is name and 22 is customRinger.
		return db.query(PROFILES, null, null, null, null, null, null);
	}

	// [0] _id, [1] name
	public Cursor getAllProfileNames()
	{
		return db.query(PROFILES, new String[] {"_id", "name"}, null, null, null, null, null);
	}

	public Cursor getProfile(String profileName)
	{
		// Names are not unique in the schema, so several rows can come back; callers read the
		// first.
		return db.query(PROFILES, null, BY_NAME, args(profileName), null, null, null);
	}

	public Cursor getProfileByID(String id)
	{
		return db.query(PROFILES, null, BY_ID, args(id), null, null, null);
	}

	public boolean doesProfileExist(String profileName)
	{
		// Returns early because SQLite cannot bind a null selection argument.
		if (profileName == null)
			return false;
		Cursor c = db.query(PROFILES, new String[] {"_id"}, BY_NAME, args(profileName), null, null, null);
		// True for one or more matching rows.
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}

	public boolean updateProfileSchedule(String profileName, String sun, String mon, String tue, String wed,
			String thu, String fri, String sat, String hour, String minute, String enabled)
	{
		// Sets all 10 SCHEDULE_COLS on every row with this name; the volume columns stay as they
		// are.
		return db.update(PROFILES, values(SCHEDULE_COLS, sun, mon, tue, wed, thu, fri, sat, hour, minute, enabled),
				BY_NAME, args(profileName)) > 0;
	}

	public boolean updateActiveSchedule(String profileName, String enabled)
	{
		ContentValues cv = new ContentValues();
		cv.put("scheduleOn", enabled);
		return db.update(PROFILES, cv, BY_NAME, args(profileName)) > 0;
	}

	public void setAllActiveSchedulesOff()
	{
		ContentValues cv = new ContentValues();
		cv.put("scheduleOn", "false");
		// A null where clause updates every profile row.
		db.update(PROFILES, cv, null, null);
	}

	//---legacy exceptions---

	public void createExceptionsTableIfNotExists()
	{
		// Same statement as in onCreate, so it is harmless if the table is already there.
		db.execSQL(create(EXCEPTIONS, EXCEPTION_COLS));
	}

	public Cursor getExceptionByID(String id)
	{
		return db.query(EXCEPTIONS, null, BY_ID, args(id), null, null, null);
	}

	public Cursor getAllExceptions()
	{
		return db.query(EXCEPTIONS, null, null, null, null, null, null);
	}

	public long insertException(String contact, String phoneNumber, String emailAddress, String profile, String sms,
			String phone, String otherEmail, String otherEmailTwo, String gmail, String sun, String mon, String tue,
			String wed, String thu, String fri, String sat, String startHour, String startMinute, String endHour,
			String endMinute, String onoff)
	{
		return db.insert(EXCEPTIONS, null, values(EXCEPTION_COLS, contact, phoneNumber, emailAddress, profile, sms,
				phone, otherEmail, otherEmailTwo, gmail, sun, mon, tue, wed, thu, fri, sat, startHour, startMinute,
				endHour, endMinute, onoff));
	}

	// leaves the on/off column as it is
	public boolean updateException(String id, String contact, String phoneNumber, String emailAddress, String profile,
			String sms, String phone, String otherEmail, String otherEmailTwo, String gmail, String sun, String mon,
			String tue, String wed, String thu, String fri, String sat, String startHour, String startMinute,
			String endHour, String endMinute)
	{
		return db.update(EXCEPTIONS, values(EXCEPTION_COLS, contact, phoneNumber, emailAddress, profile, sms, phone,
				otherEmail, otherEmailTwo, gmail, sun, mon, tue, wed, thu, fri, sat, startHour, startMinute, endHour,
				endMinute), BY_ID, args(id)) > 0;
	}

	// the exceptions list shows new_exceptions rows, so their ids are switched here
	public boolean updateExceptionOnOff(String id, String onoff)
	{
		ContentValues cv = new ContentValues();
		cv.put("onoff", onoff);
		return db.update(NEW_EXCEPTIONS, cv, BY_ID, args(id)) > 0;
	}

	//---new exceptions---

	// may run after a failed open (TotalSilence)
	public void createNewExceptionsTableIfNotExists()
	{
		// Reopens the connection itself when db is null.
		if (db == null)
			open();
		db.execSQL(create(NEW_EXCEPTIONS, NEW_EXCEPTION_COLS));
	}

	public Cursor getAllNewExceptions()
	{
		return db.query(NEW_EXCEPTIONS, null, null, null, null, null, null);
	}

	public boolean insertNewException(String onoff, String phoneOnOff, String smsOnOff, String profile,
			String ringtoneNotification, String ringtoneRinger, String contactName, String phoneNumber,
			String startHour, String startMinute, String endHour, String endMinute, String dayMon, String dayTue,
			String dayWed, String dayThu, String dayFri, String daySat, String daySun, String globalOnOff,
			String contactPhoto, String groupID, String groupName, String useDefault)
	{
		// Unlike the other inserts, this reports success as a boolean (id != -1) instead of
		// returning the row id.
		return db.insert(NEW_EXCEPTIONS, null, values(NEW_EXCEPTION_COLS, onoff, phoneOnOff, smsOnOff, profile,
				ringtoneNotification, ringtoneRinger, contactName, phoneNumber, startHour, startMinute, endHour,
				endMinute, dayMon, dayTue, dayWed, dayThu, dayFri, daySat, daySun, globalOnOff, contactPhoto, groupID,
				groupName, useDefault)) != -1;
	}

	public boolean updateNewException(String id, String onoff, String phoneOnOff, String smsOnOff, String profile,
			String ringtoneNotification, String ringtoneRinger, String contactName, String phoneNumber,
			String startHour, String startMinute, String endHour, String endMinute, String dayMon, String dayTue,
			String dayWed, String dayThu, String dayFri, String daySat, String daySun, String globalOnOff,
			String contactPhoto, String groupID, String groupName, String useDefault)
	{
		return db.update(NEW_EXCEPTIONS, values(NEW_EXCEPTION_COLS, onoff, phoneOnOff, smsOnOff, profile,
				ringtoneNotification, ringtoneRinger, contactName, phoneNumber, startHour, startMinute, endHour,
				endMinute, dayMon, dayTue, dayWed, dayThu, dayFri, daySat, daySun, globalOnOff, contactPhoto, groupID,
				groupName, useDefault), BY_ID, args(id)) > 0;
	}

	public boolean deleteNewExceptions(int id)
	{
		// The int id is turned into text to bind it to the _id placeholder.
		return db.delete(NEW_EXCEPTIONS, BY_ID, args(Integer.toString(id))) > 0;
	}

	// may run after a failed open (TotalSilence)
	public void setAllActiveNewExceptionsOff()
	{
		if (db == null)
			open();
		ContentValues cv = new ContentValues();
		cv.put("onoff", "false");
		db.update(NEW_EXCEPTIONS, cv, null, null);
	}

	//---vibrate---

	public void createVibrateTableIfNotExists()
	{
		db.execSQL(create(VIBRATE, VIBRATE_COLS));
	}

	public long insertVibrate(String profile, String packageName, String pattern, String onoff, String appName)
	{
		return db.insert(VIBRATE, null, values(VIBRATE_COLS, profile, packageName, pattern, onoff, appName));
	}

	public Cursor getAllVibrateWithProfile(String profile)
	{
		return db.query(VIBRATE, null, "profile=?", args(profile), null, null, null);
	}

	// package first, as the accessibility services call it
	public Cursor getVibrateWithProfileAndPackage(String packageName, String profile)
	{
		// The arguments bind in placeholder order: package first, then profile.
		return db.query(VIBRATE, null, "packageName=? AND profile=?", args(packageName, profile), null, null, null);
	}

	// the row id, or "" when the profile has no setup for the package
	public String vibrateSetupExists(String profile, String packageName)
	{
		// Takes profile first, the opposite order to getVibrateWithProfileAndPackage.
		Cursor c = db.query(VIBRATE, new String[] {"_id"}, "profile=? AND packageName=?", args(profile, packageName),
				null, null, null);
		// An empty cursor gives ""; when several rows match, the id of the first is returned.
		String id = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return id;
	}

	public boolean deleteVibrateByID(String id)
	{
		return db.delete(VIBRATE, BY_ID, args(id)) > 0;
	}

	public boolean updateActiveVibrate(String id, String onoff)
	{
		ContentValues cv = new ContentValues();
		cv.put("onoff", onoff);
		return db.update(VIBRATE, cv, BY_ID, args(id)) > 0;
	}

	public boolean updateVibratePattern(String id, String pattern)
	{
		ContentValues cv = new ContentValues();
		cv.put("pattern", pattern);
		return db.update(VIBRATE, cv, BY_ID, args(id)) > 0;
	}

	//---quick timer---

	public long insertNewQuick(String startProfile, String endProfile, String hour, String minute)
	{
		// endTime starts as "" and is set later by updateNewQuickEndTime.
		return db.insert(NEW_QUICK, null, values(QUICK_COLS, startProfile, endProfile, hour, minute, ""));
	}

	public void resetNewQuickEndTime()
	{
		ContentValues cv = new ContentValues();
		cv.put("endTime", "");
		// A null where clause clears endTime on every quick-timer row.
		db.update(NEW_QUICK, cv, null, null);
	}

	public boolean updateNewQuickEndTime(String id, String endTime)
	{
		ContentValues cv = new ContentValues();
		cv.put("endTime", endTime);
		// Returns true when a row with this id was updated.
		return db.update(NEW_QUICK, cv, BY_ID, args(id)) > 0;
	}
}
