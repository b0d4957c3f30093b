/*
 * Lets the user schedule a profile by picking the profile, a time and weekdays. The choice is
 * written into that profile's database row with a final "true", and then the RestorePendingIntents
 * service is started. A profile arrives either as the "profileName" extra at launch or as the
 * "profile" extra returned by a picker activity. In both cases LoadDisplayWithProfile fills the
 * toggles and time from the stored row. The hour and minute fields hold what will be saved: the
 * time picker and profile loading update them, and the shown text is formatted from them in
 * 12-hour form.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenlatec.rice.volume.master.schedules.RestorePendingIntents;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmScheduler extends Activity {

	Button btn_chooseProfile;
	Button btn_chooseTime;
	Button btn_saveSchedule;
	
	TextView tv_chosenProfile;
	TextView tv_time;
	
	/**
	 * The 24-hour time that SavePendingIntentDB stores, kept in step with the text in tv_time.
	 */
	int hour;
	int minute;
	
	ToggleButton tb_sunday;
	ToggleButton tb_monday;
	ToggleButton tb_tuesday;
	ToggleButton tb_wednesday;
	ToggleButton tb_thursday;
	ToggleButton tb_friday;
	ToggleButton tb_saturday;
	
	/**
	 * Snapshot of the toggles, taken by getDaysAndTime just before saving.
	 */
	boolean sunday;
	boolean monday;
	boolean tuesday;
	boolean wednesday;
	boolean thursday;
	boolean friday;
	boolean saturday;
	
	/**
	 * Request and result codes shared with the picker activities; AllPendingIntents returns 6 as
	 * its result code.
	 */
	static int PROFILE_LOAD   = 3;
	static int VIEW_SCHEDULE_PROFILE = 6;
	static int SCHEDULES      = 7;
	
	static int DIALOG_ID = 1;
	
	/**
	 * Static, so the chosen profile outlives this instance; an empty string means none is chosen
	 * and blocks saving.
	 */
	static String choosenProfile = "??";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.alarm_scheduler_layout);
		
        tb_sunday       = (ToggleButton) findViewById(R.id.tb_sunday);
        tb_monday       = (ToggleButton) findViewById(R.id.tb_monday);
        tb_tuesday      = (ToggleButton) findViewById(R.id.tb_tuesday);
        tb_wednesday    = (ToggleButton) findViewById(R.id.tb_wednesday);
        tb_thursday     = (ToggleButton) findViewById(R.id.tb_thursday);
        tb_friday       = (ToggleButton) findViewById(R.id.tb_friday);
        tb_saturday     = (ToggleButton) findViewById(R.id.tb_saturday);
        
        btn_saveSchedule = (Button) findViewById(R.id.btn_saveSchedule);
        btn_chooseProfile = (Button) findViewById(R.id.btn_chooseProfile);
        btn_chooseTime    = (Button) findViewById(R.id.btn_chooseTime);
        
        tv_chosenProfile = (TextView) findViewById(R.id.tv_chosenProfile);
        tv_time = (TextView) findViewById(R.id.tv_time);
        
        Calendar cal = Calendar.getInstance();
        tv_time.setText(timeAsString(cal));
        hour = cal.get(Calendar.HOUR_OF_DAY); minute = cal.get(Calendar.MINUTE); // the shown time is the one saved
        
        Bundle extras = getIntent().getExtras();
        
        if(extras != null)
        {
        	String result = extras.getString("profileName");
        	choosenProfile = result;
        	 tv_chosenProfile.setText(result);
        	 
        	LoadDisplayWithProfile(result);
        }
        else
        {
        	// Launching without extras clears any profile left over from an earlier visit, since
        	// the field is static.
        	choosenProfile = "";
        }
        
       btn_chooseProfile.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// start ActivityForResult
			
			Intent i = new Intent(getApplicationContext(), LoadProfileForScheduler.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			// The picker reports back through onActivityResult, where its answer is matched by
			// result code.
			startActivityForResult(i, PROFILE_LOAD);
			
		}
	});
       
       btn_chooseTime.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			showDialog(DIALOG_ID);
			
		}
	});
       
       btn_saveSchedule.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
				// Toggles are read only once a profile is chosen; an empty name shows a prompt and
				// nothing is saved.
				if(choosenProfile.length() > 0)
				{
					getDaysAndTime();
					
					if(!(sunday || monday || tuesday || wednesday || thursday || friday || saturday))
					{
						Toast.makeText(getApplicationContext(), "Please select at least one day.", Toast.LENGTH_SHORT).show();
					}
					else // proceed to save the schedule
					{
						// Reached only with at least one day checked, which AlarmReceiver needs
						// when it picks the first matching day of the coming week.
						SavePendingIntentDB(choosenProfile);
						startService(new Intent(getApplicationContext(), RestorePendingIntents.class));
						
						Toast.makeText(getApplicationContext(), "Schedule Saved Successfully", Toast.LENGTH_SHORT).show();
						
						finish();
						overridePendingTransition(0, 0);
					}
				}
				else // no profile selected
				{
					Toast.makeText(getApplicationContext(), "Please select a Profile.", Toast.LENGTH_SHORT).show();
				}
		}

		
	});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both branches test resultCode, not requestCode, because the child activities pass these
		// custom values to setResult. An empty name still clears the label but leaves the toggles
		// and time as they were.
		if(resultCode == PROFILE_LOAD)
		{
			choosenProfile = data.getStringExtra("profile");
			tv_chosenProfile.setText(choosenProfile);
			
			if(!(choosenProfile.equals("")))
			{LoadDisplayWithProfile(choosenProfile);}	
		}
		
		if(resultCode == VIEW_SCHEDULE_PROFILE)
		{
			choosenProfile = data.getStringExtra("profile");
			tv_chosenProfile.setText(choosenProfile);
			
			if(!(choosenProfile.equals("")))
			{LoadDisplayWithProfile(choosenProfile);}	
		}
			
	} // end onActivityResult

	// ----- Time Picker Dialog Functions ---------------------
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            // Stores the picked 24-hour values for saving; the calendar is used only to format
            // them for display.
            public void onTimeSet(TimePicker view, int hourOfDay, int min) {
        		hour = hourOfDay;
        		minute = min;
            	
            	Calendar cal = Calendar.getInstance();
        		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        		cal.set(Calendar.MINUTE, min);
            	
        		tv_time.setText(timeAsString(cal));
            }
        };
        
    // Creates the time picker dialog
      @Override
      protected Dialog onCreateDialog(int id) {
      	Dialog dialog = null;
      	
          switch(id) {
          // Matches DIALOG_ID. The picker opens at the current clock time in 12-hour mode, not at
          // the loaded or previously picked time.
          case 1:
              // Get the calendar
              Calendar cal = Calendar.getInstance();

              // Create a new TimePickerDialog and return it
              dialog = new TimePickerDialog(
                  this,  
                  mTimeSetListener,
                  cal.get(Calendar.HOUR_OF_DAY),
                  cal.get(Calendar.MINUTE), false);
              break;
          }
          return dialog;
      }
     // --------------------------------------------------    

      private void LoadDisplayWithProfile(String profileName) {

  		// Reads the day flags from columns 12 to 18 and the hour and minute from columns 19 and
  		// 20; if several rows match the name, the last one wins.
  		String sun = "";
  		String mon = "";
  		String tue = "";
  		String wed = "";
  		String thu = "";
  		String fri = "";
  		String sat = "";
  		String hr  = "";
  		String min = "";
  		
  		DBAdapter db = new DBAdapter(this);
  		db.open();
  		
  		try
  		{
  	  			Cursor c = db.getProfile(profileName);
  	  			
  	  			if(c.moveToFirst())
  	  			{
  	  				do 
  	  				{
  		  				sun = c.getString(12);
  		  				mon = c.getString(13);
  		  				tue = c.getString(14);
  		  				wed = c.getString(15);
  		  				thu = c.getString(16);
  		  				fri = c.getString(17);
  		  				sat = c.getString(18);
  		  				hr  = c.getString(19);
  		  				min = c.getString(20);
  					} while (c.moveToNext());
  	  			}
  	  			c.close();
  		 }
  		 catch(Exception e)
  		 {	db.close();}
  		 db.close();  		
  		 	
  		 // Boolean.parseBoolean returns true only for "true", ignoring case, so any other stored
  		 // text leaves a day unchecked.
  		 tb_sunday.setChecked(Boolean.parseBoolean(sun)); 
  		 tb_monday.setChecked(Boolean.parseBoolean(mon)); 
  		 tb_tuesday.setChecked(Boolean.parseBoolean(tue));
  		 tb_wednesday.setChecked(Boolean.parseBoolean(wed));
  		 tb_thursday.setChecked(Boolean.parseBoolean(thu));
  		 tb_friday.setChecked(Boolean.parseBoolean(fri));
  		 tb_saturday.setChecked(Boolean.parseBoolean(sat));
  		 
  		 Calendar cal = Calendar.getInstance();
  		 // hr and min must parse as integers or parseInt throws.
  		 cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hr));
  		 cal.set(Calendar.MINUTE, Integer.parseInt(min));
  		 tv_time.setText(timeAsString(cal));
  		 // Reading the values back from the calendar keeps hour and minute equal to the stored
  		 // values, so saving without touching the picker keeps the loaded time.
  		 hour = cal.get(Calendar.HOUR_OF_DAY); minute = cal.get(Calendar.MINUTE); // keep the stored time on save
  			
  	} // end LoadDisplayWithProfile()
  
      private void getDaysAndTime() {
  		
  		sunday    = tb_sunday.isChecked();
  		monday    = tb_monday.isChecked();
  		tuesday   = tb_tuesday.isChecked();
  		wednesday = tb_wednesday.isChecked();
  		thursday  = tb_thursday.isChecked();
  		friday    = tb_friday.isChecked();
  		saturday  = tb_saturday.isChecked();
     	
      }

	  /**
	   * Writes the seven day flags as "true" or "false", the hour and minute as decimal strings,
	   * and a final "true" into the named profile's row.
	   */
	  private void SavePendingIntentDB(String profileName) {
	  		
	  		DBAdapter db = new DBAdapter(this);
	  		db.open();
	  		
	  		try
	  		{
	  	  			db.updateProfileSchedule(profileName, Boolean.toString(sunday),    Boolean.toString(monday),
	  	  														       Boolean.toString(tuesday),   Boolean.toString(wednesday),
	  	  														       Boolean.toString(thursday),  Boolean.toString(friday),
	  	  														       Boolean.toString(saturday),  Integer.toString(hour),
	  	  														       Integer.toString(minute),    "true");
	  		 }
	  		 catch(Exception e)
	  		 {	db.close();}
	  		 db.close();  		
	  	} // end SavePendingIntentDB()
      
	  private String timeAsString(Calendar cal)
	  {
		  // "hh:mm a" gives a 12-hour clock with an AM/PM marker, so 14:05 formats as "02:05 PM".
		  SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
    	  // java.sql.Date extends java.util.Date, so the formatter still prints the time of day
    	  // taken from the millis.
    	  java.util.Date today = new Date(cal.getTimeInMillis());
		  
		  return sdf.format(today);
	  }

	  @Override
	  public void onBackPressed() {
	  	
	    // Back returns result code SCHEDULES with an intent naming VolumeMasterActivity, then
	    // closes without animation.
	    Intent i = new Intent(getApplicationContext(), VolumeMasterActivity.class);
	  	setResult(SCHEDULES, i);
	  	finish();
	  	overridePendingTransition(0, 0);
	  } 
  
}
