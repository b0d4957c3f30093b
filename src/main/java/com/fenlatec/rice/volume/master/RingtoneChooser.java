/*
 * Starts the system ringtone picker with the current default ringtone preselected. When the picker
 * returns RESULT_OK, the picked URI becomes the default ringtone. The activity finishes in every
 * case.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the system ringtone picker and makes the picked sound the default ringtone.
 */
public class RingtoneChooser extends Activity
{
	static final int PICK_RINGTONE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
		// Launched straight from onCreate; this activity has no view of its own.
		startActivityForResult(i, PICK_RINGTONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_RINGTONE && resultCode == RESULT_OK)
		{
			// Any picked URI, null included, is written as the new default without a check.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
		}
		// Also reached on cancel, so the activity never stays open after the picker closes.
		finish();
	}
}
