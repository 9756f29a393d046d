/*
 * Runs on the IntentService worker thread: parses the named file into a fresh map, publishes it,
 * and answers with a local broadcast whose action names the outcome. Requests are handled one at a
 * time in arrival order, and stopping the service sets a flag so that a finished read is dropped
 * instead of published.
 */
package com.garsario.hariharan.audiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of the app-private file named by FILENAME and publishes it with
 * AudioCacheService.putCache.
 */
public class AudioCacheLoader extends IntentService {
    // set when the service is stopped while a load runs
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.read(getFileStreamPath(filename));
            // Checked after the read, so a load cut short by onDestroy never replaces the
            // published map.
            if (cancelled) {
                broadcast("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                AudioCacheService.putCache(filename, map);
                broadcast("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // The IOException clause would otherwise take this case, since FileNotFoundException
            // is its subclass; a missing file gets its own outcome instead of ERROR.
            broadcast("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // The request's extras (FILENAME, MERGE_AND_DELETE) go with the result.
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because a broadcast matches only
        // filters that hold all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
