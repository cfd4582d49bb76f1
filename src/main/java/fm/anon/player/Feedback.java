package fm.anon.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class Feedback extends Activity {
	KookaAdapter adapter;
	Handler handler;
	Context context;
	volatile boolean isEnabled;
	
	
	Runnable adapterUpdater = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};
	Thread digger;
	// Polls the answers feed every 10 seconds while the activity is enabled
	Runnable answersFetcher = new Runnable() {
		@Override
		public void run() {
		while(true){
				boolean doUpdate = false;
				String kooka = Utils.makeGETRequest("http://radio.example/answers.js");
				JSONArray json;
				try {
					json = new JSONArray(kooka);
					// Entries are walked from the last index down to the first. The list is
					// redrawn only if at least one add call returns true.
					for(int q=json.length()-1;q>=0;q--) {
						JSONArray line = json.getJSONArray(q);
						boolean isAnnouncement = false;
						// A first column of 1 marks an announcement. The sender name and the reply
						// target are then left out of the line.
						if (line.getInt(0) == 1) isAnnouncement = true;
						// The sender, time and target are HTML-encoded; the answer keeps its markup,
						// so the images it names load into the row.
						String r = "<font color='#996793'>"+((isAnnouncement)?"Объявление":TextUtils.htmlEncode(line.getString(1)))+"</font> "+
								"в <font color='#AAAAAA'>"+TextUtils.htmlEncode(line.getString(3))+"</font> "+
								((!isAnnouncement)?"<font color='#008cf0'>&gt;"+TextUtils.htmlEncode(line.getString(2))+"</font><br>":"")+
								"<font color='#000000'>"+line.getString(5)+"</font>";
						if (adapter.add(r)) doUpdate=true;
					}
				} catch (JSONException e) {
					// On a parse failure an error line with the current time and the exception is
					// appended, and a redraw is still forced.
					adapter.add("<font color='#FF0000'>Возникли проблемы при обновлении кукарекалки, проверь интернеты!</font> Ошибка возникла в "+TextUtils.htmlEncode(new Date().toString()+e.toString()));
					doUpdate = true;
				}
				// notifyDataSetChanged must run on the UI thread, so it goes through the handler
				// created in onCreate.
				if (doUpdate) handler.post(adapterUpdater);
				int seconds = 0;
				// The thread sleeps in one-second steps so that a cleared isEnabled stops it
				// within about a second instead of ten.
				while(seconds<10) {
					if (isEnabled==false) return;
					try{
						Thread.sleep(1000);
					} catch (Exception e) {};
					seconds = seconds + 1;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		handler = new Handler();
		context = this;
		
		ListView ll = new ListView(context);
		adapter = new KookaAdapter(context,getResources().getDrawable(R.drawable.back),ll,true);
		ll.setAdapter(adapter);
		ll.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
					long id) {
					TextView src = (TextView) v;
					Utils.text2clip(src.getText().toString(),context);
				return true;
			}
		});
		setContentView(ll);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feedback, menu);
		menu.getItem(0).setIntent(new Intent(this, FeedbackForm.class));
		return true;
	}
	
	@Override
	protected void onResume() {
		// A fetcher still running goes on polling and a new one starts only when there is none,
		// so only one poller is ever active and the screen never waits for a slow request.
		isEnabled = true;
		if ((digger==null)||(!digger.isAlive())) {
			digger = new Thread(answersFetcher);
			digger.start();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The fetcher thread exits at its next one-second check.
		isEnabled = false;
		
		super.onPause();
	}
}
