/*
 * Plays a selected audio stream with a background decoder thread that pulls samples from Decoder
 * into an AudioTrack, while every screen update is posted as a runnable to the main-thread
 * Handler. The threads share currentTag, splashBitmap and the volatile statePlay flag. Clearing
 * statePlay ends the decoder loop, and doPlay joins any earlier thread before it starts a new one.
 * onCreate must run first: it sets homeInstance, the views and the handler that the static doPlay
 * and the runnables rely on. It then starts a thread that loads the splash image and checks the
 * server for a newer version number.
 */
package fm.anon.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class Home extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Set in onCreate; the static doPlay reaches the views and the decoder thread only through it,
     * so onCreate must have run before doPlay is called.
     */
    static Home homeInstance;
    public static int VERSION = 5;
    /**
     * Created in onCreate only when ABW.isAvailable throws nothing; otherwise it stays null, and
     * drawStatus checks for that.
     */
    static ABW tagBroadcaster = null;
    /**
     * Created in onCreate only when RL.isAvailable throws nothing; its uses are guarded by API14,
     * which is set at the same time.
     */
    static RL remoteControl  = null;
    /**
     * Volatile because the decoder thread reads it on every loop pass while the main thread clears
     * it in doStop and doPlay.
     */
    static volatile boolean statePlay;
    boolean isPreferLow = true;
    boolean isNoNotify = false;
    String currentTag = "Radio Anonymous";
    LinearLayout idleState;
    LinearLayout playState;
    TextView tagField;
    TextView recordStatus;
    TextView recordFile;
    EditText recordPath;
    Button playButton;
    SeekBar seekVolume;
    Activity act;
    Handler handler;
    Notification tray;
    NotificationManager notifier;
    Bitmap splashBitmap;
    PendingIntent myHome;
    AudioTrack track;
    Thread decoderThread = null;
    Spinner spinner;
    Context context = this;
    boolean API8 = false, API14 = false;
    AudioManager myAudioManager;
    ComponentName myEventReceiver;

    /**
     * Posted from splashLoader when the server reports a version above VERSION; the positive
     * button opens a web page through ACTION_VIEW, and the negative one dismisses the dialog kept
     * in d.
     */
    Runnable updateDialog = new Runnable() {
	AlertDialog d;
	public void run() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Новая версия доступна!")
	    	   .setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://radio.example/android/")));
		}
	    });
	    builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    d.dismiss();
		}
	    });
	    d = builder.create();
	    d.show();
	}
    };
    /**
     * Runs on the main thread, either posted through handler or called directly by doRecord, and
     * reads currentTag, which the decoder thread writes; audio focus is requested only when API8
     * is set, and remote-control metadata is sent only when API14 is set.
     */
    Runnable drawStatus = new Runnable() {
	public void run() {
	    tagField.setText(currentTag);
	    recordStatus.setText(Decoder.isOut() == 1 ? " записывается" : " не ведется");
	    myAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);	
	    if (API8)
		API8Wrapper.getFocus(myAudioManager, myEventReceiver);
	    if (API14)
		remoteControl.update(getApplicationContext(), myAudioManager, myEventReceiver, currentTag, splashBitmap);
	    if (!isNoNotify) {
		String title = currentTag;
		// For example, a 12-character tag becomes its first four characters plus an ellipsis in
		// the title, while the ticker and the content text keep the full tag.
		if (title.length() > 5)
		    title = title.substring(0,4) + "…";
		// Because the notification id is fixed, each call replaces the previous notification
		// instead of adding one; doExit removes it with cancelAll.
		tray = new Notification(R.drawable.ic_launcher, currentTag, System.currentTimeMillis()); 
		tray.flags |= Notification.FLAG_ONGOING_EVENT;
		tray.setLatestEventInfo(getApplicationContext(), title, currentTag, myHome); 
		notifier.notify(5474576, tray);
		// This sits inside the notification branch, so turning notifications off also stops tags
		// from reaching tagBroadcaster.
		if (tagBroadcaster != null)
		    tagBroadcaster.setTags(currentTag);
    	    }
        }
    };
    Runnable setSplash = new Runnable() {
	public void run() {
	    ((ImageView)findViewById(R.id.splash)).setImageBitmap(splashBitmap);	    
        }
    };
    /**
     * Runs on its own thread, started at the end of onCreate, so the network reads stay off the
     * main thread; the result is shown by posting setSplash.
     */
    Runnable splashLoader = new Runnable() {
	public void run() {
	    try {
		InputStream input = new URL("http://radio.example/geomap.jpg")
					    .openConnection()
					    .getInputStream();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.outWidth = act.getWindowManager().getDefaultDisplay().getWidth();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		splashBitmap = BitmapFactory.decodeStream(input, null, options);		
		input.close();
	    } catch (Exception e) {
		splashBitmap = null;
		e.printStackTrace();
	    }
	    // Any failure, including a stream that does not decode, falls back to the bundled
	    // no_internet image, so setSplash is always given a bitmap.
	    if (splashBitmap == null)
		splashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_internet);
	    handler.post(setSplash);
	    // non-essential connection in another thread
	    Thread.yield();
	    // The version check runs only after the splash has been posted, so a slow reply does not
	    // delay the image.
	    String lastVersion = Utils.makeGETRequest("http://radio.example/android/VERSION");
	    int lineEnd = lastVersion.indexOf("\n");
	    // Only a response whose first line ends in a newline is parsed. The integer before it is
	    // compared with VERSION; a first line that is no number, such as an error page's, is
	    // skipped.
	    if (lineEnd > 0) {
		try {
		    int lastVer = Integer.parseInt(lastVersion.substring(0,lineEnd));
		    if (lastVer > VERSION) {
			handler.post(updateDialog);
		    }
		} catch (NumberFormatException e) { }
	    }
        }
    };
    /**
     * Body of the playback thread: it opens the mount chosen in the spinner, plays while statePlay
     * holds, and then stops and releases the track and the Wi-Fi lock.
     */
    Runnable decoder = new Runnable() {
	public void run() {
	    try {
                Decoder.initMount(spinner.getSelectedItem().toString());
	        // Uses the platform minimum buffer for 44.1 kHz 16-bit stereo, capped at 0x02B110; the
	        // same count sizes the sample array and is passed to fillBuffer.
	        int bufferLength = Math.min(0x02B110, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT));
                short[] audio = new short[bufferLength];
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferLength, AudioTrack.MODE_STREAM);
                track.play();
		int state;
		int stateOld = -1;
		// Applies the slider's current value before the first samples, because onProgressChanged
		// fires only when the slider changes.
		Decoder.setVolume(seekVolume.getProgress());
		// A full-mode Wi-Fi lock keeps the radio on while streaming; it is released once the loop
		// has ended.
		WifiManager.WifiLock wifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AnonFMWiFiUsage");
		wifiLock.acquire();
    	      	while(statePlay) {
    	            int decoded = Decoder.fillBuffer(audio, bufferLength);
		    state =  Decoder.isOut();
		    // A negative result counts as a lost connection: the notice is shown, the thread waits
		    // a second and tries again for as long as statePlay holds, and no samples are written.
		    if (decoded < 0) {
			try {
			    currentTag = "Disconnected, try reconnect...";
    	    		    handler.post(drawStatus);
			    Thread.yield();
			    Thread.sleep(1000);
			} catch (Exception e) { }
			continue;
		    }
		    if (decoded > 0)
                        track.write(audio, 0, decoded);
		    // Forcing state to 2 makes it differ from stateOld, so each new tag is redrawn; for
		    // example, with recording off, stateOld 0 becomes 2 and triggers a redraw, and the
		    // next pass returns to 0 and triggers another.
		    if (Decoder.isNewTag() > 0) {
			currentTag = Decoder.getTag();
			state = 2;
    		    }
		    // Posting only on a change keeps the loop from flooding the handler once per buffer.
		    if (state != stateOld) {
			stateOld = state;
    			handler.post(drawStatus);
    		    }
    		}
                track.stop();
                track.release();
    		Decoder.fillBuffer(null, 0);
		if (API14)
		    remoteControl.unregister(myAudioManager, myEventReceiver);
		if ((wifiLock != null) && (wifiLock.isHeld())) {
			wifiLock.release();
		}
	    } catch (Exception e) {
		// The failure is shown in place of the tag.
		currentTag = e.toString();
		handler.post(drawStatus);
	    }
        }
    };

    /**
     * Intents are attached by position, so R.menu.activity_home needs at least six items in this
     * order; item 1 opens Feedback kept out of recents and brought to the front if it already
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.activity_home, menu);
	menu.getItem(0).setIntent(new Intent(this, FeedbackForm.class));
	Intent i = new Intent(this, Feedback.class);
	i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	menu.getItem(1).setIntent(i);
	menu.getItem(2).setIntent(new Intent(this, Schedule.class));
	menu.getItem(3).setIntent(new Intent(this, Browser.class));
	menu.getItem(4).setIntent(new Intent(this, Files.class));
	menu.getItem(5).setIntent(new Intent(this, Support.class));
	return true;
    }

    /**
     * Makes the hardware volume keys adjust the music stream while this screen is shown.
     */
    @Override
    public void onResume() {
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Names Receiver as the media-button receiver, which drawStatus and the decoder pass to the
	// audio-focus and remote-control calls.
	myEventReceiver = new ComponentName(getPackageName(), Receiver.class.getName());
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_home);
	new Watchdog(this);
	spinner = (Spinner) findViewById(R.id.mounts_list);
	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mounts_array, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);
	handler = new Handler();
	act = this;
	homeInstance = this;
	tagField = (TextView)findViewById(R.id.tags);
	tagField.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		Utils.text2clip(tagField.getText().toString(), getBaseContext());
	    }
	});
	tagField.setOnLongClickListener(new View.OnLongClickListener() {
	    public boolean onLongClick(View v) {
	        Utils.doShare(tagField.getText().toString(), act);
		return false;
	    }
	});
	
	// record stuff
	recordStatus = (TextView)findViewById(R.id.recordStatus);
	recordFile = (TextView)findViewById(R.id.recordFile);
	recordPath = (EditText)findViewById(R.id.recordPath);
	// The default recording folder is the root of external storage; doRecord appends the file name
	// to it.
	recordPath.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
	Button startButton = (Button)findViewById(R.id.recordStart);
	startButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		doRecord();
	    }
	});
	
	seekVolume = (SeekBar)findViewById(R.id.seekVolume);
	seekVolume.setOnSeekBarChangeListener(this);
	notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	myHome = PendingIntent.getActivity(this, 0, new Intent(this, Home.class), 0);
	// The isAvailable calls act as probes: if loading or calling the class throws anything, the
	// Throwable is caught and the matching feature stays off.
	try {
	    ABW.isAvailable();
	    tagBroadcaster = new ABW(this);
	} catch (Throwable e) { }
	try {
	    RL.isAvailable();
	    remoteControl = new RL();
	    API8 = true;
	    API14 = true;
	} catch (Throwable e) { }

	// now playing screen

	playButton = (Button)findViewById(R.id.btnPlay);
	playState  = (LinearLayout)findViewById(R.id.playState);
	idleState  = (LinearLayout)findViewById(R.id.idleState);
	// Starts in the idle layout with statePlay cleared; doStop does not use the view, so null is
	// fine.
	doStop(null);
	playButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		doPlay(v);
	    }
	});

	Button stopButton = (Button)findViewById(R.id.btnStop);
	stopButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		doStop(v);
	    }
	});
	Button exitButton = (Button)findViewById(R.id.btnExit);
	exitButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		doExit(v);
	    }
	});
	// Started last, so that handler, act and the splash view are already set when the thread uses
	// them.
	new Thread(splashLoader).start();
    }

    /**
     * Clears statePlay and joins any running decoder thread, which blocks the main thread until
     * that loop ends, then starts a fresh thread; pressing Play twice therefore restarts the
     * stream instead of running two decoders.
     */
    public static void doPlay(View v) {
	homeInstance.playState.setVisibility(View.VISIBLE);
	homeInstance.idleState.setVisibility(View.GONE);
	if (homeInstance.decoderThread != null) {
	    statePlay = false;
	    try {
		homeInstance.decoderThread.join();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	statePlay = true;
	homeInstance.decoderThread = new Thread(homeInstance.decoder);
	// Maximum priority helps the loop keep the AudioTrack fed.
	homeInstance.decoderThread.setPriority(Thread.MAX_PRIORITY);
	homeInstance.decoderThread.start();
    }

    /**
     * Only clears the flag without joining; the decoder thread finishes its current buffer and
     * cleans up on its own.
     */
    public void doStop(View v) {
	playState.setVisibility(View.GONE);
	idleState.setVisibility(View.VISIBLE);
	statePlay = false;
    }

    /**
     * Clears the ongoing notification first, then ends the whole process, which also stops the
     * decoder thread.
     */
    public void doExit(View v) {
	notifier.cancelAll();
	System.exit(-1);
    }
    
    /**
     * Sets the slider to 512, and onProgressChanged forwards that value to Decoder.setVolume.
     */
    public void doVolumeDefault(View v) {
	seekVolume.setProgress(512);
    }
    
    /**
     * drawStatus reads the new value on its next run; a notification already on screen stays.
     */
    public void switchNotify(View view) {
	isNoNotify = ((CheckBox)view).isChecked();
    }

    /**
     * Stops recording when isOut is above zero; otherwise it builds a file name from the path
     * field and the current time in milliseconds, for example "/sdcard" and 1000 give
     * "/sdcard/anonfm-1000.mp3" without doubling a trailing slash, and it locks the field while
     * recording.
     */
    public void doRecord() {
	String filePath;
	if (Decoder.isOut() > 0) { // stop if works
	    recordPath.setEnabled(true);
	    Decoder.setOutPath("");
	    recordFile.setText("");
	} else { 
	    String path = recordPath.getText().toString();
	    filePath = path + (path.endsWith("/") ? "" : "/") + "anonfm-" + (new Date()).getTime() + ".mp3";
	    recordPath.setEnabled(false);
	    recordFile.setText(filePath);
	    Decoder.setOutPath(filePath);
	}
	// Called directly rather than posted, which works because the button click already runs on the
	// main thread.
	drawStatus.run();
    }

    public void changeQuality(View view) {
	isPreferLow = ((CheckBox)view).isChecked();
    }

    /**
     * Fires for both user and programmatic changes, so doVolumeDefault also reaches the decoder.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	Decoder.setVolume(progress);
    }    
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
