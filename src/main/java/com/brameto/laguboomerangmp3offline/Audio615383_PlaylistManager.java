/*
 * Runs playlist loading, saving and expanding on a background worker thread. Each outcome is
 * reported through local broadcasts, and each PlaylistStatus is also written to shared
 * preferences, so other components can check progress with the static helpers without binding to
 * the service. A load reads storage, rejects stale data, hands the result to AudioService and
 * caches it in the static currentPlaylist. An expand builds a new playlist from four string-array
 * resources using the cached playlist's metadata, and can save it afterwards, while a save writes
 * the cached playlist, so both need a playlist cached first by a load or setCurrentPlaylist. A
 * cancel intent is acted on in onStartCommand, which sets a volatile flag and cancels the live
 * storage or expander, and onHandleIntent checks these after each long step.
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

public class Audio615383_PlaylistManager extends IntentService {

	/**
	 * Latest status set by this instance. The worker thread writes it, and onDestroy and
	 * broadcastError read it. Other components read the persisted copy through readStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the cached playlist outlives each service instance and is shared by later load,
	 * expand and save requests and by callers of the static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, by onStartCommand on the main thread. Volatile so the worker thread
	 * sees the change.
	 */
	private volatile boolean cancelled;

	static final String ACTION_LOAD = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.brameto.laguboomerangmp3offline.PlaylistManager.extra.STATUS";

	static final String PREF_FILE = "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	public Audio615383_PlaylistManager() {
		super("Audio615383_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check. An intent without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio615383_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on stale, missing, failed or cancelled reads, and the status tells these apart.
	 * A cancelled read sets no status here and leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		storage = new Playlist.PlaylistStorage();

		try {
			long startMillis = System.currentTimeMillis();
			storage.read(this, filename);

			if (! storage.isCancelled() && ! storage.hasFailed()) {

				// Example: with maxAgeMillis 86,400,000 (one day) and a file last modified two
				// days earlier, ageMillis is 172,800,000, which is greater, so the result is
				// STALE. A negative age, meaning a timestamp later than the start time, is treated
				// as stale too.
				long ageMillis = startMillis - storage.lastModifiedMillis;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string matches no constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = wrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getPrefix() {
		return PREF_FILE+".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails straight away with ERROR_SAVING and an
	 * error broadcast, before any storage is created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the shared storage field, so onStartCommand and onDestroy act on this write
		// rather than on an earlier read.
		storage = new Playlist.PlaylistStorage(playlist);

		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the in-memory field first and then persists it. commit is synchronous, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the failure status before broadcasting,
	 * otherwise receivers cannot tell which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is deliberately left running so the write is not abandoned partway.
		// Only a read or an expansion is cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistStorage.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the limit is one day, and createLoadIntent's 0 disables
				// the limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after the load even when a playlist came back, so a cancel that arrived
				// during the read takes precedence over a successful result.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Only a successful load replaces the cached playlist. A null result keeps the
				// previous one and reports the status through PLAYLIST_NOT_LOADED.
				if (playlist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				} else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Local copy of the static reference, so a concurrent setCurrentPlaylist cannot
				// swap the source playlist partway through an expansion.
				Playlist cachedPlaylist = currentPlaylist;
				if (cachedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String cachedPlaylistId = cachedPlaylist.id;

				Playlist playlist = null;

				// Resource ids default to 0, so callers must supply all four extras for
				// getStringArray to find real arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the follow-up save. A null filename still enables it,
				// and savePlaylist then rejects it with ERROR_SAVING after the expansion has
				// already been broadcast.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cachedPlaylist.id);
					return;

				} else {
					Resources res = getResources();
					if (res != null) {
						// The new expander starts from the cached playlist's id and name and
						// copies its other metadata below, so the expanded playlist keeps the same
						// identity.
						expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.name);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.type = cachedPlaylist.type;
						expander.description = cachedPlaylist.description;
						expander.category = cachedPlaylist.category;
						expander.artwork = cachedPlaylist.artwork;
						expander.ownerClassName = cachedPlaylist.ownerClassName;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// An expander cancelled mid-build reports CANCELLED_EXPANDING rather than an
				// error, even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cachedPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, cachedPlaylistId);
					return;
				}

				// now let's cache this expanded playlist
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(PLAYLIST_EXPANDED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the cached one before the broadcast, so receivers
				// calling getCurrentPlaylist see the new version.
				currentPlaylist = playlist;
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(bcastIntent);

				if (saveAfter)
					savePlaylist(playlist, filename);

			} else if (ACTION_SAVE.equals(action)) {

				// SAVING is set before the null checks in savePlaylist, which then change it to
				// ERROR_SAVING if there is no cached playlist or no filename.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancellation is handled in onStartCommand
			}

		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService calls onStartCommand on the main thread before queueing the intent, so a
		// cancel takes effect while onHandleIntent is still busy with earlier work. stopSelf stops
		// the service, and onDestroy then cancels any remaining storage or expander work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The superclass still queues every intent, including ACTION_CANCEL, which reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
