/*
 * Settings screen listing the per-app vibrate entries of one profile, with a toggle for that
 * profile's on/off flag. On create it makes sure the vibrate table exists and sends the user to
 * accessibility settings when neither service is enabled. It then picks the profile from
 * preferences, from the profile being created while VolumeMasterActivity._isEditing is set, or
 * through a profile picker whose result arrives in onActivityResult. fillList reloads preferences
 * and rebuilds the sorted list on create, on resume and after each toggle. Rows write checkbox
 * changes straight to the database and open a dialog on long press.
 */
package com.fenlatec.rice.volume.master.vibrate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeMasterActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VibrateCustom extends SherlockActivity {

	LinearLayout ll_parent;
	ListView lv_vibrate_setup;
	TextView txt_currentProfile;
	ToggleButton tb_onOff;
	/**
	 * Request code used when starting LoadProfileFromOther.
	 */
	static int PROFILE_OTHER = 541;

	private boolean _isServiceActive = false; 
	
	/**
	 * _profile is the profile whose entries are listed. _createProfile holds the stored name of a
	 * profile being created; in LoadPreferences it replaces _profile when non-empty.
	 */
	String _profile = "", _createProfile = "";
	boolean _isOnOff = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vibrate_custom);

		
		ll_parent = (LinearLayout) this.findViewById(R.id.ll_parent);
		lv_vibrate_setup = (ListView) this.findViewById(R.id.lv_vibrate_setup);
		txt_currentProfile = (TextView) this.findViewById(R.id.txt_currentProfile);
		tb_onOff = (ToggleButton) this.findViewById(R.id.tb_onOff);
		
		//make sure table has been created
		DBAdapter db = new DBAdapter(this);
		db.open();
		// The table must exist before doesProfileExist and fillList query it.
		db.createVibrateTableIfNotExists();
		db.close();
		
		//if accessibility service has not been setup, direct user to setup service
		//and close activity
		if (NotificationServiceHelper.isServiceActive(getApplicationContext()) != true){
			
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			startActivity(intent);
			// finish() only schedules closing, so onCreate keeps running below and the toast still
			// shows.
			finish();
			
			new CustomToast(getString(R.string.vibrate_service_required), getApplicationContext(), getLayoutInflater(), Color.GRAY, true);
		}

		// Sets _profile, _isOnOff and the toggle before the profile checks below.
		LoadPreferences();

		db.open();
		boolean doesProfileExist = db.doesProfileExist(_profile);
		db.close();
		
		//without a usable profile, clear the display and let the user pick one
		if (_profile == null  || _profile.length() < 1 || (doesProfileExist == false && VolumeMasterActivity._isEditing == false)){
			
			// Placeholder shown until a profile is chosen.
			txt_currentProfile.setText("*****");
			// With no usable profile, the toggle is turned off and the unprefixed on/off
			// preference is saved as false.
			setServiceActive(false);
			
			// The picker opens only when a service is enabled; otherwise the activity is already
			// finishing.
			if (NotificationServiceHelper.isServiceActive(getApplicationContext())){
				Intent intent = new Intent(this, LoadProfileFromOther.class);
				this.startActivityForResult(intent, PROFILE_OTHER);
			}//end service check
			
			
		} else if ((doesProfileExist == true || VolumeMasterActivity._isEditing)){
			
			if (VolumeMasterActivity._isEditing == true){
				
				setServiceActive(false);

				SharedPreferences settings = getSharedPreferences("key", Context.MODE_PRIVATE);
				// While editing, the profile being created takes priority, and the intent's
				// "profile" extra is the fallback when none is stored.
				String customProfile = settings.getString(Util.VIBRATE_CREATE_PROFILE, "");
				_profile = customProfile;
				
				if (_profile == null || _profile.length() == 0){
					try {
						Intent intent = getIntent();
						_profile = intent.getStringExtra("profile");
					} catch (Exception ex) {
						Util.log("problem getting profile: " + ex);
					}
				}
				txt_currentProfile.setText(_profile);

			} else {
				txt_currentProfile.setText(_profile);
			}
			
		}//end profile empty or null check
				

		
		// Tapping the outer layout closes the screen.
		ll_parent.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				finish();
			}
			
		});
		
		tb_onOff.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

				SharedPreferences settings = getSharedPreferences("key", Context.MODE_PRIVATE);
				_isServiceActive = settings.getBoolean(Util.VIBRATE_GLOBAL_ONOFF, false); 
				
				// Saves the flag under the profile-prefixed key that the accessibility services
				// read. fillList then reloads it, so the row checkboxes enable or disable to
				// match.
				Util.SavePreference(getApplicationContext(), _profile + Util.VIBRATE_GLOBAL_ONOFF, isChecked);
				
				fillList();
				
				// Also saves the unprefixed flag and moves the toggle's padding; setChecked with
				// the value it already has does not fire this listener again.
				setServiceActive(isChecked);
			}
			
		});

		fillList();
		
	}


	/**
	 * Keeps _isServiceActive, the toggle, its padding and the unprefixed VIBRATE_GLOBAL_ONOFF
	 * preference in step. When the value differs from the toggle's state, setChecked fires the
	 * toggle listener once it is attached.
	 */
	private void setServiceActive(boolean isActive){
		
		_isServiceActive = isActive;
		
		tb_onOff.setChecked(isActive);
		setCheckBox(tb_onOff, isActive);
		Util.SavePreference(getApplicationContext(), Util.VIBRATE_GLOBAL_ONOFF, isActive);
		
	}//end setServiceACtive
	
	@Override
	protected void onResume(){
		// Rebuilds the list when the screen returns to the front, so entries changed or deleted
		// elsewhere show up.
		fillList();
		super.onResume();
	}
	
	private void fillList(){
		
		LoadPreferences();
		
		VibrateData vibrateData = new VibrateData();
		// _profile is the profile being created when one is stored, because LoadPreferences swaps
		// it in.
		ArrayList<VibrateData> vibrate = vibrateData.fillList(getApplicationContext(), _profile);
		
		// Orders entries by app name ignoring case.
		Collections.sort(vibrate, new nameComparator()); 
		
		VibrateItemAdapter myAdapter = new VibrateItemAdapter(this, android.R.layout.simple_list_item_1, vibrate);
		lv_vibrate_setup.setAdapter(myAdapter);
		
	}//end fill list
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	        
	        // requestCode is not checked. An OK result with a non-empty "profile" extra becomes
	        // the current profile, is saved to VIBRATE_CURRENT_PROFILE and turns the toggle on.
	        if (resultCode == Activity.RESULT_OK){
	        	
	        	Bundle extras = data.getExtras();
	        		if (extras != null) {

	        			_profile =  extras.getString("profile"); 
	        			
	        				if (_profile.length() > 0){
	        					Util.SavePreference(getApplicationContext(), Util.VIBRATE_CURRENT_PROFILE, _profile);
								
	        					txt_currentProfile.setText(_profile);
	        					setServiceActive(true);

	        					
	        				}//end profile length if
	            			
	        				
	        		}//extras if
	        }//end resultOK if
	        
	}//end OnActivityResult Method
		
	
	@Override
	public void onBackPressed() {

		finish();
		// Zero resource IDs close the screen with no transition animation.
		overridePendingTransition(0, 0);

	}
	
	public void LoadPreferences(){

		SharedPreferences settings;
	    	settings = getSharedPreferences("key", Context.MODE_PRIVATE);
	    	_profile = settings.getString(Util.VIBRATE_CURRENT_PROFILE, "");
	    	_createProfile = settings.getString(Util.VIBRATE_CREATE_PROFILE, "");
	    	// Read with the profile being created when one is stored, else the current profile: the
	    	// one the toggle listener saves under.
	    	_isOnOff = settings.getBoolean((_createProfile.length() > 0 ? _createProfile : _profile) + Util.VIBRATE_GLOBAL_ONOFF, true);
	    	
	    	// Applies the flag to the toggle before _profile is possibly replaced below.
	    	setServiceActive(_isOnOff);
	    	
	    	// After this, _profile is the profile being created when one is set; fillList and the
	    	// add button then use that name.
	    	if (_createProfile.length() > 0){
	    		_profile = _createProfile;
	    	}
	    	
	    	
	}//end loadPreferences
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

	    // ID 2 is the add action handled in onOptionsItemSelected.
	    menu.add(Menu.NONE, 2, 2, "").setIcon(R.drawable.a_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    return true;
	}

	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item){
		
	    switch (item.getItemId()) {
	    case 1:
	    	break;
	    case 2:

	    	// Adding needs a profile; without one a toast shows and the app picker stays closed.
	    	if (_profile == null || _profile.length() <= 0){
	    		new CustomToast(getString(R.string.vibrate_no_profile_found), getApplicationContext(), 
	    				getLayoutInflater(), Color.GRAY, true);
				break;
			}
	    	Intent intent = new Intent(getApplicationContext(), VibrateAppPicker.class);
	    	startActivity(intent);
	    	
	    	break; 
	    default:
	    	// Unhandled items return false so other handlers can process them.
	    	return false;
	    	
	    }//end switch

	    return true;
	    
	}//end onOptionsItemSelected

	/**
	 * Orders entries by appName ignoring case, e.g. "alpha" before "Beta".
	 */
	public class nameComparator implements Comparator<VibrateData> {
		   public int compare( VibrateData obj1, VibrateData obj2)  {
			   return obj1.appName.compareToIgnoreCase( obj2.appName);
			}
		}

	public class VibrateItemAdapter extends ArrayAdapter<VibrateData> {
		private ArrayList<VibrateData> vibrate;
		/**
		 * Checked states per position, rebuilt in getView from each row's onOff text.
		 */
		private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
		
		public VibrateItemAdapter(Context context, int textViewResourceId,
				ArrayList<VibrateData> vibrate) {
			super(context, textViewResourceId, vibrate);
			this.vibrate = vibrate;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.adapter_vibrate, null);
			}

			final VibrateData vib = vibrate.get(position);
			
			// Each call inserts getCount() copies of this row's flag at indices 0 to getCount()-1,
			// ahead of earlier entries. itemChecked.get(position) below therefore returns this
			// row's own onOff. With 3 rows, the list grows by 3 on each call.
			for(int i=0; i < getCount(); i++){
				if (vib.onOff.equals("true")){
					this.itemChecked.add(i, true);	
				} else {
					this.itemChecked.add(i, false);
				}
			}//end item checked for loop

			
			if(vib != null) {
				
				// A long press gives a 50 ms buzz and opens the edit/delete dialog with this
				// entry's fields; returning false lets other long-click handling run as well.
				v.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						
							v.findViewWithTag(v.getTag());
							Vibrator vibration = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							vibration.vibrate(50);
							
							final Intent intent = new Intent(getApplicationContext(), VibrateDialogActivity.class);
							intent.putExtra("appName", vib.appName);
							intent.putExtra("packageName", vib.packageName);
							intent.putExtra("pattern", vib.pattern);
							intent.putExtra("onoff", vib.onOff);
							startActivity(intent);
					
						
						return false;

					}
				});
				
				TextView txt_appName = (TextView) v.findViewById(R.id.txt_appName);
				TextView txt_vibratePattern = (TextView) v.findViewById(R.id.txt_vibratePattern);
				ImageView iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
				CheckBox cb_onOff = (CheckBox) v.findViewById(R.id.cb_onOff);
		    
				txt_appName.setText(vib.appName);
				txt_vibratePattern.setText(vib.pattern);
			
				PackageManager packageManager = getPackageManager();
				Drawable icon = null;
				try {
					// An app that is no longer installed throws NameNotFoundException and its row
					// gets no icon.
					icon=packageManager.getApplicationIcon(vib.packageName);
					iv_icon.setImageDrawable(icon);		
				} catch (NameNotFoundException e) {
					iv_icon.setImageDrawable(null);
					e.printStackTrace();
					Util.log("error with finding drawable name: " + e);
				}

				
				// The tag carries the row ID so the listener below updates the right database row.
				cb_onOff.setTag(vib.ID);
								
				// The listener is attached before setChecked below. Binding a recycled checkbox to
				// a different state therefore fires it and writes that state to the database. When
				// the profile flag is off, a box that was checked is stored as "false".
				cb_onOff.setOnCheckedChangeListener
				(new OnCheckedChangeListener() 
				    {
				        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				        {
				            String id = buttonView.getTag().toString();
				               
				            if(isChecked)
				            {
				                itemChecked.set(position, true);
				                
				        		DBAdapter db = new DBAdapter(getApplicationContext());
				        		db.open();
				        		
				        		try {
				        			// Stored as the text "true" or "false", the form the
				        			// accessibility services parse.
				        			db.updateActiveVibrate(id, "true");		        			
				        		} catch (Exception ex) {
				        			db.close();
				        		}

				        		db.close();	
				                
				                // Keeps the in-memory entry in step with the database for later
				                // redraws.
				                vib.setSwitch("true");
				            }
				            else
				            {
				                itemChecked.set(position, false);

				                DBAdapter db = new DBAdapter(getApplicationContext());
				        		db.open();
				        		
				        		try {
				        			db.updateActiveVibrate(id, "false");		        			
				        		} catch (Exception ex) {
				        			db.close();
				        		}

				        		db.close();	
				        		
				                vib.setSwitch("false");
				            }
				                
				        }
				    });
								
				// With the profile's flag off, every box is unchecked and disabled.
				if (_isOnOff == true){
					cb_onOff.setChecked(itemChecked.get(position));
					cb_onOff.setEnabled(true);
				} else {
					cb_onOff.setChecked(false);
					cb_onOff.setEnabled(false);
				}
				
				if (vib != null){
					v.setTag(vib.ID);
				}

			}
			return v;
		}
	}
	    
	/**
	 * Converts 50 dp to pixels (density 2.0 gives 50 * 2.0 + 0.5 = 100.5, truncated to 100). The
	 * toggle is padded on the left when on and on the right when off, which shifts its text to one
	 * side.
	 */
	public void setCheckBox(ToggleButton tb, boolean isChecked){
		
		int padding = 50;
		final float scale = getResources().getDisplayMetrics().density;
		padding = (int) (padding * scale + 0.5f);
		
		tb.setTextColor(Color.BLACK);
		
		if (isChecked == false){
			tb.setPadding(0, 0, padding, 0);
		}
		else{
			tb.setPadding(padding, 0, 0, 0);
		}
		
	}//end set checkBox
}
