/*
 * Holds the cache and playback state of one track as plain public fields, and is serializable so
 * that it can be written out and read back.
 */
package com.brameto.laguboomerangmp3offline;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the track's file is downloaded, what the cache or the
 * player is doing with it, and the name of its file in the cache directory.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed value lets serialized items stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * Only the name is kept: the folder is always the map's cache directory.
     */
    public String fileName = "";
    public int progress;
    /**
     * Where playback of the track stands, in milliseconds.
     */
    public int position;

    /**
     * Each call gives a new item: not cached, status NONE, an empty file name, and progress and
     * position both 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
