/*
 * Runs a soundboard audio service on top of AudioService: incoming intents are dispatched by
 * action string in onStartCommand to the inherited playback operations, and the action getters
 * return the same ACTION_ constants. Audio focus is requested and abandoned through
 * audioFocusHelper, using one cached AudioFocusRequest on API 26+ and the music stream below it,
 * with the audioFocus field tracking the result. While the service exists, a receiver registered
 * in onCreate turns headphone-unplug broadcasts into a pause command. The playback-event hooks are
 * all empty.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    public static final String ACTION_PLAY = "com.brameto.laguboomerangmp3offline.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.brameto.laguboomerangmp3offline.soundboard.action.PAUSE";
    public static final String ACTION_STOP = "com.brameto.laguboomerangmp3offline.soundboard.action.STOP";
    public static final String ACTION_SKIP = "com.brameto.laguboomerangmp3offline.soundboard.action.SKIP";
    public static final String ACTION_REWIND = "com.brameto.laguboomerangmp3offline.soundboard.action.REWIND";

    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * Listens for ACTION_AUDIO_BECOMING_NOISY, which the system sends when audio output is about
     * to move to the speaker, for example when headphones are unplugged.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(ACTION_PAUSE, null, context, AudioService.class);
                pauseIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The pause goes through the same onStartCommand dispatch as an external
                // ACTION_PAUSE, so it reaches pause(true).
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final void startPlayback(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == AudioService.State.Playing && player != null
                && player.isOperationAllowed(MediaPlayerWrapper.Operation.SEEK_TO))
            player.seekTo(0);
        // The seek to 0 above runs only when the state is Playing, the player exists and SEEK_TO
        // is allowed; in every other case the base start runs with no seek first.
        super.startPlayback(intent);
    }

    /**
     * The plain gain type here and the transient type below are the two values this service
     * reports to the base class for focus requests.
     */
    @Override
    final int getFocusGainType() { return AudioManager.AUDIOFOCUS_GAIN; }

    @Override
    final int getTransientFocusGainType() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

    /**
     * These playback-event hooks and the track-time and source-change hooks below are overridden
     * as empty, so this service does no extra work on those events.
     */
    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onPlaybackCompleted() { }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackReset() { }

    @Override
    protected final void onTrackTimeUpdate(String url, long ms) { }

    @Override
    protected final void onSourceChanged(String url) { }

    /**
     * Each getter returns the action constant that onStartCommand compares against.
     */
    @Override
    public final String getPlayAction() { return ACTION_PLAY; }

    @Override
    public final String getPauseAction() { return ACTION_PAUSE; }

    @Override
    public final String getStopAction() { return ACTION_STOP; }

    @Override
    public final String getSkipAction() { return ACTION_SKIP; }

    @Override
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // The request is built once and then reused, so requestAudioFocus and abandonAudioFocus
        // both pass the same AudioFocusRequest object to the helper.
        if (audioFocusRequest==null) {
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26 (O); older devices request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is requested when focus is already held or no helper exists; audioFocus
            // becomes Focused only if the helper reports success.
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioService.AudioFocus.Focused;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only while held, and the state drops to NoFocusNoDuck only when
            // the helper reports the abandon succeeded.
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
                }
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context, and any exception is ignored,
            // so the service still starts without the noisy handling.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering an unregistered receiver throws IllegalArgumentException; swallowing
            // exceptions here covers the case where registration failed in onCreate.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) { }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state and the notification text change to Playing before the media player is
        // actually started.
        setPlaybackState(AudioService.State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) +  ")");
        startMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the branches below, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("com.brameto.laguboomerangmp3offline.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.brameto.laguboomerangmp3offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.brameto.laguboomerangmp3offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
