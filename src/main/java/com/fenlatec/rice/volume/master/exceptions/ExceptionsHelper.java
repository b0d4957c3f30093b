/*
 * Looks up contact data for exception entries: group titles by id, whether a caller's number or a
 * sender's address belongs to an entry's contact group, and whether the current day and time fall
 * inside the entry's schedule. Group members are found by querying data rows of the
 * group-membership type whose DATA1 equals the group id. For each member the first phone number or
 * first email is then fetched, in a second query by contact id. The provider lookups catch and log
 * errors, returning whatever was collected before the failure.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.fenlatec.rice.volume.master.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ExceptionsHelper {
	Context context;
	
	public ExceptionsHelper(Context c) {
		context = c;
	}
		
	public Map<String, String> getGroupsTitle() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			String[] GROUP_PROJECTION = new String[]{
			        ContactsContract.Groups._ID, 
			        ContactsContract.Groups.TITLE,
			    };

			Cursor cursor = context.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION,
			        null, null, ContactsContract.Groups.TITLE + " ASC");
			// Builds a map from group id to group title, one entry per group row.
			while (cursor.moveToNext()) {
			    map.put(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID)), cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
			}
			cursor.close();
		} catch (Exception e) {
			Util.log("ServiceHelper getGroupsTitle: " + e);
		}
		return map;
	}
		
	/**
	 * Returns true when any member's number or address and the caller's number (or the sender's
	 * address) contain one another, e.g. "5551234" and "15551234". Members without one are
	 * skipped. Returns false when the group id is empty or a lookup fails.
	 */
	public boolean isPhoneInGroup(ExceptionsObject sc, String number, boolean isEmail) {
		boolean okay = false;
		
		try {
			if(isEmail) {
				if(sc._groupID != null && sc._groupID.length() > 0) {
					ArrayList<String> emailList = getGroupEmailList(sc._groupID);
					for(String email : emailList) {
						if(Util.validString(email) && (email.contains(number) || number.contains(email))) okay = true;
					}
				}
			} else {
				if(sc._groupID != null && sc._groupID.length() > 0) {
					ArrayList<String> phoneList = getGroupPhoneList(sc._groupID);
					for(String phone : phoneList) {
						if(Util.validString(phone) && (phone.contains(number) || number.contains(phone))) okay = true;
					}	
				}
			}
		} catch (Exception e) {
			Util.log("ServiceHelper isPhoneInGroup: " + e);
		}
		return okay;
	}
	
	private ArrayList<String> getGroupEmailList(String groupID) {
		ArrayList<String> emailList = new ArrayList<String>();
		
		try {
			// Membership rows keep the group id in DATA1, so this filter returns one row for each
			// contact in the group.
			String where = ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/group_membership'";
			Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID}, where, new String[]{groupID}, null);

			if(c != null && c.moveToFirst()) {
				do {
					// The first column is the group id, which getEmail only checks as a valid
					// string before looking up that contact's emails.
					emailList.add(getEmail(c.getString(0), c.getString(1)));
				} while(c.moveToNext());
			}
			if(c != null) c.close();
		} catch (Exception e) {
			Util.log("ServiceHelper getGroupEmailList: " + e);
		}
		
		return emailList;
	}
	
	private ArrayList<String> getGroupPhoneList(String groupID) {
		ArrayList<String> phoneList = new ArrayList<String>();
		
		try {
			String where = ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/group_membership'";
			// HAS_PHONE_NUMBER is read from the data row, so getPhone queries phone numbers only
			// for contacts that report having one.
			Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					new String[]{ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Data.CONTACT_ID}, where, new String[]{groupID}, null);

			if(c != null && c.moveToFirst()) {
				do {
					phoneList.add(getPhone(c.getString(0), c.getString(1)));
				} while(c.moveToNext());
			}
			if(c != null) c.close();
		} catch (Exception e) {
			Util.log("ServiceHelper getGroupPhoneList: " + e);
		}
		
		return phoneList;
	}
	
	private String getPhone(String hasPhone, String contactID) {
		ArrayList<String> phoneList = new ArrayList<String>();
		String phone = "";
		
		try {
			if(hasPhone.equals("1")) {
				Cursor phoneC = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
						null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactID}, null);
			
				while (phoneC.moveToNext()) {
					String ph = phoneC.getString(phoneC.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// Numbers are passed through Util.replaceNonNums before being compared with
					// the caller's number.
					ph = Util.replaceNonNums(ph);
					phoneList.add(ph);
				}
				phoneC.close();
			}			
			// Only the first number of a contact is used, and "" is returned when there is none.
			if(phoneList.size() > 0) phone = phoneList.get(0);
		} catch (Exception e) {
			Util.log("ServiceHelper getPhone: " + e);
		}
		
		return phone;
	}
	
	private String getEmail(String email, String contactID) {
		ArrayList<String> emailList = new ArrayList<String>();
		String address = "";
		
		try {
			if(Util.validString(email)) {
				Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactID}, null);

				while (cursor.moveToNext()) {
					String em = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
					emailList.add(em);
				}
				cursor.close();
			}	
			
			// Only the first email of a contact is used, and "" is returned when there is none.
			if(emailList.size() > 0) address = emailList.get(0);
		} catch (Exception e) {
			Util.log("ServiceHelper getEmail: " + e);
		}
		
		return address;
	}
	
	public boolean checkDaysOkay(ExceptionsObject sc) {
		boolean check = false;

		Calendar calendar = Calendar.getInstance();
		// Today's DAY_OF_WEEK picks the matching day flag; for example, a Wednesday returns
		// _dayWed.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (Calendar.MONDAY == dayOfWeek) {
			check = sc._dayMon;
		} else if (Calendar.TUESDAY == dayOfWeek) {
			check = sc._dayTue;
		} else if (Calendar.WEDNESDAY == dayOfWeek) {
			check = sc._dayWed;
		} else if (Calendar.THURSDAY == dayOfWeek) {
			check = sc._dayThu;
		} else if (Calendar.FRIDAY == dayOfWeek) {
			check = sc._dayFri;
		} else if (Calendar.SATURDAY == dayOfWeek) {
			check = sc._daySat;
		} else if (Calendar.SUNDAY == dayOfWeek) {
			check = sc._daySun;
		}

		return check;
	}

	public boolean checkTimeOkay(ExceptionsObject sc) {
		boolean okay = false;

		// A missing or empty part of the time range means no time limit, so the entry always
		// passes.
		if (sc._startHour != null && sc._startMinute != null && sc._endHour != null && sc._endMinute != null) {
			if(sc._startHour.length() >= 1 && sc._startMinute.length() >= 1 && sc._endHour.length() >= 1 && sc._endMinute.length() >= 1) {
				try {
					Calendar ct = Calendar.getInstance();

					Calendar st = Calendar.getInstance();
					st.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sc._startHour));
					st.set(Calendar.MINUTE, Integer.parseInt(sc._startMinute));
					st.set(Calendar.SECOND, 0);

					Calendar et = Calendar.getInstance();
					et.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sc._endHour));
					et.set(Calendar.MINUTE, Integer.parseInt(sc._endMinute));
					et.set(Calendar.SECOND, 0);
					
					//over midnight: before the end the window began yesterday, else it ends tomorrow
					if(et.before(st)) {
						if(ct.before(et)) st.add(Calendar.DAY_OF_YEAR, -1);
						else et.add(Calendar.DAY_OF_YEAR, 1);
					}

					// Both bounds are exclusive. A window like 08:00 to 08:00 is not treated as
					// crossing midnight, so it never matches.
					if (ct.after(st) && ct.before(et)) {
						okay = true;
					} else {
						okay = false;
					}
				} catch (Exception e) {
					// A part that is not a number makes parseInt throw, and okay stays false.
					Util.log("ServiceHelper: checkTimeOkay " + e);
				}
			} else {
				okay = true;
			}
		}
		else { 
			okay = true;
		}
		return okay;
	}
}
