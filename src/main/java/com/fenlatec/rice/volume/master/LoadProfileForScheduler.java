/*
 * Lets the user pick a saved profile to attach to a schedule, then returns the choice to the
 * activity that started it. onCreate first reads each audio stream's maximum into static fields.
 * It then loads every stored profile row into VolumesInfo objects and binds them through
 * VolumeItemAdapter, whose getView scales seven progress bars against those maxima, so
 * getMaxVolumes has to run before the list is filled. Each exit path shown here (a row tap, a tap
 * on the surrounding layout, or the back key) finishes with result code PROFILE_LOAD. The
 * "profile" extra holds the chosen name, or an empty string when nothing was chosen.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LoadProfileForScheduler extends Activity 
{
	ListView listView;
	RelativeLayout profiles_layout;
	static String VOLUME_KEY = "key";
    static String SPEAKERPHONE_VOLUME = "speakerphoneVolume";
    static String SPEAKERPHONE_ONOFF = "speakerphoneOnOff";
    /**
     * Result code passed to setResult on each exit path here, so the caller receives 3 instead of
     * a standard RESULT_OK.
     */
    static int PROFILE_LOAD=3;
	/**
	 * Per-stream maxima filled by getMaxVolumes and read by the adapter as progress bar limits;
	 * being static, they are shared by every instance of this activity.
	 */
	static int system_volume_MAX, ringer_volume_MAX, notification_volume_MAX, media_volume_MAX, alarm_volume_MAX, incall_volume_MAX;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_profile_layout);
			
		profiles_layout = (RelativeLayout)findViewById(R.id.profiles_layout);
		listView = (ListView)findViewById(R.id.lv_allProfiles);
		
		// Tapping the layout around the list closes the picker with an empty profile name, the
		// same result the back key gives.
		profiles_layout.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
		        Intent i=new Intent(getApplicationContext(),AlarmScheduler.class);  
				Bundle extras=new Bundle();
				extras.putString("profile", "");
				i.putExtras(extras);
				setResult(PROFILE_LOAD, i);
				finish();
		    }
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// The toString of the item at this position is what gets sent back as the profile
				// name.
				Object obj = listView.getItemAtPosition(position);
				String profileName = obj.toString();
				
		        Intent i=new Intent(getApplicationContext(),AlarmScheduler.class);  
				Bundle extras=new Bundle();
				extras.putString("profile", profileName);
				i.putExtras(extras);
				setResult(PROFILE_LOAD, i);
				finish();
			}
		});
		
		// The maxima must be loaded first, because the adapter that fillList sets reads them
		// whenever rows are drawn.
		getMaxVolumes();
		fillList();
	}
	
	//Filling the list of saved profiles
	private void fillList()
	{
		ArrayList<VolumesInfo> volumes = new ArrayList<VolumesInfo>();
		DBAdapter db = new DBAdapter(this);
		db.open();
		try
		{
			Cursor c = db.getAllProfiles();
			if (c.moveToFirst())
			{
				do
				{
					// Columns 0 to 8 map in order to ID, name, then the system, ringer,
					// notification, media, alarm, in-call and speaker levels, all kept as strings.
					volumes.add(new VolumesInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8)));
				} 
				while (c.moveToNext());
			}
			c.close();
		}
		catch(Exception e)
		{
			// If reading fails partway through, the rows collected so far are still bound to the
			// list below.
			db.close();
		}
		db.close();
		ListView lv_allProfiles = (ListView)findViewById(R.id.lv_allProfiles);
		lv_allProfiles.setAdapter(new VolumeItemAdapter(this, android.R.layout.simple_list_item_1, volumes));
	}
	
	//List item adapter for displaying the profile name and associated volume levels
	public class VolumeItemAdapter extends ArrayAdapter<VolumesInfo> 
	{
	    private ArrayList<VolumesInfo> volumes;

	    public VolumeItemAdapter(Context context, int textViewResourceId, ArrayList<VolumesInfo> volumes)
	    {
	    	super(context, textViewResourceId, volumes);
	    	this.volumes = volumes;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	// Reuses the recycled row when one is given and inflates load_profile_adapter
	    	// otherwise.
	    	View v = convertView;
	    	if (v == null) 
	    	{
	    		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		v = vi.inflate(R.layout.load_profile_adapter, null);
	    	}
	    	
	    	final VolumesInfo volume = volumes.get(position);
	    	if (volume != null) 
	    	{
	    		v.setTag(volume.profileName);
	    		
	    		//On Click listener, loads the profile to the AlarmScheduler so that it may be scheduled with an alarm
		    	v.setOnClickListener(new View.OnClickListener() 
		        {
					@Override
					public void onClick(View v) 
					{
				        Intent i=new Intent(getApplicationContext(),AlarmScheduler.class); 
						Bundle extras=new Bundle();
						extras.putString("profile", volume.profileName);
						i.putExtras(extras);
						setResult(PROFILE_LOAD, i);
						finish();
					}
	            });
		        
		    	TextView tv_profileName = (TextView)v.findViewById(R.id.tv_profileName_adapter);
		    	tv_profileName.setText(volume.profileName);

		    	ProgressBar pb1 = (ProgressBar) v.findViewById(R.id.pb1);
		    	ProgressBar pb2 = (ProgressBar) v.findViewById(R.id.pb2);
		    	ProgressBar pb3 = (ProgressBar) v.findViewById(R.id.pb3);
		    	ProgressBar pb4 = (ProgressBar) v.findViewById(R.id.pb4);
		    	ProgressBar pb5 = (ProgressBar) v.findViewById(R.id.pb5);
		    	ProgressBar pb6 = (ProgressBar) v.findViewById(R.id.pb6);
		    	ProgressBar pb7 = (ProgressBar) v.findViewById(R.id.pb7);
		    	
		    	pb1.setMax(system_volume_MAX);
		    	// Stored levels are parsed with Integer.parseInt, so a non-numeric value throws
		    	// NumberFormatException while the row is drawn.
		    	pb1.setProgress(Integer.parseInt(volume.system));
				pb2.setMax(ringer_volume_MAX);
				pb2.setProgress(Integer.parseInt(volume.ringer));
				pb3.setMax(notification_volume_MAX);
				pb3.setProgress(Integer.parseInt(volume.notif));
				pb4.setMax(media_volume_MAX);
				pb4.setProgress(Integer.parseInt(volume.media));
				pb5.setMax(alarm_volume_MAX);
				pb5.setProgress(Integer.parseInt(volume.alarm));
				// The in-call bar is widened by one and its value raised by one. For example, with
				// a device maximum of 5, a stored 0 shows as 1 of 6.
				pb6.setMax(incall_volume_MAX+1);
				//Assuming the min is 0, to show a proper value that is not max, just add 1
				pb6.setProgress(1+Integer.parseInt(volume.incall));
				// The speaker bar shares the widened in-call range but its value is not shifted,
				// so a stored 5 against a maximum of 5 fills 5 of 6.
				pb7.setMax(incall_volume_MAX+1);
				pb7.setProgress(Integer.parseInt(volume.speaker));
	    	}
		    	return v;
	    }
	}
	
	//Contains the details for each stored profile, so that they may also be displayed easily
	public class VolumesInfo
	{
		/**
		 * Public string fields copied straight from one profile row; the numeric levels are parsed
		 * only when the row is drawn.
		 */
		public String ID, profileName, system, ringer, notif, media, alarm, incall, speaker;

		public VolumesInfo(String id, String pName, String systemVolume,
				String ringerVolume, String notifVolume, String mediaVolume,
				String alarmVolume, String incallVolume, String speakerVolume) 
		{
			ID = id;
			profileName = pName;
			system = systemVolume;
			ringer = ringerVolume;
			notif = notifVolume;
			media = mediaVolume;
			alarm = alarmVolume;
			incall = incallVolume;
			speaker = speakerVolume;
		}
	}
	
	//Stores the max volumes of the device for the types of AudioManager streams
	private void getMaxVolumes()
	{
		// Maxima depend on the device, so they are queried each time the activity is created
		// rather than fixed.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		system_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		ringer_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_RING);
		notification_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		media_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		alarm_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		incall_volume_MAX = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	/**
	 * Back behaves like a tap outside the list: it returns an empty profile name with
	 * PROFILE_LOAD.
	 */
	public void onBackPressed() 
    {
	    Intent i=new Intent(getApplicationContext(),AlarmScheduler.class); 
		Bundle extras=new Bundle();
		extras.putString("profile", "");
		i.putExtras(extras);
		setResult(PROFILE_LOAD, i);
		finish();
    }
}
