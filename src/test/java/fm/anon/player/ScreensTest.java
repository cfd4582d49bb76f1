/*
 * Robolectric tests that drive the player's screens end to end against the local server run by
 * stubs/start, reading results from views, the clipboard, toasts, started intents, notifications
 * and that server's logs. Small static helpers open activities, fire menu items, read text and
 * wait on background work through Stub.waitFor, which keeps idling the main looper while it polls.
 * Several tests change process-wide state: the default uncaught-exception handler, a security
 * manager that turns System.exit into an exception, and the server's running state or data. The
 * @After method resets all three after each test.
 */
package fm.anon.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.*;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;
import com.android.internal.view.menu.MenuBuilder;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Captured when the test instance is built, before Home can install its own handler, so
     * restore() can put the runner's handler back.
     */
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() throws Exception {
        // Removes the manager set by noExit so that System.exit behaves normally again in later
        // tests.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(handler); // Home's Watchdog
        // Restarts the server, because some tests stop it or serve it altered data.
        Stub.start();
    }

    /**
     * The empty checkPermission allows everything else, including restore() removing this manager;
     * only exit is refused, so an exit path surfaces as a SecurityException that assertThrows can
     * catch.
     */
    static void noExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) { throw new SecurityException(); }
        });
    }

    /**
     * Each call builds a fresh temporary copy of stubs/data, overwrites one file in it and
     * restarts the server on that directory; every step waits, so the copy is finished before the
     * file is written.
     */
    static void serve(String file, String content) throws Exception {
        Path dir = java.nio.file.Files.createTempDirectory("site");
        new ProcessBuilder("cp", "-r", "stubs/data/.", dir.toString()).start().waitFor();
        java.nio.file.Files.write(dir.resolve(file), content.getBytes(StandardCharsets.UTF_8));
        new ProcessBuilder("bash", "stubs/start", dir.toString()).inheritIO().start().waitFor();
    }

    /**
     * setup() takes the activity through create, start and resume to visible; a null intent gives
     * the activity a default one.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String clip(Context c) { return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }
    /**
     * Pops the next started intent from the shadow's queue, so repeated calls return starts in the
     * order they happened.
     */
    static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }
    /**
     * Items are chosen by position in a freshly inflated menu, not by id, so reordering the menu
     * changes which screen an index opens.
     */
    static void menu(Activity a, int item) {
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        m.performItemAction(m.getItem(item), 0);
    }
    /**
     * Stays false until some toast exists; callers that need a second toast call
     * ShadowToast.reset() first.
     */
    static boolean toast() throws Exception { return Stub.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000); }

    static int splashHeight(Home home) throws Exception {
        ImageView splash = home.findViewById(R.id.splash);
        // The image is set asynchronously, so the test waits for a bitmap before measuring it; the
        // height tells which picture was chosen.
        assertTrue(Stub.waitFor(() -> splash.getDrawable() instanceof BitmapDrawable, 5000));
        return ((BitmapDrawable) splash.getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void homeSplashTagMenuBoxesAndExit() throws Exception {
        Home home = open(Home.class, null);
        assertEquals(200, splashHeight(home)); // geomap.jpg; no_internet.png is 180
        // With the default server data, no dialog may appear within a second.
        assertFalse(Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000));
        home.findViewById(R.id.tags).performClick();
        assertEquals("Radio", clip(home));
        assertEquals("Скопировано в буфер: Radio", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.tags).performLongClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals("Radio", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Menu positions 0 to 5 must open these screens in this order.
        Class<?>[] screens = {FeedbackForm.class, Feedback.class, Schedule.class, Browser.class, fm.anon.player.Files.class, Support.class};
        for (int i = 0; i < 6; i++) {
            menu(home, i);
            assertEquals(screens[i].getName(), started(home));
        }
        ArrayList<View> boxes = new ArrayList<>();
        // Each search appends its matches, so index 0 is the notification box and index 1 the
        // quality box, assuming each label matches one view.
        home.getWindow().getDecorView().findViewsWithText(boxes, "Без уведомления", View.FIND_VIEWS_WITH_TEXT);
        home.getWindow().getDecorView().findViewsWithText(boxes, "Низкое качество", View.FIND_VIEWS_WITH_TEXT);
        ShadowNotificationManager tray = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        // First pass: the click turns notifications off, so the redrawn status leaves the tray
        // empty (0); the second click turns them back on (1).
        for (int size : new int[] {0, 1}) {
            boxes.get(0).performClick();
            // Runs the status redraw directly so the tray reflects the box without waiting for its
            // schedule.
            home.drawStatus.run();
            assertEquals(size, tray.size());
        }
        boxes.get(1).performClick();
        assertFalse(home.isPreferLow);
        // The exit button ends with System.exit, which now throws; the tray must already be empty
        // at that point.
        noExit();
        assertThrows(SecurityException.class, () -> home.findViewById(R.id.btnExit).performClick());
        assertEquals(0, tray.size());
    }

    @Test
    public void homeNoInternetPictureAndNewVersionDialog() throws Exception {
        // With no server, Home falls back to the other picture.
        Stub.stop();
        assertEquals(180, splashHeight(open(Home.class, null)));
        // A non-numeric version must be ignored without a crash; since nothing is started within
        // two seconds, no crash report screen was opened.
        serve("android/VERSION", "<html>\n");
        noExit();
        Home page = open(Home.class, null);
        assertFalse(Stub.waitFor(() -> shadowOf(page).getNextStartedActivity() != null, 2000)); // no crash
        // A numeric version makes Home offer an update dialog.
        serve("android/VERSION", "6\n");
        Home home = open(Home.class, null);
        assertTrue(Stub.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that never holds simply idles the main looper for about 100 ms, letting
        // posted work run.
        Stub.waitFor(() -> false, 100);
        assertEquals("http://radio.example/android/", shadowOf(home).getNextStartedActivity().getDataString());
        // Shown again so that the negative button can be checked on the same dialog.
        d.show();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Stub.waitFor(() -> false, 100);
        assertFalse(d.isShowing());
    }

    @Test
    public void homeTagsGoToBroadcastAndLockScreenWhilePlaying() throws Exception {
        Home home = open(Home.class, null);
        try {
            home.findViewById(R.id.btnPlay).performClick();
            // Playback decodes in the background, so the test waits up to eight seconds for a
            // broadcast naming the server's first track.
            assertTrue(Stub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "Stub Band - First Song".equals(i.getStringExtra("track"))), 8000));
            AudioManager am = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
            assertSame(API8Wrapper.myListener, shadowOf(am).getLastAudioFocusRequest().listener);
            // Private fields are read by reflection to check the title sent to the lock-screen
            // controls.
            Field rcc = RL.class.getDeclaredField("myRemoteControlClient"), meta = RemoteControlClient.class.getDeclaredField("mMediaMetadata");
            rcc.setAccessible(true);
            meta.setAccessible(true);
            assertEquals("Stub Band - First Song", ((MediaMetadata) meta.get(rcc.get(Home.remoteControl))).getString(MediaMetadata.METADATA_KEY_TITLE));
            assertTrue(Home.statePlay && home.decoderThread.isAlive());
        } finally {
            // Stopping and joining the decoder in finally keeps a running thread from leaking into
            // later tests.
            home.findViewById(R.id.btnStop).performClick();
            home.decoderThread.join(5000);
        }
    }

    @Test
    public void crashWritesFileAndOpensSupport() throws Exception {
        Home home = open(Home.class, null);
        // Guards against the crash handler ending the JVM.
        noExit();
        // Thrown on a new thread so that it reaches the default handler Home installed.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        // The crash file name is radio-crash- followed by digits and .txt; the test reads the
        // first match.
        var files = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("radio-crash-\\d+\\.txt"));
        String crash = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The report must begin with the build info, carry a stack that includes this test class
        // (the thread's lambda) and the exception message.
        assertTrue(crash, crash.startsWith(Watchdog.getBuildInfo()) && crash.contains("stack:\nfm.anon.player.ScreensTest") && crash.contains("Reason: boom"));
        // Opens Support with the intent the handler started, proving the report travels with it.
        String report = text(open(Support.class, shadowOf(home).getNextStartedActivity()), R.id.reportText);
        assertTrue(report, report.contains("Reason: boom"));
    }

    @Test
    public void feedbackFormSharedCounterVoiceClose() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse("file:///sdcard/a.mp3"), "text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Hi").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/b.ogg"));
        Activity form = open(FeedbackForm.class, send);
        // Worked example: text "Hi", then " File: ", then the data URI string, then the path of
        // the stream URI, "/sdcard/b.ogg".
        assertEquals("Hi File: file:///sdcard/a.mp3/sdcard/b.ogg", text(form, R.id.edtText));
        ((EditText) form.findViewById(R.id.edtText)).setText("abc");
        assertEquals("Вы ввели 3 символов из 500", text(form, R.id.txtStatus));
        // The voice button stays hidden while no activity can handle speech recognition.
        assertEquals(View.GONE, form.findViewById(R.id.btnVoice).getVisibility());

        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        // Reopened after a recognizer is registered, so the button is now shown.
        form = open(FeedbackForm.class, null);
        form.findViewById(R.id.btnVoice).performClick();
        Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("привет студия", "привет студии"))));
        assertEquals("привет студия", text(form, R.id.edtText));
        shadowOf(form).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("привет студия", text(form, R.id.edtText));
        shadowOf(form).receiveResult(asked, Activity.RESULT_FIRST_USER, null);
        assertEquals("wrong result :((((", text(form, R.id.edtText));
        form.findViewById(R.id.btnClose).performClick();
        assertTrue(form.isFinishing());
    }

    /**
     * Counts the feed requests logged by the server; an unreadable or missing log counts as 0, so
     * waits keep polling.
     */
    static long polls() {
        try {
            return java.nio.file.Files.lines(Paths.get("stubs/tls/server.log")).filter(l -> l.contains("GET /answers.js")).count();
        } catch (Exception e) { return 0; }
    }

    static String row(ListView list, int i) {
        // Builds a fresh row view with no recycled view; rows are assumed to be TextViews.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void feedbackShowsPollsAndCopies() throws Exception {
        // The controller is kept so the test can pause and resume the screen and check its poller
        // thread.
        ActivityController<Feedback> c = Robolectric.buildActivity(Feedback.class).setup();
        Feedback fb = c.get();
        ListView list = (ListView) shadowOf(fb).getContentView();
        try {
            assertTrue(Stub.waitFor(() -> list.getAdapter().getCount() == 4, 5000));
            assertTrue(row(list, 0).startsWith("Объявление в 12:00 The stub station"));
            assertEquals("Listener в 12:03 >Play something with a tone in it\nHere it is: Stub Band - First Song \uFFFC", row(list, 1));
            Spanned answer = (Spanned) ((TextView) list.getAdapter().getView(1, null, list)).getText();
            FakeDrawable img = (FakeDrawable) answer.getSpans(0, answer.length(), ImageSpan.class)[0].getDrawable();
            // The image loads asynchronously; bounds 48 wide mean the real picture has replaced
            // the empty one.
            assertTrue(Stub.waitFor(() -> img.drawable != null && img.getBounds().width() == 48, 5000));
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(3, null, list), 3, 3);
            assertEquals(row(list, 3), clip(fb));
            menu(fb, 0);
            assertEquals(FeedbackForm.class.getName(), started(fb));

            long before = polls();
            // The poll interval must be under 11.5 seconds for a new request to show up in the
            // log.
            assertTrue(Stub.waitFor(() -> polls() > before, 11500));
            c.pause();
            // Pausing must end the poller thread within two seconds.
            fb.digger.join(2000);
            assertFalse(fb.digger.isAlive());

            String feed = new String(java.nio.file.Files.readAllBytes(Paths.get("stubs/data/answers.js")), StandardCharsets.UTF_8);
            // Inserts one new entry at the start of the feed's array, giving five entries in place
            // of four.
            serve("answers.js", feed.replaceFirst("\\[\n", "[\n[0, \"New\", \"Q\", \"12:20\", \"a5\", \"A\"],\n"));
            c.resume();
            assertTrue(Stub.waitFor(() -> list.getAdapter().getCount() == 5, 5000));
            Stub.waitFor(() -> false, 300);
            Set<String> shown = new HashSet<>();
            // After the refresh, no row may be drawn twice, and the new entry must be on top.
            for (int i = 0; i < list.getChildCount(); i++) shown.add(((TextView) list.getChildAt(i)).getText().toString());
            assertEquals(list.getChildCount(), shown.size());
            assertEquals("New в 12:20 >Q\nA", ((TextView) list.getChildAt(0)).getText().toString());
            c.pause();
            fb.digger.join(2000);
            // Malformed feed data must add an error row on top rather than stop the screen.
            serve("answers.js", "oops");
            c.resume();
            assertTrue(Stub.waitFor(() -> list.getAdapter().getCount() == 6, 5000));
            assertTrue(row(list, 0).startsWith("Возникли проблемы при обновлении"));
            c.pause();
            fb.digger.join(2000);
            Stub.stop();
            // Holds each connection for two seconds without replying, so the poller blocks on the
            // request; the loop ends when the socket closes and accept throws.
            try (java.net.ServerSocket slow = new java.net.ServerSocket(80, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                new Thread(() -> { try { while (true) try (java.net.Socket s = slow.accept()) { Thread.sleep(2000); } } catch (Exception e) { } }).start();
                c.resume();
                Thread.sleep(300); // the poller now waits on a slow answer
                c.pause();
                long t = System.currentTimeMillis();
                c.resume();
                // Pausing and resuming while a request hangs must not block the main thread for a
                // second or more.
                assertTrue(System.currentTimeMillis() - t < 1000);
            }
        } finally {
            c.pause();
            fb.digger.join(2000);
        }
    }

    @Test
    public void scheduleLoadsProgramme() throws Exception {
        // Only created, so the placeholder text shows before any loading starts.
        ActivityController<Schedule> c = Robolectric.buildActivity(Schedule.class).create();
        assertEquals("Загрузка...", ((TextView) shadowOf(c.get()).getContentView()).getText().toString());
        c.start().resume().visible();
        assertTrue(Stub.waitFor(() -> shadowOf(c.get()).getContentView() instanceof ListView, 5000));
        ListView list = (ListView) shadowOf(c.get()).getContentView();
        assertEquals(3, list.getAdapter().getCount());
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // The expected times are formatted in the JVM's default time zone, the same way the screen
        // is expected to format them.
        assertEquals("DJ Stub: " + f.format(new Date(1704103200000L)) + " ... " + f.format(new Date(1704110400000L)) + "\nMorning tones", row(list, 0));
    }

    @Test
    public void supportReportAndDonate() throws Exception {
        Activity s = open(Support.class, null);
        // Without an intent the report holds three empty lines and the build info.
        assertEquals("\n\n\n" + Watchdog.getBuildInfo(), text(s, R.id.reportText));
        s.findViewById(R.id.reportSubmit).performClick();
        assertTrue(toast());
        // trim drops the trailing newline, and the regex then keeps only the text after the last
        // newline, the newest record.
        String last = Stub.received().trim().replaceAll("(?s).*\n", "");
        assertTrue(last, last.contains("\"report\": \"\\n\\n\\nDevice:"));
        // The toast quotes the number the server wrote in that record's n field.
        assertEquals("Ваш запрос №" + last.replaceAll(".*\"n\": (\\d+).*", "$1"), ShadowToast.getTextOfLatestToast().trim());
        assertEquals(View.VISIBLE, s.findViewById(R.id.mainForm).getVisibility());

        String before = Stub.received();
        for (String code : new String[] {"1234567890123456789", "12345678901234567890"}) {
            ShadowToast.reset();
            ((EditText) s.findViewById(R.id.donateHash)).setText(code);
            ((EditText) s.findViewById(R.id.donateComment)).setText("на чай");
            s.findViewById(R.id.donateSubmit).performClick();
            assertTrue(toast());
            // Worked example: the 19-digit code is refused with a warning, the 20-digit one is
            // accepted.
            assertEquals(code.length() < 20 ? "Вы не указали код! Без него мы не сможем получить деньги!" : "Code " + code + " received, thank you!",
                ShadowToast.getTextOfLatestToast().trim());
        }
        String added = Stub.received().substring(before.length());
        // Only one record may be added, so the refused code is never sent.
        assertTrue(added, added.contains("\"comment\": \"на чай\", \"hash\": \"12345678901234567890\"") && added.split("\n").length == 1);
    }
}
