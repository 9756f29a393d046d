/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, sends downloads to
 * FileDownloader, and has AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write
 * per-file caches. Those helpers reply through local broadcasts. Four inner receivers, registered
 * in onCreate, turn the replies into cache status changes and re-send them as
 * AudioCache.broadcast.* intents. The filename fields track the cache in use and the last save and
 * load requested; pendingUrls and activeDownloads decide when the download notification goes and a
 * save starts. Status changes stamp lastChangeTime, and saveIfChanged saves only when that is
 * newer than lastSaveTime. A static map holds each AudioCacheMap under its filename, so the maps
 * outlive any one service instance.
 */
package com.garsario.hariharan.audiosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a bound and a started service. The CacheControl setters and the public getters all
 * act on the AudioCacheMap held in cache at the time of the call.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * The receiver fields are null until onCreate registers them, and onDestroy sets them back to
     * null after unregistering, so each is registered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Filename of the cache held in cache. Each download request carries it as
     * AUDIO_CACHE_FILENAME, so a reply naming another file is known to come from an earlier
     * playlist.
     */
    String currentFilename = "";
    /**
     * Filename last handed to AudioCacheSaver. Saver replies for any other filename are ignored,
     * and it is reset to "" when a matching reply ends the save.
     */
    private String savingFilename;
    /**
     * Filename last handed to AudioCacheLoader. Non-merge loader replies act only when they match
     * it, and it is reset to "" once they end the load.
     */
    private String loadingFilename;
    /**
     * A load that waits for the current save to finish. After any matching saver reply, a
     * non-empty value is passed to startLoader and then cleared.
     */
    private String pendingFilename = "";

    /**
     * Static, so every instance of the service shares it. It is created lazily by putCache.
     * Because ConcurrentHashMap takes no null keys or values, putCache screens out empty names and
     * turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Keys of downloads this service is tracking, so their terminal replies count toward
     * activeDownloads even when the reply's cache file is not the current one. It is set to null
     * whenever it empties, which is why every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * The two timestamps make up the dirty flag. Status changes and loads stamp lastChangeTime,
     * and only a saver SAVED reply stamps lastSaveTime. For example, a change at 1000 with the
     * last save at 900 is dirty; a SAVED reply at 1200 makes it clean until the next change.
     */
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Set in onCreate. All receivers register through it and every outgoing broadcast uses it, so
     * the traffic stays inside this app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built once and reused, so a progress update changes the same builder that the foreground
     * notification came from.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads still holding the foreground notification. It rises in showForegroundNotification
     * and falls on each terminal reply for a current or pending key. When it reaches zero or less,
     * it is clamped to 0, any dirty cache is saved and the notification is removed.
     */
    private int activeDownloads;

    /**
     * Gets the result of a delete from whichever AudioCacheMap it is attached to. It reports
     * success as a DELETED broadcast and failure as an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String key, final String cache_file, final boolean delete_response) {
            if (delete_response) {
                broadcastDeleted(key, cache_file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cache_file));
            }
        }
    };

    /**
     * The field initialiser runs before onCreate, which only replaces this map if it is null or
     * AudioCacheMap.EMPTY. The status listener is attached in onCreate, not here.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);

    /**
     * Each status change stamps lastChangeTime, which makes the cache dirty. It then broadcasts
     * STATUS_CHANGE with the enum name and the key, and last forwards the change to statusListener
     * if one is set.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garsario.hariharan.audiosongs.extra.STATUS", status.name());
            intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional second listener that is told of each status change after the broadcast; when it is
     * null, only the broadcast goes out.
     */
    private StatusListener statusListener;

    /**
     * Each bind gets a new ServiceBinder around this instance, so bound clients can call the
     * public methods directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the SAVED, CANCELLED and ERROR replies from AudioCacheSaver. A reply for any file
     * other than savingFilename is dropped, so replies to a superseded save change nothing. All
     * three outcomes clear savingFilename and then start any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String oldFilename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                // Only this branch stamps lastSaveTime. After a cancel or an error the cache stays
                // dirty, so the next saveIfChanged tries again.
                if (oldFilename != null && oldFilename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FILENAME", oldFilename);
                    broadcastManager.sendBroadcast(newIntent);
                    // savingFilename is cleared before the deferred load starts, so the load does
                    // not run while a save is still recorded as running.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String oldFilename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                if (oldFilename != null && oldFilename.equals(savingFilename)) {
                    broadcastCancelled(oldFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String oldFilename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                if (oldFilename != null && oldFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is applied to the in-memory cache only if it was
     * issued under the current filename or its key is in the current cache. The action checks are
     * separate ifs, but each tests a different action, so at most one branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String oldFilename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.AUDIO_CACHE_FILENAME");
            // For example, a download issued under "a.cache" that finishes after the service
            // switched to "b.cache" gives current == false. The reply then touches memory only if
            // b's map holds the same URI.
            boolean current = (oldFilename != null && oldFilename.equals(currentFilename));
            if ("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                        && (current || cache.hasItem(from_uri))) {
                    String to_path = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH");
                    // Marks the item DOWNLOADING and adds it to pendingUrls, so later terminal
                    // replies for this key decrement activeDownloads even after the playlist
                    // changes. It also re-broadcasts the start with the source and target paths.
                    cache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingUrl(from_uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", from_uri);
                    downloadingIntent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                        && (current || cache.hasItem(from_uri))) { // downloaded a song from previous playlist?
                    String to_path = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH");
                    // The item is flagged as cached and then set to DOWNLOADED, which goes out as
                    // a STATUS_CHANGE broadcast through the listener.
                    cache.setCached(from_uri, true);
                    cache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
                    // The autoplay PendingIntent fires before the DOWNLOADED broadcast. A canceled
                    // PendingIntent is ignored so the broadcast still goes out.
                    boolean autoplay = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // if canceled, continue to broadcast
                            }
                        }
                    }
                    // Worked out before the key is removed from pendingUrls, because isPending
                    // would return false afterwards and the counter would never drop.
                    boolean updateActive = current || isPending(from_uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(from_uri, to_path);
                    // For example, with two downloads queued activeDownloads is 2. The first
                    // DOWNLOADED leaves 1 and the notification stays. The second leaves 0, which
                    // saves a dirty cache and removes the notification.
                    if (updateActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // not the current cache: let AudioCacheUpdater record the download in its cache file
                if (!current) {
                    // Read again because the earlier to_path is scoped to the block above. This
                    // path runs even when that block was skipped.
                    String to_path = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH");
                    if (oldFilename != null && !oldFilename.isEmpty()
                            && from_uri != null && !from_uri.isEmpty()
                            && to_path != null && !to_path.isEmpty()) {
                        // All of the downloader's extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                        // included, so the updater can fire autoplay and echo the keys back. The
                        // next three extras then add or override the cache file, the key and the
                        // path that the updater records.
                        Intent setIntent = new Intent("com.garsario.hariharan.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            setIntent.putExtras(intent.getExtras());
                        }
                        setIntent.putExtra("com.garsario.hariharan.audiosongs.extra.AUDIO_CACHE_FILENAME", oldFilename);
                        setIntent.putExtra("com.garsario.hariharan.audiosongs.extra.KEY", from_uri);
                        setIntent.putExtra("com.garsario.hariharan.audiosongs.extra.PATH", to_path);
                        // Started as a foreground service so it can run while the app is in the
                        // background on newer platforms; the updater then has to call
                        // startForeground itself.
                        ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                    }
                }
            }
            // PROGRESS only redraws the notification and leaves the cache unchanged. The shown
            // name is the part after the last '/', or else after the last '\\'. For example,
            // "/data/files/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives "b.mp3", and "song" is
            // shown unchanged.
            if ("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                    && (current || cache.hasItem(from_uri))) {
                    long bytes_read = intent.getLongExtra("com.garsario.hariharan.audiosongs.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.garsario.hariharan.audiosongs.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH");
                    String filename = "";
                    if (to_path != null) {
                        int i = to_path.lastIndexOf('/');
                        if (i < 0) {
                            i = to_path.lastIndexOf('\\');
                        }
                        filename = (i >= 0? to_path.substring(i + 1) : to_path);
                    }
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) total_bytes, (int) bytes_read, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and does the same pending and counter bookkeeping as
            // DOWNLOADED. It sends no AudioCache broadcast of its own and does not forward
            // anything to AudioCacheUpdater.
            if ("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                        && (current || cache.hasItem(from_uri))) {  // cancelled a song from previous playlist?
                    cache.setStatus(from_uri, CacheItem.CacheStatus.CANCELLED);
                    boolean updateActive = current || isPending(from_uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (updateActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR. A non-empty downloader message is sent in the FILE extra of
            // the ERROR broadcast, with no ERROR_MESSAGE extra; with no message, broadcastError
            // sends an empty FILE.
            if ("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0
                    && (current || cache.hasItem(from_uri))) {  // failed a song from previous playlist?
                    cache.setStatus(from_uri, CacheItem.CacheStatus.ERROR);
                    String error_msg = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.ERROR_MESSAGE");
                    if (error_msg != null && error_msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FILE", error_msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean updateActive = current || isPending(from_uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (updateActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater after it records a download in a cache file that is
     * not current. Keys are not checked against the current cache; only pendingUrls decides
     * whether the reply ends an active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {
                    String to_path = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // if canceled, continue to broadcast DOWNLOADED
                            }
                        }
                    }
                    // SAVED always broadcasts DOWNLOADED. A pending key also leaves pendingUrls
                    // first and releases its share of activeDownloads, which may save the cache
                    // and remove the notification.
                    if (isPending(from_uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.KEY");
                // CANCELLED and ERROR matter here only for pending keys. They release the counter
                // but send no broadcast.
                if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.KEY");
                if (from_uri != null && from_uri.length() > 0 && isPending(from_uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from_uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE, a loaded file is
     * folded into the current cache and then deleted. Without it, a load of the current or awaited
     * file becomes the active cache through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the map stored under the loaded filename takes the listeners,
                    // absorbs the current cache and is re-stored under currentFilename. The source
                    // file is then deleted, marked not found and dropped from the static map.
                    boolean merge_and_delete = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean loaded = false;
                        // Skipped when the loaded file is the current one, which would otherwise
                        // merge a cache into itself and delete its own file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newCache = getCache(filename);  // check cache has been loaded
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = cacheListener;
                                    newCache.statusListener = broadcastStatusListener;
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    putCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs through FileDeleter and its result is
                                // not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // result is ignored
                                        }
                                    }).execute(path);
                                }
                                // Records in SharedPreferences that this file no longer exists,
                                // even if it was already gone before this reply.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null)
                                        caches.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping the change makes isCacheDirty true, so the next
                            // saveIfChanged writes the merged entries under currentFilename.
                            lastChangeTime = System.currentTimeMillis(); // this cache has changed
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // loadingFilename is cleared only after switchCache returns. If
                        // switchCache finds no stored map and calls startLoader, the name still
                        // equals loadingFilename and no second load starts.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // this cache has changed
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel counts only for the file being loaded; a stale cancel leaves
                // loadingFilename alone.
                String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only marked not found, with no error broadcast.
                // Otherwise an error is broadcast, but only if the file is the one being loaded.
                String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped, and the current cache stays as it was.
                if (!merge_and_delete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * broadcastManager must be set before the receivers register. ConnectivityChecker gets its
     * context before any download or delete checks the connection.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26, notifications need a channel. This one uses the id "audio_cache", the same
        // one the builder uses. It is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The initialiser has usually made a map already. In every case the status listener is
        // attached here, so status changes are broadcast from now on.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
        }
        cache.statusListener = broadcastStatusListener;
        // Each receiver listens only for its helper's actions with CATEGORY_DEFAULT, the category
        // every sender in this code adds.
        if (downloaderReceiver == null) {
            IntentFilter downloader_intent_filter = new IntentFilter("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.DOWNLOADED");
            downloader_intent_filter.addAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.DOWNLOADING");
            downloader_intent_filter.addAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.PROGRESS");
            downloader_intent_filter.addAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.CANCELLED");
            downloader_intent_filter.addAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.ERROR");
            downloader_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloader_intent_filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saver_intent_filter = new IntentFilter("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.SAVED");
            saver_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.CANCELLED");
            saver_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheSaver.broadcast.ERROR");
            saver_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saver_intent_filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loader_intent_filter = new IntentFilter("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.LOADED");
            loader_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.CANCELLED");
            loader_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheLoader.broadcast.ERROR");
            loader_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loader_intent_filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updater_intent_filter = new IntentFilter("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.SAVED");
            updater_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.CANCELLED");
            updater_intent_filter.addAction("com.garsario.hariharan.audiosongs.AudioCacheUpdater.broadcast.ERROR");
            updater_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updater_intent_filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late reply can touch state that is being torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty cache is handed to the saver while cache still points at it. startSaver also
        // stores it in the static map, so the map stays there after cache is cleared below.
        saveIfChanged();
        // Clearing the listeners stops a map that lives on in the static table from calling back
        // into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; getAction() is dereferenced without a null
        // check.
        String action = intent.getAction();
        if (action.equals("com.garsario.hariharan.audiosongs.AudioCache.action.START")) {
            /* currently a no-op */
        } else if (action.equals("com.garsario.hariharan.audiosongs.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, the current filename is used. If that is empty too,
            // startSaver ignores the empty name and nothing is saved.
            String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped unless lastChangeTime is later than
            // lastSaveTime; without it, the save always starts.
            boolean only_if_changed = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isCacheDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garsario.hariharan.audiosongs.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFilename. startLoader then ignores an empty name or
            // a file that is already loading.
            String filename = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.garsario.hariharan.audiosongs.AudioCache.action.SET_ITEM")) {
            /* currently a no-op */
        } else if (action.equals("com.garsario.hariharan.audiosongs.AudioCache.action.DOWNLOAD")) {
            // A missing AUTOPLAY_INTENT extra comes through as null, which download accepts.
            String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY", false);
            PendingIntent play_action_intent = intent.getParcelableExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY_INTENT");
            download(from_uri, overwrite, autoplay, play_action_intent);
        } else if (action.equals("com.garsario.hariharan.audiosongs.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
            deleteFromCache(from_uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Writes the flag to the private "AudioCacheService" preferences; apply() commits it in the
     * background. For example, "a.cache" sets "notfound_a.cache" to true, and a null or empty name
     * is ignored.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Does nothing for an empty filename, a null map, or a file that is already saving. The map
     * goes into the static table under the filename because the intent carries only the name.
     * savingFilename is set before the start so the reply can be matched.
     */
    private void startSaver(String from_file, AudioCacheMap to_cache) {
        if (from_file != null && from_file.length() > 0
            && to_cache != null) {
            if (!from_file.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(from_file, to_cache);
                intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILENAME", from_file);
                // Saving under a different name replaces the recorded one, so replies for the
                // earlier save are then ignored.
                savingFilename = from_file;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the active map under the given filename, which can differ from currentFilename.
     */
    final void saveCache(String from_file) {
        startSaver(from_file, cache);
    }

    // caches are kept per file name
    public static AudioCacheMap getCache(String playlist_file) {
        AudioCacheMap cache = null;
        if (playlist_file != null && playlist_file.length() > 0) {
            if (caches != null) {
                cache = caches.get(playlist_file);
            }
        }
        return cache;
    }

    /**
     * A null map removes the entry. A null or empty filename is ignored, so the table never holds
     * an empty key.
     */
    public static void putCache(String playlist_file, AudioCacheMap cache) {
        if (playlist_file != null && playlist_file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(playlist_file, cache);
                } else {
                    caches.remove(playlist_file);
                }
            }
        }
    }

    /**
     * Saves under currentFilename. While that name is empty, startSaver refuses it and the cache
     * stays dirty.
     */
    private void saveIfChanged() {
        if (isCacheDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The broadcast helpers all send within the process with CATEGORY_DEFAULT, which the app's
     * receivers need in order to match.
     */
    final void broadcastDeleted(String from_uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", from_uri);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from_uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", from_uri);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download request finds the file already cached on disk.
     */
    private void broadcastAlreadyInCache(String from_uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", from_uri);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a new service counts as clean. The test is strictly greater-than,
     * so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean isCacheDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every download request sent to FileDownloader passes through here, so each call must be
     * balanced by one terminal DOWNLOADED, CANCELLED or ERROR for the same key, or the
     * notification stays.
     */
    private void showForegroundNotification(Notification notification) {
        // The counter is raised before startForeground. The same id is reused each time, so each
        // new download replaces the one notification instead of adding another.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once. Settings that callers make, such as content text and progress, stay on the
     * builder and carry into the next notification it builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily because pendingUrls is nulled whenever it empties. Adding a key that is
     * already present has no effect.
     */
    private void addPendingUrl(String from_uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(from_uri);
    }

    /**
     * The CacheControl setters forward to the current map. Once onDestroy has cleared cache, they
     * do nothing.
     */
    @Override
    public final void setItemProgress(String from_uri, int progress) {
        if (cache != null) {
            cache.setProgress(from_uri, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String from_uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(from_uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String from_uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(from_uri, status);
        }
    }

    @Override
    public final void setItemSaved(String from_uri, boolean saved) {
        if (cache != null) {
            cache.setCached(from_uri, saved);
        }
    }

    /**
     * Returns true if the key is already pending, already cached with its file present, or newly
     * queued. Returns false for a null or empty URI, a missing cache, or no connection. A pending
     * key is never requested twice.
     */
    @Override
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent play_action_intent) {
        boolean queued = false;
        if (isPending(from_uri)) {
            queued = true;
        } else {
            String filename = null;
            if (cache != null  && from_uri != null && from_uri.length() > 0) {
                // The path is looked up only when the item counts as cached and overwrite is
                // false. It stays null for uncached items, or is a stale path when the cached file
                // is missing; the notification text uses it before a new file is created.
                if (overwrite || !cache.isCached(from_uri)
                        || !(new File(filename = cache.getFilePath(from_uri)).exists())) {
                    if (ConnectivityChecker.isConnected()) {
                        final Notification notification = getNotificationBuilder().setContentText(filename != null? filename : "").build();
                        showForegroundNotification(notification);
                        // The item becomes QUEUED, the cache directory is created if needed and a
                        // new file name is recorded on the item before TO_PATH reads it back.
                        cache.setStatus(from_uri, CacheItem.CacheStatus.QUEUED);
                        new File(cache.getDirectory()).mkdirs();
                        filename = cache.createCacheFile(from_uri);
                        cache.setCacheFile(from_uri, filename);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", from_uri);
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", cache.getFilePath(from_uri));
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY", autoplay);
                        // Lets FileDownloaderReceiver tell whether the reply belongs to the cache
                        // that was active when the download was requested.
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (play_action_intent != null) {
                            intent.putExtra("com.garsario.hariharan.audiosongs.extra.AUTOPLAY_INTENT", play_action_intent);
                        }
                        // Always true here: the caller's overwrite flag has already been used
                        // above to decide whether a download happens at all.
                        intent.putExtra("com.garsario.hariharan.audiosongs.extra.OVERWRITE", true);
                        ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                        unacceptable_mime_types.add("text/html");
                        intent.putStringArrayListExtra("com.garsario.hariharan.audiosongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                        startService(intent);
                        // The key is recorded after the request is sent, so its DOWNLOADED,
                        // CANCELLED or ERROR reply lowers activeDownloads.
                        addPendingUrl(from_uri);
                        queued = true;
                    }
                } else {
                    cache.setStatus(from_uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(from_uri, filename);
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * Returns "" once the service has been destroyed.
     */
    public final String getCacheDirectory() {
        return (cache != null? cache.getDirectory() : "");
    }

    /**
     * Acts only when a cache exists, the URI is non-empty, the device is connected and the item is
     * cached; otherwise it returns false. An existing file is deleted in the background, and only
     * then is the item uncached and a result broadcast.
     */
    @Override
    public final boolean deleteFromCache(final String from_uri) {
        boolean delete_requested = false;
        if (cache != null && from_uri != null && from_uri.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(from_uri)) {
            final String cache_file = cache.getFilePath(from_uri);
            if (cache_file != null && cache_file.length() > 0) {
                if (new File(cache_file).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean delete_response) {
                            if (delete_response) {
                                cache.setCached(from_uri, false);
                                cache.setStatus(from_uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(from_uri, cache_file);
                            } else {
                                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, cache_file));
                            }
                        } }).execute(cache_file);
                } else {
                    // the file is already gone: only update the cache entry, without broadcasting
                    cache.setCached(from_uri, false);
                    cache.setStatus(from_uri, CacheItem.CacheStatus.READY);
                }
            }
            delete_requested = true;
        }
        return delete_requested;
    }

    /**
     * If no map is stored for the file, an empty one is registered under that name and a load
     * starts. Otherwise the stored map gets this service's listeners and, when merge is set,
     * absorbs the current one. In both cases currentFilename becomes the new file.
     */
    final void switchCache(String from_file, boolean merge) {
        AudioCacheMap newCache = getCache(from_file);  // check cache has been loaded
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
            cache.statusListener = broadcastStatusListener;
            putCache(from_file, cache);
            startLoader(from_file);
        } else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = broadcastStatusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = from_file;
    }

    /**
     * Ignores an empty name or the file already loading. loadingFilename is set before the service
     * starts so its reply can be matched, and a matching deferred load is cleared so it cannot run
     * twice.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
            && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * These lookups return "", false or CacheItem.empty() once cache is null.
     */
    public final String getFilePath(final String from_uri) {
        return (cache != null? cache.getFilePath(from_uri) : "");
    }

    public final String getFileName(String from_uri) {
        return (cache != null? cache.getFileName(from_uri) : "");
    }

    /**
     * Queues a download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean queueDownload(String file_name) {
        return download(file_name, false, false, null);
    }

    public final boolean isCached(final String from_uri) {
        return (cache != null? cache.isCached(from_uri) : false);
    }

    public final boolean hasItem(final String from_uri) {
        return (cache != null? cache.hasItem(from_uri) : false);
    }

    public final CacheItem getItem(final String from_uri) {
        return (cache != null? cache.get(from_uri) : CacheItem.empty());
    }

    /**
     * Returns false for a null key or when no downloads are tracked.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the readable text in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garsario.hariharan.audiosongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garsario.hariharan.audiosongs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

}
