/*
 * An IntentService that saves a registered cache map. Each request names a file; the map is looked
 * up in AudioCacheService by that name and serialized through write, and the outcome goes out as
 * BROADCAST plus SAVED, CANCELLED or ERROR. The service is in the foreground from onCreate until
 * its queue is empty. AudioCacheUpdater uses the same write and notification, so both services
 * save maps the same way.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files and reports SAVED, CANCELLED or ERROR by local broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST = "com.brameto.laguboomerangmp3offline.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.brameto.laguboomerangmp3offline.extra.FILENAME";

    /**
     * Set when the service is stopped while a save waits to write: that save is reported CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it has to enter the foreground at once. The
     * "audio_cache" channel is the one AudioCacheService, which starts this service, creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * The map goes to a file of its own first and then takes the name, so a failed write leaves the
     * previous file whole, and the updater may write the same name at the same time.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The final name is a plain file in the app's files directory, the same place
        // AudioCacheLoader.read opens.
        File file = new File(context.getFilesDir(), filename);
        // The temp file is created in the same directory, so the rename stays on one filesystem.
        // File.createTempFile throws IllegalArgumentException for a prefix under three characters,
        // for example "ab", which onHandleIntent reports as ERROR.
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
        // When the rename fails, the temp file is removed and any existing file is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + filename);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first intent is handled, so several queued
        // saves share one foreground period.
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            // No registered map throws IOException, reported as ERROR.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null)
                throw new IOException("No cache registered as " + filename);
            // Checked before writing; once the write has begun, it finishes and reports SAVED.
            if (cancelled) {
                event = "CANCELLED";
            } else {
                write(this, filename, map);
                event = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        // Carries only the filename, unlike the loader's reply.
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // The worker thread sees the volatile flag at the next request's check.
        cancelled = true;
        super.onDestroy();
    }
}
