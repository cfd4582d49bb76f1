/*
 * Collects a short text message, optionally prefilled from a shared intent or dictated by speech
 * recognition, and sends it on a background thread. The send button is disabled while a send is in
 * flight and re-enabled when the result is posted back through the handler. On success the form
 * closes; on failure the text stays for another try.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FeedbackForm extends Activity {
	Button btnSend;
	EditText inputText;
	int res;
	Handler handler;
	TextView statusText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_form);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		statusText = (TextView)findViewById(R.id.txtStatus);
		
		inputText = (EditText)findViewById(R.id.edtText);
		
		// Prefill the text from a shared text, data URI or stream
		String prefill="";
		try {
			Intent i = getIntent();
			if (i != null) {
				String text = i.getStringExtra(Intent.EXTRA_TEXT);
				if (text!=null) prefill=prefill+text;
				String filePath = i.getDataString();
				if (filePath!=null) prefill=prefill+" File: "+filePath;
				// If the intent has no extras, this line throws. The catch below absorbs it, and
				// the text and data parts already added to prefill are kept.
				Uri uri = (Uri) i.getExtras().getParcelable(Intent.EXTRA_STREAM);
				if (uri!=null) prefill=prefill+uri.getPath();
			}
		} catch (Throwable e) {
		}
		inputText.setText(prefill);
		inputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start,                  int before, int count) {
				// This runs on every edit with the full current length. For example, typing "abc"
				// into an empty field shows 3.
				statusText.setText("Вы ввели "+s.length()+" символов из 500");
			}
		});
		
		handler = new Handler();
		ImageButton btnVoice = (ImageButton)findViewById(R.id.btnVoice);
		PackageManager pm = getPackageManager();
		// This lists the activities that can handle a speech recognition request. With none
		// installed, the voice button is hidden rather than left to fail when pressed.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			btnVoice.setVisibility(View.GONE);
		} else btnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Говори...");
				// The recognizer's answer comes back through onActivityResult, which fills the
				// input.
				startActivityForResult(intent, 12345);
			}
		});
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inputText.getText().toString().length() > 0) {
					// Disabling the button stops a second send from starting until the posted
					// result below re-enables it.
					btnSend.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							String feed = inputText.getText().toString();
							// The field res is written here on the worker thread and read in the
							// runnable posted to the UI thread. A value of 1 counts as success;
							// anything else counts as failure.
							res = Decoder.feedbackSend(feed);
							// The toast and the button state have to change on the UI thread, so
							// they go through the handler created in onCreate.
							handler.post(new Runnable() {
								@Override
								public void run() {
									CharSequence text;
									if (res == 1)
										text = "Сообщение отправлено успешно!"; // Взависиости от резалт показываем разный текст.
									else
										text = "Ошибка отправки";
									
									Toast toast = Toast.makeText(getApplicationContext(), text,Toast.LENGTH_LONG); //Показывает дольше.
									toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0,50);
									toast.show();
									btnSend.setEnabled(true);
									// Only a successful send closes the form. After a failure the
									// typed text remains.
									if (res == 1) finish();
								}
							});
						}
					}).start();
					
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_feedback_form, menu);
		return true;
	}
	@Override
	public void onPause() {
		// The soft keyboard is hidden when the form loses focus so it does not stay over the next
		// screen.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The first recognition result replaces the whole input rather than being appended. A
		// cancelled recognition leaves the input as it was.
		if (resultCode==RESULT_OK) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String it;
			// An OK result with an empty list puts a placeholder message into the input instead of
			// a recognized phrase.
			if (results.isEmpty())
				it = "ничего не распознано";
			else
				it = results.iterator().next();
			inputText.setText(it);
		} else if (resultCode!=RESULT_CANCELED) {
			// Any result code other than OK or CANCELED writes a marker text into the input.
			inputText.setText("wrong result :((((");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
