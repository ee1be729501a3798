/*
 * Each instance downloads once. start spawns a named thread that runs download, and cancel,
 * callable from any thread, sets a flag that the copy loop checks before each read. download turns
 * the outcome into an error code, 0 for success, and reports it to the listener.
 */
package com.brameto.laguboomerangmp3offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a remote track into a local file on a thread of its own, so that its tags can be read.
 * The listener is called on that thread: onError first when the download failed, then
 * onDownloadEvent in every case. A cancelled download reports nothing.
 */
final class TrackDownloader {
    /**
     * The server could not be reached, or the connection or the local file failed while copying.
     */
    static final int ERROR_IO = -1;
    /**
     * The server answered with a status other than 200 OK.
     */
    static final int ERROR_HTTP_STATUS = -3;

    interface Listener {
        void onDownloadEvent(DownloadEvent downloadEvent);

        void onError(String url, int errorCode);
    }

    private final String url;
    private final File file;
    private final Listener listener;
    /**
     * volatile so the download thread sees a cancel made on another thread without locking.
     */
    private volatile boolean cancelled;

    TrackDownloader(String url, File file, Listener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                download();
            }
        }, "TrackDownloader").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void download() {
        int errorCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; any status other than 200 is an error and leaves
            // the file untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
            } else {
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more 8 KB chunk or after a blocked read returns.
                    while (!cancelled && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Closing happens whether the copy ended normally or by exception; the file is
                    // closed before the input stream.
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it also gives ERROR_IO.
            errorCode = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Checked after the connection is closed, so a cancelled download still releases it, but
        // the listener hears nothing, not even of an error.
        if (cancelled) {
            return;
        }
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        // Worked: success passes the file's path; ERROR_HTTP_STATUS or ERROR_IO passes null, after
        // onError has already run.
        listener.onDownloadEvent(new DownloadEvent((errorCode == 0) ? file.getPath() : null));
    }
}
