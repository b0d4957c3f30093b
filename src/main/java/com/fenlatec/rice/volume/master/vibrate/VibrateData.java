/*
 * Holds one vibrate entry and loads all entries of a profile from the database into a list, in
 * cursor order. Column 0 is the ID, 1 the profile, 2 the package, 3 the pattern, 4 the on/off text
 * and 5 the app name. The no-argument constructor exists only to call fillList.
 */
package com.fenlatec.rice.volume.master.vibrate;

import android.content.Context;
import android.database.Cursor;

import com.fenlatec.rice.volume.master.DBAdapter;

import java.util.ArrayList;

public class VibrateData {

	public VibrateData(){
		
	}
	
	public VibrateData(String ID, String profileName, String packageName, String pattern, String onOff, String appName){
		this.ID = ID;
		this.profileName = profileName;
		this.packageName = packageName;
		this.pattern = pattern;
		this.onOff = onOff;
		this.appName = appName;
		
	}
	
	public String ID;
	public String profileName;
	public String packageName;
	public String pattern;
	public String onOff;
	public String appName;
	
	/**
	 * Only the on/off text changes after construction; callers pass "true" or "false".
	 */
	public void setSwitch(String myBool){
		this.onOff = myBool;
	}
	
    public ArrayList<VibrateData> fillList(Context context, String profile){
    	
    	ArrayList<VibrateData> vibrate = new ArrayList<VibrateData>();
		
        DBAdapter db = new DBAdapter(context);
        db.open();

        try {
	        Cursor c = db.getAllVibrateWithProfile(profile);
	        // An empty result gives an empty list. If a read throws, the exception is not rethrown
	        // and the rows read so far are returned.
	        if (c.moveToFirst())
	        {
	            do {
	            	vibrate.add(new VibrateData(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
	            } while (c.moveToNext());
	        }//end if
	        c.close();
        } catch (Exception ex) {
        	db.close();
        }
        
        db.close();
    	
		return vibrate;
		    	
    }
	
	
}//end class
