/*
 * Lists, in sorted order, the names of profiles with at least one scheduled weekday, and returns
 * the tapped name to AlarmScheduler. Tapping a row, tapping the surrounding layout and pressing
 * back all finish with result code VIEW_SCHEDULE_PROFILE and a "profile" extra. That extra is
 * empty unless a row was picked.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class AllPendingIntents extends Activity{

	LinearLayout profiles_layout;
	ListView listView;
	/**
	 * Static and shared across instances, so loadProfilesToListView clears it before refilling.
	 */
	static ArrayList<String> list = new ArrayList<String>();
	
	/**
	 * Must equal AlarmScheduler.VIEW_SCHEDULE_PROFILE, the result code that screen checks.
	 */
	static int VIEW_SCHEDULE_PROFILE = 6;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_profile_layout);
		
		this.profiles_layout = (LinearLayout) findViewById(R.id.profiles_layout);
		this.listView = (ListView) findViewById(R.id.lv_allProfiles);
		
		this.profiles_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(getApplicationContext(), AlarmScheduler.class);
				Bundle extras = new Bundle();
				// An empty name makes AlarmScheduler skip loading a profile into its display.
				extras.putString("profile", "");
				i.putExtras(extras);
				setResult(VIEW_SCHEDULE_PROFILE, i);
				
				finish();
			}
		});
		
       this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			Object obj = listView.getItemAtPosition(position);
	        String profileName = obj.toString();
	        
	        Intent i = new Intent(getApplicationContext(), AlarmScheduler.class);
			Bundle extras = new Bundle();
			extras.putString("profile", profileName);
			i.putExtras(extras);
			setResult(VIEW_SCHEDULE_PROFILE, i);
			
			finish();
		}
	});
		
		loadProfilesToListView();
		
	}

	private void loadProfilesToListView() {
		
		list.clear();
				
		DBAdapter db = new DBAdapter(this);
		
		db.open();
		
		try
		{
			Cursor c = db.getAllProfiles();
			
			if(c.moveToFirst())
			{
				do
				{
					// A profile is listed when any of columns 12 to 18 reads exactly "true";
					// column 1 supplies the name shown.
					if(c.getString(12).equals("true") || c.getString(13).equals("true") || c.getString(14).equals("true") ||
					   c.getString(15).equals("true") || c.getString(16).equals("true") || c.getString(17).equals("true") || c.getString(18).equals("true"))
					{list.add(c.getString(1));}// add the Profiles to the list
				}
				while(c.moveToNext());
				
			}
			c.close();

		}
		catch(Exception e)
		{db.close();}
		db.close();	
		
		// Sorting uses String natural order, so names starting in uppercase come before lowercase
		// ones.
		Collections.sort(list);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.custom_listview, list);
	 	
		listView.setAdapter(adapter);
			
	}
	
	@Override
	public void onBackPressed() {
		
		Intent i = new Intent(getApplicationContext(), AlarmScheduler.class);
		Bundle extras = new Bundle();
		extras.putString("profile", "");
		i.putExtras(extras);
		setResult(VIEW_SCHEDULE_PROFILE, i);
		
		finish();
	}
}
