/*
 * Base for the app's AsyncTask lookups, which report no progress values. Two static helpers serve
 * subclasses: readTags pulls four tags from a prepared retriever, and deliver passes them to a
 * Listener.
 */
package com.brameto.laguboomerangmp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Audio615383 keeps the running one in a single
 * field, whatever its kind, so the progress dialog's cancel and onDestroy can stop it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfoReady(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. A tag the
     * file does not carry comes back null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The array order (title, artist, album, year) is the order in which deliver reads the
        // tags back by index.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Tags that could not be read are reported as all null, so the dialog still opens with the
     * playlist item's title and description.
     */
    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            if (tags == null) {
                // A fresh four-element array holds only nulls, which gives the all-null report.
                tags = new String[4];
            }
            listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
