/*
 * Operations on cached audio, each keyed by the audio's source URI; progress, status and the saved
 * flag are set per item.
 */
package com.garsario.hariharan.audiosongs;

import android.app.PendingIntent;

interface CacheControl {
    void setItemProgress(String from_uri, int progress);

    void setItemProgressAndStatus(String from_uri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String from_uri, CacheItem.CacheStatus status);

    void setItemSaved(String from_uri, boolean saved);

    boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent play_action_intent);

    boolean deleteFromCache(String from_uri);
}
