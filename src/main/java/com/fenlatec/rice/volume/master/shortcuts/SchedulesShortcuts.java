/*
 * Provides a launcher shortcut that opens the Schedules screen. The create-shortcut action gets
 * back an intent aimed at this class, labelled from common_schedules. Launching that shortcut
 * vibrates, starts Schedules and finishes.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.schedules.Schedules;

public class SchedulesShortcuts extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
		} else {
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));

			Intent i = new Intent(this, Schedules.class);
			startActivity(i);
			finish();
		}
	}

	private void setupShortcut() {
		// Expiry ends the activity before setResult, leaving the launcher without a shortcut.
		if (Util.hasExpired(getApplicationContext())) {
			finish();
			return;
		}

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.audio_shortcut);

		Intent launchIntent = new Intent();
		// Because no action is set, a tap on the shortcut re-enters onCreate in the branch that
		// opens Schedules.
		launchIntent.setClassName(this, getClass().getName());

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.common_schedules));
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

}
