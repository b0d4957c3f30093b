/*
 * A screen that creates a new call/SMS exception or edits an existing one. Each exception holds a
 * contact and phone number, a profile, SMS/call flags, weekdays and an optional start and end
 * time. onCreate wires the widgets, reads the time-format preference and, when the launch intent
 * carries extras, loads the row named by the "ID" extra through updateView. The contact picker,
 * profile loader and time dialog each report back through onActivityResult, which fills the shared
 * fields and button labels. The save button validates the form and then writes those fields with
 * insertException or updateException before closing.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.TimeDialog;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CreateException extends SherlockActivity
{
	/**
	 * Request code for the system contact picker; onActivityResult recognises the contact result
	 * by this request code, unlike the profile and time results, which it recognises by result
	 * code.
	 */
	public static final int CONTACT_PICKER_RESULT = 8812;
	public static final int PROFILE_LOAD = 3;
	/**
	 * Result code compared in onActivityResult to recognise a profile returned by the profile
	 * loader.
	 */
	static int PROFILE_OTHER = 541;
	static int DIALOG_START_TIME = 14456;
	static int DIALOG_END_TIME = 14457;
	/**
	 * Used both as the request code and as the "resultCode" extra sent to TimeDialog;
	 * onActivityResult matches the returned result code against it.
	 */
	static int START_TIME_DIALOG = 12345;
	static int END_TIME_DIALOG = 56789;
	/**
	 * Static, so these values stay alive across instances of this screen within the process; the
	 * pickers, the phone dialog and updateView overwrite them, and both save methods write them
	 * out.
	 */
	static String ID = "",
		      contactName = "",
			  phoneNumber = "",
			  profile = "";
	/**
	 * True only when the screen was opened with extras, which makes save call updateException
	 * instead of insertException.
	 */
	Boolean isUpdate = false;
	
	Button btn_contactPicker,
	       btn_profilePicker,
	       btn_startTime,
	       btn_endTime,
	       btn_save;
	ToggleButton tb_sun,
		         tb_mon,
		         tb_tue,
		         tb_wed,
		         tb_thu,
		         tb_fri,
		         tb_sat;
	CheckBox cb_phone,
	         cb_sms;
	TextView tv_phone;
	ProgressBar pb_spin;

	/**
	 * Snapshot of the day toggles, refreshed by getDays just before validation.
	 */
	boolean sunday,
		    monday,
		    tuesday,
		    wednesday,
		    thursday,
		    friday,
		    saturday;
	/**
	 * True selects a 24-hour "HH:mm" label, false a 12-hour "hh:mm a" label; loaded once in
	 * onCreate.
	 */
	boolean time_format;
	
	/**
	 * Hour and minute kept as decimal text, for example "7" and "5" rather than "07" and "05"; an
	 * empty string means no time is set, and that empty text is what gets saved.
	 */
	String startHour = "", 
	       endHour = "",
	       startMinute = "",
	       endMinute = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_exception_layout);
		getSupportActionBar().setIcon(R.drawable.audio_shortcut);
		getSupportActionBar().setTitle(getString(R.string.exceptions_title_create));
		
		btn_contactPicker = (Button) findViewById(R.id.btn_contactPicker);
		btn_profilePicker = (Button) findViewById(R.id.btn_profilePicker);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_startTime = (Button) findViewById(R.id.btn_startTime);
		btn_endTime = (Button) findViewById(R.id.btn_endTime);
		btn_startTime.setOnClickListener(timeListener);
		btn_endTime.setOnClickListener(timeListener);
		btn_startTime.setOnLongClickListener(timeLongListener);
		btn_endTime.setOnLongClickListener(timeLongListener);
		tb_sun = (ToggleButton) findViewById(R.id.tb_sunday);
		tb_mon = (ToggleButton) findViewById(R.id.tb_monday);
		tb_tue = (ToggleButton) findViewById(R.id.tb_tuesday);
		tb_wed = (ToggleButton) findViewById(R.id.tb_wednesday);
		tb_thu = (ToggleButton) findViewById(R.id.tb_thursday);
		tb_fri = (ToggleButton) findViewById(R.id.tb_friday);
		tb_sat = (ToggleButton) findViewById(R.id.tb_saturday);
		cb_sms = (CheckBox) findViewById(R.id.cb_sms);
		cb_phone = (CheckBox) findViewById(R.id.cb_phone);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		pb_spin = (ProgressBar) findViewById(R.id.pb_spin);
		// The spinner is hidden until the contact picker is launched, and it is hidden again when
		// the contact result arrives.
		pb_spin.setVisibility(ProgressBar.GONE);
		
		// Must run before updateView so that restored times are formatted with the stored
		// 12/24-hour choice.
		LoadPreferences();
		
		Bundle extras = getIntent().getExtras();
		
		// Any extras at all switch the screen to edit mode; the row to load is taken from the "ID"
		// extra.
		if(extras != null){
			isUpdate = true;
			ID = extras.getString("ID");
			updateView();
			btn_save.setText(getString(R.string.exceptions_button_update));
		}
		
		btn_contactPicker.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				pb_spin.setVisibility(ProgressBar.VISIBLE);
				getSimpleContacts();		
			}
		});
		
		btn_profilePicker.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            startActivityForResult(i, PROFILE_LOAD);
			}
		});
		
		btn_save.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				getDays();
				
				// The checks run in a fixed order and stop at the first failure, each showing its
				// own toast: at least one day (1), a profile whose label is neither empty nor the
				// default prompt (2), a contact name and a phone number (3), then SMS or call
				// ticked (4).
				if(sunday == true || monday == true || tuesday == true || wednesday == true || thursday == true || friday == true || saturday == true)
				{
					if(!btn_profilePicker.getText().toString().equals(""))
					{
						if(!btn_profilePicker.getText().toString().equals(getString(R.string.exceptions_button_profile)))
						{
							if(!btn_contactPicker.getText().toString().equals(""))
							{
								if(tv_phone.getText().length() > 0)
								{
									if(cb_phone.isChecked() || cb_sms.isChecked())
									{
										// A failed save shows no success and keeps the screen open.
										if(isUpdate)
										{
											if(!updateException()) return;
											callToast(6);
										}else{
											if(!insertException()) return;
											callToast(5);
										}
										// Reset before finish; note that ID and the other static
										// fields are left as they are.
										isUpdate = false;
										finish();
										overridePendingTransition(0, 0);	
									}else{
										callToast(4);
									}
								}else{
									callToast(3);
								}
							}else{
								callToast(3);
							}
						}else{
							callToast(2);
						}
					}else{
						callToast(2);
					}
				}else{
					callToast(1);
				}
			}
		});	
	}
	
	/**
	 * Copies the row for ID into the fields and widgets. Column positions match the argument order
	 * of the save methods: 1 name, 2 number, 4 profile, 5 SMS, 6 call, 10–16 Sunday to Saturday,
	 * and 17–20 start hour, start minute, end hour, end minute.
	 */
	private void updateView()
	{
		DBAdapter db = new DBAdapter(getApplicationContext());
		db.open();
		
		try
		{
			Cursor c = db.getExceptionByID(ID);
			if(c.moveToFirst())
			{
				do
				{
					contactName = c.getString(1);
					phoneNumber = c.getString(2);
					profile = c.getString(4);
					cb_sms.setChecked(Boolean.parseBoolean(c.getString(5)));
					cb_phone.setChecked(Boolean.parseBoolean(c.getString(6)));
					tb_sun.setChecked(Boolean.parseBoolean(c.getString(10)));
					tb_mon.setChecked(Boolean.parseBoolean(c.getString(11)));
					tb_tue.setChecked(Boolean.parseBoolean(c.getString(12)));
					tb_wed.setChecked(Boolean.parseBoolean(c.getString(13)));
					tb_thu.setChecked(Boolean.parseBoolean(c.getString(14)));
					tb_fri.setChecked(Boolean.parseBoolean(c.getString(15)));
					tb_sat.setChecked(Boolean.parseBoolean(c.getString(16)));
					
					btn_contactPicker.setText(contactName);
					btn_profilePicker.setText(profile);
					tv_phone.setText(phoneNumber);
					
					// Times are restored only when all four time columns are non-empty; otherwise
					// the buttons keep their default labels and the time fields stay empty.
					if(c.getString(17).length() > 0 && c.getString(18).length() > 0 && c.getString(19).length() > 0 && c.getString(20).length() > 0)
					{
						startHour = c.getString(17);
						startMinute = c.getString(18);
						endHour = c.getString(19);
						endMinute = c.getString(20);

						// Only the hour and minute are set on today's calendar; timeAsString then
						// formats them, so stored "14" and "5" show as "14:05", or as "02:05 PM"
						// in an English locale when time_format is false.
						Calendar scal = Calendar.getInstance();
					    	   scal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startHour));
					    	   scal.set(Calendar.MINUTE, Integer.parseInt(startMinute));

						Calendar ecal = Calendar.getInstance();
							   ecal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endHour));
							   ecal.set(Calendar.MINUTE, Integer.parseInt(endMinute));

						btn_startTime.setText(timeAsString(scal));
						btn_endTime.setText(timeAsString(ecal));
					}
				}while(c.moveToNext());
			}
			c.close();
		}catch(Exception e)
		{
			db.close();
		}
		db.close();
	}

	/**
	 * Maps a message code to a string: 1–4 are validation failures, 5 is a saved insert and 6 a
	 * saved update. Codes 5 and 6 use CustomToast's default style, and every other code uses its
	 * "black" variant.
	 */
	private void callToast(int i)
	{
		String message = "";

		switch(i)
		{
			case 1:message = getString(R.string.toast_pick_1);
				break;
			case 2:message = getString(R.string.toast_pick_2);
				break;
			case 3:message = getString(R.string.exceptions_missing_contact);
				break;
			case 4:message = getString(R.string.exceptions_missing_checkbox);
				break;
			case 5:message = getString(R.string.exceptions_saved_successfull);
				break;
			case 6:message = getString(R.string.exceptions_updated_successfull);
				break;
		}
		
		if(i == 6 || i == 5)
		{
			LayoutInflater inflater = getLayoutInflater();
			new CustomToast(message, getApplicationContext(), inflater);
		}else{
			LayoutInflater inflater = getLayoutInflater();
			new CustomToast(message, getApplicationContext(), inflater, "black");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The profile and time branches are chosen by the result code their screens return, and
		// the contact branch by the request code. An empty "profile" extra leaves the current
		// profile unchanged.
		if(resultCode == PROFILE_OTHER)
		{	
			if(data.getStringExtra("profile").length() > 0)
			{
				profile = data.getStringExtra("profile");
				btn_profilePicker.setText(profile);
			}
		}else if(requestCode == CONTACT_PICKER_RESULT) 
	    {
			pb_spin.setVisibility(ProgressBar.GONE);

			ArrayList<String> phoneList = new ArrayList<String>();
			
			try
			{
				
				Uri result = data.getData();
				Cursor c = getContentResolver().query(result, null, null, null, null);
				
				// Only the first row of the picked contact's cursor is read; phone rows are then
				// looked up by that contact's _ID.
				if(c.moveToFirst())
				{
					String contactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					contactName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					
					if(hasPhone.equals("1"))
					{
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID, 
								null, 
								null);
						
						while(phones.moveToNext())
						{
							try
							{
								String ph = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// Keeps only the digits, so "(555) 010-2030" becomes "5550102030";
								// a row that throws while being read is skipped.
								ph = ph.replaceAll("[^\\d]", "");
								phoneList.add(ph);
							}catch(Exception e){
								
							}
						}
						phones.close();
					}
					
					// With two or more numbers the user picks one in a dialog, which then sets the
					// labels. With one number it is used directly, and with none the number is
					// cleared, which later fails the phone check on save.
					if(phoneList.size() > 1)
					{
						showPhoneEmailDialog(contactName, phoneList);
					}else{
						
						if(phoneList.size() > 0)
						{
							phoneNumber = phoneList.get(0);
						}else{
							phoneNumber = "";
						}
						btn_contactPicker.setText(contactName);
						tv_phone.setText(phoneNumber);
					}
				}				
				c.close();
			}catch(Exception e){
				
			}
	    }else if(resultCode == START_TIME_DIALOG){
	    	
	    	Bundle extras = data.getExtras();
			 if(extras != null)
			 { 
				 int hourOfDay = extras.getInt("hourOfDay"); // get selected hour
				 int min = extras.getInt("min"); // get selected min
				 // A returned -1 for the hour or the minute clears the start time and restores the
				 // prompt label instead of setting a time.
				 if(hourOfDay != -1 && min != -1)
				 {
					 startHour = Integer.toString(hourOfDay);
					 startMinute = Integer.toString(min);
					 
					 Calendar cal = Calendar.getInstance();
						      cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						      cal.set(Calendar.MINUTE, min);
						      cal.set(Calendar.SECOND, 0);
					 // Seconds are zeroed and only the time of day is formatted; the date part is
					 // ignored.
					 Date today = new Date(cal.getTimeInMillis());
					 
					 if(time_format)
					 {
						 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						 String timeNow = sdf.format(today);
						 btn_startTime.setText(timeNow);
					 }else{
						 SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
						 String timeNow = sdf.format(today);
						 btn_startTime.setText(timeNow);
					 }
				 }else{
					 startHour = "";
					 startMinute = "";
					 btn_startTime.setText(getString(R.string.exceptions_start_time));
				 }
			 }
	    }else if(resultCode == END_TIME_DIALOG){
	    	
	    	Bundle extras = data.getExtras();
			 if(extras != null)
			 { 
				 int hourOfDay = extras.getInt("hourOfDay"); // get selected hour
				 int min = extras.getInt("min"); // get selected min
				 // Same rules as the start branch: -1 clears the end time, and anything else is
				 // stored as text and formatted with the 12/24-hour setting.
				 if(hourOfDay != -1 && min != -1){
					 
					 endHour = Integer.toString(hourOfDay);
					 endMinute = Integer.toString(min);
					 
					 Calendar cal = Calendar.getInstance();
						      cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						      cal.set(Calendar.MINUTE, min);
						      cal.set(Calendar.SECOND, 0);
					 Date today = new Date(cal.getTimeInMillis());
					 
					 if(time_format)
					 {
						 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						 String timeNow = sdf.format(today);
						 btn_endTime.setText(timeNow);
					 }else{
						 SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
						 String timeNow = sdf.format(today);
						 btn_endTime.setText(timeNow);
					 }
				 }else{
					 endHour = "";
					 endMinute = "";
					 btn_endTime.setText(getString(R.string.exceptions_end_time));
				 }
			 }
	    }
	}
	
	/**
	 * Shows one radio button per number in a dialog that cannot be cancelled. The first button
	 * starts checked, and OK copies the checked button's text into phoneNumber and updates the
	 * contact label and phone text.
	 */
	private void showPhoneEmailDialog(final String contactName, ArrayList<String> phoneList)
	{
		final ArrayList<RadioButton> phoneRadio = new ArrayList<RadioButton>();
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
	    ad.setTitle(contactName);
	    ad.setCancelable(false);
	    ad.setPositiveButton(getString(R.string.exceptions_kmail_ok), new DialogInterface.OnClickListener() 
	    {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) 
	    	{
	    		for(RadioButton phone: phoneRadio)
	    		{
	    			if(phone.isChecked())
	    			{
	    				phoneNumber = phone.getText().toString();
	    			}
	    		}
	    		btn_contactPicker.setText(contactName);
				tv_phone.setText(phoneNumber);
	    	}
	    });
	
	    int phoneCount = 0;
	    for(String phoneNum: phoneList)
	    {
	    	RadioButton rb = new RadioButton(getApplicationContext());
	    	rb.setTag(phoneCount);
	    	
	    	if(phoneCount == 0)
	    	{
	    		rb.setChecked(true);
	    		phoneCount++;
	    	}
	    	rb.setText(phoneNum);
	    	rb.setButtonDrawable(R.drawable.button_radio);
	    	phoneRadio.add(rb);
	    }

	    // The buttons are not in a RadioGroup, so each checked-change listener unchecks the others
	    // to keep a single choice.
	    for(final RadioButton rb: phoneRadio)
	    {
	    	rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    	{   
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	            {
	            	if(isChecked)
	            	{
	            		processRadioButtonClick(rb, phoneRadio);
	            	}
	            }
	        });
	    }
	    LinearLayout ll = new LinearLayout(this);
	    	ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT ,LinearLayout.LayoutParams.FILL_PARENT));
	    	ll.setOrientation(LinearLayout.VERTICAL);
		
		for(RadioButton phone: phoneRadio)
		{
			ll.addView(phone);
		}
	    
	    ad.setView(ll);
	    
	    final AlertDialog alertDialog = ad.create();
	    alertDialog.show();
	}
	
	// keeps only the clicked radio button checked
	private void processRadioButtonClick(CompoundButton buttonView, ArrayList<RadioButton> list) 
	{
        for(RadioButton btn: list) 
        {
            if(btn != buttonView) btn.setChecked(false);
        }
	}
	
	private void getDays()
	{
		sunday = tb_sun.isChecked();
		monday = tb_mon.isChecked();
		tuesday = tb_tue.isChecked();
		wednesday = tb_wed.isChecked();
		thursday = tb_thu.isChecked();
		friday = tb_fri.isChecked();
		saturday = tb_sat.isChecked();
	}
	
	public void getSimpleContacts() 
	{
	   	Intent contactPicker = new Intent(Intent.ACTION_PICK,
	   	  ContactsContract.Contacts.CONTENT_URI);
	   	startActivityForResult(contactPicker, CONTACT_PICKER_RESULT);
	}
	
	public void LoadPreferences()
	{
		// Reads the shared preferences file "key" in private mode (0); when "timeFormat" is
		// missing, the 12-hour label is used.
		SharedPreferences settings = getSharedPreferences("key", 0);
		time_format = settings.getBoolean("timeFormat",false);
	}
	
	private void showTimeDialog(int startEndFlag)
	{
		// Flag 1 opens TimeDialog for the start time and 2 for the end time; any other value does
		// nothing.
		if(startEndFlag == 1)
		{	
			Intent intent = new Intent(getApplicationContext(), TimeDialog.class);
				   intent.putExtra("resultCode", START_TIME_DIALOG);
			startActivityForResult(intent, START_TIME_DIALOG);
		}else if(startEndFlag == 2)
		{
			Intent intent = new Intent(getApplicationContext(), TimeDialog.class);
				   intent.putExtra("resultCode", END_TIME_DIALOG);
			startActivityForResult(intent, END_TIME_DIALOG);
		}
	}
	
	public OnClickListener timeListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Each time button's tag must parse as an integer, where 1 means start and 2 means
			// end; a missing or non-numeric tag throws.
			int TAG = Integer.parseInt(v.getTag().toString());
			if(TAG == 1)
			{
				showTimeDialog(1);
			}else if(TAG == 2){	
				showTimeDialog(2);	
			}
		}	
	};	
	
	/**
	 * Copies only the hour and minute from the given calendar onto the current date with seconds
	 * zeroed, then formats the result according to time_format.
	 */
	private String timeAsString(Calendar calendar)
	{
		 Calendar cal = Calendar.getInstance();
		 	  cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		      cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		      cal.set(Calendar.SECOND, 0);
		 Date today = new Date(cal.getTimeInMillis());
		 String result;
		 if(time_format)
		 {
			 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			 result = sdf.format(today);
		 }else{
			 SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			 result = sdf.format(today);
		 }
		 return result;
	}
	
	public OnLongClickListener timeLongListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v) 
		{
			// A long press clears the tagged time back to its prompt and vibrates for 250 ms.
			// Returning true consumes the press, so no click and no time dialog follow.
			int TAG = Integer.parseInt(v.getTag().toString());
			if(TAG == 1)
			{
				startHour = "";
				startMinute = "";
				btn_startTime.setText(getString(R.string.exceptions_start_time));
			}else if(TAG == 2){
				endHour = "";
				endMinute = "";
				btn_endTime.setText(getString(R.string.exceptions_end_time));
			}
			
			Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	        vibrator.vibrate(250);			
			return true;
		}	
	};
	
	/**
	 * Overwrites the row for ID. Positions 3, 7, 8 and 9 are always written as empty strings, and
	 * flags are written as "true"/"false" text. Returns whether the row was saved.
	 */
	private boolean updateException()
	{
		DBAdapter db = new DBAdapter(getApplicationContext());
		boolean saved = false;
		try
		{
			db.open();
			// The table is created if needed before writing; any exception along the way is
			// caught, and saved stays false.
			db.createExceptionsTableIfNotExists();
			saved = db.updateException(ID, contactName, phoneNumber, "", profile, Boolean.toString(cb_sms.isChecked()), Boolean.toString(cb_phone.isChecked()), "", "", "", 
							   Boolean.toString(tb_sun.isChecked()), Boolean.toString(tb_mon.isChecked()), Boolean.toString(tb_tue.isChecked()), Boolean.toString(tb_wed.isChecked()), 
							   Boolean.toString(tb_thu.isChecked()), Boolean.toString(tb_fri.isChecked()), Boolean.toString(tb_sat.isChecked()), startHour, startMinute, endHour, endMinute);
			db.close();
		}catch(Exception e)
		{
			db.close();
		}
		return saved;
	}
	
	/**
	 * This takes the same fields as updateException plus a final cb value, which is always "true"
	 * for a new row. Returns whether the row was saved.
	 */
	private boolean insertException()
	{
		DBAdapter db = new DBAdapter(getApplicationContext());
		boolean saved = false;
		try
		{
			db.open();
			db.createExceptionsTableIfNotExists();
			// DBAdapter.insertException returns a value compared with -1, and any other value
			// counts as success.
			saved = db.insertException(contactName, phoneNumber, "", profile, Boolean.toString(cb_sms.isChecked()), Boolean.toString(cb_phone.isChecked()), "", "", "", 
							   Boolean.toString(tb_sun.isChecked()), Boolean.toString(tb_mon.isChecked()), Boolean.toString(tb_tue.isChecked()), Boolean.toString(tb_wed.isChecked()), 
							   Boolean.toString(tb_thu.isChecked()), Boolean.toString(tb_fri.isChecked()), Boolean.toString(tb_sat.isChecked()), startHour, startMinute, endHour, endMinute,
							   Boolean.toString(true)) != -1;
			db.close();
		}catch(Exception e)
		{
			db.close();
		}
		return saved;
	}
	
	@Override
	public void onBackPressed()
	{
		// Closes without the exit animation, the same as after a successful save.
		finish();
		overridePendingTransition(0, 0);
	}
}
