/*
 * Switches the notification stream to a custom volume while a call rings and puts the old values
 * back once the call ends. Each broadcast reads the option once, then registers a new call-state
 * listener that captures it. On ringing, the current ringer mode and notification volume are saved
 * to the "key" preferences before the custom volume is applied; on idle they are read back and
 * reapplied. The static Util.CUSTOM_SERVICE_ISACTIVE flag, shared by all listeners, pairs each
 * save with one restore so a second ringing event cannot overwrite the saved values.
 */
package com.fenlatec.rice.volume.master.custom.ringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fenlatec.rice.volume.master.Util;
import com.fenlatec.rice.volume.master.VolumeManager;

public class CustomRingerReceiver extends BroadcastReceiver {

    boolean cbPref = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read once per broadcast, so changing the option later does not affect a listener already
        // registered.
        cbPref = CustomRinger.useCustomRinger(context);
        final PhoneStateListener psl = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (cbPref && !Util.CUSTOM_SERVICE_ISACTIVE) {
                            Util.log("customRingerReceiver ringing");

                            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            int ringerMode = am.getRingerMode();
                            // Saved before any change so the idle branch can restore them; these
                            // keys match the two loaders below.
                            Util.SavePreference(context, "customRingerModeKey", ringerMode);
                            int currentVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                            Util.SavePreference(context, "customRingerTempVolume", currentVolume);

                            int volume = VolumeManager.GetCustomRingerVolume(context);
                            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            if (volume == 0 && ringerMode != AudioManager.RINGER_MODE_NORMAL)
                                am.setRingerMode(ringerMode);

                            Util.log("Saved: r." + ringerMode + " c." + currentVolume + " s." + volume);
                            Util.CUSTOM_SERVICE_ISACTIVE = true;
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        // The call is over, so this broadcast's listener stops listening.
                        tm.listen(this, PhoneStateListener.LISTEN_NONE);
                        // The flag check means a restore happens only after some listener's
                        // ringing branch has saved values, so an idle state with nothing saved
                        // leaves audio settings alone.
                        if (cbPref && Util.CUSTOM_SERVICE_ISACTIVE) {
                            Util.CUSTOM_SERVICE_ISACTIVE = false;
                            Util.log("customRingerReceiver idle");

                            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            int volume = LoadCurrentVolumePreferences(context);
                            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
                            int ringerMode = LoadCurrentRingerModePreferences(context);
                            am.setRingerMode(ringerMode);

                            Util.log("Loaded: r." + ringerMode + " c." + volume);
                        }
                        break;
                }
            }
        };
        tm.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Both loaders fall back to 0 when nothing is stored; for the ringer mode, 0 is
     * AudioManager.RINGER_MODE_SILENT.
     */
    public int LoadCurrentVolumePreferences(Context context) {
        return context.getSharedPreferences("key", Context.MODE_PRIVATE).getInt("customRingerTempVolume", 0);
    }

    public int LoadCurrentRingerModePreferences(Context context) {
        return context.getSharedPreferences("key", Context.MODE_PRIVATE).getInt("customRingerModeKey", 0);
    }
}
