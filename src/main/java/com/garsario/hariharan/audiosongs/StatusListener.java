/*
 * Callback told the new cache status of the item stored under a key.
 */
package com.garsario.hariharan.audiosongs;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
