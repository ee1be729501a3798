/*
 * Downloads files one request at a time: each start intent is queued to the IntentService worker
 * thread, which checks for a cancel, refuses to overwrite unless asked, streams the HTTP body into
 * the target file and broadcasts DOWNLOADING, PROGRESS, and then DOWNLOADED, CANCELLED or ERROR.
 * Cancel intents skip the queue, because onStartCommand records them in cancelTimes on the main
 * thread. The worker checks that map before it starts a download and after each buffer it reads. A
 * download that is stopped or fails deletes its partial file.
 */
package com.brameto.laguboomerangmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports by local
 * broadcast. Every broadcast carries the request's extras back, so the receiver knows the cache
 * file, the timestamp and the autoplay intent of the download it hears about.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.brameto.laguboomerangmp3offline.FileDownloader.action.CANCEL";
    /**
     * Event names are appended to this prefix, giving actions such as BROADCAST + "PROGRESS" that
     * receivers register for.
     */
    static final String BROADCAST = "com.brameto.laguboomerangmp3offline.FileDownloader.broadcast.";

    static final String EXTRA_FROM_URI = "com.brameto.laguboomerangmp3offline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.brameto.laguboomerangmp3offline.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.brameto.laguboomerangmp3offline.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.brameto.laguboomerangmp3offline.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brameto.laguboomerangmp3offline.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.brameto.laguboomerangmp3offline.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.brameto.laguboomerangmp3offline.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.brameto.laguboomerangmp3offline.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.brameto.laguboomerangmp3offline.extra.ERROR_MESSAGE";

    /**
     * Progress is broadcast at most about twice a second, plus once when the byte count reaches
     * the reported length.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel requests by URI, with the time each was made. A download is cancelled by a request
     * made at or after its own, so a late cancel cannot stop a download asked for afterwards.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel has to reach the download running on the worker thread, so it is noted here
        // instead of waiting in the queue behind that download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()))
            download(intent);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // For example, a download requested at 1000 is cancelled by a cancel stamped 1000 or 1200,
        // but not by one stamped 900.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(fromUri, timestamp)) {
            // The cancel is used up by the first download it stops.
            cancelTimes.remove(fromUri);
            send(result("CANCELLED", request));
            return;
        }
        // Without EXTRA_OVERWRITE, an existing file is reported as an error and left untouched.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendError(request, file.getName() + " already exists");
            return;
        }
        send(result("DOWNLOADING", request));
        try {
            if (fetch(request, fromUri, timestamp, file)) {
                send(result("DOWNLOADED", request));
            } else {
                // The partial file from the stopped transfer is removed before CANCELLED is
                // broadcast.
                file.delete();
                cancelTimes.remove(fromUri);
                send(result("CANCELLED", request));
            }
        } catch (IOException | RuntimeException e) {
            // A file that did not arrive whole is of no use to the cache.
            file.delete();
            sendError(request, e.getMessage());
        }
    }

    /**
     * Returns false when a cancel stopped the download.
     */
    private boolean fetch(Intent request, String fromUri, long timestamp, File file) throws IOException {
        // openConnection does not send anything yet; getResponseCode below sends the request, so
        // the Accept header has to be set before that call.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200, for example 206 or 404, becomes an IOException, which
            // leads to the file being deleted and an ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // For example, "Text/HTML; charset=utf-8" becomes "text/html" before it is looked
                // up, so the entries in the list must be lower case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            // This is -1 when the server sends no length; progress then still goes out by time,
            // but the bytes == total case never matches.
            long total = connection.getContentLength();

            file.getParentFile().mkdirs();
            // Try-with-resources closes both streams before the finally block disconnects, whether
            // the download succeeds, is cancelled or fails.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long lastReport = SystemClock.uptimeMillis();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before each write, so a cancel takes effect within one read
                    // of at most 16 KiB.
                    if (isCancelled(fromUri, timestamp))
                        return false;
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.uptimeMillis();
                    // For example, with a total of 40000 a report goes out each time 500 ms have
                    // passed and again when bytes reaches 40000, so the receiver sees the final
                    // count.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || bytes == total) {
                        lastReport = now;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private void sendError(Intent request, String message) {
        Intent error = result("ERROR", request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private Intent result(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        // Receivers' filters must list CATEGORY_DEFAULT, because every category an intent carries
        // has to appear in a filter for that filter to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        // Going through LocalBroadcastManager means only receivers registered in this app's
        // process hear these broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
