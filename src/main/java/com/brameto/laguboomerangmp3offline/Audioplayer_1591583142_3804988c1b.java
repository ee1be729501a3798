/*
 * Shows one playlist screen. On create it asks the playlist manager to load the saved playlist
 * file. On the manager's reply it either shows that playlist or, when none was saved, builds one
 * from resource arrays and has the manager expand and save it. Taps send PLAY intents to
 * AudioService with the playlist id and a load intent, and the rows follow the service's
 * STATE_CHANGED broadcasts. Track info runs through managed dialogs: the context menu records an
 * item, and the progress dialog's onPrepareDialog starts a download or posts the item's own info.
 * The info fields and the item survive rotation through the saved state.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * A playlist screen: the tracks of its playlist, a tap plays one through AudioService, and a row's
 * context menu shows the track's info.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1591583142_3804988c1b extends AndromoActivity implements
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Context-menu group for track-info entries. onContextItemSelected claims only this group and
     * passes others on.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Both the load and the expand intents name this file, so the expanded playlist is saved where
     * the next load reads it.
     */
    private static final String PLAYLIST_FILE_NAME = "Audioplayer_1591583142_3804988c1b_playlist.json";
    /**
     * A remote track is downloaded to this file in the cache dir to read its tags. One lookup runs
     * at a time, behind the progress dialog, so one name serves them all.
     */
    static final String TRACK_INFO_FILE_NAME = "track_info_download";

    /**
     * The last URL whose download for track info failed. It is written on the download thread.
     */
    volatile String errorUrl;
    /**
     * The track-info dialog's contents; a section whose text is empty is hidden.
     */
    String infoTitle;
    String infoArtist;
    String infoTrackNumber;
    String infoAlbum;
    String infoDate;
    String infoDescription;
    /**
     * Cleared when the info dialog is closed by OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being looked up, from the menu choice until the lookup ends or is
     * cancelled. It is saved across rotation.
     */
    private AudioItem trackInfoItem;
    /**
     * Held only while a download runs, so a cancel and onDestroy can stop it.
     */
    private TrackDownloader trackDownloader;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. It is null until that dialog is first
     * created, which scrollTrackInfoToTop checks.
     */
    private View trackInfoView;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity, so it posts to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The player moves the current track of the playlist it shares with this screen, so each of
     * its state changes redraws the rows to mark the track.
     */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1591583142_3804988c1b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // Without a saved playlist, it is built from the resource arrays, and saved.
                expandPlaylist();
            } else {
                // Loaded and expanded both take the manager's held playlist, and the adapter then
                // redraws all rows.
                playlist = Audioplayer_1591583142_3804988c1b_PlaylistManager.getLoadedPlaylist();
                ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    /**
     * The lookup is over, so a cancel of the progress dialog has nothing left to stop.
     */
    void clearTrackDownloader() {
        trackDownloader = null;
    }

    /**
     * The managed track-info dialog is reused, so the next track's info starts at the top.
     */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Runs on the download thread, so the tags are read there. The dialogs are the main thread's.
     */
    void onTrackDownloaded(final AudioItem item, DownloadEvent downloadEvent) {
        // No file path means the download failed; the error runnable reports it on the main
        // thread.
        if (downloadEvent.filePath == null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
            return;
        }
        final TrackInfo trackInfo = readTrackInfo(downloadEvent.filePath);
        // Deleted once read, so the next lookup starts again under the same name.
        new File(downloadEvent.filePath).delete();
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                new TrackInfoCallback(Audioplayer_1591583142_3804988c1b.this, item).onTrackInfo(trackInfo);
            }
        });
    }

    /**
     * Null for a file whose tags cannot be read; the dialog then shows the item's own text.
     */
    private static TrackInfo readTrackInfo(String filePath) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } catch (RuntimeException e) {
            // Any runtime failure from an unreadable or unsupported file yields null.
            return null;
        } finally {
            try {
                // Released in finally, on success and failure alike.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audioplayer_1591583142_3804988c1b_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No playlist yet, so the list stays empty until the manager's broadcast arrives.
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, null,
                R.layout.audio_list_row_audioplayer_1591583142_3804988c1b));

        final IntentFilter filter = new IntentFilter(Audioplayer_1591583142_3804988c1b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1591583142_3804988c1b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1591583142_3804988c1b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Broadcasts sent with CATEGORY_DEFAULT, as AudioService sends its own, match only filters
        // that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load request below, so a quick reply is not missed.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        final IntentFilter stateFilter = new IntentFilter("com.brameto.laguboomerangmp3offline.broadcast.STATE_CHANGED");
        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        // Android brings a managed dialog back after a rotation, and onPrepareDialog reads these.
        if (savedInstanceState != null) {
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            final String[] info = savedInstanceState.getStringArray("TrackInfo");
            // The order matches the array written in onSaveInstanceState: title, artist, track
            // number, album, date, description.
            infoTitle = info[0];
            infoArtist = info[1];
            infoTrackNumber = info[2];
            infoAlbum = info[3];
            infoDate = info[4];
            infoDescription = info[5];
        }
        startService(Audioplayer_1591583142_3804988c1b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    /**
     * The manager expands the playlist it holds, so an empty one with this screen's id goes there
     * first.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591583142_3804988c1b/playlist_0";
        expander.ownerClassName = getClass().getName();
        // The expander's playlist is handed to the manager before ACTION_EXPAND is sent, so the
        // manager finds it when the intent runs.
        Audioplayer_1591583142_3804988c1b_PlaylistManager.setLoadedPlaylist(expander.build());
        final Intent intent = new Intent(Audioplayer_1591583142_3804988c1b_PlaylistManager.ACTION_EXPAND,
                null,
                this,
                Audioplayer_1591583142_3804988c1b_PlaylistManager.class);
        intent.putExtra(Audioplayer_1591583142_3804988c1b_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.Audioplayer_1591583142_3804988c1b_track_files);
        intent.putExtra(Audioplayer_1591583142_3804988c1b_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.Audioplayer_1591583142_3804988c1b_track_titles);
        intent.putExtra(Audioplayer_1591583142_3804988c1b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audioplayer_1591583142_3804988c1b_track_descriptions);
        intent.putExtra(Audioplayer_1591583142_3804988c1b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audioplayer_1591583142_3804988c1b_track_types);
        intent.putExtra(Audioplayer_1591583142_3804988c1b_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        // Saved to PLAYLIST_FILE_NAME after expanding, so later launches load it instead of
        // rebuilding it.
        intent.putExtra(Audioplayer_1591583142_3804988c1b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * The service is told which playlist the index belongs to and how to load it, so it plays
     * this screen's track even while it holds another playlist.
     */
    @Override
    public void onItemClick(int position) {
        // NO_POSITION (-1) from a row being removed is ignored.
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.audio.action.PLAY",
                null,
                this,
                AudioService.class);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TRACK_INDEX", position);
        // Player type 0 is echoed back in the service's state broadcasts.
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1591583142_3804988c1b_PlaylistManager.getActionPrefix());
        // The service sends this only when it holds a different playlist, and plays the index once
        // that playlist is reported.
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                        RequestCodes.next(),
                        Audioplayer_1591583142_3804988c1b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME),
                        0));
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int playlistPosition) {
        final AudioItem item = playlist.get(playlistPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the playlist position, which onContextItemSelected reads back.
            menu.add(GROUP_ID_TRACK_INFO, playlistPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * A context-menu item's id is the playlist position. Only the item is recorded here; the lookup
     * starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == GROUP_ID_TRACK_INFO) {
            // The position is looked up again at selection time; a null result shows no dialog.
            trackInfoItem = playlist.get(menuItem.getItemId());
            if (trackInfoItem != null) {
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Created once and kept by the activity, so onPrepareDialog refills this same view
                // each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audioplayer_1591583142_3804988c1b_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // A cancelled download reports nothing, so no info dialog follows.
                        if (trackDownloader != null) {
                            trackDownloader.cancel();
                            // Cleared so that onDestroy does not cancel it again.
                            trackDownloader = null;
                        }
                        trackInfoItem = null;
                        // Removed rather than dismissed, so the next showDialog creates the
                        // progress dialog anew.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Opening the progress dialog starts the lookup. A remote track is downloaded to read its tags;
     * any other track (an asset, a live stream) has nothing to download, and its info is the
     * item's own.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the no-title text instead of hiding the line.
                titleTextView.setText(((infoTitle != null) && (infoTitle.length() > 0)) ?
                        infoTitle : getString(R.string.track_has_no_title));
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showInfoSection(R.id.track_number_heading, R.id.track_number_line, R.id.track_number_text, infoTrackNumber);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                showInfoSection(R.id.date_heading, R.id.date_line, R.id.date_text, infoDate);
                showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                // Only REMOTE items are downloaded; the rest go straight to
                // TrackInfoReadyRunnable.
                if (item.type == AudioItem.Type.REMOTE) {
                    trackDownloader = new TrackDownloader(item.uri,
                            new File(getCacheDir(), TRACK_INFO_FILE_NAME),
                            new TrackDownloadCallback(this, item));
                    trackDownloader.start();
                } else {
                    // Posted, so the progress dialog is up before it is swapped for the info.
                    handler.post(new TrackInfoReadyRunnable(this, item));
                }
                break;
            }
        }
    }

    /**
     * A section is its heading, its divider and its text, hidden together when the text is empty.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        final int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // The array is always written, so the restore in onCreate finds its six entries even when
        // they are null.
        outState.putStringArray("TrackInfo", new String[]{infoTitle, infoArtist, infoTrackNumber, infoAlbum, infoDate, infoDescription});
    }

    /**
     * The download is cancelled so a late result cannot open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackDownloader != null) {
            trackDownloader.cancel();
        }
        // Both receivers are unregistered, so no broadcast reaches the destroyed screen's
        // RecyclerView.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        super.onDestroy();
    }
}
