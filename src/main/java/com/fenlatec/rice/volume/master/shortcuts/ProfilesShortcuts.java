/*
 * Creates and serves one launcher shortcut per profile. Creation runs through a picker: onCreate
 * starts LoadProfileFromOther for a result, onActivityResult receives the chosen name, and
 * setupShortcut builds a shortcut that relaunches this class with that name in "profileName". A
 * launch of such a shortcut takes the other branch of onCreate. That branch loads the named
 * profile and, when it exists, confirms it with a vibration and a toast.
 */
package com.fenlatec.rice.volume.master.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;

import com.fenlatec.rice.volume.master.CustomToast;
import com.fenlatec.rice.volume.master.LoadProfileFromOther;
import com.fenlatec.rice.volume.master.R;
import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class ProfilesShortcuts extends Activity {

	/**
	 * Request code for the profile picker; onActivityResult does not read it back.
	 */
	static int PROFILE_OTHER = 541;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			// The expiry check happens only later, in setupShortcut, after a profile has been
			// picked.
			Intent i = new Intent(getApplicationContext(), LoadProfileFromOther.class);
			startActivityForResult(i, PROFILE_OTHER);
		} else {
			Bundle extras = intent.getExtras();
			// With no extras at all, nothing is loaded and the activity just closes.
			if (extras != null) {
				String profile = extras.get("profileName").toString();

				VolumeManager vm = new VolumeManager(getApplicationContext());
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

	private void setupShortcut(String profile) {
		if (Util.hasExpired(getApplicationContext())) {
			finish();
			return;
		}

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.audio_shortcut);

		Intent launchIntent = new Intent();
		launchIntent.setClassName(this, getClass().getName());
		// The profile name is both the shortcut label and the extra read back in onCreate; for
		// example, picking "Work" yields a shortcut titled "Work" that loads "Work".
		launchIntent.putExtra("profileName", profile);

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, profile);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked. Only RESULT_OK with a non-empty "profile" extra leads to a
		// shortcut; anything else (the picker dismissed) closes this screen without one.
		if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(data.getStringExtra("profile"))) {
			String profile = data.getStringExtra("profile");
			setupShortcut(profile);
		} else {
			finish();
		}
	}
}
