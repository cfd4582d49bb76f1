package fm.anon.player;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: the stand-in station (stubs/start) and waiting on the app's threads.
 */
public class Stub {
    static final Path RECEIVED = Paths.get("stubs/data/received.log");

    static void start() throws Exception {
        run("bash", "stubs/start");
    }

    static void stop() throws Exception {
        run("bash", "stubs/start", "stop");
    }

    /** What the stand-in has recorded so far (feedback, reports, donations), one JSON object a line. */
    static String received() throws Exception {
        return Files.exists(RECEIVED) ? new String(Files.readAllBytes(RECEIVED), StandardCharsets.UTF_8) : "";
    }

    /** Runs the main looper until the condition holds; false after ms milliseconds. */
    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
