/*
 * Constant names are the values PodcastPreferences parses with valueOf.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * How the screens play remote tracks. Streaming is the only mode they offer.
 */
public enum PlaybackMode {
    STREAM
}
