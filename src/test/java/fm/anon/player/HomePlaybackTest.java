/*
 * Plays the stub stream in Home with an AudioTrack shadow that paces writes in real time and
 * records their loudness. The tests check titles, the notification text, reconnection, volume,
 * recording to file and media buttons. Each test opens Home first, and afterwards stops playback,
 * waits for the decoder and restores the default exception handler.
 */
package fm.anon.player;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.media.AudioTrack;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePlaybackTest.Track.class)
public class HomePlaybackTest {
    /** An audio track that takes shorts in real time, as a device's does, and keeps their peak. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        /**
         * peak is the largest absolute sample of the last write and loud counts writes with any
         * nonzero sample; the decoder thread writes them and test threads read them, so they are
         * volatile.
         */
        static volatile int peak, loud;

        @Implementation
        protected int native_write_short(short[] a, int off, int n, int format, boolean blocking) {
            int p = 0;
            for (int i = off; i < off + n; i++) p = Math.max(p, Math.abs(a[i]));
            peak = p;
            if (p > 0) loud++;
            // Sleeping n * 1000 / 88200 ms paces the writes: 8192 shorts hold the caller for 92
            // ms.
            try { Thread.sleep(n * 1000L / 88200); } catch (InterruptedException e) { }
            return n;
        }
    }

    Thread.UncaughtExceptionHandler handler;
    Home home;
    TextView tag;

    @Before
    public void open() {
        // The default handler is saved before Home is built and restored in close, so a handler
        // set during setup does not outlive the test.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        home = Robolectric.buildActivity(Home.class).setup().get();
        tag = home.findViewById(R.id.tags);
    }

    @After
    public void close() throws Exception {
        home.findViewById(R.id.btnStop).performClick();
        if (home.decoderThread != null) home.decoderThread.join(5000);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    boolean playsOn() throws Exception {
        int was = Track.loud;
        // Playing means more than five loud writes within five seconds of the call.
        return Stub.waitFor(() -> Track.loud > was + 5, 5000);
    }

    String tray() {
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playback notification is looked up by its id, and null means none is shown.
        Notification n = shadowOf(nm).getNotification(5474576);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playsFollowsTitlesReconnectsAndStops() throws Exception {
        ((Spinner) home.findViewById(R.id.mounts_list)).setSelection(0);
        home.findViewById(R.id.btnPlay).performClick();
        assertTrue(playsOn());
        assertTrue(Stub.waitFor(() -> tag.getText().toString().equals("Stub Band - First Song"), 3000));
        assertEquals("Stub Band - First Song", tray());
        assertTrue(Stub.waitFor(() -> tag.getText().toString().equals("Stub Band - Second Song"), 12000));
        assertEquals("Stub Band - Second Song", tray());
        // Stopping the stub must show Disconnected in the tag; after the restart, playsOn checks
        // that playback resumes.
        try {
            Stub.stop();
            assertTrue(Stub.waitFor(() -> tag.getText().toString().startsWith("Disconnected"), 5000));
        } finally {
            Stub.start();
        }
        assertTrue(playsOn());
        home.findViewById(R.id.btnStop).performClick();
        home.decoderThread.join(5000);
        assertFalse(home.decoderThread.isAlive());
        ((Spinner) home.findViewById(R.id.mounts_list)).setSelection(2);
        home.findViewById(R.id.btnPlay).performClick();
        assertTrue(playsOn());
    }

    @Test
    public void volumeBarScalesAndResets() throws Exception {
        home.findViewById(R.id.btnPlay).performClick();
        assertTrue(playsOn());
        SeekBar volume = home.findViewById(R.id.seekVolume);
        volume.setProgress(0);
        // Volume 0 must bring every written sample to 0.
        assertTrue(Stub.waitFor(() -> Track.peak == 0, 3000));
        ((ViewGroup) volume.getParent()).getChildAt(1).performClick();
        // The second child of the bar's parent resets the volume to 512.
        assertEquals(512, volume.getProgress());
        assertTrue(playsOn());
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsToAFileThatDecodes() throws Exception {
        TextView status = home.findViewById(R.id.recordStatus), file = home.findViewById(R.id.recordFile);
        EditText path = home.findViewById(R.id.recordPath);
        home.findViewById(R.id.btnPlay).performClick();
        assertTrue(playsOn());
        path.setText(tmp.getRoot().getPath());
        home.findViewById(R.id.recordStart).performClick();
        assertEquals(" записывается", status.getText().toString());
        String name = file.getText().toString();
        // Recording files go into the chosen folder, named anonfm- plus digits with .mp3.
        assertTrue(name, name.matches(tmp.getRoot().getPath() + "/anonfm-\\d+\\.mp3"));
        assertTrue(Stub.waitFor(() -> new File(name).length() > 16000, 5000));
        home.findViewById(R.id.recordStart).performClick();
        assertEquals(" не ведется", status.getText().toString());
        // Stopping unlocks the path box and clears the file name.
        assertTrue(path.isEnabled());
        assertEquals("", file.getText().toString());
        // An unwritable path leaves recording off.
        path.setText("/proc/none");
        home.findViewById(R.id.recordStart).performClick();
        assertEquals(" не ведется", status.getText().toString());
        // close stops playback and joins the decoder before the file is decoded here.
        close();
        Decoder.initFile(name);
        short[] pcm = new short[8192];
        int n = Decoder.fillBuffer(pcm, pcm.length);
        Decoder.fillBuffer(null, 0);
        // A full buffer that ends in a nonzero sample shows the file holds decodable audio and not
        // silence.
        assertEquals(pcm.length, n);
        assertNotEquals(0, pcm[n - 1]);
    }

    void press(int key) {
        Context ctx = RuntimeEnvironment.getApplication();
        // A media button reaches Receiver as a broadcast carrying the key event, and idling the
        // main looper delivers it.
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(ctx, Receiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mediaButtonsPlayAndStop() throws Exception {
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playsOn());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        home.decoderThread.join(5000);
        assertFalse(home.decoderThread.isAlive());
        // Play-pause starts playback when stopped and stops it when playing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playsOn());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        home.decoderThread.join(5000);
        assertFalse(home.decoderThread.isAlive());
    }
}
