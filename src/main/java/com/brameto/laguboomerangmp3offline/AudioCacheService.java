/*
 * Runs an Android service that keeps one active AudioCacheMap of audio items, downloads items into
 * it, and loads, saves, merges and deletes cache files by starting helper services. Those helper
 * services report back through local broadcasts. The four inner receivers turn those broadcasts
 * into state changes here and into AudioCache.broadcast.* events for the rest of the app. A static
 * registry lets maps outlive a single service instance and be found again by file name. A counter
 * of running downloads keeps the service in the foreground until the last download ends, and then
 * an unsaved cache is saved.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle callbacks and the LocalBroadcastManager receivers registered in onCreate run on the
 * main thread, so those paths never touch these fields at the same time.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * File name of the save this service last started; it is empty when no save is running.
     * startSaver refuses to start a second save for the same name, and the saver receiver ignores
     * reports for any other name.
     */
    private String savingFilename;
    /**
     * File name of the load last started by startLoader; it is empty when no load is running. The
     * loader receiver uses it to tell its own loads from stale ones.
     */
    private String loadingFilename;
    /**
     * Set only when the saver confirms a save. hasUnsavedChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on every load or merge that changes the active map.
     */
    private long lastChangeTime;
    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate fills them
     * and onDestroy clears them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * File name under which the active map is registered and saved. While it is empty,
     * saveIfChanged and startSaver do nothing.
     */
    private String currentCacheKey = "";
    /**
     * When non-empty, the saver receiver passes this name to startLoader as soon as the running
     * save ends in any way.
     */
    private String pendingFilename = "";
    /**
     * Capacity handed to every AudioCacheMap this service builds.
     */
    static int getDefaultCapacity() { return 1024; }

    /**
     * Handles the three outcomes of a save. A report counts only if it names savingFilename. Each
     * matching outcome clears savingFilename so a new save can start, and then starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                // A null name, or a name other than the save in progress, is ignored, so reports
                // from an outdated save change nothing here.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime forward, so only SAVED makes
                    // hasUnsavedChanges false.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before the pending load starts, so a save for this same name can be
                    // requested again at once.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // startLoader clears pendingFilename only when it actually starts a load.
                        // Clearing it here also drops the request when that name was already
                        // loading.
                        pendingFilename = "";
                    }
                }
            } else if ("com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime alone, so the map still counts as changed
                // and the next saveIfChanged tries again.
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The failure goes out as the generic error with an empty FILE extra.
                    // lastSaveTime stays unchanged, so the data still counts as unsaved.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A normal load replaces the active map for
     * currentCacheKey. A MERGE_AND_DELETE load, started by mergeAndDelete, folds another file's
     * registered map into the active one and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {

            // Becomes true only when a registered map was actually merged. In merge mode, LOADED
            // is broadcast only if this is true.
            boolean merged = false;
            String action = intent.getAction();
            if ("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.MERGE_AND_DELETE", false)) {
                        // A file is never merged into itself. A load of currentCacheKey goes
                        // through the normal branch instead.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheKey)) {
                            // The map comes from the static registry. If nothing is registered
                            // under this name, nothing is merged, deleted or broadcast.
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                // Rebinds the listeners so that deletes and status changes on the
                                // adopted map reach this service's broadcasts.
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The loaded map takes in the active map's entries and then
                                // becomes the active map. Merging is skipped when both are the
                                // same object or there is no active map.
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);
                                cache = map;
                                // The merged map is registered under the active key, so
                                // findCache(currentCacheKey) returns it. With an empty key,
                                // registerCache ignores the call.
                                registerCache(currentCacheKey, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // result is ignored.
                                File f = getFileStreamPath(filename);
                                String filepath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                            //Nothing local worth doing
                                        }
                                    });

                                    task.execute(filepath);
                                }
                                // Marks the name so that mergeAndDelete skips it from now on.
                                // Nothing in this class ever clears the mark.
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the registry entry makes findCache(filename) return
                                // null afterwards, so the merged map is reachable only under the
                                // active key.
                                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheKey)) {
                        // loadingFilename still equals filename during this call. So if no map is
                        // registered under it, the startLoader inside switchCache sees a load in
                        // progress and does not start another one. The active map is then a fresh
                        // empty one.
                        switchCache(filename,true);
                        // This load fulfils a pending request for the same name.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    //Leave previous cache in place
                    loadingFilename = "";
                }
            } else if ("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                // In merge mode, a missing file is only recorded as not found, so later
                // mergeAndDelete calls skip it. No event is sent.
                if (intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
                // Merge-mode errors are dropped without marking the file, so a later
                // mergeAndDelete may try the same file again.
                if (!intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater. The downloader receiver starts it when a finished
     * download belongs to a cache file other than the active one. Only keys still tracked in
     * downloadingUris lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.KEY");
                // A missing or empty key makes the whole broadcast ignored.
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY_INTENT");
                    // A cancelled PendingIntent is swallowed so that it cannot stop the
                    // bookkeeping below.
                    if (pendingIntent != null) try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException ex) { }
                }
                // The downloader receiver removes keys it handled before starting the updater. A
                // key still tracked here is one it passed over, so the counter is lowered only
                // once per download.
                if (isQueued(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        // The set is dropped once empty. isQueued and trackDownload both accept
                        // null.
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }
                    broadcastDownloaded(key, path);
                    // Worked example: with two downloads started, activeDownloads is 2. The first
                    // finish brings it to 1 and the notification stays. The second brings it to 0,
                    // which saves any changes and removes the foreground notification.
                    activeDownloads--;
                    // Clamped at zero because some paths lower the count for downloads that were
                    // never counted.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(key, path);

            }
            else if ("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.KEY");
                // Cancellations and errors for untracked keys are ignored entirely, with no event
                // sent.
                if (key == null || key.length() <= 0 || !isQueued(key)) return;
                if (downloadingUris != null) {
                    downloadingUris.remove(key);
                    if (downloadingUris.isEmpty())
                        downloadingUris = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.KEY");
                if (key == null || key.length() <= 0 || !isQueued(key)) return;
                if (downloadingUris != null) {
                    downloadingUris.remove(key);
                    if (downloadingUris.isEmpty())
                        downloadingUris = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the active map. Broadcasts are applied only when the
     * download was started for the active cache file, or when the active map already holds the
     * key. Downloads for another file are also handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // download() sets this to the currentCacheKey in force when the request was made. It
            // therefore stops matching once the active key changes.
            String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean thisCache = (filename != null && filename.equals(currentCacheKey));
            if ("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // cache becomes null only in onDestroy, and only after this receiver has been
                // unregistered.
                if (thisCache || cache.containsItem(key)) {
                    String path = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Adding to the set is idempotent, so a key already tracked by download() is
                    // not tracked twice. activeDownloads is not raised here.
                    trackDownload(key);
                    broadcastDownloading(key, path);
                }
            } else

            if ("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (thisCache || cache.containsItem(key)) {
                    String path = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH");
                    // The item is marked cached before its status becomes DOWNLOADED, so a
                    // listener reacting to the status already sees it as cached.
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) { }
                    }
                    // Read before the key is removed from downloadingUris, because the removal
                    // makes isQueued false.
                    boolean queued = thisCache || isQueued(key);
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }
                    broadcastDownloaded(key, path);
                    // An untracked download for the active file still lowers the count here. The
                    // clamp to zero keeps the counter from going negative.
                    if (queued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file, or with no file name, reaches this point.
                // Only one with a file name, key and path is passed to AudioCacheUpdater.
                if (!thisCache) {
                    String path = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH");
                    if (filename != null && filename.length() > 0
                            && key != null && key.length() > 0
                            && path != null && path.length() > 0) {
                        Intent startIntent = new Intent("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            startIntent.putExtras(intent.getExtras());
                        startIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUDIO_CACHE_FILENAME", filename);
                        startIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.KEY", key);
                        startIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                    }
                }
            } else
            if ("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (thisCache || cache.containsItem(key)) {
                    long progress = intent.getLongExtra("com.brameto.laguboomerangmp3offline.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.brameto.laguboomerangmp3offline.extra.TOTAL_BYTES", 0L);
                    String filepath = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH");

                    // show only the file name part of the target path
                    String path = "";
                    if (filepath != null) {
                        path = filepath;
                        int lastIdx = filepath.lastIndexOf('/');
                        if (lastIdx < 0)
                            lastIdx = filepath.lastIndexOf('\\');
                        if (lastIdx >= 0)
                            path = filepath.substring(lastIdx + 1);
                    }

                    // The builder is shared, so this content text stays on it until download()
                    // resets it to empty. The byte counts are cast to int, so values above
                    // Integer.MAX_VALUE wrap.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) progress, false);

                    Notification notification = builder.build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (thisCache || cache.containsItem(key)) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                    // Only tracked downloads, or downloads for the active file, lower the counter.
                    // A cancel for an untracked key of another file leaves the counter alone.
                    boolean queued = (thisCache || isQueued(key));
                    if (queued) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (thisCache || cache.containsItem(key)) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                    String extraMessage = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.ERROR_MESSAGE");
                    // Here the message goes in the FILE extra, while broadcastErrorMessage puts
                    // the key in FILE and the message in ERROR_MESSAGE. Receivers must read
                    // whichever extra matches the case.
                    if (extraMessage != null && extraMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILE", extraMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    boolean queued = (thisCache || isQueued(key));
                    if (queued) {

                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every AudioCache.broadcast.* event goes through the local broadcast manager with
     * CATEGORY_DEFAULT, so only receivers in this process whose filters match receive it.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already present. It carries the existing location in
     * place of a new download path.
     */
    private void broadcastAlreadyInCache(String key, String location) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH", location);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra, for cases where no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key and a readable message. The delete paths use it when a file cannot be
     * removed.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it is shared by every instance in the process and keeps maps across the service
     * being destroyed and recreated. It maps cache file names to maps and is created lazily on the
     * first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An empty or null key is ignored. A null map removes the entry, because ConcurrentHashMap
     * does not accept null values.
     */
    public static void registerCache(String cacheKey, AudioCacheMap cache) {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cache != null)
                cacheRegistry.put(cacheKey, cache);
            else cacheRegistry.remove(cacheKey);
        }
    }

    /**
     * Returns null for an empty key, or when nothing has been registered yet.
     */
    public static AudioCacheMap findCache(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(cacheKey);
        return null;
    }

    /**
     * Writes "notfound_"+key to private preferences. apply() writes to disk asynchronously, but
     * later reads in this process already see the value.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences p = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    private NotificationManager notificationManager;
    /**
     * Each call counts one more download. startForeground with the same id replaces the
     * notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Downloads started but not yet finished. It is raised only by showForegroundNotification,
     * lowered by the receivers and clamped at zero. Reaching zero triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight, or null when there are none. isQueued checks it so that the
     * same key is not requested twice.
     */
    private Set<String> downloadingUris;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, statusListener forwards every status change to it after broadcasting.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Declared before the cache field on purpose. Field initializers run in order, so the map
     * built below receives this listener rather than null.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key, String info, boolean success) {
            if (success)
                broadcastDeleted(key, info);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, info));
        }
    };
    /**
     * Built during construction, while statusListener, which is declared below, is still null. For
     * that reason onCreate attaches the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged, or a SAVE_CACHE with
     * ONLY_IF_CHANGED, writes the map.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brameto.laguboomerangmp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brameto.laguboomerangmp3offline.extra.STATUS", status.name());
            intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Built once and reused for every download notification. Its channel id must match the channel
     * that onCreate creates on Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a key that is already present has no effect.
     */
    private void trackDownload(String url) {
        if (downloadingUris == null)
            downloadingUris = new android.support.v4.util.ArraySet<>();
        downloadingUris.add(url);
    }

    /**
     * Makes the map for filename active. If none is registered, an empty map is registered and the
     * file is loaded into it. When the loader later reports LOADED for the now-current key, this
     * method runs again and adopts whatever map is then registered.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = findCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Entries of the outgoing map are merged only when asked, and only into a different
            // object.
            if (merge && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        // Set last. The loader's LOADED broadcast arrives later and finds this name current, so it
        // takes the normal branch.
        currentCacheKey = filename;
    }

    /**
     * The map is saved under currentCacheKey. With no key set, startSaver does nothing, so nothing
     * is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheKey, cache);
        }
    }

    final void startLoader(String filename) {
        // Only one load is tracked. A new name replaces loadingFilename, after which CANCELLED,
        // FILE_NOT_FOUND and ERROR reports for the earlier name are ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Example: a change stamped at 1000 with the last confirmed save at 900 gives true. After a
     * SAVED broadcast stamped at 1200, it gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The outgoing map is registered under its key before saving, so switching back to that key
     * later reuses it from the registry without loading.
     */
    private void saveCurrent() {
        registerCache(currentCacheKey, cache);
        saveCacheFor(currentCacheKey);
    }

    /**
     * True only when markNotFound has recorded this key. An empty key always counts as found.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences p = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (p != null
                    && p.getBoolean("notfound_" + key, false)) {
                return true;
            }
        }
        return false;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // A second request for the name already being saved is dropped. A different name replaces
        // savingFilename, so reports from the earlier save are then ignored.
        if (filename != null && filename.length() > 0
                && map != null
                && !filename.equals(savingFilename)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name. The map is registered under that name just
            // before the saver starts.
            registerCache(filename, map);
            intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * The active map is always saved, whatever the name. A name other than currentCacheKey
     * therefore receives the active map's contents.
     */
    private void saveCacheFor(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Dispatches the commands sent to this service by action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, which on a first start runs
        // onCreate.
        if (action.equals("com.brameto.laguboomerangmp3offline.AudioCache.action.START")) {

        } else if (action.equals("com.brameto.laguboomerangmp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
            // An empty name falls back to the active key. If both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0)
                filename = currentCacheKey;
            // With ONLY_IF_CHANGED set, the save runs only if something changed since the last
            // confirmed save.
            if (!intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.brameto.laguboomerangmp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0)
                filename = currentCacheKey;
            // Loading does not change currentCacheKey. The result replaces the active map only if
            // this name is already the active key.
            startLoader(filename);
        } else if (action.equals("com.brameto.laguboomerangmp3offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.brameto.laguboomerangmp3offline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here. Failures reach clients only through the status
            // changes and broadcasts.
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.brameto.laguboomerangmp3offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI");
            deleteCache(key);

        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // to redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * The local broadcast manager is obtained first because the receivers and listeners send
     * through it. The channel is created before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised here, before any download can call NetworkUtils.isOnline.
        NetworkUtils.init(this);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id "audio_cache" must match the one
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), // name that the user sees in the app settings
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map, or the shared empty placeholder map, is replaced so that later calls always
        // work on a map of their own.
        if (cache == null || cache == AudioCacheMap.emptyCache)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        // Attached here rather than in the field initializer, because statusListener was still
        // null when cache was built.
        cache.statusListener = statusListener;

        // The null checks register each receiver once per instance. The saver and loader markers
        // are reset when their receivers are registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so none of them can run after cache is set to null below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saved while cache is still set. startSaver registers the map, so the saver can still
        // reach it after this instance is gone.
        saveIfChanged();
        // The map may stay in the static registry after this service is destroyed. Detaching the
        // listeners stops it from calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * This and the other cache wrappers below do nothing after onDestroy, when cache is null.
     */
    public final void updateProgress(String key, int newPercent) {
        if (cache != null)
            cache.updateProgress(key, newPercent);
    }

    public final void updateProgressStatus(String key, int newPercent, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.updateProgressStatus(key, newPercent, status);
    }

    /**
     * Same key: nothing happens. When a key was already set, the outgoing map is registered and
     * saved, and the new key's map is activated without merging. When no key was set, the entries
     * collected under no key are merged into the new key's map.
     */
    public final void setCacheKey(String cacheKey) {
        if (cacheKey.length() <= 0) return;
        if (cache != null) {
            if (cacheKey.equals(currentCacheKey)) return;
            if (currentCacheKey != null && currentCacheKey.length() > 0)
                saveCurrent();
            else {
                switchCache(cacheKey,true);
                return;
            }
        }
        // Also reached when cache is null after onDestroy. In that case switchCache builds or
        // adopts a map without merging.
        switchCache(cacheKey,false);


    }

    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setCached(String key, boolean isCached) {
        if (cache != null)
            cache.setCached(key, isCached);
    }

    public final void setPlaybackPosition(String uri, int millis) {
        if (cache != null)
            cache.setPlaybackPosition(uri, millis);
    }

    /**
     * Starts a plain download with no overwrite and no autoplay, and returns the same result as
     * download.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * True only while the key is in the set of downloads in flight. It is false for null.
     */
    final boolean isQueued(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Returns true when the key is already queued, already present on disk, or newly started. It
     * returns false when offline, for an empty key, or after onDestroy.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(key)) return true;

        if (cache != null && key != null && key.length() > 0) {
            // A recorded download whose file still exists is only marked READY, announced and, when
            // asked, played. If the file is gone, it is downloaded again.
            if (!overwrite && cache.isDownloaded(key)) {
                String existingLocation = cache.getFilePath(key);
                if (new File(existingLocation).exists()) {
                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(key, existingLocation);
                    if (autoplay && autoplayIntent != null) try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ex) { }
                    return true;
                }
            }
            // Offline requests fail without any status change or event.
            if (NetworkUtils.isOnline()) {
                cache.setStatus(key, CacheItem.CacheItemStatus.QUEUED);

                // The cache directory is created if missing. The item is pointed at a temporary
                // file name before the downloader is told where to write.
                File cacheDir = new File(cache.getCacheDirectory());
                cacheDir.mkdirs();

                cache.setFilePath(key, cache.getTempFileName(key));

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", key);
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY", autoplay);
                // Records which cache file was active, so the downloader receiver can later tell
                // whether the result belongs to the active map.
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.brameto.laguboomerangmp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Shown only for a download that starts: the receivers that lower activeDownloads
                // hear only from the downloader.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                startService(intent);
                // Tracked after the service start. Until the key is tracked, isQueued returns
                // false for it.
                trackDownload(key);
                return true;
            } else
                return false;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * then updates the status and the counters.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.brameto.laguboomerangmp3offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FROM_URI", key);
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.brameto.laguboomerangmp3offline.extra.AUDIO_CACHE_FILENAME", currentCacheKey);

                startService(intent);
            }
        }
    }

    public final boolean deleteCache(String key) {
        // Acts only when the item is recorded as downloaded. Otherwise it returns false.
        if (cache != null && key != null && key.length() > 0 && cache.isDownloaded(key)) {
            // A recorded download with no path returns true without doing anything.
            String filepath = cache.getFilePath(key);
            if (filepath != null && filepath.length() > 0) {
                if (new File(filepath).exists()) {

                    // The key and filepath are captured by the listener, which runs once the
                    // background delete finishes.
                    FileDeleteTask.FileDeleteListener deleteListener = new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            // On success, the item stays in the map but is marked uncached and
                            // READY, so it can be downloaded again.
                            if (success) {
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(key, filepath);
                            } else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(deleteListener);
                    deleteTask.execute(filepath);
                } else { // file is already gone
                    // Only the state is updated, and no DELETED event is sent.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing for an empty name, a name marked not found, or the active key. The loader's
     * answer is handled by the merge branch of the loader receiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        if (isNotFound(this, filename)) return;
        if (filename.equals(currentCacheKey)) return;
        // loadingFilename is left alone, so a normal load in progress is not displaced by this
        // merge.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.FILENAME", filename);
        intent.putExtra("com.brameto.laguboomerangmp3offline.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * This and the read-only accessors below return empty defaults once cache is null after
     * onDestroy.
     */
    public final CacheItem getCacheItem(String key) {
        return (cache != null) ? cache.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return (cache != null ? cache.containsItem(key) : false);
    }

    public final boolean isDownloaded(String key) {
        return (cache != null ? cache.isDownloaded(key) : false);
    }

    public final String getFilePath(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    public final String getFileName(String key) {
        return (cache != null ? cache.getFileName(key) : "");
    }

    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }
}
