/*
 * Checks that the logo is drawn both by LogoClockActivity and by LogoDream. The activity test
 * reads the window flags, counts the white pixels of the LogoView and confirms that the view
 * invalidates itself after a second of main-looper time. The dream test drives DreamService's
 * binding and attach by hand so that its DreamActivity gets created, then inspects the dream's
 * window. Both tests find the LogoView as the first child of the window's content frame.
 */
package fm.anon.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {
    /**
     * Masking the window flags with FULL_DIM requires both flags to be set and ignores every other
     * flag.
     */
    static final int FULL_DIM = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

    static LogoView logo(Window w) {
        return (LogoView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** White pixels the view draws at 480x800. */
    static int white(View v) {
        // Lays out and draws into an offscreen ARGB bitmap of 480 by 800, which is 384000 pixels.
        // Only exact opaque white 0xFFFFFFFF is counted, so blended edge pixels do not add to the
        // total.
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.layout(0, 0, 480, 800);
        v.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < 800; y++)
            for (int x = 0; x < 480; x++)
                if (b.getPixel(x, y) == 0xFFFFFFFF) n++;
        return n;
    }

    @Test
    public void clockActivityShowsLogoFullScreenOverDim() {
        Window w = Robolectric.buildActivity(LogoClockActivity.class).setup().get().getWindow();
        assertEquals(FULL_DIM, w.getAttributes().flags & FULL_DIM);
        assertEquals(0.8f, w.getAttributes().dimAmount, 0);
        LogoView logo = logo(w);
        assertTrue(white(logo) > 1000);
        // Clearing the flag first means wasInvalidated reports only invalidations made while the
        // looper advances one second.
        shadowOf(logo).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(logo).wasInvalidated());   // redrawn each second
    }

    @Test
    public void dreamShowsStrokedLogoFullScreen() throws Exception {
        ServiceController<LogoDream> dream = Robolectric.buildService(LogoDream.class).create();
        Intent[] started = new Intent[1];   // the dream manager starts the dream's activity
        // mDreamManager is replaced with an IDreamManager proxy that captures the intent passed to
        // startDreamActivity and answers methods returning boolean with false and all other
        // methods with null, so attach runs without a system service.
        ReflectionHelpers.setField(dream.get(), "mDreamManager", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) started[0] = (Intent) args[0];
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Binding with the DreamService action and calling attach through the AIDL interface
        // starts the dream. Idling the main looper lets any posted work run, so the intent is
        // captured before the activity is built from it.
        IDreamService.Stub.asInterface(dream.get().onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle data) {}
                });
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DreamActivity.class, started[0]).setup();
        DreamService d = dream.get();
        // The dream must be non-interactive and fullscreen, and its logo paint must use the STROKE
        // style.
        assertFalse(d.isInteractive());
        assertTrue(d.isFullscreen());
        assertEquals(Paint.Style.STROKE, logo(d.getWindow()).paint.getStyle());
        dream.destroy();
    }
}
