package fm.anon.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Exercises the Files browser, the Installer and the Microphone screen on Robolectric external
 * storage. Files lists a directory with an entry for going up at position 0, opens directories by
 * click, returns through them with back, and hands files to activities by type. Installer reads a
 * package's name and permissions, copies it to its cache and asks the system to install it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Resolving the next started intent gives the class of the activity it would open.
        return a.getPackageManager().resolveActivity(i, 0).activityInfo.name;
    }

    @Test
    public void browsesAndOpensFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String d : new String[] {"b/sub", "A"}) new File(root, d).mkdirs();
        for (String f : new String[] {"a.mp3", "c.txt"}) new File(root, f).createNewFile();
        java.nio.file.Files.copy(Paths.get("src/test/data/tiny.apk"), new File(root, "Z.apk").toPath());
        Files files = Robolectric.buildActivity(Files.class).setup().get();
        assertEquals(root.getPath(), files.getTitle());
        StringBuilder names = new StringBuilder();
        // Position 0 is skipped; the click on it below goes up. Directories come before files, and
        // names sort ignoring case: A, b, then a.mp3, c.txt, Z.apk.
        for (int i = 1; i < files.adapter.getCount(); i++) names.append(((File) files.adapter.getItem(i)).getName()).append(' ');
        assertEquals("A b a.mp3 c.txt Z.apk ", names.toString());
        assertEquals("A", ((TextView) files.gl.getChildAt(1).findViewById(R.id.name)).getText().toString());
        files.gl.performItemClick(null, 2, 2);
        assertEquals(root.getPath() + "/b", files.getTitle());
        files.gl.performItemClick(null, 0, 0);
        assertEquals(root.getPath(), files.getTitle());
        // Back retraces visited directories: from the root it returns to b, then to the root
        // again.
        files.onBackPressed();
        assertEquals(root.getPath() + "/b", files.getTitle());
        files.onBackPressed();
        assertEquals(root.getPath(), files.getTitle());
        // Positions follow the listing: 3 is a.mp3, 4 is c.txt and 5 is Z.apk.
        files.gl.performItemClick(null, 3, 3);
        assertEquals(FilePlayer.class.getName(), started(files));
        files.gl.performItemClick(null, 5, 5);
        assertEquals(Installer.class.getName(), started(files));
        // With activity checks on, an intent that no activity handles fails, and opening the text
        // file triggers that.
        shadowOf(files.getApplication()).checkActivities(true);
        int toasts = ShadowToast.shownToastCount();
        files.gl.performItemClick(null, 4, 4);
        assertEquals(toasts + 2, ShadowToast.shownToastCount()); // "text/plain", then the error
        files.openDir(root.getPath() + "/none");
        assertEquals("Не могу открыть директорию " + root.getPath() + "/none", ShadowToast.getTextOfLatestToast());
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    static String text(Activity a, int i) {
        // Rows are reached through the content view: its first child, that child's first child, a
        // LinearLayout, then row i.
        return ((TextView) ((LinearLayout) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(i)).getText().toString();
    }

    @Test
    public void installerListsPermissionsAndInstalls() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "tiny.apk");
        java.nio.file.Files.copy(Paths.get("src/test/data/tiny.apk"), apk.toPath());
        Uri uri = Uri.fromFile(apk);
        Installer inst = Robolectric.buildActivity(Installer.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertEquals("Инсталлируем пакет example.tiny", text(inst, 0));
        assertEquals("Пакет запрашивает следующие права:\nandroid.permission.INTERNET\nandroid.permission.CAMERA\n", text(inst, 1));
        // The package is copied byte for byte to cache.apk in the cache directory.
        assertArrayEquals(java.nio.file.Files.readAllBytes(apk.toPath()), java.nio.file.Files.readAllBytes(new File(inst.getCacheDir(), "cache.apk").toPath()));
        ((ViewGroup) ((ViewGroup) ((ViewGroup) inst.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        // Row 2 is the install button; its click must ask to install the original URI, not the
        // cached copy.
        Intent install = shadowOf(inst).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(uri, install.getData());

        Installer bad = Robolectric.buildActivity(Installer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///none.apk"))).setup().get();
        // A missing file still opens the screen, naming the package unknown and showing the
        // exception.
        assertEquals("Инсталлируем пакет unknown", text(bad, 0));
        assertTrue(text(bad, 1).contains("Exception"));
    }

    @Test
    public void microphoneOpens() {
        Microphone m = Robolectric.buildActivity(Microphone.class).setup().get();
        // The microphone screen's first child shows its title.
        assertEquals(m.getString(R.string.title_activity_microphone), ((TextView) ((ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
