/*
 * Shows edit, delete and cancel buttons for one exception entry, which arrives as the parcelable
 * extra "obj". Edit passes the same object on to CreateExceptions and closes. Delete removes the
 * row by its _id through DBAdapter and closes. Cancel only closes.
 */
package com.fenlatec.rice.volume.master.exceptions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenlatec.rice.volume.master.DBAdapter;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;

public class ExceptionsDialogActivity extends Activity{
	
	Button btn_edit_dialog, btn_delete_dialog, btn_cancel_dialog;
	ExceptionsObject eo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_layout);
		
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			try {
				// If unparcelling fails, the error is logged and eo stays null.
				eo = (ExceptionsObject) getIntent().getExtras().getParcelable("obj");
			} catch(Exception e) {
				Util.log("error updatedeletedialog " + e);
			}
		}
		
		btn_edit_dialog = (Button) findViewById(R.id.btn_edit_dialog);
		btn_delete_dialog = (Button) findViewById(R.id.btn_delete_dialog);
		btn_cancel_dialog = (Button) findViewById(R.id.btn_cancel_dialog);
		
		btn_edit_dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//edit item
				Intent i = new Intent(getApplicationContext(), CreateExceptions.class);
				// With no history, leaving the edit screen does not return to it through Back.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				Bundle extras = new Bundle();
				extras.putParcelable("obj", eo);
				i.putExtras(extras);
				startActivity(i);
				finish();
			}				
		});
		
		btn_delete_dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//delete item
				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				try {
					// The null check means a failed unparcel deletes nothing and the dialog just
					// closes.
					if(eo != null) db.deleteNewExceptions(eo._id);
				} catch (Exception e) {
					db.close();
				}
				db.close();
				finish();
			}				
		});
			
		btn_cancel_dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}				
		});
	}
	
}
