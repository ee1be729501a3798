/*
 * An IntentService that handles one load request at a time on its worker thread. It deserializes
 * the named map, hands it to AudioCacheService.registerCache, and answers with a broadcast whose
 * action is BROADCAST plus LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Receivers match on that
 * action with the default category and read the filename back from the extras to know which
 * request finished.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache map that AudioCacheSaver wrote to the app's files, registers it with
 * AudioCacheService under its file name and reports the outcome by local broadcast with the
 * request's FILENAME and MERGE_AND_DELETE, which tell the service what to do with the map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The broadcast action is this prefix plus the event name, for example
     * "...AudioCacheLoader.broadcast.LOADED".
     */
    static final String BROADCAST = "com.brameto.laguboomerangmp3offline.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.brameto.laguboomerangmp3offline.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.brameto.laguboomerangmp3offline.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is stopped while a load runs: that load is reported CANCELLED and its
     * map is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Shared with AudioCacheUpdater, which reads a saved map when none is registered.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        // openFileInput reads from the app's private files; a missing file raises
        // FileNotFoundException, which onHandleIntent reports as FILE_NOT_FOUND.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A file holding another type fails the cast with ClassCastException, reported as
            // ERROR; finally closes the stream in every case.
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked after the read, so a stop during a slow read still discards the map.
            if (cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request lacks it, and is echoed back so the receiver need not
        // remember its request.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // The worker thread sees the volatile flag at its next check; the load in progress still
        // runs to its broadcast.
        cancelled = true;
        super.onDestroy();
    }
}
