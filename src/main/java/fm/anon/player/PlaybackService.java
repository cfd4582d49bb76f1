/*
 * Runs the radio player as a foreground media browser service. Static helpers (playMount,
 * requestStop, togglePlayback) either send action intents to the service or flip the shared static
 * playing flag. onStartCommand dispatches those actions to startPlayback, stopPlaying and the skip
 * methods. startPlayback prepares the stream and its locks, then starts a background thread
 * running playRunnable, while decodeLoop feeds decoded PCM into an AudioTrack until playing turns
 * false. updateNotification refreshes the notification, media session, quick-settings tile and
 * widget together, and it depends on initSession having created the session first.
 */
package fm.anon.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.service.quicksettings.TileService;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fm.anon.shitkit.AppInitializer;
import fm.anon.shitkit.TextNormalizer;

public class PlaybackService extends MediaBrowserService implements AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener {

    /**
     * Outgoing broadcasts: STARTED is sent at the end of startStream, STOPPED from
     * teardownPlayback, and UPDATED after every updateNotification.
     */
    public static String ACTION_STARTED = "fm.anon.player.started";
    public static String ACTION_STOPPED = "fm.anon.player.stopped";
    public static String ACTION_UPDATED = "fm.anon.player.updated";

    /**
     * Actions handled by onStartCommand. The notification and widget buttons reach the service
     * through these action strings, scoped to this package.
     */
    public static String ACTION_PLAY = "fm.anon.player.action.PLAY";
    public static String ACTION_STOP = "fm.anon.player.action.STOP";
    public static String ACTION_NEXT = "fm.anon.player.action.NEXT";
    public static String ACTION_PREV = "fm.anon.player.action.PREV";

    /**
     * Shared display text read by the widget. updateNotification rewrites title for each state and
     * resets subtitle to the mount name when stopped, and decodeLoop replaces subtitle with stream
     * tags.
     */
    public static String title = "Пока не играю";
    public static String subtitle = "";

    public static String currentMount = "";
    /**
     * Full volume restored on focus gain. Ducking uses maxVolume / 10, which is 102 by integer
     * division.
     */
    public static int maxVolume = 1024;

    /**
     * playing is the loop condition of decodeLoop. Stopping only clears this flag, and the decode
     * thread sees the change on its next pass.
     */
    public static boolean playing = false;
    public static boolean isConnected = false;
    public static boolean isOutputActive = false;

    /**
     * Running total of every value returned by Decoder.fillBuffer in decodeLoop.
     */
    public static long bytesRead = 0;

    /**
     * Makes ensureStarted start the service only once. shutdown clears it so the next call starts
     * the service again.
     */
    private static boolean serviceStarted = false;

    /**
     * From O on, startForegroundService is used. The service must then call startForeground, which
     * happens through onCreate, initSession and updateNotification.
     */
    public static void ensureStarted(Context ctx) {
        if (serviceStarted) return;

        serviceStarted = true;

        Intent startIntent = new Intent(ctx, PlaybackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(startIntent);
        } else {
            ctx.startService(startIntent);
        }
    }

    /**
     * Sends ACTION_PLAY only if nothing is playing or the mount changes. For example, while
     * "radio" plays, playMount(ctx, "radio") sends nothing and playMount(ctx, "radio-low")
     * switches streams. A null mount never equals currentMount, so it always sends, and
     * startPlayback then uses MountList.current().
     */
    public static void playMount(Context ctx, String mount) {
        ensureStarted(ctx);
        if (!playing || !currentMount.equals(mount)) {
            Intent startIntent = new Intent(ctx.getApplicationContext(), PlaybackService.class);
            startIntent.putExtra("mount", mount);
            startIntent.setAction(ACTION_PLAY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(startIntent);
            } else {
                ctx.startService(startIntent);
            }
        }

    }

    /**
     * Clears the flag, then blocks until the decode thread finishes its loop. Any exception from
     * join is swallowed, including the one thrown when no thread was ever created.
     */
    public static void stopAndWait(Home home) {
        playing = false;
        try {
            playbackThread.join();
        } catch (Exception exc) {
        }
    }

    /**
     * Only clears the flag. The decode thread ends its loop on its next pass.
     */
    public static void requestStop(Context ctx) {
        playing = false;
    }

    public static void togglePlayback(Context ctx) {
        if (playing) {
            requestStop(ctx);
        } else {
            playMount(ctx, null);
        }
    }

    /**
     * Set in onCreate before initSession. Nearly every method reads preferences through it.
     */
    SharedPreferences prefs = null;

    Handler handler;

    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    /**
     * Registered for call-state events in startStream and unregistered in teardownPlayback.
     */
    PhoneStateListener phoneListener = new PhoneStateWatcher(this);
    TelephonyManager telephonyManager;

    MediaSession mediaSession;
    PlaybackState.Builder stateBuilder;
    MediaDescription.Builder descriptionBuilder = new MediaDescription.Builder();

    AudioManager audioManager;

    AudioTrack audioTrack = null;
    /**
     * 17640 shorts is 0.2 s of 44.1 kHz stereo, and it caps each fillBuffer call. The same number
     * is the AudioTrack buffer size, which AudioTrack counts in bytes, so it holds 0.1 s.
     */
    int bufferLength = 17640;
    short[] buffer = new short[bufferLength];

    /**
     * Created lazily on the first updateNotification and reused for every later one.
     */
    NotificationManager notificationManager = null;
    Notification notification = null;
    NotificationChannel channel = null;

    Notification.Builder notificationBuilder = null;
    PendingIntent contentIntent = null, playIntent = null, stopIntent = null, prevIntent = null, nextIntent = null;
    private Notification.Action playAction, stopAction, prevAction, nextAction;

    /**
     * Created in startStream. It is usable only after onInit reports success and sets ttsReady,
     * and teardownPlayback clears both.
     */
    private TextToSpeech tts = null;
    private boolean ttsReady = false;

    /**
     * Reuses the shared descriptionBuilder. Each call overwrites id, title and description before
     * build(), so items do not inherit those fields from the previous one.
     */
    MediaBrowser.MediaItem buildMediaItem(String mount, String name, String bitrate) {
        descriptionBuilder.setMediaId(mount);
        descriptionBuilder.setTitle(name);
        descriptionBuilder.setDescription("Живой поток, " + bitrate);
        return new MediaBrowser.MediaItem(descriptionBuilder.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, and onLoadChildren ignores the parent id anyway.
        return new MediaBrowserService.BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowser.MediaItem>> result) {
        // Builds one flat list of 34 playable items: 9 fixed streams, then "timeback-1" to
        // "timeback-23", then 2 meditation streams. The media id is the mount name.
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        list.add(buildMediaItem("radio", "Основной поток", "192 килобита"));
        list.add(buildMediaItem("radio-low", "Низкое качество", "64 килобита"));
        list.add(buildMediaItem("radio.aac", "Бомжвей поток", "12 килобит"));
        list.add(buildMediaItem("timeback-10min", "Смещение на 10 минут", "192 килобита"));
        list.add(buildMediaItem("timeback-10min-low", "Смещение на 10 минут, низкое качество", "64 килобита"));
        list.add(buildMediaItem("timeback.10min.aac", "Смещение на 10 минут, бомжвей поток", "12 килобит"));
        list.add(buildMediaItem("timeback", "Смещение на 12 часов", "192 килобита"));
        list.add(buildMediaItem("timeback-low", "Смещение на 12 часов, низкое качество", "64 килобита"));
        list.add(buildMediaItem("timeback.aac", "Смещение на 12 часов, бомжвей поток", "12 килобит"));

        for (int i = 1; i <= 23; i++) {
            list.add(buildMediaItem("timeback-" + i, "Эфир -" + i + " часов", "192 килобита"));
        }

        list.add(buildMediaItem("meditation.mp3", "Часы", "64 килобита"));
        list.add(buildMediaItem("meditation.aac", "Часы бомжвей", "12 килобит"));

        result.sendResult(list);
    }

    private MediaSession.Token sessionToken;
    MediaSession.Callback sessionCallback = new SessionCallback(this);

    @Override
    public void onCreate() {
        // prefs must be set before initSession, because initSession calls updateNotification,
        // which reads preferences. That first updateNotification also calls startForeground, as a
        // startForegroundService launch requires.
        super.onCreate();
        AppInitializer.initialize(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        handler = new Handler();

        initSession();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /**
     * Stream parameter for TTS, set so speech goes to the music stream alongside the radio.
     */
    private HashMap ttsParams;

    void startStream(String mount) {
        // A null mount falls back to "radio". Decoder.initMount switches the decoder even while
        // the decode thread is already running.
        if (mount == null) mount = "radio";

        Decoder.setVolume(512);
        Decoder.initMount(mount);
        currentMount = mount;

        // wifiManager doubles as the "locks held" marker. teardownPlayback nulls it, so locks,
        // audio focus and the phone listener are acquired once per play session, not again on each
        // skip.
        if (wifiManager == null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AnonFMWiFiUsage");
            wifiLock.acquire();

            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AnonFM Power wakelock");
            wakeLock.acquire();

            descriptionBuilder = new MediaDescription.Builder();

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // With ignoreFocusGain set, focus is never requested, so onAudioFocusChange gets no
            // callbacks from this request.
            if (!prefs.getBoolean("ignoreFocusGain", false)) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Shows "connecting" right away. decodeLoop reports PLAYING only when the first tag
        // arrives.
        subtitle = "Connecting...";
        isConnected = false;
        playing = true;
        updateNotification(PlaybackState.STATE_CONNECTING);

        // The engine is built once per session. If construction throws, tts stays null and every
        // speech path is skipped.
        try {
            if (tts == null) {
                tts = new TextToSpeech(this, this);
                ttsParams=new HashMap();
                ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            }
        } catch (Exception exc) {
            tts = null;
        }

        sendBroadcast(new Intent(ACTION_STARTED));
    }

    void initSession() {

        // Must run before any updateNotification, which uses mediaSession and stateBuilder.
        // Handing the token to setSessionToken links the browser service to this session.
        mediaSession = new MediaSession(this, "RADIOMEDIASESSION");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(sessionCallback);
        mediaSession.setActive(true);

        sessionToken = mediaSession.getSessionToken();
        setSessionToken(sessionToken);

        stateBuilder = new PlaybackState.Builder();

        playing = false;
        isConnected = false;

        updateNotification(PlaybackState.STATE_NONE);
    }

    void shutdown() {
        // Reverses onCreate and initSession, then stops the service. Clearing serviceStarted lets
        // ensureStarted start it again.
        if (notificationManager != null) notificationManager.cancelAll();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        mediaSession = null;
        serviceStarted = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Static so the static stopAndWait can join it.
     */
    static Thread playbackThread = null;

    void startPlayback(String mount) {
        // A new thread starts only if none is alive. When skipping during playback, the running
        // loop keeps going and simply decodes the mount that startStream just set.
        playing = true;

        startStream((mount == null) ? MountList.current() : mount);
        if (playbackThread == null || !playbackThread.isAlive()) {
            Log.i("PLAYBACKSERVICE", "starting new thread");
            playbackThread = new Thread(playRunnable);
            playbackThread.setPriority(Thread.MAX_PRIORITY);
            playbackThread.start();
        }
    }

    void teardownPlayback() {
        Log.i("PLAYBACKSERVICE", "playback destroy");
        // Undoes what startStream acquired, in roughly reverse order. Nulling wifiManager makes
        // the next startStream acquire everything again.
        playing = false;
        updateNotification(PlaybackState.STATE_STOPPED);
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        Decoder.fillBuffer(null, 0);

        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        wifiLock = null;
        wakeLock = null;
        wifiManager = null;
        powerManager = null;

        audioManager.abandonAudioFocus(this);

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            ttsReady = false;
            tts = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            TileService.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), TilePlayService.class));

        sendBroadcast(new Intent(ACTION_STOPPED));
        // STATE_NONE shows the selected mount name with Play, prev and next buttons. If
        // shutdown_after_playback is set, the whole service then stops.
        updateNotification(PlaybackState.STATE_NONE);

        if (prefs.getBoolean("shutdown_after_playback", false)) shutdown();
    }

    void skipNext() {
        // While playing, this restarts on the next mount. When stopped, it only moves the
        // selection and refreshes the notification, so the subtitle shows the new mount name.
        if (playing)
            startPlayback(MountList.next());
        else {
            MountList.next();
            updateNotification(PlaybackState.STATE_NONE);
        }
    }

    void skipPrev() {
        if (playing)
            startPlayback(MountList.previous());
        else {
            MountList.previous();
            updateNotification(PlaybackState.STATE_NONE);
        }
    }

    void stopPlaying() {
        playing = false;
    }

    void decodeLoop() {
        while (playing) {
            // Runs on playbackThread. A positive rc is the number of samples written into buffer.
            int rc = Decoder.fillBuffer(buffer, bufferLength);
            bytesRead += rc;
            if (rc > 0) {
                // Checked again so that a stop requested during fillBuffer neither creates a track
                // nor writes more audio.
                if (playing) {
                    if (audioTrack == null) {
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferLength, AudioTrack.MODE_STREAM);
                        audioTrack.play();
                    }

                    // This is the only place the loop posts STATE_PLAYING, so the notification
                    // leaves "connecting" when the first tag arrives.
                    if (Decoder.isNewTag() > 0) {
                        subtitle = Decoder.getTag();
                        updateNotification(PlaybackState.STATE_PLAYING);
                    }

                    isConnected = true;
                    isOutputActive = (Decoder.isOut() == 1);

                    audioTrack.write(buffer, 0, rc);
                }
            } else {
                // no data from the decoder: drop the track and retry after a pause
                try {
                    // Only the first empty read after audio was flowing reports the disconnect and
                    // drops the track. Later empty reads just wait a second each, so a long outage
                    // retries about once per second.
                    if (audioTrack != null) {
                        subtitle = "Disconnected, try to reconnect...";
                        isConnected = false;

                        updateNotification(PlaybackState.STATE_CONNECTING);

                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                    }
                    Thread.yield();
                    Thread.sleep(1000);
                } catch (Exception exc) {
                    Thread.yield();
                }
            }
        }
        Log.i("PLAYBACKSERVICE", "End of loop");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the service is killed delivers a null intent, and this check skips it.
        // The action checks are independent ifs, but each intent carries only one action.
        if (intent != null) {
            String action = intent.getAction();
            Log.i("PLAYBACKSERVICE", "action onStartCommand=" + action);
            if (ACTION_PLAY.equals(action)) startPlayback(intent.getStringExtra("mount"));
            if (ACTION_STOP.equals(action)) stopPlaying();

            if (ACTION_PREV.equals(action)) skipPrev();
            if (ACTION_NEXT.equals(action)) skipNext();
        }
        return START_STICKY;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // ignoreFocus turns off all focus handling. A permanent loss stops playback, a transient
        // loss ducks to 102 unless ignoreFocusDuck is set, and a gain restores 1024 rather than
        // the 512 set in startStream.
        if (prefs.getBoolean("ignoreFocus", false)) return;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopPlaying();
        }
        if (!prefs.getBoolean("ignoreFocusDuck", false)) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Decoder.setVolume(maxVolume / 10);
            }
        }
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Decoder.setVolume(maxVolume);
        }
    }

    @Override
    public void onInit(int ttsInit) {
        if (ttsInit == TextToSpeech.SUCCESS) {
            // Sets the voice parameters once the engine is ready. Only after this does
            // updateNotification speak.
            tts.setPitch(2f);
            tts.setSpeechRate(0.5f);
            ttsReady = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * Given to each new playbackThread in startPlayback.
     */
    Runnable playRunnable = new PlaybackRunnable(this);

    void updateNotification(int state) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The channel is created as HIGH but set to LOW before it is registered, so the system
        // registers it with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel == null) {

            channel = new NotificationChannel("Tags", "Radio Anonymous", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Radio Anonymous Channel");
            channel.enableLights(true);
            channel.setLightColor(Color.MAGENTA);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        // All five PendingIntents use request code 0, but their actions differ, so the system
        // keeps them as separate intents.
        if (contentIntent == null) {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Home.class), 0);

            playIntent = PendingIntent.getService(this, 0, new Intent(ACTION_PLAY).setPackage(getPackageName()), 0);
            stopIntent = PendingIntent.getService(this, 0, new Intent(ACTION_STOP).setPackage(getPackageName()), 0);
            nextIntent = PendingIntent.getService(this, 0, new Intent(ACTION_NEXT).setPackage(getPackageName()), 0);
            prevIntent = PendingIntent.getService(this, 0, new Intent(ACTION_PREV).setPackage(getPackageName()), 0);

            playAction = new Notification.Action(android.R.drawable.ic_media_play, "Play", playIntent);
            stopAction = new Notification.Action(android.R.drawable.ic_media_pause, "Stop", stopIntent);
            prevAction = new Notification.Action(android.R.drawable.ic_media_previous, "Prev", prevIntent);
            nextAction = new Notification.Action(android.R.drawable.ic_media_next, "Next", nextIntent);
        }

        long actions = 0;

        // Before N, the builder is discarded after each post, so it is rebuilt here and addAction
        // starts from an empty list.
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                notificationBuilder.setLargeIcon(Icon.createWithResource(this, R.drawable.ic_launcher));

            notificationBuilder.setSmallIcon(R.drawable.ic_notify);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.setCategory("event");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("Tags");
            }

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setDeleteIntent(stopIntent);
            notificationBuilder.setShowWhen(true);
        }

        // Every handled branch supplies exactly three actions, which the compact view's indices 0,
        // 1 and 2 require. In the connecting state that is three Stop buttons. Any other state
        // leaves actions at 0 and keeps the earlier buttons.
        switch (state) {
            case PlaybackState.STATE_NONE:
            case PlaybackState.STATE_STOPPED:

                actions = PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_FAST_FORWARD;

                title = "Radio Anonymous";
                subtitle = MountList.currentName();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationBuilder.setActions(prevAction, playAction, nextAction);
                } else {
                    notificationBuilder.addAction(prevAction);
                    notificationBuilder.addAction(playAction);
                    notificationBuilder.addAction(nextAction);
                }
                break;
            case PlaybackState.STATE_PLAYING:
                actions = PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_REWIND
                        | PlaybackState.ACTION_FAST_FORWARD;

                title = "Сейчас в эфире";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationBuilder.setActions(prevAction, stopAction, nextAction);
                } else {
                    notificationBuilder.addAction(prevAction);
                    notificationBuilder.addAction(stopAction);
                    notificationBuilder.addAction(nextAction);
                }
                break;
            case PlaybackState.STATE_CONNECTING:
                actions = PlaybackState.ACTION_STOP;

                title = "Подключаюсь...";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationBuilder.setActions(stopAction, stopAction, stopAction);
                } else {
                    notificationBuilder.addAction(stopAction);
                    notificationBuilder.addAction(stopAction);
                    notificationBuilder.addAction(stopAction);
                }

                break;
        }

        stateBuilder.setActions(actions);
        // Position -1 because a live stream has no position, and speed 1.
        stateBuilder.setState(state, -1, 1);
        mediaSession.setPlaybackState(stateBuilder.build());

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(subtitle);

        // The current subtitle, either a stream tag or a status line, becomes the session title.
        metadataBuilder = new MediaMetadata.Builder();
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, subtitle);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, subtitle);
        mediaSession.setMetadata(metadataBuilder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notificationBuilder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(sessionToken));

        // Speaks every subtitle update when use_tts is on. QUEUE_FLUSH cuts off any earlier
        // speech, and speech errors are ignored.
        if (ttsReady && tts != null && prefs.getBoolean("use_tts", false)) {
            try {
                tts.speak(TextNormalizer.normalize(subtitle), TextToSpeech.QUEUE_FLUSH, ttsParams);
            } catch (Exception e) {
                // no-op
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            TileService.requestListeningState(getApplicationContext(), new ComponentName(getApplicationContext(), TilePlayService.class));

        // Reusing id 1 replaces the previous notification and keeps the service in the foreground
        // on each update.
        startForeground(1, notificationBuilder.build());

        // before N the builder cannot replace its actions, so it is rebuilt every time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            notificationBuilder = null;

        sendBroadcast(new Intent(PlaybackService.ACTION_UPDATED));

        // Widget is the AppWidgetProvider below. It is refreshed by sending it an update broadcast
        // for all of its ids.
        if (Widget.widgetActive) {
            Intent myWidget = new Intent(this, Widget.class);
            myWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
            int ids[] = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), Widget.class));
            myWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(myWidget);
        }
    }

    private MediaMetadata.Builder metadataBuilder;


}
