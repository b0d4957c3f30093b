/*
 * Shows the saved volume profiles as a list and hands the chosen profile name back to the calling
 * activity. onCreate reads preferences, picks the result code from the caller, sets the static
 * maximum volumes through VolumeManager and then fills the list, whose rows scale their bars by
 * Util's maximums. Tapping a row returns its name in the "profile" extra, Back returns an empty
 * name, and tapping create_layout returns no extra. Every exit finishes the activity with no
 * transition animation.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.custom.ringer.CustomRinger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LoadProfileFromOther extends Activity
{
	LinearLayout create_layout;
	 ListView lv_item_list;
	TextView tv_title;
	Button btn_createNew;
	
	/**
	 * Static, so it is shared by all instances and overwritten on each onCreate; the adapter's
	 * click handler reads it when a row is picked.
	 */
	static int resultCode = 12345678;
	boolean hide_incall, loadItself;
	/**
	 * 0 hides the speakerphone bar; LoadPreferences replaces this with the stored value, which
	 * defaults to 1 (shown).
	 */
	int useSpeakerphone = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		LoadPreferences();
		// Callers check different result codes: Settings 12345678; the all-profiles shortcut (fromShortcut, which
		// then loads the profile itself), SettingsICS, SettingsGinger and CreateException 541; the others RESULT_OK.
		ComponentName caller = getCallingActivity();
		// getCallingActivity is null when started without expecting a result; the empty name then
		// matches neither test, so the code becomes RESULT_OK unless fromShortcut is set.
		String by = caller == null ? "" : caller.getClassName();
		boolean fromShortcut = getIntent().getBooleanExtra("fromShortcut", false);
		// Example: a caller ending in ".SettingsICS" fails endsWith(".Settings") but matches the
		// pattern, giving 541.
		resultCode = by.endsWith(".Settings") ? 12345678 : fromShortcut || by.matches(".*\\.(SettingsICS|SettingsGinger|CreateException)") ? 541 : RESULT_OK;
		// Widgets, notification bar and shortcuts start it with callingFromWidget: it loads the chosen profile itself.
		loadItself = getIntent().hasExtra("callingFromWidget") && !fromShortcut;
		create_layout = (LinearLayout) findViewById(R.id.create_layout);
		lv_item_list = (ListView) findViewById(R.id.lv_item_list);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.profiles_title));
		btn_createNew = (Button) findViewById(R.id.btn_createNew);
		btn_createNew.setText(getString(R.string.profiles_button_create));
		// INVISIBLE rather than GONE, so the button still takes its place in the layout.
		btn_createNew.setVisibility(View.INVISIBLE);
		
		create_layout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent();
				// Unlike onBackPressed, this result intent carries no "profile" extra at all.
				setResult(resultCode, i);
				finish();
		        // Called right after finish so the closing transition plays with no animation.
		        overridePendingTransition(0, 0);
			}
		});
		
		getMaxVolumes();
		
		fillList();
	}
	
	private void fillList()
	{
		// load saved profiles, sorted by name, into the list
		VolumesData volumeData = new VolumesData();
		ArrayList<VolumesData> volumes = volumeData.fillList(getApplicationContext());
        // Orders rows by profile name, ignoring case.
        Collections.sort(volumes, new nameComparator());
        VolumeItemAdapter adapter = new VolumeItemAdapter(this, android.R.layout.simple_list_item_1, volumes);
        lv_item_list.setAdapter(adapter);
	}
	
	private void getMaxVolumes()
	{
		VolumeManager.SetStaticMaxVolumes(getApplicationContext());
	}
	
	/*
	 * On back, return to the caller with an empty profile. 
	 */
	@Override
	public void onBackPressed()
	{
			Intent i = new Intent();
			i.putExtra("profile", "");
			setResult(resultCode, i);
			finish();
	        overridePendingTransition(0, 0);		
	}
	
	/** Loads preferences for this class. 
	 * 
	 */
	public void LoadPreferences()
	{
		SharedPreferences sp = getSharedPreferences("key", Activity.MODE_PRIVATE);
		hide_incall = sp.getBoolean("hide_incall", false);
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
	}
	
	public class nameComparator implements Comparator<VolumesData>
	{
		@Override
		public int compare(VolumesData obj1, VolumesData obj2) 
		{
			// A null profileName on obj1 would throw a NullPointerException here.
			return obj1.profileName.compareToIgnoreCase(obj2.profileName);
		} 
	}
	
	public class VolumeItemAdapter extends ArrayAdapter<VolumesData>
	{

		private ArrayList<VolumesData> volumes;        

		public VolumeItemAdapter(Context context, int textViewResourceId, ArrayList<VolumesData> items) 
		{
			super(context, textViewResourceId, items);
			// Keeps its own reference to the list, which getView indexes by position.
			this.volumes = items;
		}    	    	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			View v = convertView;
			// Inflates a row only when there is no recycled view; a recycled row still holds the
			// previous profile's bars and listener, so each is reset below.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.load_profile_adapter, null);
		}

		final VolumesData volume = volumes.get(position);
		if (volume != null)
		{
			// The tag holds the profile name of whichever profile the row now shows.
			v.setTag(volume.profileName);
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View selected_item) 
				{
					// For widget-style callers the profile is applied here, before the name is
					// also returned in the result.
					if(loadItself)
						new VolumeManager(getApplicationContext()).loadProfile(volume.profileName, "LoadProfileFromOther");
					Intent i = new Intent();
					i.putExtra("profile", volume.profileName);
					setResult(resultCode, i);
					finish();
			        overridePendingTransition(0, 0);
				}
			});
			
			TextView tv_profileName = (TextView) v.findViewById(R.id.tv_profileName_adapter);
			tv_profileName.setText(volume.profileName);

			ProgressBar pb1 = (ProgressBar) v.findViewById(R.id.pb1);
			ProgressBar pb2 = (ProgressBar) v.findViewById(R.id.pb2);
			ProgressBar pb3 = (ProgressBar) v.findViewById(R.id.pb3);
			ProgressBar pb4 = (ProgressBar) v.findViewById(R.id.pb4);
			ProgressBar pb5 = (ProgressBar) v.findViewById(R.id.pb5);
			ProgressBar pb6 = (ProgressBar) v.findViewById(R.id.pb6);
			ProgressBar pb7 = (ProgressBar) v.findViewById(R.id.pb7);

			pb1.setMax(Util.MAX_SYSTEM);
			// Stored volumes are strings; a non-numeric value throws NumberFormatException while
			// the row is drawn.
			pb1.setProgress(Integer.parseInt(volume.system));

			pb2.setMax(Util.MAX_RINGER);
			pb2.setProgress(Integer.parseInt(volume.ringer));

			pb3.setMax(Util.MAX_NOTIFICATION);
			pb3.setProgress(Integer.parseInt(volume.notif));

			pb4.setMax(Util.MAX_MEDIA);
			pb4.setProgress(Integer.parseInt(volume.media));

			pb5.setMax(Util.MAX_ALARM);
			pb5.setProgress(Integer.parseInt(volume.alarm));

			pb6.setMax(Util.MAX_INCALL);
			pb6.setProgress(Integer.parseInt(volume.incall));
			
			pb7.setMax(Util.MAX_INCALL);
			// The speakerphone bar is scaled against the in-call maximum, as it has no maximum of
			// its own here.
			pb7.setProgress(Integer.parseInt(volume.speaker));
			
			// On ICS and later, pb1 (system) is never shown; pb2 shows the custom ringer if used.
			if(Util.getSDKVersion() >= Util.ICS)
			{
				pb1.setVisibility(ProgressBar.GONE);
				if(CustomRinger.useCustomRinger(getApplicationContext()))
				{
					pb2.setVisibility(ProgressBar.VISIBLE);
					// The bar keeps MAX_RINGER as its maximum but now shows the custom ringer
					// value instead of the ringer value.
					pb2.setProgress(Integer.parseInt(volume.customRinger));
				}
				else
					pb2.setVisibility(ProgressBar.GONE);
			}
			
			// Hide incall if set in preferences. 
			if(hide_incall == true)
			{
				pb6.setVisibility(ProgressBar.GONE);
			}
			else
			{
				pb6.setVisibility(ProgressBar.VISIBLE);
			}
			

			// Hide speakerphone unless enabled in preferences.
			if(useSpeakerphone == 0)
				pb7.setVisibility(ProgressBar.GONE);
			else
				pb7.setVisibility(ProgressBar.VISIBLE);
			}

		// Returned even when the item is null, in which case a recycled row keeps its old
		// contents.
		return v;
		}

	}
}
