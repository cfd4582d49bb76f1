package fm.anon.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.*;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackServiceTest.ShortTrack.class, PlaybackServiceTest.Session.class})
public class PlaybackServiceTest {
    /** Robolectric's track drops short[] writes: hand them to its audio data listeners as bytes. */
    @Implements(AudioTrack.class)
    public static class ShortTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(data, off, n);
            return native_write_byte(b.array(), 0, 2 * n, format, blocking) / 2;
        }
    }

    /** Keeps the metadata the session publishes. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        static volatile MediaMetadata metadata;
        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }
    }

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
    PlaybackService service = controller.get();
    AtomicInteger samples = new AtomicInteger();
    ShadowAudioTrack.OnAudioDataWrittenListener counter = (t, data, f) -> samples.addAndGet(data.length / 2);
    { ShadowAudioTrack.addAudioDataListener(counter); }

    void send(String action) { controller.withIntent(new Intent(action)).startCommand(0, 1); }
    void play(String mount) { controller.withIntent(new Intent(PlaybackService.ACTION_PLAY).putExtra("mount", mount)).startCommand(0, 1); }
    boolean audio() throws Exception { int n = samples.get() + 100000; return Stub.waitFor(() -> samples.get() > n, 4000); }
    boolean ended() throws Exception { PlaybackService.playbackThread.join(3000); return Stub.waitFor(() -> !PlaybackService.playbackThread.isAlive(), 500); }
    String shown(String key) { return "" + shadowOf(service).getLastForegroundNotification().extras.getCharSequence(key); }
    String actions() {
        String s = "";
        for (Notification.Action a : shadowOf(service).getLastForegroundNotification().actions) s += a.title + " ";
        return s.trim();
    }
    PlaybackState state() { return ReflectionHelpers.getField(service.mediaSession, "mPlaybackState"); }

    @After
    public void stopPlayback() throws Exception {
        PlaybackService.playing = false;
        if (PlaybackService.playbackThread != null) ended();
        ShadowAudioTrack.removeAudioDataListener(counter);
        prefs.edit().clear().commit();
        controller.destroy();
    }

    @Test
    public void browserClientGetsRootAndMounts() throws Exception {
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
    public void intentsPlayThroughDecodeLoopWithNotificationAndStop() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PlaybackService.ACTION_STARTED);
        filter.addAction(PlaybackService.ACTION_STOPPED);
        filter.addAction(PlaybackService.ACTION_UPDATED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { broadcasts.add(i.getAction()); }
        }, filter);
        assertEquals("Radio Anonymous Основной поток Prev Play Next", shown(Notification.EXTRA_TITLE) + " " + shown(Notification.EXTRA_TEXT) + " " + actions());
        send(PlaybackService.ACTION_NEXT);
        assertEquals("Низкое качество", shown(Notification.EXTRA_TEXT));
        assertFalse(PlaybackService.playing);

        play("radio.aac");
        assertEquals("Подключаюсь... Stop Stop Stop", shown(Notification.EXTRA_TITLE) + " " + actions());
        assertEquals(PlaybackState.STATE_CONNECTING, state().getState());
        assertTrue(audio());
        send(PlaybackService.ACTION_PREV); // back to "radio", whose first title differs from the AAC one
        assertEquals("radio", PlaybackService.currentMount);
        assertTrue(Stub.waitFor(() -> "Stub Band - First Song".equals(PlaybackService.subtitle), 4000));
        assertEquals("Сейчас в эфире Stub Band - First Song Prev Stop Next", shown(Notification.EXTRA_TITLE) + " " + shown(Notification.EXTRA_TEXT) + " " + actions());
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        assertEquals("Stub Band - First Song", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertTrue(audio());

        send(PlaybackService.ACTION_STOP);
        assertTrue(ended());
        assertNull(service.audioTrack);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertSame(service, shadowOf(service.audioManager).getLastAbandonedAudioFocusListener());
        assertEquals(0, (int) ReflectionHelpers.getField(shadowOf(service.telephonyManager), "lastEventFlags"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals("Radio Anonymous Основной поток Prev Play Next", shown(Notification.EXTRA_TITLE) + " " + shown(Notification.EXTRA_TEXT) + " " + actions());
        assertEquals(PlaybackState.STATE_NONE, state().getState());
        Stub.waitFor(() -> false, 100);
        assertTrue(broadcasts.contains(PlaybackService.ACTION_STARTED) && broadcasts.contains(PlaybackService.ACTION_UPDATED));
        assertEquals(PlaybackService.ACTION_STOPPED, broadcasts.get(broadcasts.size() - 2));
    }
}
