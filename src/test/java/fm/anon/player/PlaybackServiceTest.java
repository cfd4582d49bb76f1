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
    void deliver() { for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) controller.withIntent(i).startCommand(0, 1); }
    boolean ended() throws Exception { PlaybackService.playbackThread.join(3000); return Stub.waitFor(() -> !PlaybackService.playbackThread.isAlive(), 500); }
    String shown(String key) { return "" + shadowOf(service).getLastForegroundNotification().extras.getCharSequence(key); }
    String actions() {
        String s = "";
        for (Notification.Action a : shadowOf(service).getLastForegroundNotification().actions) s += a.title + " ";
        return s.trim();
    }
    void press(int action) throws Exception { shadowOf(service).getLastForegroundNotification().actions[action].actionIntent.send(); deliver(); }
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
        press(2); // Next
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

        press(1); // Stop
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

    @Test
    public void staticCallsStartAndStopPlayback() throws Exception {
        PlaybackService.playMount(app, "radio-low");
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(PlaybackService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());
        deliver();
        assertTrue(PlaybackService.playing);
        assertEquals("radio-low", PlaybackService.currentMount);
        assertTrue(audio());
        PlaybackService.togglePlayback(app);
        assertTrue(ended());
        PlaybackService.togglePlayback(app);
        deliver();
        assertEquals("radio", PlaybackService.currentMount);
        assertTrue(PlaybackService.playing);
        PlaybackService.requestStop(app);
        assertTrue(ended());
    }

    @Test
    public void sessionAndMediaButtonsDriveService() throws Exception {
        MediaSession.Callback session = service.sessionCallback;
        session.onPlayFromMediaId("meditation.mp3", null);
        assertEquals("meditation.mp3", PlaybackService.currentMount);
        session.onSkipToNext();
        assertEquals("radio-low", PlaybackService.currentMount);
        session.onRewind();
        assertEquals("radio", PlaybackService.currentMount);
        session.onPause();
        assertTrue(ended());
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        session.onMediaButtonEvent(button);
        assertTrue(PlaybackService.playing);
        session.onMediaButtonEvent(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertTrue(ended());
    }

    @Test
    public void audioFocusAndCallsControlPlayback() throws Exception {
        play("radio");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.audioManager).getLastAudioFocusRequest().listener;
        assertSame(service, focus);
        prefs.edit().putBoolean("ignoreFocus", true).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(PlaybackService.playing);
        prefs.edit().putBoolean("ignoreFocus", false).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(ended());
        play("radio");
        shadowOf(service.telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(ended());
    }

    @Test
    public void speaksNewTagsWithUseTts() throws Exception {
        prefs.edit().putBoolean("use_tts", true).commit();
        play("radio.aac");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(audio());
        send(PlaybackService.ACTION_NEXT); // radio-low: its first title differs from the AAC one
        assertTrue(Stub.waitFor(() -> shadowOf(tts).getSpokenTextList().contains("Stub Band First Song"), 4000));
        send(PlaybackService.ACTION_STOP);
        assertTrue(ended());
        send(PlaybackService.ACTION_PREV);
        play("radio");
        assertNotSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void shutdownAfterPlaybackStopsService() throws Exception {
        prefs.edit().putBoolean("shutdown_after_playback", true).commit();
        play("radio");
        send(PlaybackService.ACTION_STOP);
        assertTrue(ended());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void widgetShowsStateAndSendsActions() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        android.view.View view = widgets.getViewFor(widgets.createWidget(Widget.class, R.layout.widget));
        try {
            assertEquals("Radio Anonymous", ((android.widget.TextView) view.findViewById(R.id.title)).getText().toString());
            view.findViewById(R.id.next).performClick();
            deliver();
            Stub.waitFor(() -> false, 100);
            assertEquals("Низкое качество", ((android.widget.TextView) view.findViewById(R.id.subtitle)).getText().toString());
            assertEquals(android.view.View.GONE, view.findViewById(R.id.stop).getVisibility());
            view.findViewById(R.id.play).performClick();
            deliver();
            Stub.waitFor(() -> false, 100);
            assertEquals(android.view.View.GONE, view.findViewById(R.id.play).getVisibility());
            assertEquals("Подключаюсь...", ((android.widget.TextView) view.findViewById(R.id.title)).getText().toString());
            view.findViewById(R.id.stop).performClick();
            deliver();
            assertTrue(ended());
            view.findViewById(R.id.prev).performClick();
            deliver();
            Stub.waitFor(() -> false, 100);
            assertEquals("Основной поток", ((android.widget.TextView) view.findViewById(R.id.subtitle)).getText().toString());
            assertEquals(android.view.View.VISIBLE, view.findViewById(R.id.play).getVisibility());
        } finally {
            Widget.widgetActive = false;
        }
    }

    @Test
    public void tileStartsAndStopsPlayback() throws Exception {
        TilePlayService tileService = Robolectric.buildService(TilePlayService.class).create().get();
        android.service.quicksettings.Tile tile = tileService.getQsTile();
        tileService.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getState());
        tileService.onClick();
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getState());
        deliver();
        assertEquals("radio", PlaybackService.currentMount);
        assertTrue(PlaybackService.playing);
        tileService.onClick();
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getState());
        assertTrue(ended());
    }
}
