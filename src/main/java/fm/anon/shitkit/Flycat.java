/*
 * Floating window that lists text lines in a ListView, acting as both the list adapter and the
 * item-click handler. a(int, LinearLayout) takes the window frame, loads four display flags from
 * shared preferences, starts logcatReaderRunnable on a new thread and attaches the list. The lines
 * list and lineCount back getCount and getView. A highlight change flips a static flag, recolors
 * the frame and notifies the single registered observer. The flags and the highlight state are
 * static, so all instances share them.
 */
package fm.anon.shitkit;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import wei.mark.standout.StandOutWindow;

public class Flycat extends StandOutWindow implements AdapterView.OnItemClickListener, ListAdapter {
	
	/**
	 * loadSettings overwrites these from preferences and saveSettings writes them back, using the
	 * same defaults as these initializers.
	 */
	public static boolean isFrozen = false, isAutoscroll = true, isShortView = true, isSmallFont = true;
	private static boolean isHighlighted = false;
	public static final String[] logcatArgs = {"logcat", "-v", "threadtime"};
	// Indexed by the log level letter minus '@'
	public static final int[] levelColors = {0xFF000000, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFF00FFFF, 0xFFFF0000, 0xFF3388FF, 0xFF000000,
             								 0xFF000000, 0xFF00FF00, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
             								 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFFCCCCCC, 0xFFFF8800,
             								 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000};

	private LinearLayout layout; 	// Main container of a flycat
	ArrayList lines = new ArrayList();	// Lines in logcat display
	/**
	 * getCount reports this value, not lines.size(), so it must never exceed lines.size();
	 * otherwise the lines.get call in getView throws outside its try.
	 */
	int lineCount = 0;
	DataSetObserver dataObserver = null;	// ListAdapter observer
	Handler handler = new Handler();		// Handler for UI
	ClipboardManager clipboard = null;	// Clipboard manager
	ListView listView = null;
	
	Runnable refreshListRunnable = new ListRefresher(this);
	
	Runnable logcatReaderRunnable = new LogcatReader(this);
	
	private void loadSettings() {
		// Mode 0 is private mode; the keys and defaults match saveSettings and the field
		// initializers.
		SharedPreferences sp = getSharedPreferences("FLYCAT", 0);
		isFrozen = sp.getBoolean("isFrozen", false);
		isAutoscroll = sp.getBoolean("isAutoscroll", true);
		isShortView = sp.getBoolean("isShortView", true);
		isSmallFont = sp.getBoolean("isSmallFont", true);
	}
	
	final void saveSettings() {
		SharedPreferences.Editor ed = getSharedPreferences("FLYCAT", 0).edit();
		ed.putBoolean("isFrozen", isFrozen);
		ed.putBoolean("isAutoscroll", isAutoscroll);
		ed.putBoolean("isShortView", isShortView);
		ed.putBoolean("isSmallFont", isSmallFont);
		ed.commit();
	}
	
	@Override
	public SpinnerAdapter a() {
		return new FlycatSpinnerAdapter(this);
	}

	@Override
	public void a(int id, LinearLayout frame) {
		layout = frame;
		layout.setBackgroundColor(0xAA000000); // Default is Dracula-esque
		loadSettings();
		// A new reader thread starts on each frame set-up, before the ListView exists.
		new Thread(logcatReaderRunnable).start();
		listView = new ListView(this);
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		frame.addView(listView);
	}

	@Override
	public boolean a(int id, wei.mark.standout.a.b window, boolean isHigh) {

		// Switch highlighting when the state changes
		if (isHighlighted != isHigh) {
			isHighlighted = isHigh;
			layout.setBackgroundColor(isHigh ? 0xCC000000 : 0x22000000);
			handler.post(refreshListRunnable);
			if (dataObserver != null) { dataObserver.onChanged(); }
			return true;
		} else {
			return false;
		}
		
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return lineCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, which is what hasStableIds reports.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows reuse convertView when one is given, which works because getViewTypeCount reports a
		// single row type.
		if (convertView == null) {
			convertView = new TextView(this);
		}
		
		TextView view = (TextView)convertView;
		String oneLine = (String)lines.get(position);
		String[] lineAndMess;
		
		try {
			
			// The limit of 2 splits only at the first ": ", so any colons inside the message stay
			// in the message part.
			lineAndMess = oneLine.split(": ", 2);
			
			// Short view shows only the text after the first ": "; a line without one is shown
			// whole.
			if (isShortView && lineAndMess.length != 1) {
				view.setText(lineAndMess[1]);
			} else {
				view.setText(oneLine);
			}
			
			
			// For threadtime lines split on runs of spaces, the fields are date, time, pid, tid
			// and level, so logLine[4] is the level letter that picks the color. A parse or index
			// failure goes to the catch, which shows the exception text instead of the line.
			String[] logLine = lineAndMess[0].split(" +");
			view.setTextColor(isHighlighted ? levelColors[((int)(logLine[4].codePointAt(0))) - 64] : 0x11000000); // Blend letters when not highlighted
			
			view.setTextSize(isSmallFont ? 8 : 16);
			view.setTypeface(Typeface.MONOSPACE);
			
		} catch (Throwable t) {
			view.setText(t.toString());
		}

		
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return lineCount == 0 ? true : false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/** Clipboards strings clicked in flycats */
	@Override
	public void onItemClick(AdapterView parent, View v, int offset, long id) {
		// The toast and the clipboard both get the full line, not the short-view text; the
		// clipboard manager is looked up once and cached.
		Toast.makeText(this, (CharSequence)lines.get(offset), Toast.LENGTH_SHORT).show();
		if (clipboard == null) { clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); }
		clipboard.setText((CharSequence)lines.get(offset));
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept: a new registration replaces the old one, and unregistering
		// clears it whichever observer is passed.
		dataObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataObserver = null;
	}
	
}
