/*
 * Runs one MediaPlayerWrapper over the current track of a shared Playlist, driven by action
 * intents in onStartCommand and by calls from bound screens. A play request picks the track;
 * playCurrentTrack then resets the player, sets its source (asset, cached file or URI), asks for
 * audio focus and prepares asynchronously. onPrepared starts the track, onCompletion advances and
 * onError skips on. Every state change is written into the playlist's playerState and broadcast
 * locally, and while playing a main-thread Handler broadcasts the position each second. When a
 * requested playlist is not held, the service waits, through a static weak reference, until a
 * playlist manager reports that playlist.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist's tracks with MediaPlayer, as a started service that screens also bind to.
 * Intents carry the actions; the state, the now-playing text, the position, track changes and
 * errors go out as local broadcasts. While a track prepares or plays the service is in the
 * foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * stop() releases the player before entering Stopped. Preparing lasts from setting the source
     * until onPrepared, and Paused keeps the player and its position.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    /**
     * requestAudioFocus and abandonAudioFocus move this between NoFocusNoDuck and Focused.
     */
    public enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}

    private static final String EXTRA_TRACK_INDEX = "com.brameto.laguboomerangmp3offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brameto.laguboomerangmp3offline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brameto.laguboomerangmp3offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brameto.laguboomerangmp3offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.brameto.laguboomerangmp3offline.extra.TITLE";
    /**
     * The key under which Audio615383 registers the cache of downloaded tracks.
     */
    private static final String AUDIO_CACHE_KEY = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Fifteen seconds per SKIP or REWIND; skip clamps to the duration and rewind to 0.
     */
    private static final int SKIP_INTERVAL_MILLIS = 15000;
    /**
     * Interval between position broadcasts while playing.
     */
    private static final long TIME_UPDATE_MILLIS = 1000L;

    /**
     * The service waiting for a playlist to load, for the playlist managers' static hooks, which
     * have no reference to it. Weak, so it does not outlive onDestroy.
     */
    private static WeakReference<AudioService> waitingService;

    /**
     * Set back to 0 by each successful start and whenever a fresh playlist begins.
     */
    public int errorCount;
    protected State playbackState = State.Stopped;
    protected AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    protected AudioFocusHelper audioFocusHelper;
    protected MediaPlayerWrapper player;
    boolean autoResume;
    private Playlist playlist;
    /**
     * The track the player holds, which can differ from the playlist's current index: screens
     * move that index themselves before they ask for a track.
     */
    private AudioItem currentItem;
    /**
     * True when the current track plays from its URI rather than from an asset or a downloaded
     * file. It is only meaningful while currentItem is set.
     */
    private boolean streaming;
    /**
     * Set by playFromUrl and cleared by startPlayback. focusGainType reads it on every focus
     * request.
     */
    private boolean transientFocus;
    /**
     * Read from EXTRA_PLAYER_TYPE on every start command, keeping the previous value when the
     * extra is absent. It is echoed in every state broadcast.
     */
    private int playerType;
    /**
     * Set while a PLAYLIST_LOAD_INTENT is out. playPending compares the arrived playlist's id with
     * it and clears it, so a second report of the same playlist is ignored.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Uses the main looper, so posted time updates and playPending run on the thread that uses the
     * player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself only while Playing with a track; any other state ends the loop at the
     * next tick. Callers remove pending posts before posting, so only one loop runs.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((playbackState == State.Playing) && (currentItem != null)) {
                onTrackTimeUpdate(currentItem.uri, getCurrentPosition());
                handler.postDelayed(timeUpdater, TIME_UPDATE_MILLIS);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        playWhenArrived(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        playWhenArrived(playlist);
    }

    /**
     * The managers call from their worker thread; the player is only touched on the main thread.
     */
    private static void playWhenArrived(final Playlist arrived) {
        final AudioService service = (waitingService != null) ? waitingService.get() : null;
        if ((service != null) && (arrived != null)) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.playPending(arrived);
                }
            });
        }
    }

    private void playPending(Playlist arrived) {
        // A report for another playlist, or one arriving when nothing waits, is dropped.
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(arrived.id)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            errorCount = 0;
            // If the pending index is not valid for the arrived playlist, the playlist is still
            // held but nothing plays.
            if (arrived.isValidIndex(pendingTrackIndex)) {
                arrived.setCurrentIndex(pendingTrackIndex);
                playCurrentTrack();
            }
        }
    }

    public String getPlayAction() { return "com.brameto.laguboomerangmp3offline.audio.action.PLAY"; }

    public String getPauseAction() { return "com.brameto.laguboomerangmp3offline.audio.action.PAUSE"; }

    public String getStopAction() { return "com.brameto.laguboomerangmp3offline.audio.action.STOP"; }

    public String getNextAction() { return "com.brameto.laguboomerangmp3offline.audio.action.NEXT"; }

    public String getPreviousAction() { return "com.brameto.laguboomerangmp3offline.audio.action.PREVIOUS"; }

    public String getSkipAction() { return "com.brameto.laguboomerangmp3offline.audio.action.SKIP"; }

    public String getRewindAction() { return "com.brameto.laguboomerangmp3offline.audio.action.REWIND"; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any start command, since every state change is sent through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Channels exist only from API 26. LOW importance keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Pending time updates and playPending posts are dropped first, so none runs against the
        // released player.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        // The reference is cleared only while it still points at this instance, so a newer
        // instance's registration stays.
        if ((waitingService != null) && (waitingService.get() == this)) {
            waitingService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * The START action only brings the service up for binding. NEXT and PREVIOUS change tracks;
     * SKIP and REWIND move within the track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceType.MANUAL)) {
                    playIfStarted();
                }
            } else if (getPreviousAction().equals(action)) {
                if ((playlist != null) && playlist.previous()) {
                    playIfStarted();
                }
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent,
        // so playback does not resume by itself.
        return START_NOT_STICKY;
    }

    /**
     * While stopped, next and previous only move the playlist's current track, as the screens do
     * when nothing plays; the state is sent again so that the screens' rows mark the new one.
     */
    private void playIfStarted() {
        if (playbackState != State.Stopped) {
            playCurrentTrack();
        } else {
            setPlaybackState(State.Stopped);
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist, or its current track without one. The track already in
     * the player resumes when paused and goes on when playing. A PLAYLIST_ID the service does not
     * hold sends PLAYLIST_LOAD_INTENT, and the track plays once a manager reports that playlist.
     */
    void startPlayback(Intent intent) {
        transientFocus = false;
        // -1 means no index was requested.
        int index = (intent != null) ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        final String playlistId = (intent != null) ? intent.getStringExtra(EXTRA_PLAYLIST_ID) : null;
        // A PLAYLIST_ID equal to the held playlist's id falls through and plays from it directly.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped, since nothing would report the
            // playlist.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Registered before send, so a manager that reports at once still finds the
                // service.
                waitingService = new WeakReference<AudioService>(this);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    // A cancelled intent never reports, so the wait is dropped; playPending then
                    // finds no id to match.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, a current index of -1 plays track 0, and a current index of 3 plays
            // track 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.get(index);
        if (item == null) {
            return;
        }
        // With the same item and a state other than Stopped, a Preparing or Playing track is left
        // alone. A Paused one resumes where it was, without reloading.
        if ((playbackState != State.Stopped) && AudioItem.areSame(item, currentItem)) {
            if (playbackState == State.Paused) {
                requestAudioFocus();
                startMediaPlayer();
                setPlaybackState(State.Playing);
                updateNotification(getPlayingTitle());
            }
        } else {
            // Written to the playlist first, because playCurrentTrack plays the playlist's current
            // item.
            playlist.setCurrentIndex(index);
            playCurrentTrack();
        }
    }

    /**
     * Plays the playlist's current track from an asset, from its downloaded file when the audio
     * cache has one, or else streamed from its URI.
     */
    private void playCurrentTrack() {
        final AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        // The old track's ticks stop before the player is reset.
        handler.removeCallbacks(timeUpdater);
        if (player == null) {
            player = new MediaPlayerWrapper(getApplicationContext(), this);
        } else {
            // The one player is reused, and onPlaybackReset broadcasts position 0 for the screens.
            player.reset();
            onPlaybackReset();
        }
        // Set before the source, so failure messages and the notification name this track.
        currentItem = item;
        try {
            if (item.isAsset()) {
                // The asset path is the item's URI, prefixed with the playlist folder when there
                // is one; for example, folder music and uri a.mp3 open music/a.mp3.
                final String folder = playlist.folder;
                final AssetFileDescriptor afd = getAssets().openFd(
                        ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed right after its descriptor, offset and length are handed to the player.
                afd.close();
                streaming = false;
            } else {
                final AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE_KEY);
                // Streams when no cache is registered under AUDIO_CACHE_KEY or it has no download
                // of this URI; otherwise the local file path is played.
                streaming = (cache == null) || !cache.isDownloaded(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ex) {
            onTrackFailed();
            return;
        }
        // The state, the now-playing text and the track change go out before focus and prepare, so
        // screens update while the track buffers.
        setPlaybackState(State.Preparing);
        final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendLocalBroadcast(intent);
        onSourceChanged(item.uri);
        requestAudioFocus();
        updateNotification(getCurrentTitle());
        // onPrepared or onError follows later through the player's callbacks.
        player.prepareAsync();
    }

    /**
     * errorCount counts failures in a row; once every track of the playlist has failed, playback
     * stops instead of skipping round the playlist for ever. The error then follows the stop, so
     * it is the last text the screens show.
     */
    private void onTrackFailed() {
        // For example, with 3 tracks, failures 1 and 2 move on to the next track. The third makes
        // errorCount 3, which is not below the size, so playback stops. A next() that reports no
        // following track also stops.
        errorCount++;
        final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.broadcast.ERROR");
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, getCurrentTitle()));
        if ((playlist != null) && (errorCount < playlist.size()) && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            sendLocalBroadcast(intent);
            playCurrentTrack();
        } else {
            stop();
            sendLocalBroadcast(intent);
        }
    }

    /**
     * The player starts before the state turns to Playing, so receivers of that broadcast can
     * read the position and duration.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        startMediaPlayer();
        setPlaybackState(State.Playing);
        updateNotification(getPlayingTitle());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Ticks for the finished track end here.
        handler.removeCallbacks(timeUpdater);
        onPlaybackCompleted();
        // A track that is not followed by another leaves the service stopped
        if (playbackState == State.Playing) {
            // If onPlaybackCompleted started another track, the state is now Preparing, not
            // Playing, so only a finished playlist stops.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        handler.removeCallbacks(timeUpdater);
        onTrackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A track that starts playing ends the run of failures.
     */
    void startMediaPlayer() {
        // START is issued only in a state the wrapper allows, so a call on a stopped or reset
        // player does nothing.
        if ((player != null) && player.isOperationAllowed(MediaPlayerWrapper.Operation.START)) {
            player.start();
            errorCount = 0;
            handler.removeCallbacks(timeUpdater);
            // Existing posts are removed first, so only one update loop runs.
            handler.post(timeUpdater);
        }
    }

    /**
     * A pause asked for by the user gives audio focus back. A pause for a short focus loss keeps
     * it, so the gain that follows is delivered.
     */
    void pause(boolean abandonFocus) {
        // Only a playing track pauses; in any other state the call does nothing.
        if ((playbackState == State.Playing) && player.isOperationAllowed(MediaPlayerWrapper.Operation.PAUSE)) {
            handler.removeCallbacks(timeUpdater);
            player.pause();
            setPlaybackState(State.Paused);
            // true also removes the notification while paused.
            stopForeground(true);
            if (abandonFocus) {
                abandonAudioFocus();
            }
            onPlaybackPaused();
        }
    }

    void stop() {
        handler.removeCallbacks(timeUpdater);
        releasePlayer();
        currentItem = null;
        streaming = false;
        setPlaybackState(State.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        // stopSelf ends the started state.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void skip() {
        if (hasTrack()) {
            // For example, at 50 s of a 60 s track, SKIP seeks to 60 s. REWIND at 10 s seeks to 0.
            seekTo(Math.min(getCurrentPosition() + SKIP_INTERVAL_MILLIS, getDuration()));
        }
    }

    void rewind() {
        if (hasTrack()) {
            seekTo(Math.max(getCurrentPosition() - SKIP_INTERVAL_MILLIS, 0));
        }
    }

    public void seekTo(int millis) {
        if ((player != null) && player.isOperationAllowed(MediaPlayerWrapper.Operation.SEEK_TO)) {
            player.seekTo(millis);
            // The requested position is broadcast at once, without waiting for the seek to finish.
            broadcastPosition(millis);
        }
    }

    /**
     * Plays the intent's data URI by itself, as a one-track playlist titled by TITLE. A single
     * clip asks for focus only for as long as it plays.
     */
    void playFromUrl(Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null) {
            final String url = uri.toString();
            final String title = intent.getStringExtra(EXTRA_TITLE);
            final Playlist single = new Playlist(url, title);
            single.add(new AudioItem(url, title, null, AudioItem.Type.REMOTE));
            // Replaces the held playlist, so NEXT and PREVIOUS then move within this single track.
            setPlaylist(single);
            single.setCurrentIndex(0);
            errorCount = 0;
            // Set before playCurrentTrack, whose focus request reads it.
            transientFocus = true;
            playCurrentTrack();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    /**
     * The foreground notification, whose title is the given text. A tap on it opens the screen that
     * built the playlist.
     */
    void updateNotification(String text) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // Without an owner class, the notification has no tap action.
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            final Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update replaces the extras of the
            // one PendingIntent rather than adding another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The same id replaces the notification each time, so this call also serves for title
        // changes.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private String getPlayingTitle() {
        return getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    /**
     * Also sets the playlist's playerState, which the screens' rows show.
     */
    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            // Written before the broadcast, so rows redrawn on STATE_CHANGED read the new state.
            playlist.playerState = state;
        }
        final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.broadcast.STATE_CHANGED");
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.broadcast.POSITION_CHANGED");
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.SEEK_POSITION", millis);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    protected void onPlaybackStopped() {
        broadcastPosition(0);
    }

    /**
     * Advances under the playlist's shuffle and repeat modes; at the end of the playlist nothing
     * follows, and onCompletion stops.
     */
    protected void onPlaybackCompleted() {
        if ((playlist != null) && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrentTrack();
        }
    }

    protected void onPlaybackPaused() {
        broadcastPosition(getCurrentPosition());
    }

    protected void onPlaybackReset() {
        broadcastPosition(0);
    }

    protected void onTrackTimeUpdate(String url, long ms) {
        broadcastPosition((int) ms);
    }

    protected void onSourceChanged(String url) {
        sendLocalBroadcast(new Intent("com.brameto.laguboomerangmp3offline.broadcast.TRACK_CHANGED"));
    }

    int getFocusGainType() { return AudioManager.AUDIOFOCUS_GAIN; }

    int getTransientFocusGainType() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

    int focusGainType() {
        // Transient gain for a single clip from playFromUrl; full gain for playlists.
        return transientFocus ? getTransientFocusGainType() : getFocusGainType();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built anew each time: the focus API matches a request by its listener, which is always the
     * same helper.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(focusGainType())
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
    }

    void requestAudioFocus() {
        // Asks only when not already focused. A denied request leaves the focus state unchanged,
        // and the track still prepares and starts.
        if ((audioFocus != AudioFocus.Focused) && (audioFocusHelper != null)) {
            // API 26 and up use an AudioFocusRequest; older versions use the stream-based call on
            // STREAM_MUSIC.
            final boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if ((audioFocus == AudioFocus.Focused) && (audioFocusHelper != null)) {
            final boolean released = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            if (released) {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference. It neither stops the player nor broadcasts, and currentItem
        // may belong to the old playlist until the next track starts.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public int getCurrentPosition() {
        // -1 when there is no player or its state does not allow the query.
        return ((player != null) && player.isOperationAllowed(MediaPlayerWrapper.Operation.GET_CURRENT_POSITION))
                ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return ((player != null) && player.isOperationAllowed(MediaPlayerWrapper.Operation.GET_DURATION))
                ? player.getDuration() : -1;
    }

    /**
     * The title, with the artist after a dash when the track names one.
     */
    public String getNowPlayingText() {
        final String title = getCurrentTitle();
        return ((currentItem != null) && (currentItem.artist != null) && !currentItem.artist.isEmpty())
                ? title + " - " + currentItem.artist : title;
    }

    /**
     * The track's title, or its URI when it has none, or "" without a track.
     */
    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return ((currentItem.title != null) && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
    }
}
