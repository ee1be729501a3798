/*
 * doInBackground runs on AsyncTask's background thread: it fetches the status page of the first
 * stream URI and parses it. onPostExecute then hands the result to the listener on the main
 * thread. Every failure yields ShoutcastStats.none(), so the listener always gets a non-null
 * value.
 */
package com.brameto.laguboomerangmp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its 7.html status page. The page lives at the root of
 * the stream's host and port, whatever path the stream itself has.
 */
public class ShoutcastStatsTask extends TrackInfoTask<String, ShoutcastStats> {

    public interface Listener {
        void onStatsReady(ShoutcastStats stats);
    }

    private final Listener listener;

    public ShoutcastStatsTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStats doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(streamUris[0]);
            // Worked: a stream on host:8000 at path /live asks host:8000 for /7.html. A URL
            // without a port passes -1, which keeps the protocol's default port.
            final URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // Both timeouts are 15 seconds, so a silent server ends the task with none() instead
            // of stalling it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer 7.html only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                // The page is a single short line. The cap stops a server that sends its stream
                // instead from being read without end.
                while ((out.size() < 16384) && ((count = in.read(buffer)) != -1)) {
                    // The size is checked before each read, so one more 1 KB chunk can land past
                    // the cap.
                    out.write(buffer, 0, count);
                }
                return ShoutcastStats.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // A malformed URI, a refused connection or a connection that is not HTTP (a
            // ClassCastException) all end here.
            return ShoutcastStats.none();
        } finally {
            if (connection != null) {
                // Runs after the stream is closed and after the return value is computed.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        // With a null listener the result is dropped.
        if (listener != null) {
            listener.onStatsReady(stats);
        }
    }
}
