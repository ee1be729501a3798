package com.brameto.laguboomerangmp3offline;

/**
 * What a client of the audio cache sees of AudioCacheService.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
