/*
 * Plays a stub MP3 through FilePlayer with the real-time audio shadow from HomePlaybackTest. The
 * seek bar measures the file in bytes. The test follows decoding from the start, stopping, a touch
 * seek to 0 and resuming.
 */
package fm.anon.player;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePlaybackTest.Track.class)
public class FilePlayerTest {
    @Test
    public void playsFromStartFollowsStopsAndSeeks() throws Exception {
        File mp3 = new File("stubs/data/music/Stub Band - First Song.mp3").getAbsoluteFile();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mp3), "audio/mpeg");
        ActivityController<FilePlayer> c = Robolectric.buildActivity(FilePlayer.class, view).create();
        FilePlayer player = c.get();
        int size = (int) mp3.length();
        // Decoding starts in create, before the screen is shown, and the offset must still be in
        // the first eighth of the file.
        assertTrue(Stub.waitFor(() -> player.fileOffset > 0, 3000));
        assertTrue(player.fileOffset < size / 8); // from the start, even where showing the screen is slow
        c.start().resume().visible();
        SeekBar bar = player.findViewById(R.id.seekBar);
        assertEquals(size, bar.getMax());
        int loud = HomePlaybackTest.Track.loud;
        // Playback counts as running once more than five non-silent writes reach the track and the
        // bar passes a sixteenth of the file.
        assertTrue(Stub.waitFor(() -> HomePlaybackTest.Track.loud > loud + 5 && bar.getProgress() > size / 16, 3000));
        player.findViewById(R.id.btnStop).performClick();
        player.decoderThread.join(3000);
        assertFalse(player.decoderThread.isAlive());
        ShadowLooper.idleMainLooper();
        int stopped = bar.getProgress();
        // A press and release at x 0 seeks to the first byte.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, bar.getHeight() / 2f, 0));
        assertEquals(0, bar.getProgress());
        player.drawStatus.run(); // the decoder's last offset, posted before the seek
        player.findViewById(R.id.btnPlay).performClick();
        // Play must resume from the seek, so progress must lie between 0 and the offset where
        // playback stopped.
        assertTrue(Stub.waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < stopped, 3000));
        player.findViewById(R.id.btnStop).performClick();
        player.decoderThread.join(3000);
        assertTrue(bar.getProgress() < size);
    }
}
