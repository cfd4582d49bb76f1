/*
 * Runs an in-app web browser whose typed, clicked, history and home loads all pass through
 * setPage, which records history, derives the host filter and reapplies settings before loading.
 * Four toggle flags and a wrap mode feed applySettings, which pushes them into the WebView
 * settings and button labels. The request interceptor reads the same flags to block images,
 * styles, scripts and other-host requests, and it logs each requested URL for the resources list.
 * Back and forward move an index over its own history list instead of using the WebView's history.
 * A toolbar button also toggles microphone recording to a file.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class Browser extends Activity {
	MediaRecorder recorder = null;
	/**
	 * Created with the activity, so posted runnables such as buttonsUpdater run on the main
	 * thread, where the views may be touched.
	 */
	Handler h=new Handler();
	Button noPicBtn;
	Button noCSSBtn;
	Button noJSBtn;
	Button sameHost;
	Button wrapBtn;
	boolean noCSS=false;
	/**
	 * Scripts, images and other-host requests start blocked while styles are allowed; these flags
	 * are read both by applySettings and by the request interceptor.
	 */
	boolean noJS=true;
	boolean noPic=true;
	boolean noOtherHost=true;
	/**
	 * Parallel to wrapLabels and indexed by wrapMode, so both arrays must keep the same length and
	 * order.
	 */
	WebSettings.LayoutAlgorithm wrapModes[]={WebSettings.LayoutAlgorithm.NORMAL,WebSettings.LayoutAlgorithm.NARROW_COLUMNS,WebSettings.LayoutAlgorithm.SINGLE_COLUMN};
	String wrapLabels[]={"No wrap","Wrap narrow","Single"};
	int wrapMode=0;
	ArrayList<String> resourcesList=new ArrayList<String>();
	ArrayList<String> historyList=new ArrayList<String>();
	/**
	 * Index of the current entry in historyList; -1 means nothing has been loaded yet.
	 */
	int historyPosition=-1;
	boolean isResourceShown=false;
    Context c;
    TextView rec;
    ProgressBar progress;
    /**
     * Returned from the interceptor in place of a blocked request; its data stream is null.
     */
    WebResourceResponse dummyResponse=new WebResourceResponse("text/plain","utf8",null);
    /**
     * Holds the label derived by changeHost; this placeholder is replaced by the setPage call at
     * the end of onCreate, before the first load.
     */
    String currentHost="/";
    Runnable buttonsUpdater=new Runnable()
    {
		@Override
		public void run() {
			// Pressed state mirrors each toggle flag, so an active filter shows as held down.
			sameHost.setPressed(noOtherHost);
			noPicBtn.setPressed(noPic);
			noCSSBtn.setPressed(noCSS);
			noJSBtn.setPressed(noJS);
			wrapBtn.setText(wrapLabels[wrapMode]);
			// Buttons that are resized to fit their label; the host button is not in this list.
			int[] controls={R.id.back,
					R.id.forward,
					R.id.reload,
					R.id.findNext,
					R.id.resources,
					R.id.home,
					R.id.login,
					R.id.share,
					R.id.rec,
					R.id.pic,
					R.id.css,
					R.id.scripts,
					R.id.wrap};
			// Throwaway single-line view used only to measure the natural size of each label.
			TextView measurer=new TextView(c);
			LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.setMargins(0,0,0,0);
			measurer.setLayoutParams(params1);
			measurer.setPadding(0,0,0,0);
			measurer.setMaxLines(1);
			measurer.setSingleLine(true);
			for(int q=0;q<controls.length;q++)
			{
				Button t=(Button)findViewById(controls[q]);
				String label=t.getText().toString();
				measurer.setText(label);
				// 1000 passed as a raw measure spec carries the UNSPECIFIED mode, so the label is
				// measured unconstrained; a label measured at 40 by 20 px gets a 55 by 35 px
				// button below.
				measurer.measure(1000,1000);
				int hh=measurer.getMeasuredHeight();
				int ww=measurer.getMeasuredWidth();
				
				t.setMinimumHeight(1);
				t.setCompoundDrawablePadding(0);
				// Drawables and padding are cleared so the button's size comes only from the 15 px
				// added to the measured text.
				t.setCompoundDrawables(null,null,null,null);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
						ww+15,
						hh+15);
				params.setMargins(0,0,0,0);
				t.setLayoutParams(params);
				t.setPadding(0,0,0,0);
				t.setMaxLines(1);
				t.setSingleLine(true);
			}
		}
    };
    
    /**
     * Pushes the four flags and the wrap mode into the WebView settings and the button labels,
     * then posts buttonsUpdater 100 ms later to resize the buttons to their new text. Every toggle
     * calls this, and so does setPage; the page itself is not reloaded here.
     */
    private void applySettings()
    {
    	WebSettings webSettings=w.getSettings();
        webSettings.setJavaScriptEnabled(!noJS);
        // Images are blocked both by this network setting and by the interceptor's extension
        // check.
        webSettings.setBlockNetworkImage(noPic);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(!noPic);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setLayoutAlgorithm(wrapModes[wrapMode]);
    	noJSBtn.setText((noJS?"No ":"")+"JS");
    	noCSSBtn.setText((noCSS?"No ":"")+"CSS");
    	noPicBtn.setText((noPic?"No ":"")+"Pic");
    	// The host button shows the label from changeHost rather than fixed text.
    	sameHost.setText(currentHost);
    	h.postDelayed(buttonsUpdater,100);
    }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
     // Inflate the menu; this adds items to the action bar if it is present.
     getMenuInflater().inflate(R.menu.browser_menu, menu);
     return true;
 }
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
     // Any menu item closes the browser.
     finish();
     return true;
 }
   WebView w;
   EditText url;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        c=this;
        noPicBtn=(Button) findViewById(R.id.pic);
        noCSSBtn=(Button) findViewById(R.id.css);
        noJSBtn=(Button) findViewById(R.id.scripts);
        sameHost=(Button) findViewById(R.id.host);
        wrapBtn=(Button) findViewById(R.id.wrap);
        progress=(ProgressBar)findViewById(R.id.progress_page);
        progress.setIndeterminate(false);
        progress.setMax(100);

        w=(WebView)findViewById(R.id.web);
        w.setWebChromeClient(new WebChromeClient(){
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The bar is hidden once progress reaches 100 and shown again when the next load
			// reports progress.
			Browser.this.progress.setVisibility(progress==100?View.GONE:View.VISIBLE);
			Browser.this.progress.setProgress(progress);
		}
        });
        w.setWebViewClient(new WebViewClient(){
        	  @Override
        	  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		Utils.toast("Error: "+description, c);
        	  }
        	  @Override
              public boolean shouldOverrideUrlLoading(WebView view, String newUrl) 
              {
        		  // Link clicks go through setPage, so the history, address bar and host filter
        		  // follow the new URL. setPage loads it, so the WebView does not load it again.
        		  setPage(newUrl);
                  return true;
              }
        	  @Override
        	  public WebResourceResponse shouldInterceptRequest(WebView view, String newUrl) {
        		  // Each requested URL is recorded, blocked or not, and the list is only ever
        		  // added to, so the resources view shows every request since the activity
        		  // started.
        		  resourcesList.add(newUrl);
        		  String lc=newUrl.toLowerCase();
        		  // Plain substring tests on the lowercased URL, in order: images, styles,
        		  // scripts, then host. Returning dummyResponse blocks the request and null lets
        		  // the WebView load it; with currentHost "example", a request whose URL lacks
        		  // that text anywhere is blocked when noOtherHost is set.
        		  return noPic&&(lc.contains(".jpg")||lc.contains(".gif")||lc.contains(".png"))?dummyResponse:
        			  noCSS&&lc.contains(".css")?dummyResponse:
        			  noJS&&lc.contains(".js")?dummyResponse:
        			  noOtherHost&&!lc.contains(currentHost)?dummyResponse:
        			  null;
        	  }
        });
        url=(EditText)findViewById(R.id.url);
        url.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Loads the typed text through setPage, which adds the scheme if missing;
				// returning false leaves the default editor action handling in place.
				setPage(v.getText().toString());
				return false;
			}
		});
        rec=(TextView)findViewById(R.id.rec);
        rec.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
            	startRecord();
			}
        });
        ((Button)findViewById(R.id.share)).setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.doShare(url.getText().toString(), Browser.this);
			}
		});
        ((EditText)findViewById(R.id.findText)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// findAll marks matches of the typed text; the findNext button below steps through
				// them.
				w.findAll(v.getText().toString());
				try {
					// Highlight matches via the hidden WebView method when it exists
					Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(w, true);
				} catch (Throwable ignored) {}
				return false;
			}
		});
        ((Button)findViewById(R.id.findNext)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				w.findNext(true);
			}
		});
        
        ((Button)findViewById(R.id.back)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
        ((Button)findViewById(R.id.forward)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onForwardPressed();
			}
		});
        ((Button)findViewById(R.id.reload)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				w.reload();
			}
		});
        ((Button)findViewById(R.id.home)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				setPage("http://anon.fm/news.html");
			}
		});
        ((Button)findViewById(R.id.login)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Utils.toast("Тут должен был быть логин в формы, но я неебу когда его сделаю и сделаю ли вообще",c);
			}
		});
        ((Button)findViewById(R.id.resources)).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView l=(ListView)findViewById(R.id.resourcesList);
				// Each press flips between the resources list and the page; a fresh adapter is
				// built from resourcesList every time the list is shown, so it includes requests
				// made since it was last viewed.
				isResourceShown=!isResourceShown;
				if(isResourceShown)
				{
					KookaAdapter f=new KookaAdapter(c,null,null,false);
					f.setList(resourcesList);
					l.setAdapter(f);
					l.setVisibility(View.VISIBLE);
					w.setVisibility(View.GONE);
				}
				else
				{
					l.setVisibility(View.GONE);
					w.setVisibility(View.VISIBLE);
				}
			}
		});
        ((Button)findViewById(R.id.pic)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Each filter toggle only flips its flag and reapplies settings; the current page
				// is not reloaded.
				noPic=!noPic;
				applySettings();
			}
		});
        ((Button)findViewById(R.id.scripts)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				noJS=!noJS;
				applySettings();
			}
		});
        ((Button)findViewById(R.id.css)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				noCSS=!noCSS;
				applySettings();
			}
		});
        sameHost.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				noOtherHost=!noOtherHost;
				Utils.toast("Теперь будет загрузка "+(noOtherHost?"с хоста "+currentHost:"с любых хостов"),c);
				applySettings();
			}
        });
        wrapBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Cycles 0, 1, 2, 0 through the wrap modes.
				wrapMode=(wrapMode+1)%wrapModes.length;
				applySettings();
			}
        });
        // Initial page; setPage adds the http scheme.
        setPage("1chan.ru");
    }
    
    public void changeHost(String newUrl)
    {
        Uri u=Uri.parse(newUrl);
    	currentHost=u.getHost().toLowerCase();
    	int dot=currentHost.lastIndexOf(".");
    	if(dot>=0)
    		currentHost=currentHost.substring(0, dot);
    	dot=currentHost.lastIndexOf(".");
    	if(dot>=0)
    		currentHost=currentHost.substring(dot+1);
    }
    /**
     * Entry point for loads. A history entry is inserted after the current one only when the URL
     * differs from the current entry, so back and forward, which pass the stored entry itself,
     * move the index without adding entries. The entry keeps the text as given, before any scheme
     * is added.
     */
    public void setPage(String newUrl)
    {
    	if(historyPosition<0||!newUrl.equals(historyList.get(historyPosition)))
    	{
        	historyPosition++;
        	// Inserts rather than truncates: with history [a, b, c] at index 0, loading d gives
        	// [a, d, b, c] at index 1.
        	historyList.add(historyPosition, newUrl);
    	}
    	// Input without a scheme, such as a bare host name, is loaded as http.
    	if(!newUrl.contains("://"))newUrl="http://"+newUrl;
    	// Host filter and settings are updated before loadUrl so the new page's requests are
    	// checked against the new host.
    	changeHost(newUrl);
    	url.setText(newUrl);
        applySettings();
        w.loadUrl(newUrl);
    }
    
    /**
     * Toggles microphone recording: a running recorder is stopped and released; otherwise a new
     * one records to an AMR file on external storage named by the current time in milliseconds.
     */
    public void startRecord()
    {
    	if(recorder!=null)
		{
			recorder.stop();
	        recorder.reset(); 
	        recorder.release();
	        recorder=null;
			Utils.toast("Запись прекращена", this);
			rec.setText("Start recording");
		}
		else
		{
			String outFile=Environment.getExternalStorageDirectory().getPath()+"/"+(new Date().getTime())+".amr";
			recorder=new MediaRecorder();
			// MediaRecorder needs the source, then the format, then the encoder and output file,
			// all before prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(outFile);
	        try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				// On failure the recorder is released and cleared so the next press starts over,
				// and the error text replaces the page in the WebView.
				w.loadData("illegal state","text/plain", "utf8");
				e.printStackTrace();
				recorder.release();
				recorder=null;
				return;
			} catch (IOException e) {
				w.loadData("Error during writing","text/plain", "utf8");
				e.printStackTrace();
				recorder.release();
				recorder=null;
				return;
			}
			recorder.start();
			Utils.toast("Recording started (запись начата) в "+outFile, this);
			rec.setText("Stop recording");
		}
    }

    @Override
    protected void onPause() {
    	super.onPause();
        // The WebView is paused and resumed together with the activity.
        w.onPause();
    }
    @Override
    protected void onResume() {
    	super.onResume();
        w.onResume();
    }
    @Override
    protected void onDestroy() {
    	// A recording still running is stopped, which releases the microphone.
    	if(recorder!=null)
    		startRecord();
    	super.onDestroy();
    }
    @Override
     public void onBackPressed() {
    	// At the first entry, or with no history at all, back leaves the browser.
    	if(historyPosition<=0)
    		finish();
    	else
    	{
    		historyPosition--;
    		// setPage finds this entry equal to the current one and so adds nothing to the
    		// history.
    		setPage(historyList.get(historyPosition));
    	}
    }
    public void onForwardPressed() {
    	// Moves only when an entry exists past the current index; otherwise a toast is shown.
    	if(historyPosition+1<historyList.size())
    	{
    		historyPosition++;
    		setPage(historyList.get(historyPosition));
    	}
    	else
    		Utils.toast("Куда?", this);
    }
}
