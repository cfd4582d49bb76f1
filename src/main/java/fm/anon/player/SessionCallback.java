package fm.anon.player;

import android.media.session.MediaSession;
import android.os.Bundle;

/**
 * Media session buttons, driven through the service's own methods. Play goes through playMount,
 * which starts the service, so playback outlives the media browser clients that bound it.
 */
public class SessionCallback extends MediaSession.Callback {

    PlaybackService service;

    public SessionCallback(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void onPlay() {
        PlaybackService.playMount(service, MountList.current());
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        PlaybackService.playMount(service, mediaId);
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
