/*
 * Shows a support screen where the user can send a prefilled problem report or submit a donation
 * code to a web service. onCreate fills the report box with the device build info followed by any
 * text passed in the launching intent, which is how Watchdog hands over a crash trace. onClick
 * swaps in the progress view, runs the request on a new thread and stores the message to show in
 * resultText. It then posts back through handler to restore the form and show a toast. formData
 * turns a map of parameter names to EditText view ids into an encoded query string.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Support extends Activity implements OnClickListener {
	
	Activity activity;
	Handler  handler;
	
	View statusForm;
	View mainForm;
	
	String resultText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		handler  = new Handler();
		
		setContentView(R.layout.support);
		
		
		// Three blank lines come before the build info so the user can type above it, and any
		// intent text is appended after it.
		String report = "\n\n\n"+Watchdog.getBuildInfo();
		// do we have some text passed with the intent
		
		try {
			Intent msg = getIntent();
			if(msg != null){
				
				String text = msg.getStringExtra(Intent.EXTRA_TEXT);
				if(text != null) {
					report += text;
				}
			}
			
		}catch(Throwable e){
			// A failure while reading the intent is added to the report text, so the screen still
			// opens.
			report += "except:"+e.toString();
		}
		
		
		EditText reportText = (EditText)findViewById(R.id.reportText);
		reportText.setText(report);
		
		statusForm = findViewById(R.id.statusForm);
		
		mainForm = findViewById(R.id.mainForm);
		
		// Both buttons share onClick, which tells them apart by view id.
		findViewById(R.id.reportSubmit).setOnClickListener(this);
		findViewById(R.id.donateSubmit).setOnClickListener(this);
	};

	@Override
	public void onClick(final View view) {
		showProgress(true);
		
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				
				// an unknown view leaves the previous result unchanged
				String response = resultText;
				Map<String, Integer> data = new HashMap<String, Integer>();
				
				do {
					switch(view.getId()) {
					case R.id.reportSubmit:
						
						data.put("report", R.id.reportText);		
						// makePOSTRequest returns an error message instead of throwing, so a
						// failed send also gets the prefix and is shown as a toast.
						response = Utils.makePOSTRequest("https://radio.example/postAndroidReport", formData(data));
						response = "Ваш запрос №" + Html.fromHtml(response).toString();
						break;
					
					case R.id.donateSubmit: {
						String hash = ((EditText)findViewById(R.id.donateHash)).getText().toString();
						// Codes shorter than 20 characters are rejected here with a message, and
						// no request is sent.
						if(hash.length() < 20){
							response = "Вы не указали код! Без него мы не сможем получить деньги!";
							break;
						}
						
						data.put("hash",    R.id.donateHash);
						data.put("comment", R.id.donateComment);
						response = Utils.makeGETRequest("https://radio.example/donate/?" + formData(data));
						response = Html.fromHtml(response).toString();
						
					
					} break;
						
						
					}
					
					// resultText is written on the worker thread and read in the posted runnable;
					// handler was created in onCreate, so that runnable runs on the UI thread.
					resultText = response;					
				} while(false);				
				
				// back to the UI thread
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						showProgress(false);
						Utils.toast(resultText, activity);						
					}
				});
				
			}
			
		};
		
		new Thread(runnable).start();
	}
	
	public String formData(Map<?, ?> data){
		StringBuilder buffer = new StringBuilder();
		for(Object key : data.keySet()) {
			if(buffer.length() > 0)
				buffer.append('&');
			
			try {
				// Each value is read from the EditText whose id the map holds and URL-encoded as
				// UTF-8, so text "a b" under "report" gives "report=a+b"; the pairs follow HashMap
				// iteration order, not insertion order.
				buffer.append(key).append('=').append(URLEncoder.encode(((EditText)findViewById((Integer)data.get(key))).getText().toString(), "UTF-8"));
			}catch(UnsupportedEncodingException e) {				
			}
		}
		
		return buffer.toString();
	}
	
	private void showProgress(boolean state) {
		// true hides the form behind the status view, and false restores it.
		statusForm.setVisibility(state ? View.VISIBLE: View.GONE);
		mainForm.setVisibility  (state ? View.GONE: View.VISIBLE);		
	}
	

}
