/*
 * Dialog for one vibrate entry, opened by a long press in the list with the app name, package,
 * pattern and on/off text in the extras. Edit forwards those extras to VibrateSetup and closes.
 * Delete finds the entry's row from the current profile in preferences and the package name,
 * removes it if found, and closes. Cancel and Back just close.
 */
package com.fenlatec.rice.volume.master.vibrate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

public class VibrateDialogActivity extends Activity {

	Button btn_edit_dialog, btn_delete_dialog, btn_cancel_dialog;
	/**
	 * profile comes from preferences, not the intent; the other fields stay empty when no extras
	 * are sent.
	 */
	String profile = "", appName = "", packageName = "", pattern = "", onoff = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_layout);
		
		btn_edit_dialog = (Button) findViewById(R.id.btn_edit_dialog);
		btn_delete_dialog = (Button) findViewById(R.id.btn_delete_dialog);
		btn_cancel_dialog = (Button) findViewById(R.id.btn_cancel_dialog);

		LoadPreferences();
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			appName = extras.getString("appName");
			packageName = extras.getString("packageName");
			pattern = extras.getString("pattern");
			onoff = extras.getString("onoff");
		}
		
		btn_edit_dialog.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(), VibrateSetup.class);
				intent.putExtra("appName", appName);
				intent.putExtra("packageName", packageName);
				intent.putExtra("pattern", pattern);
				intent.putExtra("onoff", onoff);

				startActivity(intent);
				
				// Closing here keeps the dialog from staying behind VibrateSetup.
				finish();
				
			}
			
		});//end edit dialog btn listener
		
		btn_delete_dialog.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				// Looks up the row ID for this profile and package; null or empty means no entry,
				// and nothing is deleted.
				String id = db.vibrateSetupExists(profile, packageName);	

				if (id != null && id.length() > 0){
					db.deleteVibrateByID(id);
				}

				db.close();
				
				finish();
			}
			
		});//end delete dialog btn listener
		
		btn_cancel_dialog.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				finish();
				
			}
			
		});//end cancel dialog btn listener
		
		
	}//end onCreate method	
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void LoadPreferences(){

		SharedPreferences settings;
	    	settings = getSharedPreferences("key", Context.MODE_PRIVATE);
	    	profile = settings.getString(Util.VIBRATE_CURRENT_PROFILE, "");

	}//end loadPreferences
	

	
}//end class
