/*
 * Shows a full-screen red crash report, built in code from the intent's EXTRA_TEXT error text and
 * optional "reason" extra, and turns button presses into recovery actions. onCreate reads both
 * extras into fields before it builds any button, so onClick can always rely on them. Each
 * button's view id, from 1 to 6, selects a branch in onClick. Clearing the cache or the data ends
 * the process, and any id without a case finishes the activity.
 */
package fm.anon.shitkit;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fm.anon.player.R;

import java.io.File;
import java.util.ArrayList;

public class Condom extends Activity implements View.OnClickListener {
	public static Context appContext = null;
	public static ArrayList instances = new ArrayList();
	String errorText = null, reasonText = null;
	
	/** Deletes the contents of a directory (the directory itself stays), or the given file. */
	public static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (String child : fileOrDirectory.list()) {
	            File e = new File(fileOrDirectory, child);
	            if (e.isDirectory()) { deleteRecursive(e); e.delete(); }
	            else { e.delete(); }
	        }
	    } else {
	    	fileOrDirectory.delete();
	    }
	}
	
	@Override
	public void onClick(View v) {
		
		ClipboardManager cm;
		Intent i;
		Uri u;
		
		// onCreate sets ids 1 to 6; id 0 or any other id falls through to finishing the activity.
		switch (v.getId()) {
		case 1: // Copy to clipboard
			cm = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE); 
			cm.setText(errorText);
			((TextView)v).setText("Done");
			// Setting the id to 0 makes a second tap on the same button finish the activity
			// instead of copying again.
			v.setId(0);
			break;
		case 2: // Share
			i = new Intent(Intent.ACTION_SEND);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, errorText);
			startActivity(Intent.createChooser(i, "Send error to..."));
			break;
		case 3: // Tweet
			i = new Intent(Intent.ACTION_VIEW);
			// Uri.encode percent-escapes the error text, so spaces, newlines and ampersands cannot
			// break the query string.
			u = Uri.parse("https://twitter.com/?status=" + Uri.encode(errorText));
			i.setData(u); startActivity(i);
			break;
		case 4: // Clear cache
			// Passing the cache directory empties it but keeps the directory; the process exits
			// right after, so the app next starts in a fresh process with an empty cache.
			deleteRecursive(this.getCacheDir());
			System.exit(0);
			break;
		case 5: // Clean slate
			((ActivityManager)this.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
			System.exit(0);
			break;
		case 6: // Google it
			i = new Intent(Intent.ACTION_VIEW);
			u = Uri.parse("https://www.google.com/search?rls=en&q=" + Uri.encode(reasonText));
			i.setData(u); startActivity(i);
			break;
			
		default: // Continue
			finish();		
		}
		
		// Runs after every branch, including finish, so every button press plays the same
		// transition.
		overridePendingTransition(R.anim.condom, R.anim.condom);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sc;
		LinearLayout ll, ll1, ll2;
		Button b;
		
		try {
			// Either extra may be absent and leave its field null; a null reasonText hides the
			// search row built below.
			errorText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			reasonText = getIntent().getStringExtra("reason");
		}
		catch (Exception e) { errorText = e.toString(); }
		// getActionBar can return null when the theme has no action bar; the resulting exception
		// is ignored.
		try { this.getActionBar().hide(); }
		catch (Exception e) { }
		
		sc = new ScrollView(this);
		ll = new LinearLayout(this); ll.setOrientation(LinearLayout.VERTICAL);
		
			TextView tv = new TextView(this);
			tv.setText("RED SCREEN OF CRASH");
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xFFFFFFFF);
			tv.setPadding(20, 20, 20, 20);
			tv.setTextSize(50);
			ll.addView(tv);
			
			tv = new TextView(this);
			tv.setText(errorText);
			tv.setGravity(Gravity.FILL);
			tv.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
			tv.setPadding(100, 10, 100, 10);
			tv.setTextColor(0xFFFFFFFF);
			ll.addView(tv);
			
			ll1 = new LinearLayout(this); ll1.setOrientation(LinearLayout.HORIZONTAL);
				b = new Button(this);
				b.setId(1); b.setText("Copy");
				b.setOnClickListener(this);
				b.setTextColor(0xFFFFFFFF);
				ll1.addView(b);
			
				b = new Button(this);
				b.setId(2); b.setText("Share");
				b.setOnClickListener(this);
				b.setTextColor(0xFFFFFFFF);
				ll1.addView(b);
				
				b = new Button(this);
				b.setId(3); b.setText("Tweet");
				b.setOnClickListener(this);
				b.setTextColor(0xFFFFFFFF);
				ll1.addView(b);
				
				ll1.setGravity(Gravity.CENTER);
				ll1.setPadding(20, 20, 20, 20);
				ll.addView(ll1);
				
			ll2 = new LinearLayout(this); ll2.setOrientation(LinearLayout.HORIZONTAL);
				b = new Button(this);
				b.setId(4); b.setText("Clear cache");
				b.setOnClickListener(this);
				b.setTextColor(0xFFFFFFFF);
				ll2.addView(b);
			
				b = new Button(this);
				b.setId(5); b.setText("Clear data");
				b.setOnClickListener(this);
				b.setTextColor(0xFFFFFFFF);
				ll2.addView(b);
				
				ll2.setGravity(Gravity.CENTER);
				ll2.setPadding(20, 20, 20, 20);
				ll.addView(ll2);
			
				// The search button with id 6 exists only when a reason was given, so case 6 never
				// runs with a null reasonText.
				if (reasonText != null) {
					ll1 = new LinearLayout(this); ll1.setOrientation(LinearLayout.HORIZONTAL);
					b = new Button(this);
					b.setId(6); b.setText("Google: " + reasonText);
					b.setOnClickListener(this);
					b.setTextColor(0xFFFFFFFF);
					ll1.addView(b);
					
					ll1.setGravity(Gravity.CENTER);
					ll1.setPadding(20, 20, 20, 20);
					ll.addView(ll1);
				}
				
		sc.addView(ll);
		
		setContentView(sc);
		sc.setBackgroundColor(0xFFFF0000);

	}
	
}
