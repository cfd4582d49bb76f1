/*
 * An audio focus listener whose callback ignores every focus change.
 */
package fm.anon.player;

import android.media.AudioManager;

public class WrapperChangeAudio implements AudioManager.OnAudioFocusChangeListener{

    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
