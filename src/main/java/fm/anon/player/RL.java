/*
 * Publishes a play/pause control, a playing state, a title and artwork to the system's remote
 * controls through the platform RemoteControlClient, and sends media-button presses to a given
 * receiver component. The static initializer makes class loading fail where RemoteControlClient is
 * missing, so calling the empty isAvailable works as a probe that throws on such platforms. Each
 * update replaces any earlier client with a fresh one. unregister drops the media-button receiver
 * and the last client.
 */
package fm.anon.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

public class RL {

    private RemoteControlClient myRemoteControlClient;

    // class loading fails where RemoteControlClient is not available
    static {
        try {
            Class.forName("android.media.RemoteControlClient");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty on purpose: calling it forces the class to load, which runs the static check above.
     */
    public static void isAvailable() {
        // dummy
    }

    @SuppressLint("NewApi")
    void update(Context ctx, AudioManager myAudioManager, ComponentName myEventReceiver, String currentTag, Bitmap splashBitmap)
    {
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(myEventReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(ctx, 0, mediaButtonIntent, 0);

        // Each call builds and registers a new client in place of the previous one.
        if (myRemoteControlClient != null)
            myAudioManager.unregisterRemoteControlClient(myRemoteControlClient);
        myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        myRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
        myAudioManager.registerRemoteControlClient(myRemoteControlClient);
        // The state is always reported as playing, whatever the player is actually doing.
        myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        myRemoteControlClient.editMetadata(true)
            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, splashBitmap)
            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTag)
            .apply();
    }

    void unregister(AudioManager myAudioManager, ComponentName myEventReceiver)
    {
        // The receiver is unregistered even if update never ran. The client field keeps its
        // reference after removal, so a later update unregisters it once more before replacing it.
        myAudioManager.unregisterMediaButtonEventReceiver(myEventReceiver);
        if (myRemoteControlClient != null)
            myAudioManager.unregisterRemoteControlClient(myRemoteControlClient);
    }
}
