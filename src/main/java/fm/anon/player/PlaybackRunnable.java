/*
 * Runs the service's decode loop and, once it returns, tears playback down on the same thread.
 */
package fm.anon.player;

/**
 * The body of PlaybackService's decode thread.
 */
public class PlaybackRunnable implements Runnable {

    PlaybackService service;

    public PlaybackRunnable(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.decodeLoop();
        service.teardownPlayback();
    }
}
