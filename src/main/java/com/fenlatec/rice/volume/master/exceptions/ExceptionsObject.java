/*
 * Holds one exception rule: the contact number or group it matches, switches for the rule, calls
 * and messages, a day mask and start/end time, and the profile and ringtones to apply on a match.
 * fillExceptionsList builds the rules from the database cursor, and writeToParcel/readFromParcel
 * move them between components. The cursor, the 25-argument constructor and both parcel methods
 * all use the same field order, so adding or moving a field means changing all four together.
 * Every field travels as a string, with ints and booleans converted on each side.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.Util;

import java.util.ArrayList;

public class ExceptionsObject implements Parcelable {
	/**
	 * These defaults match the values Initialize passes: id -1, the three switches on, every
	 * string empty and every day and flag off.
	 */
	public int _id = -1;
	public boolean _onoff = true;
	public boolean _phoneOnOff = true;
	public boolean _smsOnOff = true;
	public String _profile = "";
	public String _ringtoneNotification = "";
	public String _ringtoneRinger = "";
	public String _contactName = "";
	public String _phoneNumber = "";
	public String _startHour = "";
	public String _startMinute = "";
	public String _endHour = "";
	public String _endMinute = "";
	public boolean _dayMon = false;
	public boolean _dayTue = false;
	public boolean _dayWed = false;
	public boolean _dayThu = false;
	public boolean _dayFri = false;
	public boolean _daySat = false;
	public boolean _daySun = false;
	public boolean _globalOnOff = false;
	public String _contactPhoto = "";
	public String _groupID = "";
	public String _groupName = "";
	public boolean _useDefault = false;

	
	
	/**
	 * Set only by the ExceptionsObject(Object) constructor and read only by obj(); it is neither
	 * parcelled nor loaded from the database.
	 */
	public Object object;
	
	/**
	 * Leaves the field defaults; the receivers create one only to call fillExceptionsList on it.
	 */
	public ExceptionsObject() {
		
	}
	
	/**
	 * Parameter order is cursor column order 0 to 24 in fillExceptionsList and the parcel order,
	 * so the three must stay aligned.
	 */
	public ExceptionsObject(int _id, boolean _onoff, boolean _phoneOnOff, boolean _smsOnOff, String _profile,
			String _ringtoneNotification, String _ringtoneRinger,
			String _contactName, String _phoneNumber, String _startHour, String _startMinute,
			String _endHour, String _endMinute, boolean _dayMon, boolean _dayTue, boolean _dayWed,
			boolean _dayThu, boolean _dayFri, boolean _daySat, boolean _daySun, boolean _globalOnOff,
			String _contactPhoto, String _groupID, String _groupName, boolean _useDefault) {
		this._id = _id;
		this._onoff = _onoff;
		this._phoneOnOff = _phoneOnOff;
		this._smsOnOff = _smsOnOff;
		this._profile = _profile;
		this._ringtoneNotification = _ringtoneNotification;
		this._ringtoneRinger = _ringtoneRinger;
		this._contactName = _contactName;
		this._phoneNumber = _phoneNumber;
		this._startHour = _startHour;
		this._startMinute = _startMinute;
		this._endHour = _endHour;
		this._endMinute = _endMinute;
		this._dayMon = _dayMon;
		this._dayTue = _dayTue;
		this._dayWed = _dayWed;
		this._dayThu = _dayThu;
		this._dayFri = _dayFri;
		this._daySat = _daySat;
		this._daySun = _daySun;
		this._globalOnOff = _globalOnOff;
		this._contactPhoto = _contactPhoto;
		this._groupID = _groupID;
		this._groupName = _groupName;
		this._useDefault = _useDefault;
	}
	
	/**
	 * Returns a new object and leaves this one unchanged; its values equal the field initializers.
	 */
	public ExceptionsObject Initialize() {
		return new ExceptionsObject (-1, true, true, true,  "", "", "", "","", "", "", "", 
				"", false, false, false, false, false,  false, false,  false,  "",  "",  "",  false);
	}
	
    /**
     * Used by CREATOR; fields that are not read because of a parse failure keep their defaults.
     */
    public ExceptionsObject(Parcel in) {
        readFromParcel(in);
    }
 
    Object obj() {
    	return object;
    }
    
    public ExceptionsObject(Object obj) {
    	object=obj;
    }
    
    /**
     * Changes only this in-memory object; nothing here writes the change to the database.
     */
    public void setOnOff(boolean onoff) {
    	_onoff=onoff;
    }
    
 // ------- fill screener list ----------
 	public ArrayList<ExceptionsObject> fillExceptionsList (Context ctx) {
 		// Opens its own DBAdapter for each call and returns a list that is never null.
 		ArrayList<ExceptionsObject> screen = new ArrayList<ExceptionsObject>();
 		DBAdapter db = new DBAdapter(ctx);
 		db.open();
 		try {
 			// Every column is read as a string; Boolean.parseBoolean gives true only for "true" in
 			// any case, so null or any other text becomes false, while Integer.parseInt on a bad
 			// id throws.
 			Cursor c = db.getAllNewExceptions();
 			// An empty cursor skips the loop and yields an empty list.
 			if (c.moveToFirst() ) {
 				do {
 					screen.add(new ExceptionsObject(
 							Integer.parseInt(c.getString(0)), Boolean.parseBoolean(c.getString(1)), Boolean.parseBoolean(c.getString(2)),
 							Boolean.parseBoolean(c.getString(3)),c.getString(4), c.getString(5),c.getString(6), 
 							c.getString(7),c.getString(8), c.getString(9),c.getString(10), 
 							c.getString(11), c.getString(12), Boolean.parseBoolean(c.getString(13)), 
 							Boolean.parseBoolean(c.getString(14)), Boolean.parseBoolean(c.getString(15)), Boolean.parseBoolean(c.getString(16)), 
 							Boolean.parseBoolean(c.getString(17)), Boolean.parseBoolean(c.getString(18)), Boolean.parseBoolean(c.getString(19)),
 							Boolean.parseBoolean(c.getString(20)), c.getString(21), c.getString(22),
 							c.getString(23), Boolean.parseBoolean(c.getString(24))));
 				}
 				while (c.moveToNext());
 			}
 			c.close();
 		} catch (Exception e) {
 			// Any failure ends the loop and keeps the rules already added, so a bad row in the
 			// middle returns only the rows before it.
 			Util.log("error fillScreenerList " + e);
 			db.close();
 		}
 		// Runs on both the normal and the exception path.
 		db.close();
 		return screen;
 	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0 is returned.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			// Order here must equal readFromParcel; for example, true is written as "true" and
			// parsed back by Boolean.parseBoolean.
			dest.writeString(Integer.toString(_id));
			dest.writeString(Boolean.toString(_onoff));
			dest.writeString(Boolean.toString(_phoneOnOff));
			dest.writeString(Boolean.toString(_smsOnOff));
			dest.writeString(_profile);
			dest.writeString(_ringtoneNotification);
			dest.writeString(_ringtoneRinger);
			dest.writeString(_contactName);
			dest.writeString(_phoneNumber);
			dest.writeString(_startHour);
			dest.writeString(_startMinute);
			dest.writeString(_endHour);
			dest.writeString(_endMinute);
			dest.writeString(Boolean.toString(_dayMon));
			dest.writeString(Boolean.toString(_dayTue));
			dest.writeString(Boolean.toString(_dayWed));
			dest.writeString(Boolean.toString(_dayThu));
			dest.writeString(Boolean.toString(_dayFri));
			dest.writeString(Boolean.toString(_daySat));
			dest.writeString(Boolean.toString(_daySun));
			dest.writeString(Boolean.toString(_globalOnOff));
			dest.writeString(_contactPhoto);
			dest.writeString(_groupID);
			dest.writeString(_groupName);
			dest.writeString(Boolean.toString(_useDefault));
		} catch (Exception e) {
			Util.log("error writeToParcel: " + e);
		}
	}
	
	 private void readFromParcel(Parcel in) {
	     try {
	    	 // If a read fails, for example a non-numeric id, the catch stops the reads and every
	    	 // later field keeps its initializer value.
	    	 _id = Integer.parseInt(in.readString());
	         _onoff = Boolean.parseBoolean(in.readString());
	         _phoneOnOff = Boolean.parseBoolean(in.readString());
	         _smsOnOff = Boolean.parseBoolean(in.readString());
	         _profile = in.readString();
	         _ringtoneNotification = in.readString();
	         _ringtoneRinger = in.readString();
	         _contactName = in.readString();
	         _phoneNumber = in.readString();
	         _startHour = in.readString();
	         _startMinute = in.readString();
	         _endHour = in.readString();
	         _endMinute = in.readString();
	         _dayMon = Boolean.parseBoolean(in.readString());
	         _dayTue = Boolean.parseBoolean(in.readString());
	         _dayWed = Boolean.parseBoolean(in.readString());
	         _dayThu = Boolean.parseBoolean(in.readString());
	         _dayFri = Boolean.parseBoolean(in.readString());
	         _daySat = Boolean.parseBoolean(in.readString());
	         _daySun = Boolean.parseBoolean(in.readString());
	         _globalOnOff = Boolean.parseBoolean(in.readString());
	         _contactPhoto = in.readString();
	         _groupID =  in.readString();
	         _groupName = in.readString();
	         _useDefault = Boolean.parseBoolean(in.readString()); 
	     } catch (Exception e) {
	    	Util.log("error readFromParcel: " + e);
	     }
	}


	 /**
	  * The Parcelable contract requires this static field to rebuild objects on the receiving side
	  * through the Parcel constructor.
	  */
	 public static final Parcelable.Creator<ExceptionsObject> CREATOR = 
	        new Parcelable.Creator<ExceptionsObject>() {
	            public ExceptionsObject createFromParcel(Parcel in) {
	                return new ExceptionsObject(in);
	            }
	 
	            public ExceptionsObject[] newArray(int size) {
	                return new ExceptionsObject[size];
	            }
	        };
	
	
}
