/*
 * Carries the outcome of one download in a single immutable field: a file path on success, or null
 * on failure.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * The end of a TrackDownloader run: the path of the downloaded file, or null when the download
 * failed (the listener's onError has then been told why).
 */
final class DownloadEvent {
    final String filePath;

    DownloadEvent(String filePath) {
        this.filePath = filePath;
    }
}
