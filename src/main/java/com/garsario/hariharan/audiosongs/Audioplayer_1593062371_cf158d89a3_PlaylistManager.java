/*
 * Runs playlist work requested through intents on the single worker thread of an IntentService:
 * loading a playlist file, expanding the currently loaded playlist with tracks taken from
 * string-array resources, and saving it. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static query methods can read the latest status
 * from any context without a service instance. The loaded or expanded playlist is kept in a static
 * field shared by all requests. EXPAND and SAVE read that field, so they depend on an earlier
 * successful LOAD or a call to setLoadedPlaylist. Results go out as local broadcasts carrying the
 * filename, playlist id or status name, and AudioService is told directly when a playlist is
 * loaded or expanded. A CANCEL intent is caught in onStartCommand, before it is queued, so it can
 * flag and stop work that is already running.
 */
package com.garsario.hariharan.audiosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.action.EXPAND";
    /**
     * Result actions, sent only through the LocalBroadcastManager, so only receivers in this
     * process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast" +
            ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast" + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast" +
            ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast" +
            ".PLAYLIST_SAVED";

    /**
     * Extra keys; MAX_AGE_MILLISECS holds a long in milliseconds, and the four RES_ID extras below
     * hold int resource ids of string arrays read during expansion.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.FILENAME";

    /**
     * Static, so the playlist outlives a single request and a single service instance within the
     * process; it is written only after a successful load or expansion, or through
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private static final String EXTRA_FILES_RES_ID = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Latest status of this instance; setStatus also persists it for the static query methods.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and not reset anywhere in this class, so later LOAD or EXPAND
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
        super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the one-day default in onHandleIntent would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the file loads without being cancelled or failing and is fresh
     * enough, handing it to AudioService first; otherwise it returns null and leaves the reason in
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Load the playlist file; one older than maxAgeMillis (if positive) counts as stale:
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus status;
            try {
                // Taken before loading, so the time spent reading the file is not counted in the
                // playlist's age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Loading was cancelled or failed; nothing to return.
                } else {
                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
                    // age is 3600000, inside the range, so FRESH; a timestamp later than now gives
                    // a negative age and counts as STALE unless maxAgeMillis is zero or negative.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Playlist is new enough, construct and return the object:
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Now that the playlist is loaded, make it available to AudioService:
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is too old:
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Cancelled, failed and stale loads return null here; only the two exceptions
                // reach the code below.
                return playlist;
            } catch (FileNotFoundException e) {
                // No data file found:
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Records the status picked by whichever catch block ran.
            setStatus(status);
        }
        return playlist;
    }

    /* package */ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the value written by putStatus from the same preferences file; UNKNOWN is returned
        // when nothing has been stored, and a stored string that is not an enum name makes valueOf
        // throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by every action string declared in this class, for receivers that match
     * actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager" + ".";
    }

    /* package */ static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and broadcasts PLAYLIST_SAVED on
     * success; a null playlist, a null or empty filename, or an IOException instead sets
     * ERROR_SAVING and sends the generic error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus saveFailedStatus = PlaylistStatus.ERROR_SAVING;

        if (playlist == null || filename == null || "".equals(filename)) {
            // Error; can't save!
        } else {
            // Stored before writing, so isSavingOrExpanding reports true while the write runs and
            // onDestroy does not mark the loader cancelled mid-save.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(saveFailedStatus);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting as well as assigning lets the static getStatus see the value without a
        // service instance.
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast result to anyone listening:
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences("com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // Stored as the enum name so getStatus can rebuild it with valueOf; commit writes
                // synchronously and returns once the change is stored.
                spe.putString(key, value.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast result to anyone listening:
        Intent localIntent = new Intent();
        // The current status name sent with this action tells receivers which operation failed or
        // was cancelled, since the same action covers loading, expanding and saving.
        localIntent.setAction("com.garsario.hariharan.audiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /* package */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /* package */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, so they reflect the last status any instance
        // stored, not whether the service is currently running.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /* package */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /* package */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, while a
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                    playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the extras are read, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day:
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and never reaches the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Report cancellation if this service or a running load or expansion was cancelled:
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation takes precedence, so even a returned playlist is neither
                        // stored as the loaded playlist nor broadcast as loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Success!
                        if (playlist != null) {
                            // Broadcast result to anyone listening:
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so a receiver calling getLoadedPlaylist
                            // gets the new playlist.
                            setLoadedPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Error loading:
                        Intent localIntent = new Intent();
                        // Reached for stale, missing, unreadable or failed loads; the status extra
                        // carries the name of the last status set, such as STALE or NOT_FOUND.
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the loaded one's metadata plus tracks
                // listed in resource string arrays, then optionally saves it.
                final PlaylistStatus failureStatus = PlaylistStatus.ERROR_EXPANDING;

                setStatus(PlaylistStatus.EXPANDING);

                String filename = null;
                Playlist playlist = null;
                // Read once into a local, so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(failureStatus);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // A missing id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes this test and is rejected in savePlaylist, which then
                    // reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and title, and the fields
                            // copied below carry over its description, image, subtitle and
                            // category.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] mediaUris = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUri = sourcePlaylist.imageUri;
                                playlistExpander.subtitle = sourcePlaylist.subtitle;
                                playlistExpander.category = sourcePlaylist.category;

                                // The four arrays are media URIs, titles, descriptions and track
                                // types, each read from its resource id.
                                playlist = playlistExpander.expand(mediaUris, titles,
                                        descriptions, trackTypes).getPlaylist();
                            }
                        }

                        // Don't save unless it is successfully expanded:
                    }
                    // Checked before the result, so a cancel that arrived during expansion
                    // discards the playlist and skips saving.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled expanding; exit without saving:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // Success!
                        setStatus(PlaylistStatus.EXPANDED);

                        // Now that the playlist is expanded, notify AudioService:
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast result to anyone listening:
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist before broadcasting, so a later SAVE
                            // request writes the expanded version.
                            setLoadedPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        if (save) {
                            // Runs on the same worker thread right after the broadcast, so the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Error expanding.
                        setStatus(failureStatus);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is in loadedPlaylist; if that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits behind earlier queued requests, so only here can a cancel reach the
        // load or expansion in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag cancellation and stop any running load or expansion:
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed to the IntentService queue here, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
