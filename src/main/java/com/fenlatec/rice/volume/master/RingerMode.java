/*
 * Shows a list dialog with no layout behind it. Picking an item sets that ringer mode through
 * AudioManager and sends VolumeManager's change broadcast. Any dismissal, whether by a pick or by
 * back, finishes the activity.
 */
package com.fenlatec.rice.volume.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Lets the user set the ringer mode (silent, vibrate, normal), then closes.
 */
public class RingerMode extends Activity
{
	/* In the order of R.array.main_ringer_modes */
	private static final int[] MODES = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.main_ringer_mode)
			.setItems(R.array.main_ringer_modes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setRingerMode(MODES[which]);
					// Sent after the mode change so listeners read the new state.
					VolumeManager.sendChangedSomethingIntent(getApplicationContext());
				}
			}).create();
		// A list dialog dismisses itself when an item is picked, so this one listener covers both
		// picking and backing out.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				finish();
			}
		});
		dialog.show();
	}
}
