/*
 * Helpers shared by the vibrate screens and services. isServiceActive reads the system secure
 * settings and returns true only when accessibility is enabled and one of this app's two
 * notification services appears in the enabled list. parseVibrate turns a comma-separated string
 * of millisecond durations into the long array that Vibrator.vibrate takes.
 */
package com.fenlatec.rice.volume.master.vibrate;

import android.content.Context;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;

import com.fenlatec.rice.volume.master.Util;

public class NotificationServiceHelper {

	public static boolean isServiceActive(Context context) {
		boolean accessibilityEnabled=false;
		try {
			// When the setting is missing, the exception is logged and accessibilityEnabled stays
			// false, so the method returns false.
			accessibilityEnabled = Settings.Secure.getInt(context
					.getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED) == 1;
		} catch (SettingNotFoundException e) {
			Util.log("settings not found: " + e);
		}

		boolean found = false;
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == true) {
			// This setting is a colon-separated list of enabled services in package/class form.
			String settingValue = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
				splitter.setString(settingValue);
				while (splitter.hasNext()) {
					String accessabilityService = splitter.next();

					// Case is ignored, and either service class counts as a match.
					if (accessabilityService.equalsIgnoreCase("com.fenlatec.rice.volume.master/com.fenlatec.rice.volume.master.vibrate.NotificationAccessibilityService")
							|| accessabilityService.equalsIgnoreCase("com.fenlatec.rice.volume.master/com.fenlatec.rice.volume.master.vibrate.NotificationAccessibilityServicePreJB")) {
						found = true;
					}
				}
			}
		}
		return found;
	}

	public static long[] parseVibrate(String pattern) {
		long[] list = null;
		// Null or empty input returns null.
		if (pattern != null && pattern.length() >= 1) {

			String delims = "[,]";
			String[] results = pattern.split(delims);
			list = new long[results.length];
			int count = 0;

			for (String x : results) {
				// Each piece must be a plain integer: "0,200,100" gives {0, 200, 100}, but "0,
				// 200" or "0,,200" throws NumberFormatException to the caller.
				list[count] = Long.parseLong(x);
				count++;
			}

		}// end string length check
		return list;

	}// end parse vibrate
}
