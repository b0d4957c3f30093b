/*
 * Lets the user assign a volume profile to one of five notification slots. Tapping a slot button
 * selects and highlights its row. Tapping a profile in the list stores its name under
 * "notification_profle_<slot>", shows its icon on the slot button and constructs
 * NotificationProfiles. The list is sorted by name and rebuilt in onCreate and in each onResume,
 * with per-row bars for the profile's stream volumes.
 */
package com.fenlatec.rice.volume.master.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;
import com.fenlatec.rice.volume.master.VolumesData;
import com.fenlatec.rice.volume.master.custom.ringer.CustomHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationProfileSetup extends Activity {

	ListView lv_profiles;
	/**
	 * From "speakerphoneOnOff", default 1; 0 hides the speaker bar in each row.
	 */
	int useSpeakerphone = 0;
	/**
	 * From "useCustomKernelRinger"; when true, the ringer bar shows the normal ringer value.
	 */
	boolean _custom_kernel_onoff = false;
	int _icon = -1;
	
	ImageButton ib_one, ib_two, ib_three, ib_four, ib_five;
	/**
	 * Slot 1 to 5 that setIcon writes to; starts at 1.
	 */
	int _currentSelection = 1;
	int color = Color.LTGRAY;
	
	LinearLayout ll_one, ll_two, ll_three, ll_four, ll_five;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_profile_setup);
		
		lv_profiles = (ListView) findViewById(R.id.lv_profiles);
		
		ib_one = (ImageButton) findViewById(R.id.ib_one);
		ib_two = (ImageButton) findViewById(R.id.ib_two);
		ib_three = (ImageButton) findViewById(R.id.ib_three);
		ib_four = (ImageButton) findViewById(R.id.ib_four);
		ib_five = (ImageButton) findViewById(R.id.ib_five);
		
		ib_one.setOnClickListener(ibListener);
		ib_two.setOnClickListener(ibListener);
		ib_three.setOnClickListener(ibListener);
		ib_four.setOnClickListener(ibListener);
		ib_five.setOnClickListener(ibListener);
		
		ll_one = (LinearLayout) findViewById(R.id.ll_one);
		ll_two = (LinearLayout) findViewById(R.id.ll_two);
		ll_three = (LinearLayout) findViewById(R.id.ll_three);
		ll_four = (LinearLayout) findViewById(R.id.ll_four);
		ll_five = (LinearLayout) findViewById(R.id.ll_five);
		
		// Preferences are loaded before fillList because getView reads useSpeakerphone and
		// _custom_kernel_onoff.
		LoadPreferences();
		loadIcons();
		
		setSelection(1);
		
		fillList();
	}

	private void loadIcons()
	{
		// The "notification_profle_" spelling must match the keys setIcon saves.
		SharedPreferences sp = getSharedPreferences("notifications_key", 0);
		for(int i = 1; i < 6; i++)
		{
			String profile = sp.getString("notification_profle_"+i, "");
			// An empty slot keeps the layout's default image.
			if(Util.validString(profile))
			{
				int icon = VolumeManager.GetNotificationIcon(getApplicationContext(), profile);
				switch(i)
				{
					case 1:
						ib_one.setImageResource(icon);
						break;
					case 2:
						ib_two.setImageResource(icon);
						break;
					case  3:
						ib_three.setImageResource(icon);
						break;
					case 4:
						ib_four.setImageResource(icon);
						break;
					case 5:
						ib_five.setImageResource(icon);
						break;
				}
			}
		}
	}
	
	// the button's tag holds its slot number
	private View.OnClickListener ibListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag must parse as an integer. A value outside 1 to 5 clears every highlight, and
			// setIcon then saves nothing.
			setSelection(Integer.parseInt(v.getTag().toString()));	
		}	
	};
	
	/**
	 * All five rows are cleared first so that only the chosen one stays highlighted.
	 */
	private void setSelection(int i)
	{
		_currentSelection = i;
		ll_one.setBackgroundColor(Color.TRANSPARENT);
		ll_two.setBackgroundColor(Color.TRANSPARENT);
		ll_three.setBackgroundColor(Color.TRANSPARENT);
		ll_four.setBackgroundColor(Color.TRANSPARENT);
		ll_five.setBackgroundColor(Color.TRANSPARENT);
		
		switch(i)
		{
			case 1:
				ll_one.setBackgroundColor(color);
				break;
			case 2:
				ll_two.setBackgroundColor(color);
				break;
			case  3:
				ll_three.setBackgroundColor(color);
				break;
			case 4:
				ll_four.setBackgroundColor(color);
				break;
			case 5:
				ll_five.setBackgroundColor(color);
				break;
		}
		
	}
	
	/**
	 * icon is the icon resource. It and the profile name go to the currently selected slot.
	 */
	private void setIcon(int icon, String profile)
	{
		switch(_currentSelection)
		{
			case 1:
				ib_one.setImageResource(icon);
				Util.SaveNotificationPreference(this, "notification_profle_1", profile);
				break;
			case 2:
				ib_two.setImageResource(icon);
				Util.SaveNotificationPreference(this, "notification_profle_2", profile);
				break;
			case  3:
				ib_three.setImageResource(icon);
				Util.SaveNotificationPreference(this, "notification_profle_3", profile);
				break;
			case 4:
				ib_four.setImageResource(icon);
				Util.SaveNotificationPreference(this, "notification_profle_4", profile);
				break;
			case 5:
				ib_five.setImageResource(icon);
				Util.SaveNotificationPreference(this, "notification_profle_5", profile);
				break;  
		}
		
		// Constructed with true after every save; the instance is not kept.
		new NotificationProfiles(getApplicationContext(), true);
	}
	private void fillList()
	{
		VolumesData volumeData = new VolumesData();
		ArrayList<VolumesData> volumes = volumeData.fillList(getApplicationContext());
		
		// Case is ignored, so "alpha" sorts before "Beta".
		Collections.sort(volumes, new nameComparator());
		lv_profiles.setAdapter(new VolumeItemAdapter(this, android.R.layout.simple_list_item_1, volumes));
	}
	
	public class nameComparator implements Comparator<VolumesData> 
	{
		@Override
		public int compare(VolumesData obj1, VolumesData obj2) 
		{
			return obj1.profileName.compareToIgnoreCase(obj2.profileName);
		}
	}
	
	public class VolumeItemAdapter extends ArrayAdapter<VolumesData> 
	{
		private ArrayList<VolumesData> volumes;
		public VolumeItemAdapter(Context context, int textViewResourceId, ArrayList<VolumesData> items)
		{
			super(context, textViewResourceId, items);
			this.volumes = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row is reused; a new one is inflated only when none is passed in.
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.adapter_profiles, null);
			}

			final VolumesData volume = volumes.get(position);
			if (volume != null) 
			{
				// The listener is replaced on every bind, so a recycled row points to its current
				// profile.
				v.setTag(volume.profileName);
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view) 
					{
						_icon = VolumeManager.GetNotificationIcon(getApplicationContext(), volume.profileName);
						setIcon(_icon, volume.profileName);
					}
					
				});
				
				TextView tv_profileName = (TextView) v.findViewById(R.id.tv_profileName_adapter);
				tv_profileName.setText(volume.profileName);
				
				ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
				int icon = VolumeManager.GetNotificationIcon(getApplicationContext(), volume.profileName);
				try
				{
					iv.setImageResource(icon);
				}
				catch(Exception e)
				{
					Util.log("LoadProfile icon: " + e);
				}
				
				ProgressBar pb1 = (ProgressBar) v.findViewById(R.id.pb1);
				ProgressBar pb2 = (ProgressBar) v.findViewById(R.id.pb2);
				ProgressBar pb3 = (ProgressBar) v.findViewById(R.id.pb3);
				ProgressBar pb4 = (ProgressBar) v.findViewById(R.id.pb4);
				ProgressBar pb5 = (ProgressBar) v.findViewById(R.id.pb5);
				ProgressBar pb6 = (ProgressBar) v.findViewById(R.id.pb6);
				ProgressBar pb7 = (ProgressBar) v.findViewById(R.id.pb7);
				
				// Volumes are stored as strings and parsed, so each must be numeric.
				pb1.setMax(Util.MAX_SYSTEM);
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

				// The speaker bar uses the in-call maximum.
				pb7.setMax(Util.MAX_INCALL);
				pb7.setProgress(Integer.parseInt(volume.speaker));
				
				// From ICS on, useCustomKernelSystem decides the system bar. The ringer bar shows
				// the normal ringer with the custom kernel ringer on, the custom ringer when its
				// checkbox preference is set, and is otherwise hidden.
				if(Util.getSDKVersion() >= Util.ICS) 
				{
					SharedPreferences sp = getSharedPreferences("key", 0);
					if (sp.getBoolean("useCustomKernelSystem", false))
						pb1.setVisibility(View.VISIBLE);
					else
						pb1.setVisibility(View.GONE);
					
					if (_custom_kernel_onoff) 
					{
						pb2.setVisibility(View.VISIBLE);
						pb2.setProgress(Integer.parseInt(volume.ringer));
					} 
					else if(CustomHelper.LoadCustomCBPreferences(getApplicationContext()))
					{
						pb2.setVisibility(View.VISIBLE);
						pb2.setProgress(Integer.parseInt(volume.customRinger));
					} 
					else 
						pb2.setVisibility(View.GONE);
				} 
				else if (CustomHelper.LoadCustomCBPreferences(getApplicationContext())) 
				{
					pb2.setVisibility(View.VISIBLE);
					pb2.setProgress(Integer.parseInt(volume.customRinger));
				}
				else 
					pb2.setVisibility(View.GONE);

				// The in-call and speaker bars only appear when VolumeManager reports phone
				// abilities.
				if(VolumeManager.DoPhoneAbilitiesExist(getApplicationContext()))
				{
					pb6.setVisibility(View.VISIBLE);
					if (useSpeakerphone == 0)
						pb7.setVisibility(View.GONE);
					else
						pb7.setVisibility(View.VISIBLE);
				} 
				else 
				{
					pb6.setVisibility(View.GONE);
					pb7.setVisibility(View.GONE);
				}
			}
			return v;
		}
	}
	
	private void getMaxVolumes()
	{
		VolumeManager.SetStaticMaxVolumes(getApplicationContext());
	}
	
	@Override
	public void onBackPressed() 
	{   
		finish();
		// Passing 0 for both animations disables the exit transition.
		overridePendingTransition(0,0);
	}
	
	@Override
	public void onResume()
	{
		// Maxima are refreshed before the list is rebuilt, so the bars use current limits.
		getMaxVolumes();	
		fillList();
		super.onResume();
		
	}
	
	public void LoadPreferences()
	{
		SharedPreferences sp = getSharedPreferences("key", 0);
		useSpeakerphone = sp.getInt("speakerphoneOnOff", 1);
		_custom_kernel_onoff = sp.getBoolean("useCustomKernelRinger", false);
	}
}
