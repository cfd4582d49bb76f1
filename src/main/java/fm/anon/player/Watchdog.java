/*
 * Installs itself as the process-wide default handler for uncaught exceptions when it is
 * constructed with an activity. On a crash it collects app, display, stack and error details, each
 * step in its own try, so a failing step only adds a note. It writes them with the build info to a
 * timestamped file on external storage, starts Support with the text as EXTRA_TEXT, and exits the
 * process. Support also calls getBuildInfo to head its report.
 */
package fm.anon.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.Display;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Watchdog  implements Thread.UncaughtExceptionHandler {
	
	Activity activity;

	public Watchdog(Activity activity) {
		this.activity = activity;
		
		// Replaces any handler set before; it applies to every thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(this);		
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		String report = "";
		
		// collect app info
		
		try {
			Application app = activity.getApplication();
			report += app.toString()+"\n";
			report += app.getPackageName()+"\n";
			
		}catch(Throwable err){
			report += "Can't get info: "+err.getMessage()+"\n";
		}
		
		// collect display
		
		try {
			Display dpy = activity.getWindowManager().getDefaultDisplay();
			report += "Display: #"+dpy.getDisplayId()+" "+(dpy.getWidth())+"x"+(dpy.getHeight())+"@"+dpy.getRefreshRate()+"fps "+dpy.getPixelFormat()+"pix mode\n";			
		}catch(Throwable err){
			report += "Can't get display: "+err.getMessage()+"\n";
		}
		
		
		// collect stack trace
		
		String trace = "\n\nstack:\n";
		
		try {
			StackTraceElement[] stack = e.getStackTrace();
			for(int i = 0; i < stack.length; i++) {
				trace += stack[i].toString()+"\n";
			}
			trace += "---------\n\n";
			
		}catch(Throwable err){
			report += "Can't get stack: "+err.getMessage()+"\n";
		}
		
		// collect error info
		
		try {
			trace += "Reason: "+e.getMessage()+"\nThread: "+thread.toString()+"\nThrowable: "+e.toString();
			
		}catch(Throwable err){
			report += "Can't get error info: "+err.getMessage()+"\n";			
		}
		
		// add date and version, write the crash file
		
		try {			
			report += "Date: "+(new Date())+"\nVersion: "+Home.VERSION+"\n";
			
			// The millisecond timestamp gives each crash its own file name, and createNewFile
			// returns false for an existing file, so no earlier report is overwritten.
			File info = new File(Environment.getExternalStorageDirectory(), "radio-crash-"+System.currentTimeMillis()+".txt");

			if(info.createNewFile()) {
				BufferedWriter out = new BufferedWriter(new FileWriter(info.getAbsoluteFile()));
				
				out.write(getBuildInfo()+"\n\n"+trace+report);
				out.close();
			}
			
		}catch(Throwable err){
			// A write failure is recorded in report, so it still reaches Support through the
			// intent.
			report += "Can't write report: "+err.getMessage()+"\n";
		}
		
		
		// launch reporter activity
		
		Intent intent = new Intent();	   
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, trace+report);
	    intent.setClass(activity.getBaseContext(), Support.class);
	    activity.startActivity(intent);
		
		// Ends the crashed process right after asking for Support to start.
		System.exit(0);
	
	}

	
	
	
	/**
	 * Joins Build fields into one text, starting "Device:  (brand)/model/product" on its first
	 * line.
	 */
	public static String getBuildInfo() {
		return
				"Device:  (" + Build.BRAND + ")/" + Build.MODEL + "/" + Build.PRODUCT+"\n"+
				"Board: " + Build.BOARD + ", Dev: " + Build.DEVICE + ", display: " +Build.DISPLAY + ", fingerprint: " + Build.FINGERPRINT + 
				", host: " +Build.HOST + ", id: " +Build.ID + ", tags: " +Build.TAGS + ", time: " +Build.TIME + ", type: " +Build.TYPE;
		
		
	}
}
