/*
 * Opens the first URL it is given with MediaMetadataRetriever in doInBackground and reads its tags
 * through readTags. In onPostExecute it passes them, or null when the source cannot be opened, to
 * the listener through deliver.
 */
package com.brameto.laguboomerangmp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that accepts http URLs; the plain one takes
            // only local paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the URL cannot be reached or read
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Released in finally on success and failure alike; a failure to release is only
                // logged, so it cannot replace the tags already read.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
