/*
 * Acts as a launcher shortcut that lets the user pick any saved profile and load it. When the
 * launcher asks for a shortcut, setupShortcut returns a shortcut intent that points back at this
 * same activity. When that shortcut is tapped, the phone vibrates and LoadProfileFromOther is
 * started for a result. onActivityResult then loads the returned profile through VolumeManager and
 * closes the activity.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class AllProfilesShortcuts extends Activity {

	/**
	 * Request code passed to startActivityForResult; onActivityResult compares the returned result
	 * code, not the request code, against this same value.
	 */
	static int PROFILE_OTHER = 541;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		// ACTION_CREATE_SHORTCUT means the launcher wants a shortcut definition; any other action
		// means a created shortcut was tapped.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
		} else {
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));

			Intent i = new Intent(this, LoadProfileFromOther.class);
			i.putExtra("callingFromWidget", "widget");
			i.putExtra("fromShortcut", true);
			startActivityForResult(i, PROFILE_OTHER);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setupShortcut() {
		// When Util.hasExpired is true, the activity finishes before setResult, so the launcher
		// receives no shortcut.
		if (Util.hasExpired(getApplicationContext())) {
			finish();
			return;
		}

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.audio_shortcut);

		Intent launchIntent = new Intent();
		// No action is set on the launch intent, so a tap on the shortcut takes the else branch of
		// onCreate.
		launchIntent.setClassName(this, getClass().getName());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.common_profiles));
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A profile is loaded only when the returned result code equals PROFILE_OTHER; every other
		// outcome just closes.
		if (resultCode == PROFILE_OTHER) {
			String profile = data.getStringExtra("profile");
			VolumeManager vm = new VolumeManager(getApplicationContext());
			vm.loadProfile(profile, "AllProfilesShortcuts");
		}
		// finish runs on every path, so this activity never stays on screen after the picker
		// returns.
		finish();
	}
}
