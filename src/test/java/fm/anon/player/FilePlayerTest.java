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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomePlaybackTest.Track.class)
public class FilePlayerTest {
    @Test
    public void playsFromStartFollowsStopsAndSeeks() throws Exception {
        File mp3 = new File("stubs/data/music/Stub Band - First Song.mp3").getAbsoluteFile();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mp3), "audio/mpeg");
        FilePlayer player = Robolectric.buildActivity(FilePlayer.class, view).setup().get();
        SeekBar bar = player.findViewById(R.id.seekBar);
        int size = (int) mp3.length();
        assertEquals(size, bar.getMax());
        assertTrue(Stub.waitFor(() -> bar.getProgress() > 0, 3000));
        assertTrue(bar.getProgress() < size / 8);
        int loud = HomePlaybackTest.Track.loud;
        assertTrue(Stub.waitFor(() -> HomePlaybackTest.Track.loud > loud + 5 && bar.getProgress() > size / 16, 3000));
        player.findViewById(R.id.btnStop).performClick();
        player.decoderThread.join(3000);
        assertFalse(player.decoderThread.isAlive());
        ShadowLooper.idleMainLooper();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.onTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0));
        assertTrue(bar.getProgress() > size / 2);
        player.drawStatus.run(); // the decoder's last offset, posted before the seek
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(Stub.waitFor(() -> bar.getProgress() > size / 2, 3000));
        player.findViewById(R.id.btnStop).performClick();
        player.decoderThread.join(3000);
        assertTrue(bar.getProgress() < size);
    }
}
