/*
 * Browses the file system in a three-column grid, starting at external storage. openDir asks
 * FilesAdapter.setPath to open a directory. Only when that succeeds does it record the path in
 * history, retitle the window, and scroll to the top. Tapping a directory opens it, the null item
 * goes up one level, and tapping a file offers it to other apps by the MIME type of its extension.
 * Back steps through history and closes the activity once fewer than two entries remain.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class Files extends Activity {
	FilesAdapter adapter;
	ArrayList<String> history;
	Activity activity;
	Handler handler;
	ListView ll;
	GridView gl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<String>();
		ll = null;
		gl = null;
		handler = new Handler();
		activity = this;
		
		
		
		Log.e("FILES","creading grid");
		gl = new GridView(activity);
		Log.e("FILES","creading grid1");
		gl.setNumColumns(3);
		Log.e("FILES","creading grid21");
		adapter = new FilesAdapter(activity,false);
		Log.e("FILES","creading grid22");
		// The adapter already exists here, so the starting directory loads before the grid is
		// attached. Because gl is already set, openDir scrolls the grid.
		openDir(null);

		Log.e("FILES","creading grid23");
		gl.setAdapter(adapter);
		Log.e("FILES","creading grid24");
		gl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				File clicked = (File)adapter.getItem(position);
				// A null item stands for the parent directory.
				if (clicked==null) openDir("..");
				else if (clicked.isDirectory()) {
					openDir(clicked.getAbsolutePath());
				} else {
					String ext = clicked.getName();
					int dot = ext.lastIndexOf(".");
					if (dot>=0) ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(dot + 1));
					else ext = "*/*";
					if (ext==null) ext="*/*";
					Utils.toast(ext,activity);
					Intent target = new Intent();
					target.setAction(Intent.ACTION_VIEW);
					target.setDataAndType(Uri.fromFile(clicked), ext);
					try {
						// If no app can handle the type, the exception's message is shown as a
						// toast.
						startActivity(target);
					} catch (Throwable e) {
						Utils.toast(e.getMessage(),activity);
					}
				}
			}
		});
		Log.e("FILES","creading final");
		setContentView(gl);
	}
	
	void openDir(String to) {
		if (to==null) {
			to = Environment.getExternalStorageDirectory().getPath();
		}
		
		if (to.endsWith("/")) to.substring(0,to.length()-1);
		// Going up strips the last segment. For example, "/mnt/sdcard" becomes "/mnt", and "/mnt"
		// becomes "" and then "/". At "/" itself, the length is 1 and nothing happens.
		if (to.equals("..")) {
			to = adapter.getPath();
			if (to.length()<=1) {
				return;
			}
			to = to.substring(0,to.lastIndexOf("/"));
			if (to.length()==0) to="/";
		}
		
		// A directory that cannot be opened adds no history entry and leaves the title unchanged.
		if (adapter.setPath(to)) {
			history.add(to);
			setTitle(to);
			adapter.notifyDataSetChanged();
			if (gl != null)
				gl.setSelection(0);
			else
				ll.setSelection(0);
		} else {
			Utils.toast("Не могу открыть директорию "+to,activity);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.files, menu);
		return true;
	}
	
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((Integer.valueOf(Build.VERSION.SDK)<Build.VERSION_CODES.ECLAIR_MR1) && (keyCode==KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
			// Take care of calling this method on earlier versions of
			// the platform where it doesn't exist.
			onBackPressed();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Go back to the previously opened directory, or close when there is none
		String to;
		// The first history entry is the starting directory, so a single entry means there is
		// nothing to go back to.
		if (history.size() < 2)
			finish();
		else {
			// With history [A, B, C], this reopens B and removes C, which leaves [A, B].
			int l=history.size()-1;
			to = history.get(l - 1);
			adapter.setPath(to);
			setTitle(to);
			history.remove(l);
			adapter.notifyDataSetChanged();
		}
	}
	
}
