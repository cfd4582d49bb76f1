/*
 * Shows a loading label, then reads or refreshes the cached response on a background thread and
 * posts the text back through a Handler made on the UI thread. There show builds one clickable row
 * per array entry. Subclasses supply the URL, each row's HTML and the cache lifetime. Each row
 * takes its index as view id, so a click handler can find its entry through getId.
 */
package fm.anon.shitkit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import fm.anon.player.Utils;

/**
 * A screen listing a remote JSON array, one HTML row an entry. The last copy is kept in the
 * preferences and fetched again only when older than getRefreshInterval().
 */
public abstract class RemoteListActivity extends BaseActivity implements View.OnClickListener {

	protected JSONArray entries;

	public abstract String getSourceUrl();

	public abstract String getItemHtml(int idx) throws JSONException;

	public abstract long getRefreshInterval();

	public String formatDate(Date d) {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(d);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Handler handler = new Handler();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cache keys are per URL: the text is stored under key and its save time in milliseconds
		// under key plus _time.
		final String key = "remotelist_" + getSourceUrl();
		TextView t = new TextView(this);
		t.setText("Загрузка...");
		setContentView(t);
		new Thread(new Runnable() {
			public void run() {
				String text = prefs.getString(key, null);
				// A missing time reads as 0, so an entry saved without one always counts as stale.
				if (text == null || System.currentTimeMillis() - prefs.getLong(key + "_time", 0) > getRefreshInterval()) {
					text = Utils.makeGETRequest(getSourceUrl());
					try {
						// Only a response that parses as a JSON array is saved; any other response
						// is still passed on, and show renders it as plain text.
						new JSONArray(text);
						prefs.edit().putString(key, text).putLong(key + "_time", System.currentTimeMillis()).commit();
					} catch (JSONException e) { }
				}
				final String result = text;
				handler.post(new Runnable() {
					public void run() { show(result); }
				});
			}
		}).start();
	}

	void show(String text) {
		ScrollView sc = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		try {
			entries = new JSONArray(text);
			for (int i = 0; i < entries.length(); i++) {
				TextView tv = new TextView(this);
				tv.setId(i);
				tv.setPadding(10, 10, 10, 10);
				tv.setText(Html.fromHtml(getItemHtml(i)));
				tv.setOnClickListener(this);
				ll.addView(tv);
			}
		} catch (JSONException e) {
			TextView tv = new TextView(this);
			tv.setText(text);
			ll.addView(tv);
		}
		sc.addView(ll);
		setContentView(sc);
	}
}
