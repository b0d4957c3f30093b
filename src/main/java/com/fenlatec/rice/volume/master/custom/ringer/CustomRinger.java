/*
 * Reports whether the custom ringer option applies: each call re-reads the "cbCustomRinger" flag
 * from the private "key" preferences, and below Util.ICS the answer is false regardless.
 */
package com.fenlatec.rice.volume.master.custom.ringer;

import android.content.Context;

import com.fenlatec.rice.volume.master.Util;

public class CustomRinger {

    static boolean cbCustomRinger = false;

    public static boolean useCustomRinger(Context context) {
        LoadPreferences(context);
        if (Util.getSDKVersion() >= Util.ICS) {
            return cbCustomRinger;
        }
        else {
            return false;
        }
    }

    private static void LoadPreferences(Context context) {
        cbCustomRinger = context.getSharedPreferences("key", Context.MODE_PRIVATE).getBoolean("cbCustomRinger", false);
    }
}
