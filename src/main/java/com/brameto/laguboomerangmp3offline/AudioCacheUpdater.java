/*
 * An IntentService that marks one track downloaded in a cache map that may not be in memory. The
 * registered map is used if there is one; otherwise the saved file is read with
 * AudioCacheLoader.read. The map is then edited and written back with AudioCacheSaver.write.
 * Replies are BROADCAST plus SAVED, CANCELLED or ERROR, and the service stays in the foreground
 * under the saver's notification while it works.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the active one: KEY is marked
 * downloaded at PATH in the cache saved as AUDIO_CACHE_FILENAME. The map registered under that name
 * is updated when there is one, so a later save of it keeps the change; else the saved file is.
 * Every broadcast carries the request's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The only action handled.
     */
    static final String ACTION_SET_DOWNLOADED = "com.brameto.laguboomerangmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST = "com.brameto.laguboomerangmp3offline.AudioCacheUpdater.broadcast.";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brameto.laguboomerangmp3offline.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.brameto.laguboomerangmp3offline.extra.KEY";
    static final String EXTRA_PATH = "com.brameto.laguboomerangmp3offline.extra.PATH";

    /**
     * Set when the service is stopped while an update waits to write: that update is reported
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String event;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null)
                map = AudioCacheLoader.read(this, filename);
            if (cancelled) {
                event = "CANCELLED";
            } else {
                // The status is set last, so a status listener on a registered map finds the file
                // name and cached flag already in place.
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // Written even when the map is the registered one, so the file matches memory at
                // once.
                AudioCacheSaver.write(this, filename, map);
                event = "SAVED";
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including the cache file name, KEY and PATH.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // The worker thread sees the volatile flag at the next request's check.
        cancelled = true;
        super.onDestroy();
    }
}
