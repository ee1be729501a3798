/*
 * One-method callback through which a tag lookup hands back its TrackInfo.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * Receives the tags read from a track's file; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
