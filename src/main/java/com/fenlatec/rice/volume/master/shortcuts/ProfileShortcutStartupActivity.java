/*
 * Loads the profile named by the "profileName" extra as soon as it starts, then finishes without
 * showing a screen of its own. Only when VolumeManager reports that the profile exists does it
 * vibrate and show a success toast.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;

import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.VolumeManager;

public class ProfileShortcutStartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If the Bundle has no "profileName" entry, get returns null and toString throws.
			String profile = extras.get("profileName").toString();

			VolumeManager vm = new VolumeManager(getApplicationContext());
			// The load is requested before the existence check, which only gates the vibration and
			// the toast.
			vm.loadProfile(profile, "ProfilesShortcuts");
			if (vm.DoesProfileExist(profile)) {
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(getResources().getInteger(R.integer.vibrate_shortcut));

				@SuppressWarnings("unused")
				CustomToast toast = new CustomToast(profile + " "
						+ getString(R.string.common_load_successful), this, getLayoutInflater(),
						Color.GRAY, false);
			}
		}
		finish();
	}
}
