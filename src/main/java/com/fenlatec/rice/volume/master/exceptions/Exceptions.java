/*
 * Shows the stored exception entries as a list and lets the user switch each one on or off.
 * onCreate notes whether the launching intent marked a widget launch, makes sure the exceptions
 * table exists, then fillList loads the entries through ExceptionsObject, sorts them by contact
 * name and binds them through ExceptionsItemAdapter. onResume calls fillList again, so changes
 * made in the dialog or create screens appear on return. Checkbox taps write straight to the
 * database through DBAdapter and are mirrored into the row's object. A long press opens
 * ExceptionsDialogActivity unless the screen came from the widget, and the action-bar add item
 * opens CreateExceptions.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class Exceptions extends SherlockActivity{
	ListView lv_item_list;
	LinearLayout create_layout;
	
	/**
	 * Set from the launching intent; while true, long presses do not open the edit/delete dialog.
	 */
	boolean callingFromWidget = false;

	// <--------------- ACTIVITY LIFECYCLE --------------->
	// ----------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		create_layout = (LinearLayout) findViewById(R.id.create_layout);
		lv_item_list = (ListView) findViewById(R.id.lv_item_list);
		
		// Tapping create_layout simply closes the activity.
		create_layout.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
		});
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Only the exact value "yep" marks a widget launch; any other value leaves the flag
			// false.
			if(extras.getString("fromWidget").equals("yep")) {
				callingFromWidget = true;
			}
		}

		// The table is created before fillList, so fillList's read always has a table to query.
		createIfNotExists();
		fillList();
	}

	// ---------------------------------------------------------------

	// <--------------- LIST ITEM DATA --------------->
	// -----------------------------------------------

	private void fillList() {
		ExceptionsObject data = new ExceptionsObject();
		ArrayList<ExceptionsObject> exceptions = data.fillExceptionsList(getApplicationContext());
		// Sorting happens before the adapter is built, so list positions follow name order.
		Collections.sort(exceptions, new nameComparator());

		ExceptionsItemAdapter adapter = new ExceptionsItemAdapter(this, android.R.layout.simple_list_item_1, exceptions);
		lv_item_list.setAdapter(adapter);
	}

	/**
	 * Case is ignored, so "alice" sorts before "Bob".
	 */
	public class nameComparator implements Comparator<ExceptionsObject> {
		public int compare(ExceptionsObject obj1, ExceptionsObject obj2) {
			return obj1._contactName.compareToIgnoreCase(obj2._contactName);

		}
	}

	/**
	 * Opens, creates and closes in that order; on failure the error is logged and the connection
	 * is still closed.
	 */
	private void createIfNotExists() {
		DBAdapter db = new DBAdapter(getApplicationContext());
		try {
			db.open();
			db.createNewExceptionsTableIfNotExists();
			db.close();
		} catch (Exception e) {
			Util.log("create execptions if not exists: " + e);
			db.close();
		}
	}

	// ------------------------------------
	public class ExceptionsItemAdapter extends ArrayAdapter<ExceptionsObject> {

		private ArrayList<ExceptionsObject> exceptions;

		/**
		 * One checkbox state per list position, read when a row is bound and updated when its
		 * checkbox is tapped.
		 */
		private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();

		public ExceptionsItemAdapter(Context context, int textViewResourceId, ArrayList<ExceptionsObject> items) {
			super(context, textViewResourceId, items);
			this.exceptions = items;

			// Seeds one false per item, so that get(position) is valid before any row is drawn.
			for (int i = 0; i < getCount(); i++) {
				itemChecked.add(i, false);
			}
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; only a fresh row is inflated.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.adapter_exceptions, null);
			}
			final ExceptionsObject ex = exceptions.get(position);

			// Each call inserts this row's _onoff at indexes 0 to getCount()-1, so the entry at
			// this position holds the stored on/off value when the checkbox is set below.
			for (int i = 0; i < getCount(); i++) {
				itemChecked.add(i, ex._onoff);
			}

			if (ex != null) {

				// The row carries the entry id as its tag, so the long-press handler can find it
				// again.
				v.setTag(ex._id);
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						View item = v.findViewWithTag(v.getTag());

						if(callingFromWidget == false) {
							Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(50);
	
							Intent i = new Intent(getApplicationContext(), ExceptionsDialogActivity.class);
							// FLAG_ACTIVITY_NO_HISTORY keeps the dialog off the back stack once
							// the user leaves it.
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							Bundle extras = new Bundle();
							extras.putParcelable("obj", ex);
							i.putExtras(extras);
							startActivity(i);
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

				CheckBox cbx = (CheckBox) v.findViewById(R.id.cb_onOff);
				// The entry id is stored as the checkbox tag, and the click handler reads it back
				// as the database key.
				cbx.setTag(ex._id);
				cbx.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v.findViewWithTag(v.getTag());
						String exceptionID = cb.getTag().toString();

						// The database stores the flag as the text "true" or "false". The
						// in-memory object is updated too, so the row shows the new state until
						// the list is reloaded.
						if (cb.isChecked()) {
							itemChecked.set(position, true);
							//TURN ON
							DBAdapter db = new DBAdapter(getApplicationContext());
							db.open();
							try {
								db.updateExceptionOnOff(exceptionID,  "true");
							} catch (Exception e) {
								db.close();
							}
							db.close();
							ex.setOnOff(true);

						} else if (!cb.isChecked()) {
							itemChecked.set(position, false);

							//TURN OFF
							DBAdapter db = new DBAdapter(getApplicationContext());
							db.open();
							try {
								db.updateExceptionOnOff(exceptionID,  "false");

							} catch (Exception e) {
								db.close();
							}
							db.close();
							ex.setOnOff(false);

						}
					}
				});

				// setChecked does not fire the OnClickListener, so binding a row never writes to
				// the database.
				cbx.setChecked(itemChecked.get(position));

				TextView tv_lv_contact = (TextView) v.findViewById(R.id.txt_contact);
				TextView tv_phoneNumber = (TextView) v.findViewById(R.id.txt_phone);
				TextView tv_lv_profile = (TextView) v.findViewById(R.id.txt_profile);
				TextView tv_whatsOnOff = (TextView) v.findViewById(R.id.txt_whatsOnOff);
				TextView tv_time = (TextView) v.findViewById(R.id.txt_time);
				TextView tv_lv_days = (TextView) v.findViewById(R.id.txt_days);

				//contact name
				tv_lv_contact.setText(ex._contactName);
				
				//profile
				tv_lv_profile.setText(ex._profile);
				
				//phone number
				tv_phoneNumber.setText(ex._phoneNumber);
				
				//time
				if(ex._startHour != null && ex._startMinute != null && ex._endHour != null && ex._endMinute != null) {
					// A time range is shown only when all four parts are non-empty. For example,
					// 22, 30, 6 and 0 show "22:30 - 06:00" in 24-hour mode.
					if (ex._startHour.length() > 0 && ex._startMinute.length() > 0 && ex._endHour.length() > 0 && ex._endMinute.length() > 0) {
						Calendar scal = Calendar.getInstance();
						scal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ex._startHour));
						scal.set(Calendar.MINUTE, Integer.parseInt(ex._startMinute));	
						
						Calendar ecal = Calendar.getInstance();
						ecal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ex._endHour));
						ecal.set(Calendar.MINUTE, Integer.parseInt(ex._endMinute));	
	
						tv_time.setText(timeAsString(scal) + " - " + timeAsString(ecal));
					} else {
						tv_time.setText("");
					}
				} else {
					tv_time.setText("");
				}
				
				// An empty phone number hides its line instead of leaving a blank gap; a recycled row
				// shows it again.
				tv_phoneNumber.setVisibility(ex._phoneNumber.length() < 1 ? View.GONE : View.VISIBLE);

				//devices
				String smsPhone = "";
				if(ex._smsOnOff) smsPhone += getString(R.string.exceptions_sms) + ", ";
				if(ex._phoneOnOff) smsPhone += getString(R.string.exceptions_phone);
				// When only SMS is on, the text ends in ", ", and that is cut off here.
				if (smsPhone.endsWith(", ")) smsPhone = smsPhone.substring(0, smsPhone.length() - 2);
				tv_whatsOnOff.setText(smsPhone);

				//contact image
				ImageView iv_contactPhoto = (ImageView) v.findViewById(R.id.iv_contactPhoto);

				try {
					// With no photo but a group id set, the default contact picture is shown; with
					// neither, the image is cleared. Otherwise the photo URI is loaded.
					if(ex._contactPhoto == null || ex._contactPhoto.length() < 1) {
						if(ex._groupID != null && ex._groupID.length() > 0) {
							iv_contactPhoto.setImageURI(null);
							iv_contactPhoto.setBackgroundResource(R.drawable.ic_contact_picture);
						} else {
							iv_contactPhoto.setImageURI(null);
							iv_contactPhoto.setBackgroundResource(0);
						}
					} else {
						if(ex._contactPhoto != null && ex._contactPhoto.length() > 0) {
							iv_contactPhoto.setImageURI(null);
							iv_contactPhoto.setImageURI(Uri.parse(ex._contactPhoto));
						} 
					}
				} catch(Exception e) {
					Util.log("error loading photo " + e);
				}

				//days
				String days = "";
				if(ex._dayMon) days += getApplicationContext().getString(R.string.common_days_mon);
				if(ex._dayTue) days += getApplicationContext().getString(R.string.common_days_tue);
				if(ex._dayWed) days += getApplicationContext().getString(R.string.common_days_wed);
				if(ex._dayThu) days += getApplicationContext().getString(R.string.common_days_thu);
				if(ex._dayFri) days += getApplicationContext().getString(R.string.common_days_fri);
				if(ex._daySat) days += getApplicationContext().getString(R.string.common_days_sat);
				if(ex._daySun) days += getApplicationContext().getString(R.string.common_days_sun);
				// Removes a trailing separator if the last day string ends with ", ".
				if (days.endsWith(", ")) days = days.substring(0, days.length() - 2);
				tv_lv_days.setText(days);
				
				
            }
			return v;
		}
	}
	// ------------------------------------------

	private String timeAsString(Calendar calendar) {
		// Only the hour and minute are copied, onto today's date with seconds zeroed. For example,
		// 13:05 prints as "13:05" in 24-hour mode and "01:05 PM" in 12-hour mode under an English
		// locale.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		Date today = new Date(cal.getTimeInMillis());
		String cooked = "";
		if(Util.Is24HourFormat(getApplicationContext())) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			cooked = sdf.format(today);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
			cooked = sdf.format(today);
		}
		
		return cooked;
	}

	@Override
	public void onResume() {
		// The list is rebuilt on every resume, so toggles, edits and deletes done in other screens
		// appear without restarting.
		fillList();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	// ---------------------------------------------------------------
	// <--------------- MENU --------------->
	// ----------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add item uses id 1, the id onOptionsItemSelected checks for.
		menu.add(Menu.NONE, 1, 1, "")
		.setIcon(R.drawable.a_add)
		.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 1:
			//add a new item
			Intent intent = new Intent(getApplicationContext(), CreateExceptions.class);
			startActivity(intent);
			break;
		default:
			// Any other id returns false, so the item is not reported as handled.
			result = false;
			break;
		}
		return result;
	}

	// ---------------------------------------------------------------
	
}
