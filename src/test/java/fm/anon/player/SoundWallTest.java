/*
 * Checks the sound-driven wallpaper by handing its engine a bitmap-backed surface and counting the
 * frames it posts. The engine is started alone first and must draw only dark masks; then the
 * playback service starts and the test idles the main looper until light pixels appear. Hiding the
 * engine must stop its frames, and the service's static flag and thread are stopped in finally so
 * no playback outlives the test.
 */
package fm.anon.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundWallTest {
    /** The wallpaper's surface: a 480x800 bitmap, counting the frames posted. */
    static class Screen extends BaseSurfaceHolder {
        /**
         * Matches the 480x800 size passed to onSurfaceChanged.
         */
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        int frames;
        @Override public void onUpdateSurface() {}
        @Override public void onRelayoutContainer() {}
        @Override public boolean onAllowLockCanvas() { return true; }
        @Override public boolean isCreating() { return false; }
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        /**
         * Each frame draws into the same bitmap, so shot always holds the latest frame.
         */
        @Override public Canvas lockCanvas() { return new Canvas(shot); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }

        /** Pixels in a light colour (green or red), not the masks' grey or an unlit black. */
        int lit() {
            // Samples every second pixel in each direction, 240x400 points; the mask tests the top
            // two bits of red and green, which the grey 0x101010 and black lack.
            int n = 0;
            for (int y = 0; y < 800; y += 2)
                for (int x = 0; x < 480; x += 2)
                    if ((shot.getPixel(x, y) & 0xC0C000) != 0) n++;
            return n;
        }
    }

    @Test
    public void engineDrawsLightsThatFollowTheSound() throws Exception {
        WallpaperService.Engine engine = Robolectric.buildService(SoundWall.class).create().get().onCreateEngine();
        Screen screen = new Screen();
        // Puts the test surface into the engine's private field, so the engine draws onto it.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", screen);
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time must give 11 to 13 frames.
        assertTrue("" + screen.frames, screen.frames >= 11 && screen.frames <= 13);
        assertEquals(0xFF101010, screen.shot.getPixel(2, 2));   // a mask's frame
        assertEquals(0, screen.lit());

        ServiceController<PlaybackService> player = Robolectric.buildService(PlaybackService.class,
                new Intent(PlaybackService.ACTION_PLAY).putExtra("mount", "radio")).create().startCommand(0, 1);
        try {
            engine.onOffsetsChanged(1f, 0f, 0.1f, 0f, 0, 0);   // the newest sound is at the grid's right end
            assertTrue(Stub.waitFor(() -> {
                // Each step advances 83 ms, close to one frame at the rate checked above.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(83));
                return screen.lit() > 0;
            }, 4000));
            engine.onVisibilityChanged(false);
            int frames = screen.frames;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A hidden engine must post no more frames.
            assertEquals(frames, screen.frames);
            int[] lights = new int[60 * 10];
            Decoder.getLights(lights, 60, 10);
            for (int light : lights) assertEquals(0xFF000000, light);
        } finally {
            // Clearing the flag lets the playback thread end so the join can finish before the
            // service is destroyed.
            PlaybackService.playing = false;
            PlaybackService.playbackThread.join(3000);
            player.destroy();
        }
    }
}
