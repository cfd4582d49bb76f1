/*
 * Plays an audio file through the Decoder on a background thread, streaming 16-bit stereo PCM at
 * 44100 Hz into an AudioTrack. A seek bar follows the Decoder's file offset. The volatile flag
 * statePlay is the stop signal: doStop and onPause clear it, and the decoder loop checks it before
 * each buffer. doPlay stops and joins any earlier thread first, so only one decoder loop runs at a
 * time.
 */
package fm.anon.player;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class FilePlayer extends Activity implements SeekBar.OnSeekBarChangeListener {
	volatile boolean statePlay;
	Thread decoderThread = null;
	int fileOffset, fileSize;
	Handler handler;
	SeekBar seekPosition;
	AudioTrack track;
	String fileName;
	Runnable drawStatus = new Runnable() {
		@Override
		public void run() {
			seekPosition.setProgress(fileOffset);
		}
	};
	Runnable decoder = new Runnable(){
		@Override
		public void run() {
			try {
				// The platform minimum buffer for this format sizes the sample array, the track,
				// and each fillBuffer request.
				int buffSize=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				short buff[] = new short [buffSize];
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
				track.play();
				Decoder.setVolume(512);
				while (statePlay) {
					// A count of zero or less ends the loop, so playback also stops when the
					// Decoder has nothing left to give.
					int size = Decoder.fillBuffer(buff, buffSize);
					fileOffset = Decoder.getFileOffset();
					// The offset is posted to the UI thread after every buffer, which keeps the
					// seek bar in step with the decoding.
					handler.post(drawStatus);
					if (size <= 0) {
							break;
					}
					track.write(buff, 0, size);
					track.flush();
				}
				// The track is released when the loop ends. Each doPlay builds a fresh track
				// inside a new thread.
				track.stop();
				track.release();
			} catch(Exception e){
				e.printStackTrace();
				if (track != null)
					track.release();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_file_player);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// A data URI is required. Its decoded path is passed to the Decoder.
		String filePath = uri.getPath();
		TextView filenameView = (TextView) findViewById(R.id.filename);
		filenameView.setText(filePath);
		// The Decoder is initialised with the path before its size is read. The seek bar's maximum
		// is that size, so progress values and Decoder offsets use the same unit.
		Decoder.initFile(filePath);
		fileSize = Decoder.getFileSize();
		fileOffset = 0;
		handler = new Handler();
		seekPosition = (SeekBar) findViewById(R.id.seekBar);
		seekPosition.setProgress(0);
		seekPosition.setMax(fileSize);
		seekPosition.setOnSeekBarChangeListener(this);
		Button btnPlay = (Button)findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPlay(v);
			}
		});
		Button btnStop = (Button)findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doStop(v);
			}
		});
		Button btnExit = (Button)findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doExit(v);
			}
		});
		// Playback starts as soon as the screen opens, without waiting for the play button.
		doPlay(null);
	}
	
	@Override
	protected void onPause() {
		doStop(null);
		super.onPause();
	}
	
	public void doPlay(View v) {
		if (decoderThread!=null) {
			statePlay=false;
			try {
				// This blocks the calling thread until the previous loop notices the cleared flag
				// and returns.
				decoderThread.join();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		statePlay=true;
		decoderThread= new Thread(decoder);
		decoderThread.start();
	}
	public void doStop(View v) {
		statePlay=false;
	}
	public void doExit(View v) {
		// This ends the whole process with status -1, not just this activity.
		System.exit(-1);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This is called both for user drags and for the setProgress calls posted by drawStatus;
		// only a user's change seeks the Decoder.
		if (fromUser)
			Decoder.setFileOffset(progress);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
	
}
