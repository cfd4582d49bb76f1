/*
 * Exercises the crash and update helpers from fm.anon.shitkit together with the app's Updater
 * screen under Robolectric. One test throws on a background thread after PlaybackService is
 * created and checks that Condom is launched with the trace and the process is killed. Another
 * drives each Condom button, and two more walk the update consent and listing dialogs, then the
 * file list and download. Process-wide state the tests touch is saved and put back in finally
 * blocks so later tests see it unchanged: the default exception handler, AppInitializer's
 * initialized flag, Condom.appContext, the security manager, the Updater statics and the Stub.
 */
package fm.anon.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import fm.anon.shitkit.AppInitializer;
import fm.anon.shitkit.Condom;
import fm.anon.shitkit.Updater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KitTest {
    /**
     * Pops the next activity start recorded on the application's shadow and returns null when none
     * is queued, so a caller that dereferences it fails if nothing was launched.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void crashAfterServiceStartOpensCondom() throws Exception {
        // Creating PlaybackService is expected to install the crash handling, so the previous
        // handler, flag and context are captured before it and restored in finally.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        boolean init = ReflectionHelpers.getStaticField(AppInitializer.class, "initialized");
        Context appContext = Condom.appContext;
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        try {
            // The exception is never caught on the new thread, so it reaches the default
            // uncaught-exception handler; join makes sure that handler has run before the asserts
            // read the started activity.
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
            t.start();
            t.join();
            // The handler must start Condom with the exception message as the reason extra and the
            // stack trace as EXTRA_TEXT, then kill its own pid, which ShadowProcess only records.
            Intent i = next();
            assertEquals(Condom.class.getName(), i.getComponent().getClassName());
            assertEquals("boom", i.getStringExtra("reason"));
            assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).startsWith("java.lang.IllegalStateException: boom"));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            service.destroy();
            // ShadowProcess keeps killed pids across tests, so they are cleared here, and
            // initialized is put back to its captured value so AppInitializer acts in later tests
            // as it did before this one.
            ShadowProcess.clearKilledProcesses();
            Thread.setDefaultUncaughtExceptionHandler(old);
            ReflectionHelpers.setStaticField(AppInitializer.class, "initialized", init);
            Condom.appContext = appContext;
        }
    }

    /**
     * Launches Condom with the same extras the crash handler supplies, using a fixed trace and
     * reason so that the button results can be compared with literals.
     */
    static Condom condom() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Condom.class)
                .putExtra(Intent.EXTRA_TEXT, "trace of boom").putExtra("reason", "boom");
        return Robolectric.buildActivity(Condom.class, i).setup().get();
    }

    /**
     * Runs a click that is expected to call System.exit. A temporary SecurityManager turns the
     * exit into a SecurityException, which is swallowed, while fail reports a click that returns
     * normally. checkPermission allows everything else, including the reset in finally.
     */
    static void exitingClick(View b) {
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) { throw new SecurityException("exit"); }
            public void checkPermission(java.security.Permission p) { }
        });
        try {
            b.performClick();
            fail("no exit");
        } catch (SecurityException e) {
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void condomButtons() throws Exception {
        Condom c = condom();
        // Condom's buttons carry the plain ids 1 through 6, so they are found by number; three
        // getParent calls climb from the copy button to the screen view, whose background must be
        // opaque red.
        Button copy = c.findViewById(1);
        View screen = (View) copy.getParent().getParent().getParent();
        assertEquals(0xFFFF0000, ((ColorDrawable) screen.getBackground()).getColor());
        // Copy puts the trace on the clipboard and relabels itself Done, which changes what the
        // next press of the same button does.
        copy.performClick();
        assertEquals("trace of boom", ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("Done", copy.getText().toString());
        // Button 2 wraps a send intent carrying the trace in a chooser, button 3 builds a URL with
        // the trace percent-encoded so spaces become %20, and button 6 builds a search URL from
        // the reason rather than the trace.
        c.findViewById(2).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("trace of boom", ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        c.findViewById(3).performClick();
        assertEquals("https://twitter.com/?status=trace%20of%20boom", shadowOf(c).getNextStartedActivity().getDataString());
        c.findViewById(6).performClick();
        assertEquals("https://www.google.com/search?rls=en&q=boom", shadowOf(c).getNextStartedActivity().getDataString());
        // None of the link buttons finishes the activity; finishing comes only from the Done
        // press, with R.anim.condom as its enter transition.
        assertFalse(c.isFinishing());
        copy.performClick(); // "Done" is any other press
        assertTrue(c.isFinishing());
        assertEquals(R.anim.condom, shadowOf(c).getPendingTransitionEnterAnimationResourceId());

        // A fresh Condom is needed because the first one is finishing. A nested file is created so
        // that button 4 must delete recursively for the cache directory to list zero entries.
        c = condom();
        File junk = new File(c.getCacheDir(), "d/junk");
        junk.getParentFile().mkdirs();
        junk.createNewFile();
        exitingClick(c.findViewById(4));
        assertEquals(0, c.getCacheDir().list().length);
        // Button 5 also clears the application's user data through ActivityManager before it
        // exits.
        exitingClick(c.findViewById(5));
        assertTrue(shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    /**
     * Waits up to three seconds for an AlertDialog to appear, checks its title, then resets the
     * shadow so the next call only finds a dialog shown after this one.
     */
    static AlertDialog dialog(String title) throws Exception {
        Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        ShadowAlertDialog.reset();
        return d;
    }

    /**
     * Idling the main looper after the click lets any work the click posts run before the caller
     * asserts, such as a toast or the next dialog.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void checkForUpdatesAsksOnceAndOffersNewListing() throws Exception {
        LogoClockActivity a = Robolectric.buildActivity(LogoClockActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        try {
            // With no stored prefs the first check asks for consent. Declining records that
            // consent was asked, leaves updates disabled and shows a toast; clearing the prefs
            // makes the next call ask again.
            Updater.checkForUpdates(a);
            press(dialog("Соглашение на обновления"), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(prefs.getBoolean(Updater.consentPrefKey, false));
            assertFalse(prefs.getBoolean(Updater.enablePrefKey, false));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ну как хочешь"));
            prefs.edit().clear().commit();

            // Accepting enables updates and leads to the listing dialog, where the positive and
            // neutral buttons each open the Updater activity.
            Updater.checkForUpdates(a);
            press(dialog("Соглашение на обновления"), AlertDialog.BUTTON_POSITIVE);
            assertTrue(prefs.getBoolean(Updater.enablePrefKey, false));
            press(dialog("Есть обновления"), AlertDialog.BUTTON_POSITIVE);
            assertEquals(Updater.class.getName(), next().getComponent().getClassName());
            Updater.checkForUpdates(a);
            press(dialog("Есть обновления"), AlertDialog.BUTTON_NEUTRAL);
            assertEquals(Updater.class.getName(), next().getComponent().getClassName());
            // The negative button stores the current listing checksum under lastSumPrefKey, and
            // once that sum is stored a further check shows no dialog within 1.5 seconds.
            Updater.checkForUpdates(a);
            press(dialog("Есть обновления"), AlertDialog.BUTTON_NEGATIVE);
            assertEquals(Updater.lastSum, prefs.getString(Updater.lastSumPrefKey, null));
            Updater.checkForUpdates(a);
            assertFalse(Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1500));
        } finally {
            // Resets the Updater's static state so that a later test starts from a first check
            // again.
            ReflectionHelpers.callStaticMethod(Updater.class, "clearStatics");
            Updater.lastSum = "";
        }
    }

    @Test
    public void updaterListsFilesAndDownloadsOne() throws Exception {
        // The listing at repoUrl is a JSON array of entries in which, as the expected labels read
        // them, index 0 is a Unix time in seconds, index 1 a size in bytes and index 2 a file
        // name.
        String listing = Utils.makeGETRequest(Updater.repoUrl);
        org.json.JSONArray files = new org.json.JSONArray(listing);
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        String installed = info.sourceDir;
        // Pointing sourceDir at the second entry's file makes that entry count as installed,
        // because each label compares the entry's size with the length of the sourceDir file.
        info.sourceDir = "stubs/data/android/" + files.getJSONArray(1).getString(2);
        org.robolectric.android.controller.ActivityController<Updater> c = Robolectric.buildActivity(Updater.class).setup();
        Updater u = c.get();
        try {
            // One TextView per entry gets the ids 0, 1, 2 and so on, and the list is filled in
            // after setup returns, hence the wait for view 0.
            assertTrue(Stub.waitFor(() -> u.findViewById(0) != null, 5000));
            for (int i = 0; i < files.length(); i++) {
                org.json.JSONArray f = files.getJSONArray(i);
                // Each label is the name, the size, the time multiplied by 1000 into milliseconds
                // and then formatted, plus the installed note only when the size matches.
                assertEquals(f.getString(2) + " " + f.getInt(1) + " байт веса\nДата обновления "
                        + new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new java.util.Date(f.getLong(0) * 1000))
                        + (f.getInt(1) == new File(info.sourceDir).length() ? "\nЭта версия сейчас установлена" : ""),
                        ((TextView) u.findViewById(i)).getText().toString());
            }
            // Clicking entry 1 asks for confirmation. Confirming enqueues exactly one
            // DownloadManager request, whose URI is repoUrl with repo.js replaced by the file
            // name.
            u.findViewById(1).performClick();
            press(dialog("А точно?"), AlertDialog.BUTTON_POSITIVE);
            assertEquals("Начинаю скачивать файл " + files.getJSONArray(1).getString(2) + ", ищи его в шторке", ShadowToast.getTextOfLatestToast());
            DownloadManager dm = (DownloadManager) u.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
            assertEquals(Updater.repoUrl.replace("repo.js", files.getJSONArray(1).getString(2)),
                    shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
            c.destroy();
            Stub.stop(); // the copy is kept for the refresh interval
            // With the Stub stopped, a rebuilt Updater must still list entry 1, so the list cannot
            // depend on a new fetch.
            c = Robolectric.buildActivity(Updater.class).setup();
            Updater kept = c.get();
            assertTrue(Stub.waitFor(() -> kept.findViewById(1) != null, 5000));
            c.destroy();
        } finally {
            // Restarting the Stub and restoring sourceDir gives later tests the normal listing and
            // install path.
            Stub.start();
            info.sourceDir = installed;
        }
    }
}
