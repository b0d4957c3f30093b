/*
 * Edits one ExceptionsObject held in eo. The contact, group, profile, ringtone and time buttons
 * each start another activity, and onActivityResult writes the returned value into eo and then
 * calls showChoices to refresh the button labels from eo. The phone, SMS and day widgets keep
 * their own state until save. save checks that a contact or group and a profile are set, flattens
 * everything to strings and inserts or updates the row through ExceptionManager. readContact may
 * open a number chooser that changes eo later, after the result has already been shown.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.TimeDialog;
import com.fenlatec.rice.volume.master.Util;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates or edits one exception of the list in Exceptions: a contact (or a contact group), the
 * profile, the ringtones, the days and the time window. The parcel extra "obj" opens that row for
 * editing. Saving goes through ExceptionManager.updateInsertException.
 */
public class CreateExceptions extends SherlockActivity
{
	/**
	 * Request codes for startActivityForResult; the group and time results are matched against the
	 * result code instead of the request code, so those values are what the dialogs must send
	 * back.
	 */
	static final int CONTACT_PICKER_RESULT = 8812,
			PROFILE_LOAD = 3,
			RINGER_PICKER = 4,
			NOTIFICATION_PICKER = 5,
			GROUP_PICKER_RESULT = 1121,
			START_TIME_DIALOG = 12345,
			END_TIME_DIALOG = 56789;
	/**
	 * Group id to title, filled before GroupChoiceDialog opens; it shows one button per entry.
	 */
	public static Map<String, String> groupMap = new HashMap<String, String>();
	
	/**
	 * The exception being edited; every picker writes into it, and showChoices and save read from
	 * it.
	 */
	ExceptionsObject eo;
	Button btn_contactPicker,
	       btn_groupPicker,
	       btn_profilePicker,
	       btn_ringtoneRinger,
	       btn_ringtoneNotification,
	       btn_startTime,
	       btn_endTime,
	       btn_save;
	// Monday to Sunday, the order of the exception's day fields
	ToggleButton[] tb_days = new ToggleButton[7];
	CheckBox cb_phone,
	         cb_sms;
	TextView tv_phone;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_exception_layout);
		getSupportActionBar().setIcon(R.drawable.audio_shortcut);
		getSupportActionBar().setTitle(getString(R.string.exceptions_title_create));
		
		btn_contactPicker = (Button) findViewById(R.id.btn_contactPicker);
		btn_groupPicker = (Button) findViewById(R.id.btn_groupPicker);
		btn_profilePicker = (Button) findViewById(R.id.btn_profilePicker);
		btn_ringtoneRinger = (Button) findViewById(R.id.btn_ringtoneRinger);
		btn_ringtoneNotification = (Button) findViewById(R.id.btn_ringtoneNotification);
		btn_startTime = (Button) findViewById(R.id.btn_startTime);
		btn_endTime = (Button) findViewById(R.id.btn_endTime);
		btn_save = (Button) findViewById(R.id.btn_save);
		int[] days = {R.id.tb_monday, R.id.tb_tuesday, R.id.tb_wednesday, R.id.tb_thursday, R.id.tb_friday, R.id.tb_saturday, R.id.tb_sunday};
		for (int i = 0; i < 7; i++)
		{
			tb_days[i] = (ToggleButton) findViewById(days[i]);
		}
		cb_phone = (CheckBox) findViewById(R.id.cb_phone);
		cb_sms = (CheckBox) findViewById(R.id.cb_sms);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		// The spinner in this layout is not used on this screen, so it is hidden at once.
		findViewById(R.id.pb_spin).setVisibility(View.GONE);
		
		// Editing keeps the row's id; a new exception starts from the object's defaults (on, phone
		// and SMS on, no day).
		eo = getIntent().getParcelableExtra("obj");
		if (eo == null)
		{
			eo = new ExceptionsObject();
		}
		else
		{
			btn_save.setText(getString(R.string.exceptions_button_update));
		}
		
		// Phone, SMS and days are copied to the widgets once here; from then on the widgets hold
		// these values and save reads them back from the widgets, not from eo.
		cb_phone.setChecked(eo._phoneOnOff);
		cb_sms.setChecked(eo._smsOnOff);
		boolean[] set = {eo._dayMon, eo._dayTue, eo._dayWed, eo._dayThu, eo._dayFri, eo._daySat, eo._daySun};
		for (int i = 0; i < 7; i++)
		{
			tb_days[i].setChecked(set[i]);
		}
		// showChoices uses the views found above, so it must run after every findViewById call.
		showChoices();
		
		// All eight buttons share one listener, which tells them apart by object identity.
		for (Button b : new Button[]{btn_contactPicker, btn_groupPicker, btn_profilePicker, btn_ringtoneRinger, btn_ringtoneNotification, btn_startTime, btn_endTime, btn_save})
		{
			b.setOnClickListener(clickListener);
		}
	}
	
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == btn_contactPicker)
			{
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CONTACT_PICKER_RESULT);
			}
			else if (v == btn_groupPicker)
			{
				// groupMap must be filled before the dialog starts, because GroupChoiceDialog
				// builds its buttons from it.
				groupMap = new ExceptionsHelper(getApplicationContext()).getGroupsTitle();
				startActivityForResult(new Intent(getApplicationContext(), GroupChoiceDialog.class), GROUP_PICKER_RESULT);
			}
			else if (v == btn_profilePicker)
			{
				Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(i, PROFILE_LOAD);
			}
			else if (v == btn_ringtoneRinger)
			{
				pickRingtone(RingtoneManager.TYPE_RINGTONE, eo._ringtoneRinger, RINGER_PICKER);
			}
			else if (v == btn_ringtoneNotification)
			{
				pickRingtone(RingtoneManager.TYPE_NOTIFICATION, eo._ringtoneNotification, NOTIFICATION_PICKER);
			}
			else if (v == btn_startTime)
			{
				showTimeDialog(START_TIME_DIALOG, eo._startHour, eo._startMinute);
			}
			else if (v == btn_endTime)
			{
				showTimeDialog(END_TIME_DIALOG, eo._endHour, eo._endMinute);
			}
			else if (v == btn_save)
			{
				save();
			}
		}
	};
	
	private void pickRingtone(int type, String current, int requestCode)
	{
		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
		// The existing URI is passed only when one is stored, so the picker can mark the current
		// tone; otherwise the extra is left out.
		if (Util.validString(current))
		{
			i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
		}
		startActivityForResult(i, requestCode);
	}
	
	/**
	 * TimeDialog returns the code it was given as its result code, with "hourOfDay" and "min"
	 * (-1 when the time was cleared).
	 */
	private void showTimeDialog(int code, String hour, String minute)
	{
		Intent intent = new Intent(getApplicationContext(), TimeDialog.class);
		intent.putExtra("resultCode", code);
		intent.putExtra("hr", hour);
		intent.putExtra("min", minute);
		// The same code is sent as the request code and as the "resultCode" extra.
		startActivityForResult(intent, code);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A picker that returns no Intent, as on cancel, leaves eo and the labels as they were;
		// showChoices is skipped too.
		if (data == null)
		{
			return;
		}
		
		if (requestCode == CONTACT_PICKER_RESULT && resultCode == RESULT_OK)
		{
			readContact(data.getData());
		}
		else if (resultCode == GROUP_PICKER_RESULT && Util.validString(data.getStringExtra("id")))
		{
			// A group stands in for the contact: its title is listed as the name, with no number.
			eo._groupID = data.getStringExtra("id");
			eo._groupName = data.getStringExtra("groupName");
			eo._contactName = eo._groupName;
			eo._phoneNumber = "";
			// The photo is cleared with the number, so no field of an earlier contact is saved
			// with the group.
			eo._contactPhoto = "";
		}
		else if (requestCode == PROFILE_LOAD && resultCode == RESULT_OK && Util.validString(data.getStringExtra("profile")))
		{
			eo._profile = data.getStringExtra("profile");
		}
		else if ((requestCode == RINGER_PICKER || requestCode == NOTIFICATION_PICKER) && resultCode == RESULT_OK)
		{
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI, which the ringtone picker returns for the silent choice, is
			// stored as "", and ringtoneText then shows the button label.
			String picked = uri == null ? "" : uri.toString();
			if (requestCode == RINGER_PICKER)
			{
				eo._ringtoneRinger = picked;
			}
			else
			{
				eo._ringtoneNotification = picked;
			}
		}
		else if (resultCode == START_TIME_DIALOG || resultCode == END_TIME_DIALOG)
		{
			int hourOfDay = data.getIntExtra("hourOfDay", -1);
			int min = data.getIntExtra("min", -1);
			// Either value being -1 clears both, so hour and minute are always both set or both
			// empty; 14 and 5 give "14" and "5", with no padding.
			String h = hourOfDay != -1 && min != -1 ? Integer.toString(hourOfDay) : "";
			String m = hourOfDay != -1 && min != -1 ? Integer.toString(min) : "";
			if (resultCode == START_TIME_DIALOG)
			{
				eo._startHour = h;
				eo._startMinute = m;
			}
			else
			{
				eo._endHour = h;
				eo._endMinute = m;
			}
		}
		// Runs after any result that carried data, whether or not a branch above handled it.
		showChoices();
	}
	
	/**
	 * Name, photo and phone numbers of the picked contact; with several numbers the user picks one.
	 */
	private void readContact(Uri contact)
	{
		try
		{
			Cursor c = getContentResolver().query(contact, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_URI}, null, null, null);
			// If the URI matches no contact, eo is left untouched.
			if (c.moveToFirst())
			{
				eo._contactName = c.getString(1);
				eo._contactPhoto = c.getString(3) == null ? "" : c.getString(3);
				// Choosing a person clears any group chosen before, the reverse of the group
				// branch.
				eo._groupID = "";
				eo._groupName = "";
				final ArrayList<String> phoneList = new ArrayList<String>();
				// "1" means the contact has at least one number; only then is the phone table
				// queried by the contact's id.
				if ("1".equals(c.getString(2)))
				{
					Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{c.getString(0)}, null);
					while (phones.moveToNext())
					{
						// Each number is stored in the form Util.replaceNonNums returns.
						phoneList.add(Util.replaceNonNums(phones.getString(0)));
					}
					phones.close();
				}
				c.close();
				// The first number is kept at once, or "" when there is none; the dialog opens
				// only for two or more numbers.
				eo._phoneNumber = phoneList.size() > 0 ? phoneList.get(0) : "";
				if (phoneList.size() > 1)
				{
					new AlertDialog.Builder(this)
						.setTitle(eo._contactName)
						.setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// A tap here arrives after onActivityResult has already refreshed
								// the screen, so showChoices is called again.
								eo._phoneNumber = phoneList.get(which);
								showChoices();
							}
						})
						.show();
				}
			}
		}
		catch (Exception e)
		{
			// A failed query is only logged; fields set before the failure stay in eo.
			Util.log("CreateExceptions readContact " + e);
		}
	}
	
	private void showChoices()
	{
		btn_contactPicker.setText(Util.validString(eo._contactName) ? eo._contactName : getString(R.string.exceptions_button_contact));
		tv_phone.setText(eo._phoneNumber);
		btn_profilePicker.setText(Util.validString(eo._profile) ? eo._profile : getString(R.string.exceptions_button_profile));
		btn_ringtoneRinger.setText(ringtoneText(eo._ringtoneRinger, R.string.exceptions_button_ringer));
		btn_ringtoneNotification.setText(ringtoneText(eo._ringtoneNotification, R.string.exceptions_button_notification));
		btn_startTime.setText(timeText(eo._startHour, eo._startMinute, R.string.exceptions_start_time));
		btn_endTime.setText(timeText(eo._endHour, eo._endMinute, R.string.exceptions_end_time));
	}
	
	// the ringtone's title, or the label when none is chosen
	private String ringtoneText(String uri, int label)
	{
		try
		{
			if (Util.validString(uri))
			{
				// If the stored URI no longer gives a ringtone, the exception is caught and the
				// label is shown instead.
				return RingtoneManager.getRingtone(this, Uri.parse(uri)).getTitle(this);
			}
		}
		catch (Exception e)
		{
			Util.log("CreateExceptions ringtoneText " + e);
		}
		return getString(label);
	}
	
	// "14:05", or "02:05 PM" without the 24-hour setting; the label when no time is set
	private String timeText(String hour, String minute, int label)
	{
		if (!Util.validString(hour) || !Util.validString(minute))
		{
			return getString(label);
		}
		Calendar cal = Calendar.getInstance();
		// Only the hour and minute matter; the date and seconds come from now and are not printed.
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		cal.set(Calendar.MINUTE, Integer.parseInt(minute));
		SimpleDateFormat sdf = new SimpleDateFormat(Util.Is24HourFormat(getApplicationContext()) ? "HH:mm" : "hh:mm a");
		return sdf.format(new Date(cal.getTimeInMillis()));
	}
	
	/**
	 * Refused with a toast when no contact (or group) or no profile is chosen.
	 */
	private void save()
	{
		// Choosing a group also sets _contactName, so a group alone passes this check.
		if (!Util.validString(eo._contactName))
		{
			new CustomToast(getString(R.string.exceptions_missing_contact), getApplicationContext(), getLayoutInflater(), "black");
			return;
		}
		if (!Util.validString(eo._profile))
		{
			new CustomToast(getString(R.string.toast_pick_2), getApplicationContext(), getLayoutInflater(), "black");
			return;
		}
		
		String[] d = new String[7];
		for (int i = 0; i < 7; i++)
		{
			// The days go out Monday first as "true" or "false", in the order
			// updateInsertException takes them in d[0] to d[6].
			d[i] = Boolean.toString(tb_days[i].isChecked());
		}
		// An id of 0 or more is treated as an existing row to update; an insert sends an empty id.
		boolean isUpdate = eo._id > -1;
		// A failed save shows no success and keeps the screen open.
		if (!new ExceptionManager(getApplicationContext()).updateInsertException(isUpdate ? Integer.toString(eo._id) : "",
				Boolean.toString(eo._onoff), Boolean.toString(cb_phone.isChecked()), Boolean.toString(cb_sms.isChecked()),
				eo._profile, eo._ringtoneNotification, eo._ringtoneRinger, eo._contactName, eo._phoneNumber,
				eo._startHour, eo._startMinute, eo._endHour, eo._endMinute, d[0], d[1], d[2], d[3], d[4], d[5], d[6],
				Boolean.toString(eo._globalOnOff), eo._contactPhoto, eo._groupID, eo._groupName, Boolean.toString(eo._useDefault)))
			return;
		
		// The message says whether the row was updated or added.
		new CustomToast(getString(isUpdate ? R.string.exceptions_updated_successfull : R.string.exceptions_saved_successfull),
				getApplicationContext(), getLayoutInflater());
		finish();
		// Closes with no animation; onBackPressed does the same, so both exits look alike.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(0, 0);
	}
}
