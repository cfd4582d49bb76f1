/*
 * Records the application context for Condom and, on the first call only, installs a handler. On
 * any uncaught exception that handler opens Condom in a fresh task with the stack trace and
 * message, then kills the process.
 */
package fm.anon.shitkit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Makes Condom, the kit's crash screen, the default handler for uncaught exceptions.
 */
public class AppInitializer implements Thread.UncaughtExceptionHandler {

	static boolean initialized = false;

	public static void initialize(Context c) {
		// Set before the guard, so every call refreshes the context, even after the handler is
		// installed.
		Condom.appContext = c.getApplicationContext();
		if (initialized) return;
		initialized = true;
		Thread.setDefaultUncaughtExceptionHandler(new AppInitializer());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Intent i = new Intent(Condom.appContext, Condom.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra(Intent.EXTRA_TEXT, Log.getStackTraceString(e));
		i.putExtra("reason", e.getMessage());
		Condom.appContext.startActivity(i);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
