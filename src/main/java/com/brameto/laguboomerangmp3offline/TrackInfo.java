/*
 * Immutable holder for a track's artist, track number and album tags, all kept as text.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * The tags of a track's file. A tag the file does not carry is null.
 */
final class TrackInfo {
    final String artist;
    final String trackNumber;
    final String album;

    TrackInfo(String artist, String trackNumber, String album) {
        this.artist = artist;
        this.trackNumber = trackNumber;
        this.album = album;
    }
}
