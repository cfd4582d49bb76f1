/*
 * Drives the Browser activity through one long scenario: URL entry and navigation, request filter
 * toggles, wrap modes, the resource list, sharing, microphone recording and teardown. A
 * MediaRecorder shadow makes prepare fail on unwritable paths, and the WebView shadow reports what
 * was loaded.
 */
package fm.anon.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.Recorder.class)
public class BrowserTest {
    /** A recorder whose prepare opens its output file, as a device's does. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // Opening the output file makes an unreachable path throw in prepare; raise rethrows
            // the checked IOException without declaring it.
            try { new FileOutputStream(getOutputPath()).close(); } catch (IOException e) { Recorder.<RuntimeException>raise(e); }
            super.prepare();
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> void raise(Throwable e) throws T { throw (T) e; }
    }

    Browser b;

    void click(int id) { b.findViewById(id).performClick(); ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }
    String loaded() { return shadowOf(b.w).getLastLoadedUrl(); }
    String text(int id) { return ((android.widget.TextView) b.findViewById(id)).getText().toString(); }

    @Test
    public void browses() {
        b = Robolectric.buildActivity(Browser.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("http://1chan.ru", loaded());
        WebViewClient client = shadowOf(b.w).getWebViewClient();
        EditText url = (EditText) b.findViewById(R.id.url);
        url.setText("Radio.Example/news.html");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://Radio.Example/news.html", loaded());
        assertEquals("radio", text(R.id.host));
        // A null from shouldInterceptRequest lets the request through; here the page's own host is
        // allowed.
        assertNull(client.shouldInterceptRequest(b.w, "http://radio.example/news.html"));
        // The first click allows any host, and the second turns that back off before navigation
        // resumes.
        click(R.id.host);
        assertEquals("Теперь будет загрузка с любых хостов", ShadowToast.getTextOfLatestToast());
        click(R.id.host);
        click(R.id.back);
        assertEquals("http://1chan.ru", loaded());
        click(R.id.forward);
        assertEquals("http://Radio.Example/news.html", loaded());
        click(R.id.home);
        // Home keeps the current path but moves it to anon.fm.
        assertEquals("http://anon.fm/news.html", loaded());
        click(R.id.reload);
        assertEquals(1, shadowOf(b.w).getReloadInvocations());
        StringBuilder found = new StringBuilder();
        android.webkit.WebView page = b.w;
        // A WebView subclass replaces b.w and records the findAll and findNext calls, so the find
        // box can be checked without page content; the real view is put back afterwards.
        b.w = new android.webkit.WebView(b) {
            @Override public int findAll(String s) { found.append(s); return 0; }
            @Override public void findNext(boolean forward) { found.append(forward); }
        };
        EditText find = (EditText) b.findViewById(R.id.findText);
        find.setText("news");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(R.id.findNext);
        assertEquals("newstrue", found.toString());
        b.w = page;

        String[] urls = {"http://anon.fm/a.png", "http://anon.fm/a.css", "http://anon.fm/a.js", "http://other.org/", "http://anon.fm/"};
        // Row 0 is the default filter: images, scripts and foreign hosts blocked, stylesheets and
        // the page allowed. Clicking pic, css, scripts and host flips each setting, so row 1
        // blocks only the stylesheet.
        boolean[][] blocked = {{true, false, true, true, false}, {false, true, false, false, false}};
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < urls.length; i++)
                assertEquals(urls[i], blocked[round][i], client.shouldInterceptRequest(b.w, urls[i]) != null);
            if (round == 0) for (int id : new int[] {R.id.pic, R.id.css, R.id.scripts, R.id.host}) click(id);
        }
        // Each wrap click moves to the next layout algorithm, and the button label names it.
        for (String label : new String[] {"Wrap narrow NARROW_COLUMNS", "Single SINGLE_COLUMN", "No wrap NORMAL"}) {
            click(R.id.wrap);
            assertEquals(label, text(R.id.wrap) + " " + b.w.getSettings().getLayoutAlgorithm());
        }
        click(R.id.resources);
        ListView list = (ListView) b.findViewById(R.id.resourcesList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // One check on the first page plus 5 URLs in each of 2 rounds makes 11 entries, starting
        // with the first, in lower case.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("http://radio.example/news.html", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        click(R.id.resources);
        assertEquals(View.GONE, list.getVisibility());
        click(R.id.share);
        // Share starts a chooser, so the page URL is in the intent wrapped under EXTRA_INTENT.
        Intent share = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://anon.fm/news.html", share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.login);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Тут должен"));

        click(R.id.rec);
        ShadowMediaRecorder rec = shadowOf(b.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(android.media.MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        // Recording uses the microphone and writes a file named by digits with .amr in external
        // storage.
        assertTrue(rec.getOutputPath().matches(Environment.getExternalStorageDirectory().getPath() + "/\\d+\\.amr"));
        click(R.id.rec);
        assertNull(b.recorder);
        assertEquals("Start recording", text(R.id.rec));
        Path storage = Environment.getExternalStorageDirectory().toPath();
        // With storage at a path that cannot be opened, prepare throws, the recorder stays null
        // and the label stays Start recording.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/storage"));
        click(R.id.rec);
        assertNull(b.recorder);
        assertEquals("Start recording", text(R.id.rec));
        ShadowEnvironment.setExternalStorageDirectory(storage);

        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(b);
        b.onCreateOptionsMenu(menu);
        // The first menu item finishes the activity.
        b.onOptionsItemSelected(menu.getItem(0));
        assertTrue(b.isFinishing());
        ActivityController<Browser> c = Robolectric.buildActivity(Browser.class).setup();
        Browser first = c.get();
        // A second browser left while recording must release its recorder when destroyed; mic
        // keeps the recorder so its state can be read after the activity is gone.
        first.findViewById(R.id.rec).performClick();
        MediaRecorder mic = first.recorder;
        first.findViewById(R.id.back).performClick();
        assertTrue(first.isFinishing());
        c.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }
}
