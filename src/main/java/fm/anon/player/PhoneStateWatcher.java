/*
 * Calls stopPlaying on the given service whenever the call state becomes ringing or off hook; the
 * idle state leaves playback untouched.
 */
package fm.anon.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is active.
 */
public class PhoneStateWatcher extends PhoneStateListener {

    PlaybackService service;

    public PhoneStateWatcher(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
            service.stopPlaying();
        }
    }
}
