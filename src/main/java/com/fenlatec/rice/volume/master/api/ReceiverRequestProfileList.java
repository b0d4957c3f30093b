/*
 * Answers a profile-list request by reading each profile's id and name from the database and
 * broadcasting them back as a string list under "profileList".
 */
package com.fenlatec.rice.volume.master.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.fenlatec.rice.volume.master.DBAdapter;

import java.util.ArrayList;

public class ReceiverRequestProfileList extends BroadcastReceiver 
{
	String action = "com.example.dev.volume.master.REQUEST_AUDIO_CONTROL_PROFILE_LIST";
	String returnAction = "com.example.dev.volume.master.RETURN_AUDIO_CONTROL_PROFILE_LIST";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals(action))
		{
			final ArrayList<String> profileList = new ArrayList<String>();
			
			DBAdapter db = new DBAdapter(context);
			
			try
			{
				db.open();
				
				Cursor c = db.getAllProfileNames();
				
				if (c.moveToFirst())
				{
					do
					{
						String id = c.getString(0);
						String profile = c.getString(1);
						
						// A row with id 3 and name Work becomes "3:Work".
						profileList.add(id + ":" + profile);
					}
					while (c.moveToNext());
				}
				c.close();
			}
			catch (Exception e)
			{
				db.close();
			}
			
			db.close();
			
			// The reply goes out even when the query threw, holding only the rows read before the
			// error, possibly none.
			final Intent i = new Intent();
			i.setAction(returnAction);
			i.putExtra("profileList", profileList);
			context.sendBroadcast(i);
		}
	}
}
