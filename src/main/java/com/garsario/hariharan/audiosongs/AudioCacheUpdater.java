/*
 * Marks one key as downloaded in a cache file and writes that file at once, on the IntentService
 * worker thread. When a map is already published for the filename, that map is changed, so its
 * readers see the change; otherwise a private map is built from the file's current contents.
 * Results go out as local broadcasts carrying all the request's extras.
 */
package com.garsario.hariharan.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY to PATH in the map of the app-private file
 * AUDIO_CACHE_FILENAME (the published map if there is one, else the file's) and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
    // set when the service is stopped while an update runs
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started with startForegroundService
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.KEY");
        // Resolves the name inside the app's private files directory; the file need not exist yet.
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // With no file yet the map starts empty, and write() below creates the file.
                if (file.exists()) {
                    map.read(file);
                }
            }
            if (cancelled) {
                broadcast("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.CANCELLED", intent);
            } else {
                // Path and cached flag are set before the status, because setStatus notifies the
                // map's listener, which then finds both already in place.
                map.setCacheFile(key, intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The whole map is written, not just this key, so entries loaded from the file are
                // kept.
                map.write(file);
                broadcast("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.SAVED", intent);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...) go with the result.
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
