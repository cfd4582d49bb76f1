/*
 * Drives PlaybackService end to end under Robolectric, starting, switching and stopping playback
 * through intents, the static helpers, the MediaSession callback, a MediaBrowser client, the
 * widget and the quick-settings tile. The tests check the notification, the session state, the
 * broadcasts and the release of system resources. A shadow AudioTrack forwards short writes to
 * Robolectric's audio data listeners so a counter can tell that decoded audio is flowing, and a
 * shadow MediaSession keeps the last metadata. Intents sent with startService are only recorded,
 * so deliver replays them to the service. After each test the static flags are cleared, the
 * playback thread is awaited and the prefs are wiped.
 */
package fm.anon.player;

import static fm.anon.player.PlaybackService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.media.*;
import android.media.browse.MediaBrowser;
import android.media.session.*;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.service.quicksettings.Tile;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;

import java.nio.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackServiceTest.ShortTrack.class, PlaybackServiceTest.Session.class})
public class PlaybackServiceTest {
    /** Robolectric's track drops short[] writes: hand them to its audio data listeners. */
    @Implements(AudioTrack.class)
    public static class ShortTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            // Each short becomes two little-endian bytes, so n samples go out as 2n bytes and the
            // byte write's result is halved back into a sample count; 512 shorts, for example, are
            // written as 1024 bytes and reported as 512.
            ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(data, off, n);
            return native_write_byte(b.array(), 0, 2 * n, format, blocking) / 2;
        }
    }

    /** Keeps the metadata the session publishes. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Volatile so that a value set on another thread is visible to the test thread that reads
         * it.
         */
        static volatile MediaMetadata metadata;
        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }
    }

    // JUnit builds a new instance for each test, so these initialisers give every test a newly
    // created service and its own sample counter.
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
    PlaybackService service = controller.get();
    AtomicInteger samples = new AtomicInteger();
    // The listener receives bytes, so dividing by two counts 16-bit samples.
    ShadowAudioTrack.OnAudioDataWrittenListener counter = (t, data, f) -> samples.addAndGet(data.length / 2);
    { ShadowAudioTrack.addAudioDataListener(counter); }

    void send(String action) { controller.withIntent(new Intent(action)).startCommand(0, 1); }
    void play(String mount) { controller.withIntent(new Intent(ACTION_PLAY).putExtra("mount", mount)).startCommand(0, 1); }
    // Succeeds once more than 100000 further samples arrive within four seconds of the call, which
    // shows the decode loop is producing sound and has not merely started.
    boolean audio() throws Exception { int n = samples.get() + 100000; return Stub.waitFor(() -> samples.get() > n, 4000); }
    /** Hands what was sent with startService to the service, as Android does. */
    void deliver() { for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) controller.withIntent(i).startCommand(0, 1); }
    // Gives the static playback thread three seconds to finish, then accepts its end within
    // another half second; the thread must already be non-null.
    boolean ended() throws Exception { playbackThread.join(3000); return Stub.waitFor(() -> !playbackThread.isAlive(), 500); }
    Notification shown() { return shadowOf(service).getLastForegroundNotification(); }
    // Joins the title, the text and each action's title with spaces, so a whole notification can
    // be checked in one comparison; the idle form, for example, ends with "Prev Play Next".
    String notification() {
        String s = shown().extras.getCharSequence(Notification.EXTRA_TITLE) + " " + shown().extras.getCharSequence(Notification.EXTRA_TEXT);
        for (Notification.Action a : shown().actions) s += " " + a.title;
        return s;
    }
    // Fires the PendingIntent at that index, which is 0 for Prev, 1 for Play or Stop and 2 for
    // Next in the order the notification lists them, then delivers whatever it started.
    void press(int action) throws Exception { shown().actions[action].actionIntent.send(); deliver(); }
    // The session's current state is read through reflection from its private mPlaybackState
    // field.
    int state() { return ((PlaybackState) ReflectionHelpers.getField(service.mediaSession, "mPlaybackState")).getState(); }

    @After
    public void stopPlayback() throws Exception {
        // playing is cleared before waiting on the thread. The listener is removed because
        // addAudioDataListener is static and would otherwise count audio in later tests.
        playing = Widget.widgetActive = false;
        if (playbackThread != null) ended();
        ShadowAudioTrack.removeAudioDataListener(counter);
        prefs.edit().clear().commit();
        controller.destroy();
    }

    // Registers this service's own binder for the MediaBrowserService bind intent, so a real
    // MediaBrowser connects to this instance.
    MediaBrowser client(MediaBrowser.ConnectionCallback callback) {
        ComponentName name = new ComponentName(app, PlaybackService.class);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        return new MediaBrowser(app, name, callback, null);
    }

    @Test
    public void browserClientGetsRootAndMounts() throws Exception {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        MediaBrowser[] client = new MediaBrowser[1];
        client[0] = client(new MediaBrowser.ConnectionCallback() {
            @Override public void onConnected() {
                // Subscribing to the root id inside onConnected delivers the children, and items
                // keeps collecting until all 34 mounts have arrived.
                client[0].subscribe(client[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> list) { items.addAll(list); }
                });
            }
        });
        client[0].connect();
        assertTrue(Stub.waitFor(() -> items.size() == 34, 2000));
        MediaBrowser.MediaItem last = items.get(33);
        assertTrue(last.isPlayable());
        assertEquals("root meditation.aac Часы бомжвей Живой поток, 12 килобит", client[0].getRoot() + " " + last.getMediaId() + " " + last.getDescription().getTitle() + " " + last.getDescription().getDescription());
        client[0].disconnect();
    }

    @Test
    public void intentsPlayThroughDecodeLoopWithNotificationAndStop() throws Exception {
        // Before any playback the notification offers Play between Prev and Next, and pressing
        // Next changes the mount without starting it.
        assertEquals("Radio Anonymous Основной поток Prev Play Next", notification());
        press(2); // Next
        assertEquals("Radio Anonymous Низкое качество Prev Play Next", notification());

        play("radio.aac");
        // While the stream is connecting, all three action slots become Stop.
        assertEquals("Подключаюсь... Connecting... Stop Stop Stop", notification());
        assertTrue(audio());
        send(ACTION_PREV); // back to "radio", whose first title differs from the AAC one
        assertEquals("radio", currentMount);
        // Tags arrive from the stream after a delay, so the now-playing text is polled for up to
        // four seconds. The session must then report STATE_PLAYING and publish the same title as
        // metadata.
        assertTrue(Stub.waitFor(() -> "Сейчас в эфире Stub Band - First Song Prev Stop Next".equals(notification()), 4000));
        assertEquals(PlaybackState.STATE_PLAYING, state());
        assertEquals("Stub Band - First Song", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));

        // Stopping must release everything playback acquired: the AudioTrack reference, the wake
        // lock, the Wi-Fi locks, audio focus (abandoned with the service as listener), phone-state
        // listening and the TTS engine.
        press(1); // Stop
        assertTrue(ended());
        assertNull(service.audioTrack);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertSame(service, shadowOf(service.audioManager).getLastAbandonedAudioFocusListener());
        assertEquals(0, (int) ReflectionHelpers.getField(shadowOf(service.telephonyManager), "lastEventFlags")); // LISTEN_NONE
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals("Radio Anonymous Основной поток Prev Play Next", notification());
        assertEquals(PlaybackState.STATE_NONE, state());
        // The started and updated broadcasts must each appear somewhere, and stopped must be the
        // second-to-last broadcast, so exactly one broadcast follows it.
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
        assertTrue(sent.contains(ACTION_STARTED) && sent.contains(ACTION_UPDATED));
        assertEquals(ACTION_STOPPED, sent.get(sent.size() - 2));
    }

    @Test
    public void staticCallsStartAndStopPlayback() throws Exception {
        playMount(app, "radio-low");
        // Peeking leaves the intent queued, so deliver replays it together with the play request
        // that follows.
        Intent start = shadowOf(app).peekNextStartedService(); // the service is started first
        assertEquals(PlaybackService.class.getName() + " null", start.getComponent().getClassName() + " " + start.getAction());
        deliver();
        assertTrue(playing);
        assertEquals("radio-low", currentMount);
        // Calling togglePlayback while playing stops playback, which ended confirms.
        togglePlayback(app);
        assertTrue(ended());
    }

    @Test
    public void sessionPlayOutlivesTheBrowserClient() throws Exception {
        MediaBrowser client = client(new MediaBrowser.ConnectionCallback() {});
        client.connect();
        assertTrue(Stub.waitFor(client::isConnected, 2000));
        shadowOf(app).clearStartedServices(); // the bind is listed there too
        service.sessionCallback.onPlayFromMediaId("radio", null);
        // Only a started service survives the client's unbind, so whether onPlayFromMediaId
        // started one decides how the test imitates the disconnect. Either way playback must
        // continue and the process must not be killed.
        boolean started = shadowOf(app).peekNextStartedService() != null;
        deliver();
        client.disconnect();
        if (!started) controller.destroy(); // what Android does to a service that was only bound
        assertTrue(Stub.waitFor(() -> "Сейчас в эфире Stub Band - First Song Prev Stop Next".equals(notification()), 4000));
        assertTrue(playing && playbackThread.isAlive());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void sessionAndMediaButtonsDriveService() throws Exception {
        // The session callback is called directly. Play from a media id goes through a started
        // intent and needs deliver, while skip, rewind and pause act on the service at once.
        MediaSession.Callback session = service.sessionCallback;
        session.onPlayFromMediaId("meditation.mp3", null);
        deliver();
        assertEquals("meditation.mp3", currentMount);
        session.onSkipToNext();
        assertEquals("radio-low", currentMount);
        session.onRewind();
        assertEquals("radio", currentMount);
        session.onPause();
        assertTrue(ended());
        // A down event for KEYCODE_MEDIA_PLAY starts playback through a started intent; putExtra
        // then replaces the event with KEYCODE_MEDIA_STOP, which ends playback with no delivery.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        session.onMediaButtonEvent(button);
        deliver();
        assertTrue(playing);
        session.onMediaButtonEvent(button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        assertTrue(ended());
    }

    @Test
    public void audioFocusAndCallsControlPlayback() throws Exception {
        play("radio");
        // The listener is taken from the last focus request. With ignoreFocus set a permanent
        // focus loss is ignored, and once the pref is cleared the same loss stops playback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(service.audioManager).getLastAudioFocusRequest().listener;
        prefs.edit().putBoolean("ignoreFocus", true).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(playing);
        prefs.edit().putBoolean("ignoreFocus", false).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(ended());
        play("radio");
        // A ringing call reported through the shadow TelephonyManager also ends playback.
        shadowOf(service.telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(ended());
    }

    @Test
    public void speaksNewTagsWithUseTts() throws Exception {
        prefs.edit().putBoolean("use_tts", true).commit();
        play("radio.aac");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine only counts as ready after onInit reports SUCCESS, which the test triggers by
        // hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(audio());
        send(ACTION_NEXT); // radio-low: its first title differs from the AAC one
        // The spoken line drops the dash, so the title "Stub Band - First Song" is heard as "Stub
        // Band First Song".
        assertTrue(Stub.waitFor(() -> shadowOf(tts).getSpokenTextList().contains("Stub Band First Song"), 4000));
        send(ACTION_STOP);
        assertTrue(ended());
        send(ACTION_PREV);
        play("radio"); // the next playback gets an engine of its own
        assertNotSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void shutdownAfterPlaybackStopsService() throws Exception {
        // With shutdown_after_playback set, stopping also stops the service itself and takes it
        // out of the foreground.
        prefs.edit().putBoolean("shutdown_after_playback", true).commit();
        play("radio");
        send(ACTION_STOP);
        assertTrue(ended());
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
    }

    String text(View widget, int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }
    boolean shows(View widget, int id) { return widget.findViewById(id).getVisibility() == View.VISIBLE; }
    // The wait uses a condition that never holds, so it always takes the full 100 ms, giving the
    // widget update time to land before its views are read.
    void click(View widget, int id) throws Exception { widget.findViewById(id).performClick(); deliver(); Stub.waitFor(() -> false, 100); }

    @Test
    public void widgetShowsStateAndSendsActions() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(Widget.class, R.layout.widget));
        assertEquals("Radio Anonymous Основной поток", text(widget, R.id.title) + " " + text(widget, R.id.subtitle));
        click(widget, R.id.next);
        assertEquals("Низкое качество", text(widget, R.id.subtitle));
        // Before playback the widget hides Stop. After Play it hides Play, and the title is either
        // the connecting text or the on-air text depending on timing.
        assertFalse(shows(widget, R.id.stop));
        click(widget, R.id.play);
        assertFalse(shows(widget, R.id.play));
        assertTrue(text(widget, R.id.title).matches("Подключаюсь...|Сейчас в эфире"));
        click(widget, R.id.stop);
        assertTrue(ended());
        // After stopping, Prev returns to the main stream and the Play button is shown again.
        click(widget, R.id.prev);
        assertEquals("Основной поток", text(widget, R.id.subtitle));
        assertTrue(shows(widget, R.id.play));
    }

    @Test
    public void tileStartsAndStopsPlayback() throws Exception {
        // The tile is inactive while nothing plays. A click marks it active straight away, before
        // the started intent is delivered, it stays active when listening starts again, and a
        // second click marks it inactive and ends playback.
        TilePlayService tileService = Robolectric.buildService(TilePlayService.class).create().get();
        Tile tile = tileService.getQsTile();
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        deliver();
        assertTrue(playing);
        assertEquals("radio", currentMount);
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertTrue(ended());
    }
}
