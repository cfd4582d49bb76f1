package fm.anon.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.media.browse.MediaBrowser;
import android.service.media.MediaBrowserService;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.session.PlaybackState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackServiceTest.ShortTrack.class)
public class PlaybackServiceTest {
    /** Robolectric's track drops short[] writes; hand them to its audio data listeners as bytes. */
    @Implements(AudioTrack.class)
    public static class ShortTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(data, off, n);
            return native_write_byte(b.array(), 0, 2 * n, format, blocking) / 2;
        }
    }

    ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
    PlaybackService service = controller.get();

    void send(String action) {
        controller.withIntent(new Intent(action)).startCommand(0, 1);
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    @After
    public void stopPlayback() throws Exception {
        PlaybackService.playing = false;
        if (PlaybackService.playbackThread != null) PlaybackService.playbackThread.join(3000);
        Stub.waitFor(() -> true, 100);
        controller.destroy();
    }

    @Test
    public void browserClientGetsRootAndMounts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        MediaBrowser[] browser = new MediaBrowser[1];
        browser[0] = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) { items.addAll(children); }
                });
            }
        }, null);
        browser[0].connect();
        assertTrue(Stub.waitFor(() -> items.size() > 0, 2000));
        assertEquals("root", browser[0].getRoot());
        assertEquals(34, items.size());
        MediaBrowser.MediaItem last = items.get(33);
        assertEquals("meditation.aac", last.getMediaId());
        assertEquals("Часы бомжвей", last.getDescription().getTitle());
        assertEquals("Живой поток, 12 килобит", last.getDescription().getDescription());
        assertTrue(last.isPlayable());
        browser[0].disconnect();
    }

    @Test
    public void playsThroughDecodeLoopAndStops() throws Exception {
        AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        controller.withIntent(new Intent(PlaybackService.ACTION_PLAY).putExtra("mount", "radio-low")).startCommand(0, 1);
        assertEquals("Подключаюсь...", notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Stub.waitFor(() -> bytes.get() > 0 && "Сейчас в эфире".equals(PlaybackService.title), 5000));
        assertEquals("radio-low", PlaybackService.currentMount);
        System.err.println("SUB " + PlaybackService.subtitle + " / " + notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        send(PlaybackService.ACTION_STOP);
        PlaybackService.playbackThread.join(3000);
        Stub.waitFor(() -> true, 100);
        assertFalse(PlaybackService.playbackThread.isAlive());
        assertNull(service.audioTrack);
        assertEquals("Radio Anonymous", notification().extras.getString(Notification.EXTRA_TITLE));
    }
}
