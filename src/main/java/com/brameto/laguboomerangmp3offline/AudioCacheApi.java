/*
 * Callback contract for status changes; AudioCacheMap.setStatus invokes it only when an item's
 * status actually changes.
 */
package com.brameto.laguboomerangmp3offline;

/**
 * Implemented by AudioCacheService. A StatusListener hears each change of an item's status.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
