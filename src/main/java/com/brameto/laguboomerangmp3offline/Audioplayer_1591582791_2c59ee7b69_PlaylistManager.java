/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in SharedPreferences, so other components can poll it through readStatus
 * and the is... helpers. A successful load or expand replaces the static currentPlaylist before
 * its broadcast goes out, and expand and save both work on that shared playlist. A cancel request
 * is handled in onStartCommand on the calling thread rather than in the queue, so it can reach a
 * loader or expander that is already running.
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

public class Audioplayer_1591582791_2c59ee7b69_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the ACTION_ and BROADCAST_ names, so they do not start
	 * with getActionPrefix().
	 */
	private static final String EXTRA_FILES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Per-instance copy of the last status set by updateStatus; it is sent as EXTRA_STATUS and
	 * checked in onDestroy so that a save is not cancelled.
	 */
	private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private static final String PREFERENCES = "com.brameto.laguboomerangmp3offline.Audioplayer_1591582791_2c59ee7b69.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand writes this, and only to true, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled; // for tracking if user cancelled while a background thread is active
	
	public Audioplayer_1591582791_2c59ee7b69_PlaylistManager()
	{
		super("Audioplayer_1591582791_2c59ee7b69_PlaylistManager");
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this prefix.
	 */
	public static String getActionPrefix() {
		return PREFERENCES + ".";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf round-trips the name written by storeStatus; a name that is not a
			// PlaylistStatus constant would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Prepare load request
		Intent requestIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591582791_2c59ee7b69_PlaylistManager.class);
		requestIntent.putExtra(EXTRA_FILENAME, filename);
		
		requestIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables freshness checking
		
		return requestIntent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{	
		// Cancel a playlist load or expansion that is still in progress
		
		if (status != PlaylistStatus.SAVING && loader != null) { // a save in progress is not cancelled
			// The loader is cancelled by setting its state field directly, which the checks in
			// onHandleIntent and loadPlaylist then read.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// Finalize
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, a file older than one day counts as stale.
				// createLoadIntent always supplies the extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to 24 hours
				// A null or empty name fails at once, and broadcastError then omits the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result. A cancelled read returns null with the
					// status still LOADING, so it must be caught here before the null check below.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver calling getCurrentPlaylist sees the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Each missing resource id extra defaults to 0, and that value is passed
					// straight to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here, but savePlaylist later rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this intent was taken from the queue stops the
					// work before the expander is built.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						// If resources are null, expandedPlaylist stays null and the
						// ERROR_EXPANDING branch below is taken.
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = playlist.title;
							expander.artist = playlist.artist;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expand() is reported as a cancellation even when build()
					// still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before the broadcast, and
						// currentPlaylist is replaced before it as well.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// The save runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// Expansion needs an already loaded currentPlaylist; without one it fails with
					// neither a filename nor a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs, so an onDestroy in between does not
				// cancel the storage object.
				updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the read succeeds and is fresh enough. The status is set on every path
	 * except a cancelled read, which leaves it at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// A fresh storage object per call replaces the field, so a cancel from onStartCommand
		// reaches the current read.
		loader = new Playlist.PlaylistStorage();
		try {
			// The time is taken before the read, so the time spent reading is not added to the
			// age.
			final long timeNow = System.currentTimeMillis();
			loader.read(Audioplayer_1591582791_2c59ee7b69_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillis = timeNow - loader.lastModifiedMillis;
				// Example with maxAge 86400000: a file last modified 172800000 ms earlier gives an
				// age above the limit and is STALE. A future timestamp gives a negative age and is
				// also STALE. maxAge 0 skips the check.
				if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(Audioplayer_1591582791_2c59ee7b69_PlaylistManager.this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStorage.State.CANCELLED;
				}
		        if (expander != null) {
		        	expander.cancel();
		        }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename falls through to the ERROR_SAVING
		// path below, just like a failed write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// This replaces any loader left over from a load; with status SAVING, neither
			// onDestroy nor a cancel leaves the write unfinished.
			loader = new Playlist.PlaylistStorage(playlist);
			try {
				loader.write(Audioplayer_1591582791_2c59ee7b69_PlaylistManager.this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error status and broadcast that follow.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored value in step; readStatus in other components sees only the
	 * stored value.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) { 
		        editor.putString(key, status.name());
		        // commit writes synchronously, so a readStatus call made right after this sees the
		        // new status.
		        editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so it is whatever the last updateStatus call set.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
