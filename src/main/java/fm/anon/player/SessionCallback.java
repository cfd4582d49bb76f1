package fm.anon.player;

import android.media.session.MediaSession;
import android.os.Bundle;

/**
 * Media session buttons, driven through the service's own methods.
 */
public class SessionCallback extends MediaSession.Callback {

    PlaybackService service;

    public SessionCallback(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onPlay() {
        service.startPlayback(MountList.current());
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        service.startPlayback(mediaId);
    }

    @Override
    public void onStop() {
        service.stopPlaying();
    }

    @Override
    public void onPause() {
        service.stopPlaying();
    }

    @Override
    public void onSkipToNext() {
        service.skipNext();
    }

    @Override
    public void onFastForward() {
        service.skipNext();
    }

    @Override
    public void onSkipToPrevious() {
        service.skipPrev();
    }

    @Override
    public void onRewind() {
        service.skipPrev();
    }
}
