/*
 * Handles media-button broadcasts and acts only on key-down events. It maps the play key, the
 * pause, stop and close keys, and the play-pause key onto the static play flag and play action of
 * Home, and logs each step.
 */
package fm.anon.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class Receiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.e("RECEIVER","on receive");
    	
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
        {
    		Log.e("RECEIVER","on MEDIA");
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only key-down acts, so the key-up that ends the same press does not toggle playback
            // a second time.
            if (event.getAction()!=KeyEvent.ACTION_DOWN)
        		Log.e("RECEIVER","is not DOWN");
            else
            switch (event.getKeyCode()) 
            {
                case KeyEvent.KEYCODE_MEDIA_PLAY:        
                		Log.e("RECEIVER","on PLAY"); 
                		Home.doPlay(null); break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE: 
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_CLOSE: 
                	Log.e("RECEIVER","on CLOSE/PAUSE/STOP");
                		// These keys only clear the flag and call nothing, unlike play, which goes
                		// through Home.doPlay.
                		Home.statePlay=false; break;

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
                		Log.e("RECEIVER","on PLAYPAUSE"); 
                		// Toggles: when the flag is set it is cleared, otherwise playback starts
                		// through the same call as the play key.
                		if (Home.statePlay) Home.statePlay=false; else Home.doPlay(null); break;

                default: {}
            }
        }

    }
}
