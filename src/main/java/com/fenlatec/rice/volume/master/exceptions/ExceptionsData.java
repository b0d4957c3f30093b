/*
 * A value object for one exception row, with a helper that reads every row from the database.
 * fillExceptionsList opens a DBAdapter, walks the getAllExceptions cursor and builds one object
 * per row from columns 0–21. The seven day columns are parsed from text to booleans, and every
 * other column, including times and flags, stays as text.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.content.Context;
import android.database.Cursor;

import com.fenlatec.rice.volume.master.DBAdapter;

import java.util.ArrayList;

public class ExceptionsData
{
	/**
	 * The time fields hold the stored hour and minute text, and an empty string means no time. cb
	 * is the on/off text that insertException writes as "true".
	 */
	public String ID,
	       	      contact,
	       		  phoneNumber,
	       		  emailAddress,
	       		  profile,
	       		  sms,
	       		  phone,
	       		  otherEmail,
	       		  otherEmailTwo,
	       		  gmail,	       		  
	       		  shr,
	       		  smin,
	       		  ehr,
	       		  emin,
	       		  cb;
	public boolean sun,
				   mon,
				   tue,
				   wed,
				   thu,
				   fri,
				   sat;

	public ExceptionsData(){}
	
	public ExceptionsData(String ID, String contact, String phoneNumber, String emailAddress, String profile, 
						  String sms, String phone, String otherEmail, String otherEmailTwo, String gmail, 
			   			  String sun, String mon, String tue, 
			   			  String wed, String thu, String fri, String sat, 
			   			  String shr, String smin, String ehr, String emin, String cb)
	{
		
		this.ID = ID;
		this.contact = contact;
		this.phoneNumber = phoneNumber;
		this.emailAddress = emailAddress;
		this.profile = profile;
		this.sms = sms;
		this.phone = phone;
		this.otherEmail = otherEmail;
		this.otherEmailTwo = otherEmailTwo;
		this.gmail = gmail;
		// Boolean.parseBoolean gives true only for "true", ignoring case; null or any other text
		// becomes false.
		this.sun = Boolean.parseBoolean(sun);
		this.mon = Boolean.parseBoolean(mon);
		this.tue = Boolean.parseBoolean(tue);
		this.wed = Boolean.parseBoolean(wed);
		this.thu = Boolean.parseBoolean(thu);
		this.fri = Boolean.parseBoolean(fri);
		this.sat = Boolean.parseBoolean(sat);
		this.shr = shr;
		this.smin = smin;
		this.ehr = ehr;
		this.emin = emin;
		this.cb = cb;
	}
	
	/**
	 * Changes only this in-memory object; nothing is written to the database.
	 */
	public void setOnOff(String myBool)
	{
		this.cb = myBool;
	}
	
	public ArrayList<ExceptionsData> fillExceptionsList(Context context)
	{
		ArrayList<ExceptionsData> exceptions = new ArrayList<ExceptionsData>();
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		try
		{
			Cursor c = db.getAllExceptions();
			if(c.moveToFirst())
			{
				do
				{
					// Column order must match the constructor: 0 ID, 1–9 contact through gmail,
					// 10–16 days, 17–20 times, 21 cb.
					exceptions.add(new ExceptionsData(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), 
													  c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), 
													  c.getString(10), c.getString(11), c.getString(12), c.getString(13), c.getString(14), c.getString(15), c.getString(16), 
													  c.getString(17), c.getString(18), c.getString(19), c.getString(20), c.getString(21)));
				}while(c.moveToNext());
			}
			c.close();
		}catch(Exception e){
			db.close();
		}
		db.close();
		
		return exceptions;
	}
}
