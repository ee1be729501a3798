/*
 * Runs an audio playlist screen. It shows one playlist's tracks in a RecyclerView, controls an
 * AudioService through start intents and a bound reference, and tracks each track's download state
 * through a bound AudioCacheService. The playlist is either built straight from string-array
 * resources or, when Playlist.isExpandable says so, loaded, expanded and saved as a JSON file by
 * Audio615383_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the services and registers four local receivers, and
 * onStop releases them. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the local and the service playlist. Context-menu entries set sounds after permission steps,
 * share tracks, manage offline copies and open a track-info dialog filled by background tasks.
 */
package com.brameto.laguboomerangmp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. Throughout, a row is identified by its playlist position.
 */
@SuppressWarnings("deprecation")
public class Audio615383 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * These values are passed to SetRingtoneService as the ringtone type.
     */
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * Group ids tag each context-menu entry with its action, while the entry's item id carries the
     * playlist position. The first three also serve as permission request codes, which is how
     * onRequestPermissionsResult knows which kind of sound to set.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE_STATION = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAY_OFFLINE = 11;
    private static final int GROUP_ID_QUEUE_FOR_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_POSITION = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * parked sound assignment.
     */
    private static final int REQUEST_ACCESS_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs. onCreateDialog builds them once, and onPrepareDialog refills
     * them on each showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    /**
     * Last title text shown. It is saved across recreation and compared against the no_track
     * string to decide whether a real title is on screen.
     */
    private String statusText;
    /**
     * Obtained from the binder in audioConnection and cleared in onDestroy. It is null before the
     * first connection, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds bindService's return value from onStart and is set by the connection callback. It
     * guards the unbind in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciles cache state in the background after the cache service connects. onStop cancels
     * it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. They are written by fillTrackInfo or the TrackInfoTask listener
     * before showDialog, read in onPrepareDialog, and carried through recreation by
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved with the
     * instance state, and onCreate reads its presence as a fetch that was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track-info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from saved state. isNewHtml compares it with a live stream's uri, and a match skips
     * the stats fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides how the list is loaded, whether the refresh entry exists, and whether onStop
     * saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or the service connection starts track 0 once the playlist
     * and service are both available. onCreate resets it.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry. It is saved across recreation and follows
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is, or should be, on screen. It survives recreation, so
     * onCreate can request a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list. When the service connects holding the same playlist, this field
     * takes the service's instance, so screen and service share one index and player state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheServiceHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved from ThemeUtils in onCreate and used for the app name in share text.
     */
    int themeResId = -1;
    /**
     * A sound assignment waiting on a permission step, stored as a group id and a playlist
     * position; -1 means none. The permission callbacks reset both once the step ends.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindPending is set when bindService is
     * issued, and onStart skips binding while either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags default to true. onCreateItemContextMenu and onContextItemSelected consult the
     * first four; onCreateOptionsMenu consults showShareAsAction.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAsAction = true;
    /**
     * Visibility the next blinker tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the main thread. It is used to
     * move dialog swaps out of task callbacks and prepare calls.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. Whichever of
     * refreshPlaylistView and the service connection handles it first resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Started when this playlist is paused and stopped by stopBlinking, which also leaves the
     * label visible.
     */
    private Blinker blinker;
    /**
     * Posted onto the seek bar, so it runs on the main thread and only while a seek bar exists.
     */
    private Runnable progressUpdater;

    /**
     * Builds the two repeating UI jobs. Neither runs until something starts the blinker or posts
     * progressUpdater.
     */
    public Audio615383() {
        // Toggles the current time display while playback is paused
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Flips after each tick, so successive runs alternate between visible and
                    // invisible.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second to move the seek bar and time label. It posts itself
        // again only while the service reports playing, so pausing or stopping ends the loop until
        // refreshPlaybackUi posts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has no position yet, so the label
                        // falls back to 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text by formatting the listening_to string around a track description. Any
     * present artist, album and show name follow the title in that order inside parentheses: title
     * Song, artist A, no album and show S give "Song (A, S)". If the item has a shareable URL, a
     * space and its uri are appended. Without a title, the uri alone is used. A null item yields
     * the format applied to empty text.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String showName = item.showName;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveShow = (showName != null) && (showName.length() > 0);
                if (haveArtist || haveAlbum || haveShow) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveShow) {
                            title += ", " + showName;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveShow) {
                            title += ", " + showName;
                        }
                    } else if (haveShow) {
                        title += showName;
                    }
                    title += ")";
                }
                listeningText = title;
                // The uri is added only when the item reports a shareable URL, so local or asset
                // paths stay out of shared text.
                if (item.hasShareableUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // An untitled item is described by its uri alone, with no parenthesised details.
                String trackFile = item.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Sets the item at itemId as ringtone, notification or alarm sound once storage write
     * permission is held. Without the permission, the choice is parked in the pending fields and a
     * request is made with the group id as request code, preceded by an explanation dialog when
     * Android advises one. onRequestPermissionsResult then finishes the job.
     */
    private void setSoundWithPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The positive button asks for the permission. The negative button
                                // shares this listener and drops the parked request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio615383.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        break;
                                    }
                                    default: {
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Permission is already held, so the sound is set now and the parked request cleared.
            switch (groupId) {
                case GROUP_ID_SET_RINGTONE:
                    setRingtone(itemId, RINGTONE_TYPE_RINGTONE);
                    break;
                case GROUP_ID_SET_NOTIFICATION_SOUND:
                    setRingtone(itemId, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case GROUP_ID_SET_ALARM_SOUND:
                    setRingtone(itemId, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds along with the file name. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.LOAD",
                null,
                this,
                Audio615383_PlaylistManager.class);
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILENAME",
                "Audio615383_playlist.json");
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional Shoutcast stats. With real stats, the
     * current song follows the title after a blank line, and a status block lists online state,
     * listeners, peak, maximum and bitrate, one per line. Without stats, only title and
     * description are set. Artist, album and year are always emptied, so onPrepareDialog hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStats stats) {
        String s;
        if ((stats != null) && (stats != ShoutcastStats.none())) {
            final String delimiter = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + delimiter + delimiter + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A serverStatus of 0 reads as offline; any other value reads as online.
            s = getString(((stats.serverStatus != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)) + delimiter;
            s += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + delimiter;
            s += getString(R.string.metadata_peak_listeners, stats.peakListeners) + delimiter;
            s += getString(R.string.metadata_max_listeners, stats.maxListeners) + delimiter;
            s += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the stats task listener. It clears the fetch state, then posts the swap to the
     * handler, which removes the progress dialog and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, stats);
                // A new result opens scrolled to the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Mode-private preferences holding PLAYLIST_MODE and REPEAT_MODE, read by the getters and
     * written by the setters below.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brameto.laguboomerangmp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadShufflePref returns null only when no preferences object is
     * available; only then do the local playlist, the service, and finally SEQUENTIAL decide.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * An unset key reads as SEQUENTIAL. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it with primaryColor. SEQUENTIAL resets the icon
     * and tints it with secondaryColor, so the tint alone shows the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, the service's playlist, the indicator and the stored
     * preference, in that order, then shows the optional toast. Turning shuffle on reorders the
     * local list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService audioService = this.audioService;
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the local one. For
            // example, when both fields hold the same Playlist, it was just shuffled once and is
            // left alone.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleMode: the stored REPEAT_MODE, then the local playlist, the
     * service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon.
     * ALL_TRACKS and ONE_TRACK are tinted with primaryColor, OFF with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter rather than a field write. The local
     * playlist, the indicator and the REPEAT_MODE preference follow, committed synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. A cancel by
     * back press or an outside touch goes to cancelListener instead.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener listener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause while show is true and the service holds this playlist, and shows play
     * otherwise. The buttons are looked up on first use and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean isPlaying = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise it checks
     * for a file at the path the cache service builds from the name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, including when lastBadHtml is
     * null.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Explains first, then opens the system screen where the user lets this package modify system
     * settings. The pending fields keep the request, and onActivityResult rechecks the grant
     * before continuing into the storage permission step.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brameto.laguboomerangmp3offline"));
                                startActivityForResult(intent, REQUEST_ACCESS_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    // Moves the service's current track into a freshly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // If the service list equals the current local one, no index remapping happens.
                // Otherwise the service must hold the same playlist as the loaded one; if it
                // doesn't, the method returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only when the new list holds the
                    // track the service reports as current at that index. Otherwise the current
                    // item is looked up in the new list, first by item and then by URI.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1)
                            || !AudioItem.areSame(loadedPlaylist.get(position), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service reports index 4, but the reloaded list has a
                            // different track at 4. indexOf finds the track at 6, and 6 becomes
                            // current. If neither lookup matches, position stays -1 and the loaded
                            // list's index is left as loaded.
                            position = loadedPlaylist.indexOf(item);
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The loaded list takes the service's player state before the handover, whichever
                // branch ran above.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // errorCount restarts at 0 for the new list, as with the other handovers in this
            // class.
            audioService.errorCount = 0;
        }
    }

    /**
     * A single Toast is reused, so a quick run of messages replaces the text on screen instead of
     * queueing separate toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 asks for the primary colour of the toolbar theme's swatch; if the theme
     * attribute is missing, primaryColor keeps its current value. secondaryColor starts equal to
     * primaryColor and is replaced by the swatch's secondary colour when a theme exists. Transport
     * buttons, title and times get the primary colour; the shuffle and repeat indicators get the
     * secondary one.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = DisplayUtils.getPrimaryColor(DisplayUtils.getSwatch(this, toolbarThemeResId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = DisplayUtils.getSecondaryColor(DisplayUtils.getSwatch(this, toolbarThemeResId), primaryColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(primaryColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Runs its checks in turn: external storage mounted, a playlist present, a valid position, a
     * track that is not a live stream, and, for the phone ringtone, a cellular radio. Each failed
     * check shows its own long toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.get(itemId);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the phone ringtone requires it.
                        if ((hasCellularRadio() == true) || (ringtoneType != RINGTONE_TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameto.laguboomerangmp3offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brameto.laguboomerangmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brameto.laguboomerangmp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three ringtone constants to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeNameResId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                ringtoneTypeNameResId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                ringtoneTypeNameResId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                ringtoneTypeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeNameResId);
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports no radio.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Looks the label up on first use and caches it. A layout without the view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Also stores the text in statusText, which is saved across recreation and compared with
     * no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes position i current on the local list, hands that list to the service and sends a play
     * intent carrying the index. If the adapter has no item at i, or no service is connected, only
     * the local index changes. recyclerView must already exist, so this can run only after
     * onCreate.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(i) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // load the service's now-playing text.
            titleView = null;
            // Without a connection, the play intent also serves as the bind intent.
            // onServiceConnected then refreshes the UI instead of this call doing it.
            if (serviceBound == false) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Unless the service holds this playlist, every control is reset to the idle state and the
     * list is redrawn. Otherwise it sets the seek bar range to the duration, syncs position, times
     * and title, restarts the once-a-second updater while playing, and reinstalls the seek
     * listener. The seek bar is looked up again on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (isPlayingThisPlaylist() == false)) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it is the no_track text, so
                    // an error message or current title stays.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition;
                    if ((seekPosition = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // seekPosition is reused to hold the duration; -1 means unknown and shows
                    // 0:00.
                    setTotalTimeText(((seekPosition = audioService.getDuration()) != -1) ? TimeFormatter.format(seekPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by code does not loop back into
                        // seekTo. A drag while the service holds another playlist only moves the
                        // label.
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other click plays the
     * row and logs a Play event.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);

        Analytics.logEvent("Audio", "Play", "Audio615383");
    }

    /**
     * Every entry uses the playlist position as its item id, which onContextItemSelected reads
     * back. An out-of-range position gets no entries at all. A null item still gets the sound and
     * share entries, under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistPosition) {
        if ((playlist != null) && playlist.isValidIndex(playlistPosition)) {
            final AudioItem item = playlist.get(playlistPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, playlistPosition, 0, R.string.audio_context_menu_track_info);
                addPlaybackMenuItems(menu, item, playlistPosition);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a cellular radio, matching the check
            // setRingtone makes later.
            if ((showRingtoneMenu == true) && (hasCellularRadio() == true)) {
                menu.add(GROUP_ID_SET_RINGTONE, playlistPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu == true) {
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, playlistPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu == true) {
                menu.add(GROUP_ID_SET_ALARM_SOUND, playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu == true) {
                menu.add(GROUP_ID_SHARE_STATION, playlistPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playback and download entries of a row, each where its handler in onContextItemSelected
     * acts: play, or resume or pause and stop for the service's current track by its state; play
     * offline and download for a remote track, cancel while it is queued or downloading, and reset
     * position and delete where the cache holds it.
     */
    private void addPlaybackMenuItems(ContextMenu menu, AudioItem item, int playlistPosition) {
        // isPlayingThisPlaylist being true guarantees playlist is non-null before isCurrentIndex
        // runs.
        final boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(playlistPosition);
        // Every row other than the service's current track is treated as stopped and so offers
        // Play.
        final AudioService.State state = current ? audioService.getState() : AudioService.State.Stopped;
        if (state == AudioService.State.Stopped) {
            menu.add(GROUP_ID_PLAY, playlistPosition, 0, R.string.audio_context_menu_play);
        } else {
            if (state == AudioService.State.Paused) {
                menu.add(GROUP_ID_RESUME, playlistPosition, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(GROUP_ID_PAUSE, playlistPosition, 0, R.string.audio_context_menu_pause);
            }
            menu.add(GROUP_ID_STOP, playlistPosition, 0, R.string.audio_context_menu_stop);
        }
        // Without the cache service, CacheItem.empty() is used, and the download checks below read
        // its fields.
        final CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
        final boolean downloading = (cacheItem.status == CacheItem.CacheItemStatus.QUEUED)
                || (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING);
        if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(GROUP_ID_PLAY_OFFLINE, playlistPosition, 0, R.string.audio_context_menu_play_offline);
            if (!cacheItem.cached && !downloading) {
                menu.add(GROUP_ID_QUEUE_FOR_DOWNLOAD, playlistPosition, 0, R.string.audio_context_menu_download);
            }
        }
        if (downloading) {
            menu.add(GROUP_ID_CANCEL_DOWNLOAD, playlistPosition, 0, R.string.audio_context_menu_cancel_download);
        }
        // Reset position is offered for the service's current track, and for any item the cache
        // has an entry for, whether or not the file is cached.
        if (current || ((audioCacheService != null) && audioCacheService.containsItem(item.uri))) {
            menu.add(GROUP_ID_RESET_POSITION, playlistPosition, 0, R.string.audio_context_menu_reset_position);
        }
        if (cacheItem.cached) {
            menu.add(GROUP_ID_DELETE_FILE, playlistPosition, 0, R.string.audio_context_menu_delete_file);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615383_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * position. Entries with id -1, or with groups not listed here, go to the superclass. Every
     * listed group returns true, even when its own checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int playlistPosition = menuItem.getItemId();
        final int groupId;
        if (playlistPosition != -1) {
            switch (groupId = menuItem.getGroupId()) {
                case GROUP_ID_SET_RINGTONE: {
                    if (showRingtoneMenu == true) {
                        // Permission to write system settings is checked before storage
                        // permission. Without it, the settings screen is requested first, and
                        // onActivityResult continues from there.
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(groupId, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(groupId, playlistPosition);
                        }
                    }
                    break;
                }
                case GROUP_ID_SET_NOTIFICATION_SOUND: {
                    if (showNotificationMenu == true) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(groupId, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(groupId, playlistPosition);
                        }
                    }
                    break;
                }
                case GROUP_ID_SET_ALARM_SOUND: {
                    if (showAlarmMenu == true) {
                        if (canWriteSettings() == true) {
                            setSoundWithPermission(groupId, playlistPosition);
                        } else {
                            requestWriteSettingsPermission(groupId, playlistPosition);
                        }
                    }
                    break;
                }
                case GROUP_ID_SHARE_STATION: {
                    Intent shareIntent = null;
                    if (showShareMenu == true) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.get(playlistPosition);
                            if (item != null) {
                                String shareText = getListeningText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeUtils.getAppName(this, themeResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case GROUP_ID_TRACK_INFO: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.get(playlistPosition);
                        if (item != null) {
                            // The item is parked so that onPrepareDialog, which showDialog
                            // triggers for the progress dialog, knows what to fetch.
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_ID_PLAY_OFFLINE: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.get(playlistPosition);
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            // Request codes come from RequestCodes.next. With flags 0, getService
                            // returns an existing PendingIntent for an equal intent and request
                            // code, keeping that intent's old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            // This play intent is not sent now. It is wrapped in a PendingIntent
                            // that the cache service receives together with the download, along
                            // with player type 0, the playlist id, the manager prefix, the title
                            // and a PendingIntent that loads the saved playlist file.
                            final Intent playIntent = new Intent("com.brameto.laguboomerangmp3offline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.TRACK_INDEX", playlistPosition);
                            playIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio615383_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio615383_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio615383_playlist.json");
                            playIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service takes the request directly. Otherwise
                                    // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                    // set, which also starts the cache service.
                                    audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                Analytics.logEvent("Audio", "Play", "Audio615383");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_QUEUE_FOR_DOWNLOAD: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.get(playlistPosition);
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri);
                            } else {
                                final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; while it is unbound, nothing
                    // happens.
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        final AudioItem item = this.playlist.get(playlistPosition);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrack. For the current track, the service is
                // simply sent the same index again.
                case GROUP_ID_PLAY:
                case GROUP_ID_RESUME: {
                    playTrack(playlistPosition);
                    Analytics.logEvent("Audio", "Play", "Audio615383");
                    break;
                }
                case GROUP_ID_PAUSE: {
                    // Pause and stop act only when the row is the current track of this playlist
                    // in the service, so an outdated menu cannot pause or stop another playlist.
                    if ((audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(playlistPosition)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_ID_STOP: {
                    if ((audioService != null) && (this.playlist != null)
                            && this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(playlistPosition)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the service's current track, playback also seeks to 0. Otherwise only the
                // position stored in the cache is reset. Either change redraws the list so the
                // rows pick it up.
                case GROUP_ID_RESET_POSITION: {
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(playlistPosition)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(playlistPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(playlistPosition), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_DELETE_FILE: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.get(playlistPosition);
                        if (item != null) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.brameto.laguboomerangmp3offline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Continues a sound assignment after the system settings screen. If the grant is now present,
     * the parked request re-enters setSoundWithPermission for the storage step; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_ACCESS_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both ids must still be set; a dismissal in between would have reset them.
                    if ((pendingGroupId != -1) && (pendingItemId != -1)) {
                        setSoundWithPermission(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default: {
                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Play, pause and stop go to the
     * service as intents; prev and next depend on whether the service holds this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id;
            if ((id = view.getId()) == R.id.play) {
                if (audioService != null) {
                    // The local list is handed to the service before play, so the button always
                    // plays this screen's list even if the service held another. The index is the
                    // list's current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio615383");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, prev and next only move the local
                // selection that the next play starts from, and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any value other than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
                // mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Wires the music controls and the list, restores saved UI state, then obtains the playlist.
     * An expandable list comes from the playlist manager; otherwise it is built at once from the
     * track resources. If the manager is already busy, the broadcast it sends later delivers the
     * list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio615383_activity_title);

        // The music controls live in a ViewStub, so layouts without that stub skip this setup.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);

        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton modeShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeShuffle != null) {
            modeShuffle.setOnClickListener(this);
        }
        final ImageButton modeRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (modeRepeat != null) {
            modeRepeat.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ThemeUtils.getThemeResId(this);
        }

        // autoLaunching records that a track-info fetch was pending at save time. It keeps the
        // reload below from using the one-day max age.
        boolean autoLaunching = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                autoLaunching = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // A load starts only when the manager is neither loading nor expanding, so recreation
        // during a running job does not queue a second one.
        if (Audio615383_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio615383_track_types,
                    R.array.Audio615383_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A track-info dialog that is open or about to reopen passes a max age of 0
                // instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo == true) || (autoLaunching == true)) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from four parallel string
                // arrays, takes the stored modes, and is shown at once without a load or save
                // through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio615383/playlist_0";
                Playlist.PlaylistExpander loadedExpander = expander.loadTracks(this,
                        R.array.Audio615383_track_files,
                        R.array.Audio615383_track_titles,
                        R.array.Audio615383_track_descriptions,
                        R.array.Audio615383_track_types);
                loadedExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation, the saved values
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio615383_track_types,
                        R.array.Audio615383_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio615383_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // The current rotation is stored in lastRotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves the colours from the toolbar theme; onToolbarSwatchReady may apply others
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. Their contents come from onPrepareDialog, which runs before
     * every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children. Both buttons and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and clears its state. removeDialog discards
                // the dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is either pinned as an action with its icon or removed. Refresh is kept only for lists
     * that need it, and the superclass finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAsAction == true) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded == true) {
            // The refresh item exists only for expandable playlists. An animation requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running track-info fetch and drops the service reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle entries leave handled false, so they also reach the superclass. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        final Playlist.RepeatMode repeatMode;
        final Playlist.ShuffleMode playMode;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // The list position is stored before expansion, so restoreListPosition returns to
                // it once refreshPlaylistView installs the new list.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio615383");
                break;
            case R.id.goto_current_track:
                handled = true;
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text, plus the uri for a shareable
                // item. Without a service track, the local current item is used; the app name is
                // the last resort.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeResId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playMode, null);
                break;
            case R.id.shuffle_mode_on:
                playMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return (handled == true) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the list position on every pause so it can be restored when the list is set again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. The info dialog is refilled from the
     * track-info fields; the progress dialog starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, Shoutcast and description) shows its heading,
                // line and text only when its value is non-empty, and is hidden otherwise.
                if ((showingTrackInfo == true) && (trackInfoView != null)) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position saved with the instance state
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the text's height
                                // is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network fetch and
                        // opens with no stats.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new ShoutcastStatsTask.Listener() {
                                @Override
                                public final void onStatsReady(ShoutcastStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            });
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastStats.none());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(String title, String artist, String album, String year) {
                                // Clears the fetch state first, then uses the fetched title, or
                                // the item's title when the fetched one is empty. Album, artist
                                // and year come from the fetch; the Shoutcast section is blanked.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are read from the app's assets, under the playlist folder
                        // when one is set: folder music and uri a.mp3 give music/a.mp3.
                        if (item.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String fileFolder = playlist.folder;
                                if ((fileFolder != null) && (!"".equals(fileFolder))) {
                                    trackFile = fileFolder + "/" + trackFile;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still opens with the
                                // item's own fields. The swap is posted, like the other dialog
                                // swaps.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        } else {
                            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed, posted so this
                    // happens after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes, with OFF as the
     * fallback for repeat.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                final MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the group ids passed in setSoundWithPermission, and the item comes
     * from pendingItemId. The parked request is cleared whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_ID_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_ID_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ID_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On return, a playlist left in the EXPANDED state is expanded again, and a SAVED one is
     * reloaded with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Audio615383_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is saved only while a fetch is running, and its presence is what onCreate
     * reads as autoLaunching.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is written.
        if ((showingTrackInfo == true) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode, binds both services, registers the four local receivers, then
     * refreshes the controls. Each step is skipped when already done.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // The bind uses a START intent with player type 0. bindPending blocks a second bind here
        // until onStop clears it.
        if ((serviceBound == false) && (bindPending == false)) {
            bindPending = true;
            final Intent startIntent = new Intent("com.brameto.laguboomerangmp3offline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false) {
            // cacheServiceBound holds bindService's result, so a bind that fails is tried again at
            // the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls it, which allows the next registration.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.laguboomerangmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.laguboomerangmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.laguboomerangmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.laguboomerangmp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.LOADED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.laguboomerangmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters all
     * four receivers, and stops the refresh and blink animations.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since an expansion started
        // by expandPlaylist asks to save when done.
        if ((playlistExpandable == true) &&
                (Audio615383_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too, since bindService was already called for it.
        if ((serviceBound == true) || (bindPending == true)) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * A primary colour other than -1 paints the music-controls bar. The accent colour then goes to
     * applyToolbarColor, so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences. With a playlist, its player state name and current index are stored too.
     */
    private void saveListPosition() {
        int position;
        if (layoutManager != null) {
            if ((position = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager a new playlist skeleton carrying the id, update mode, stored modes and
     * owner class, plus the resource ids and file name, and asks it to save after expanding.
     * PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio615383_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio615383/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio615383_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615383_track_files);
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615383_track_titles);
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615383_track_descriptions);
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615383_track_types);
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILENAME",
                "Audio615383_playlist.json");
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through a static setter on the manager rather than in the intent, so it
     * is set before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.action.SAVE",
                null,
                this,
                Audio615383_PlaylistManager.class);
        intent.putExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.FILENAME",
                "Audio615383_playlist.json");
        Audio615383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both the blinker and the label must exist, and the label is left visible whatever tick the
     * blinker stopped on.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use, or points the existing one at the new list, then restores
     * the scroll position. If a playlist and a service are both present, it also handles pending
     * auto-play requests.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio615383)
                );
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                boolean playingThis;
                // An auto-play request starts only when the service is stopped, or is paused on
                // another playlist. The request is used up either way.
                if (autoPlayIndex >= 0) {
                    playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (playingThis == false))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (playFirstPending) {
                    playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (playingThis == false))) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play, the method returns without touching
                    // playFirstPending.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; callers
     * check playing or paused separately.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service object from the binder, refreshes the controls, and starts the blinker
        // if this playlist is paused. It then reconciles playlists, runs any pending auto-play,
        // and syncs both indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this list. A service already on the same playlist
                // lends its instance instead, so screen, adapter and service share one object.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs here as well, for a playlist that arrived before the service
                // connected. Each request is cleared once started.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache key and the merge are set up before the adapter and the update task read
            // cache state.
            audioCacheService.setCacheKey("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio615383_cache.dat");
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // activity is set before execute, because doInBackground reads the activity's fields
            // through it.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio615383.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Marks the cache connection lost; audioCacheService keeps its reference until onStop
            // clears it.
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Turns the service's local broadcasts into control updates. State changes also redraw the
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.brameto.laguboomerangmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.STATE");
                intent.getIntExtra("com.brameto.laguboomerangmp3offline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is null or not a State name.
                switch (AudioService.State.valueOf(stateString)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, while the no_track text stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after any state broadcast so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameto.laguboomerangmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.brameto.laguboomerangmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brameto.laguboomerangmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Text that arrives while the service is stopped and a
                // real title is shown is replaced by blank.
                if ((nowPlayingText == null) || (0 == nowPlayingText.length())) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.brameto.laguboomerangmp3offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brameto.laguboomerangmp3offline.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch, and their message replaces the title
                // when present.
                String errorMessage;
                if ((errorMessage = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.ERROR_MESSAGE")) != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The rows show each track's cache status, so what the cache announces redraws them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.brameto.laguboomerangmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brameto.laguboomerangmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. A loaded or expanded list replaces the local one, takes
         * the stored modes, is synced with the service and shown. A failed load starts an
         * expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service gets the new list only if it
                // had none or held the old local playlist.
                boolean addNewItems = false;
                if (audioService != null) {
                    addNewItems = ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist));
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio615383_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written straight back through the manager.
                    savePlaylist();

                    // addNewItems can only be true when a service is present, so audioService is
                    // non-null here.
                    if (addNewItems == true) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean addNewItems = false;
                if (audioService != null) {
                    addNewItems = ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist));
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio615383_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (addNewItems == true) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brameto.laguboomerangmp3offline.Audio615383.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the refresh animation; other statuses
                // change nothing.
                final String statusString = intent.getStringExtra("com.brameto.laguboomerangmp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Owning activity, set before execute. Its playlist and services are read from the
         * background thread.
         */
        Audio615383 activity;

        /**
         * Walks the playlist and fixes each cached entry's state: cached flags against the files
         * on disk, leftover playing states, and the current track's live state. It returns whether
         * any entry changed, so onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            AudioItem item;
            boolean itemChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                final boolean downloadEnabled = NetworkUtils.isDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean forCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (forCurrentPlaylist) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // count is read once, and each step checks isCancelled, so cancelling in
                    // onStop ends the walk early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameTrack(item);
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag survives only with caching enabled and the
                                    // file present.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemChanged = true;
                                }
                                final CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads are queued again when downloads are enabled;
                                // this does not count as a change.
                                if (downloadEnabled && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if ((audioItem.isCacheable() == true) && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((status == CacheItem.CacheItemStatus.PLAYING) ||
                                        (status == CacheItem.CacheItemStatus.STREAMING)) &&
                                        ((!forCurrentPlaylist) || (!isCurrentTrack))) {
                                    // A PLAYING or STREAMING status on any track other than the
                                    // service's current one becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (forCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the two file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean itemChanged = (Boolean) result;
            // A cancelled task leaves the list alone, and only a change triggers the redraw.
            if (!isCancelled()) {
                if (itemChanged && (activity.recyclerView != null)) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
