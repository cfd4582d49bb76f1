/*
 * Requests lasting audio focus for the music stream with one shared listener, then registers the
 * given component to receive media button events.
 */
package fm.anon.player;

import android.content.ComponentName;
import android.media.AudioManager;

public class API8Wrapper {
	static WrapperChangeAudio myListener = new WrapperChangeAudio();
	static void getFocus(AudioManager myAudioManager,ComponentName myEventReceiver){
	     myAudioManager.requestAudioFocus(myListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); 
	     myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);

	}

}
