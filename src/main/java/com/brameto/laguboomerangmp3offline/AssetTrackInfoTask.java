/*
 * Background task that points a MediaMetadataRetriever at an asset's byte range and reads its tags
 * through readTags. The result, or null on failure, goes to the listener through deliver on the
 * main thread. The retriever and the descriptor are both released in finally, whatever the
 * outcome.
 */
package com.brameto.laguboomerangmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets. The descriptor is closed here once read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can cover a larger file
            // holding several assets, and only this track's range is to be decoded.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws on a file the decoder cannot read
            e.printStackTrace();
            // Null tells the listener no tags could be read.
            return null;
        } finally {
            // Each release has its own try, so a failing retriever release still lets the
            // descriptor close.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
