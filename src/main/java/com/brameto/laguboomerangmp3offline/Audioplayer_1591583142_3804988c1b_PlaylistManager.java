/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so other components can query progress
 * through the static is… helpers even while the service is not running. The static loadedPlaylist
 * links the requests: a successful load or expand replaces it, and a later expand or save reads
 * it, so an expand or save needs an earlier load. A cancel request is handled in onStartCommand on
 * the main thread, where it flags the running storage or expander task, while the worker is still
 * busy.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591583142_3804988c1b_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string begins with the value returned by getActionPrefix().
     */
    public static final String ACTION_CANCEL = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix().
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PLAYLIST_PREF_NAME = "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance. It is written by a successful load or
     * expand and by setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. Once set, cancelled stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage storageTask;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591583142_3804988c1b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.brameto.laguboomerangmp3offline.Audioplayer_1591583142_3804988c1b.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper. A status stays in place until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an IOException. A failed
     * read sets ERROR_LOADING. On cancellation it returns without changing the status, and the
     * caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The task is stored before read starts, so a cancel arriving in onStartCommand can find
        // it and mark it CANCELLED.
        this.storageTask = new Playlist.PlaylistStorage();
        try {
            // The clock is read before the file, so the age is measured from the start of the
            // request.
            long currentTimeMillis = System.currentTimeMillis();
            this.storageTask.read(this, fileName);
            if (this.storageTask.isCancelled() || this.storageTask.hasFailed()) {
                if (this.storageTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example with the one-day default of 86,400,000 ms: a file modified 25 hours ago has
            // an age of 90,000,000 ms, which exceeds the limit and gives STALE. A modification
            // time in the future gives a negative age, which is also STALE.
            long age = currentTimeMillis - this.storageTask.lastModifiedMillis;
            // a non-positive maximum age disables the staleness check
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.storageTask.toPlaylist(this);
            // FRESH is persisted before AudioService is notified, so anything it triggers already
            // sees the new status.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name stops the save before any storage is created. A null name sends an
        // error broadcast with no EXTRA_FILENAME.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the storage exists, so onDestroy never marks a save as cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.storageTask = new Playlist.PlaylistStorage(playlist);
        try {
            this.storageTask.write(this, fileName);
            // SAVED is set before the broadcast, so receivers that call readStatus see SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns UNKNOWN when the preferences are missing or the key has never been written;
     * otherwise it returns the enum named by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The field and the preference are updated together, and commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(PREF_STATUS, playlistStatus);
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, for example CANCELLED_LOADING versus
     * ERROR_SAVING. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the synchronous commit rather than apply; this runs on the worker thread during
     * requests.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audioplayer_1591583142_3804988c1b_PlaylistManager() {
        super(Audioplayer_1591583142_3804988c1b_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent, so every request
        // path can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the storage task CANCELLED only when the status is not SAVING, a task exists, and
        // that task is pending or running. An unfinished write is left alone.
        if (!(this.status == PlaylistStatus.SAVING || this.storageTask == null || (!this.storageTask.isPending() && !this.storageTask.isRunning()))) {
            this.storageTask.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        // Cancels an expander only while it is still pending or running.
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding is true for the whole read,
                // including the early error return below.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancel wins even if a playlist
                // was read. The expander check also looks at any task left from an earlier expand
                // in this instance.
                if (this.cancelled || ((this.storageTask != null && this.storageTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied into a local once, so a concurrent
                // setLoadedPlaylist does not change which playlist is expanded.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids are required; the 0 default is not a valid array id
                    // for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off even when the flag is set. A null name
                    // passes this test and is later rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        resources = getResources();
                        // If no Resources are available, expandedPlaylist stays null and the
                        // request ends as ERROR_EXPANDING.
                        if (resources != null) {
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander's constructor takes only the id and name, so the
                            // remaining metadata is copied onto the task before expand runs.
                            this.expandTask.description = playlist.description;
                            this.expandTask.artwork = playlist.artwork;
                            this.expandTask.ownerClassName = playlist.ownerClassName;
                            this.expandTask.author = playlist.author;
                            this.expandTask.options = playlist.options;
                            // expand consumes the four parallel arrays, and build produces the new
                            // playlist.
                            expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expand takes priority over a built result.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order is: persist EXPANDED, notify AudioService, replace the static
                        // playlist, broadcast, then optionally save. The save moves the status on
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses the static loadedPlaylist, so it writes whatever the last load or
                // expand produced. If there is none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null && (action = intent.getAction()) != null) {
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.storageTask != null) {
                    this.storageTask.state = Playlist.PlaylistStorage.State.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels an expander that is still
                // pending or running. The CANCEL intent is still passed to super below, but
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
