/*
 * Mutable download state of one audio URL; a new item is READY, not cached, at progress 0, with no
 * file.
 */
package com.garsario.hariharan.audiosongs;

class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    boolean cached;
    int progress;
    // absolute path of the audio file, or "" when none was made
    String path = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
