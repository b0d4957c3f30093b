package com.fenlatec.rice.volume.master;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * One saved profile's levels, as strings from DBAdapter.getAllProfiles: 0 ID, 1 name, 2 system,
 * 3 ringer, 4 notification, 5 media, 6 alarm, 7 in-call, 8 speakerphone, 22 custom ringer.
 */
public class VolumesData
{
	public String ID;
	public String profileName;
	public String system;
	public String ringer;
	public String notif;
	public String media;
	public String alarm;
	public String incall;
	public String speaker;
	public String customRinger;
	
	public VolumesData()
	{
		
	}
	
	/** One entry per saved profile; empty, never null, when there are none. */
	public ArrayList<VolumesData> fillList(Context context)
	{
		ArrayList<VolumesData> volumes = new ArrayList<VolumesData>();
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		try
		{
			Cursor c = db.getAllProfiles();
			if (c.moveToFirst())
			{
				do
				{
					VolumesData v = new VolumesData();
					v.ID           = c.getString(0);
					v.profileName  = c.getString(1);
					v.system       = c.getString(2);
					v.ringer       = c.getString(3);
					v.notif        = c.getString(4);
					v.media        = c.getString(5);
					v.alarm        = c.getString(6);
					v.incall       = c.getString(7);
					v.speaker      = c.getString(8);
					v.customRinger = c.getString(22);
					volumes.add(v);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Exception e)
		{
			db.close();
		}
		
		db.close();
		
		return volumes;
	}
}
