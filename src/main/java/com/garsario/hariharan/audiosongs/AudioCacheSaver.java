/*
 * Serializes the published map named by FILENAME into the app-private file of that name on the
 * IntentService worker thread, then reports SAVED, CANCELLED or ERROR by local broadcast carrying
 * the request's extras.
 */
package com.garsario.hariharan.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map published under FILENAME (AudioCacheService.getCache) to that app-private file.
 */
public class AudioCacheSaver extends IntentService {
    // set when the service is stopped while a save runs
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started with startForegroundService
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
        try {
            // The flag is checked once, before writing, so a stop that arrives after the write has
            // begun does not interrupt it.
            if (cancelled) {
                broadcast("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.CANCELLED", intent);
            } else {
                // Every entry is written and the file replaced; the map's lock is held while it
                // serializes, so updates from other threads wait.
                AudioCacheService.getCache(filename).write(getFileStreamPath(filename));
                broadcast("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.SAVED", intent);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras let a receiver match the result to its FILENAME.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
