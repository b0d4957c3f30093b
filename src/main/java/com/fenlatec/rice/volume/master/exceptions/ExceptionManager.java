/*
 * Inserts or updates one row of the exceptions table from a full set of string values. It opens
 * the database, creates the table if it is absent, runs the write and closes the database again. A
 * non-empty _id selects an update of that row, while a null or empty _id calls insertNewException,
 * which takes no id argument. The boolean from DBAdapter is returned unchanged.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.Context;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.Util;

public class ExceptionManager 
{
	Context c;
	
	public ExceptionManager(Context c)
	{
		this.c = c;
	}
	
	public boolean updateInsertException(final String _id, final String _onoff, final String _phoneOnOff, final String _smsOnOff,
			final String _profile, final String _ringtoneNotification, final String _ringtoneRinger, final String _contactName, 
			final String _phoneNumber, final String _startHour, final String _startMinute, final String _endHour, final String _endMinute,
			final String _dayMon, final String _dayTue, final String _dayWed, final String _dayThu, final String _dayFri, final String _daySat, 
			final String _daySun, final String _globalOnOff, final String _contactPhoto, final String _groupID, final String _groupName,
			final String _useDefault)
	{
		final DBAdapter db = new DBAdapter(c);
		
		db.open();
		// Runs on every call so neither the update nor the insert can meet a missing table.
		db.createNewExceptionsTableIfNotExists();
		
		Util.log("_id " + _id);
		
		boolean result = false;
		
		// For example null or "" inserts a new row, and "7" updates row 7.
		if (_id != null && _id.length() > 0)
		{
			Util.log("update");
			result = db.updateNewException(_id, _onoff, _phoneOnOff, _smsOnOff, _profile, _ringtoneNotification, 
					_ringtoneRinger, _contactName, _phoneNumber, _startHour, _startMinute, _endHour,
					_endMinute, _dayMon, _dayTue, _dayWed, _dayThu, _dayFri, _daySat, _daySun, _globalOnOff, _contactPhoto, _groupID, _groupName,
					_useDefault);
		}
		else
		{
			Util.log("insert");
			result = db.insertNewException(_onoff, _phoneOnOff, _smsOnOff, _profile, _ringtoneNotification, 
					_ringtoneRinger, _contactName, _phoneNumber, _startHour, _startMinute, _endHour,
					_endMinute, _dayMon, _dayTue, _dayWed, _dayThu, _dayFri, _daySat, _daySun, _globalOnOff, _contactPhoto, _groupID, _groupName,
					_useDefault); 
		}
		
		db.close();
		
		return result;
	}
}
