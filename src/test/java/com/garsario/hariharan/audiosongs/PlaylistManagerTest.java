/*
 * Drives the playlist-manager intent service through save, load, expand, cancel and failure cases.
 * For each run it checks the status the service persists and the last local broadcast it sends.
 * setUp registers one receiver that collects every intent for the five broadcast actions. run
 * clears that list, executes one intent synchronously, drains the main looper and formats the
 * status with the action suffix. The manager's statically held loaded playlist is shared across
 * steps, so tests set or clear it before the steps that depend on it.
 */
package com.garsario.hariharan.audiosongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra-key prefix: the tests append names such as FILENAME, PLAYLIST_ID or MAX_AGE_MILLISECS
     * to build the keys they put on intents and read from broadcasts.
     */
    private static final String EXTRA = "com.garsario.hariharan.audiosongs.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name, so stripping PREFIX leaves a suffix like "broadcast.ERROR".
     */
    private static final String PREFIX = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getActionPrefix();

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A broadcast intent that carries the default category matches only a filter listing it,
        // while intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // Appends in delivery order, so get(0) is the first broadcast of a run and the last entry
        // is the one run reports.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Every field and one track are set, so a save and load round trip can be checked field by
     * field; only the id varies between calls.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.id = id;
        loader.title = "Title";
        loader.description = "Description";
        loader.imageUri = "http://example.com/a.png";
        loader.subtitle = "Subtitle";
        loader.category = "Category";
        loader.tracks.add(new Playlist.Track("http://example.com/1.mp3", "One", "First", "audio"));
        return new Playlist(loader, RuntimeEnvironment.getApplication());
    }

    /**
     * Explicit intent for the service with a null data URI; filename may be null, as for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app,
                Audioplayer_1593062371_cf158d89a3_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Goes through the service's own createLoadIntent, so that factory is exercised too; callers
     * still add extras such as MAX_AGE_MILLISECS to its result.
     */
    private Intent load(String filename) {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(app, filename);
    }

    /** Runs the intent, returns the persisted status and the last broadcast's action suffix. */
    private String run(Intent intent) {
        // Clearing first makes "none" mean that this run sent nothing.
        broadcasts.clear();
        // handleIntent runs the job on the test thread, so the work has finished when it returns.
        Robolectric.buildIntentService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class, intent)
                .create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so the looper must be
        // idled before broadcasts holds this run's intents.
        shadowOf(getMainLooper()).idle();
        // For example, the action PREFIX + "broadcast.PLAYLIST_SAVED" with status SAVED makes run
        // return "SAVED broadcast.PLAYLIST_SAVED".
        String last = broadcasts.isEmpty() ? "none"
                : broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.getStatus(app) + " " + last;
    }

    @Test
    public void savesLoadsAndExpands() {
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setLoadedPlaylist(playlist("p1"));
        assertEquals("SAVED broadcast.PLAYLIST_SAVED", run(intent("SAVE", "p.json")));
        // Clearing the in-memory playlist makes the next load come from the file alone.
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setLoadedPlaylist(null);

        assertEquals("FRESH broadcast.PLAYLIST_LOADED", run(load("p.json")));
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getLoadedPlaylist();
        // A successful load also hands the very same instance to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals("p1 Title Description http://example.com/a.png Subtitle Category",
                loaded.id + " " + loaded.title + " " + loaded.description + " " + loaded.imageUri
                        + " " + loaded.subtitle + " " + loaded.category);
        assertEquals("http://example.com/1.mp3 One First audio", track(loaded, 0));

        // Framework arrays stand in for the track arrays: the app has none, and both have 8 items.
        Intent expand = intent("EXPAND", "p.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, one run sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED
        // last, so run reports the save while get(0) shows the expansion.
        assertEquals("SAVED broadcast.PLAYLIST_SAVED", run(expand));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The loaded playlist had one track and now has 8, not 9, so the expansion replaces the
        // tracks rather than appending to them.
        assertEquals(8, expanded.tracks.size());

        assertEquals("FRESH broadcast.PLAYLIST_LOADED", run(load("p.json")));
        Playlist reloaded = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getLoadedPlaylist();
        String[] uris = app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.imProtocols);
        assertEquals(8, reloaded.tracks.size());
        // Track 7 takes its uri and description from phoneTypes and its title and type from
        // imProtocols, hence the repeated pair; reading it after a reload shows the expanded
        // tracks were saved.
        assertEquals(uris[7] + " " + titles[7] + " " + uris[7] + " " + titles[7], track(reloaded, 7));
        assertEquals("p1 Title Description http://example.com/a.png Subtitle Category",
                reloaded.id + " " + reloaded.title + " " + reloaded.description + " "
                        + reloaded.imageUri + " " + reloaded.subtitle + " " + reloaded.category);

        // With nothing loaded, EXPAND and SAVE each fail with their own status but the same
        // generic ERROR broadcast.
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR_EXPANDING broadcast.ERROR", run(expand));
        assertEquals("ERROR_SAVING broadcast.ERROR", run(intent("SAVE", "p.json")));
    }

    /**
     * Fields in uri, title, description, type order, the same order as the Track constructor
     * arguments in playlist().
     */
    private static String track(Playlist playlist, int i) {
        Playlist.Track t = playlist.tracks.get(i);
        return t.uri + " " + t.title + " " + t.description + " " + t.type;
    }

    @Test
    public void reportsWhyALoadFailed() throws Exception {
        new Playlist.PlaylistLoader(playlist("old")).save(app, "old.json");
        // The 20 ms sleep makes the saved file older than the 10 ms maximum age passed below, so
        // the load reports STALE.
        Thread.sleep(20);
        assertEquals("STALE broadcast.PLAYLIST_NOT_LOADED",
                run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // The NOT_LOADED broadcast repeats the reason in its STATUS extra.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        assertEquals("NOT_FOUND broadcast.PLAYLIST_NOT_LOADED", run(load("missing.json")));

        // Truncated JSON that cannot be parsed gives ERROR_LOADING with PLAYLIST_NOT_LOADED,
        // whereas the empty filename below ends in the generic ERROR broadcast.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING broadcast.PLAYLIST_NOT_LOADED", run(load("bad.json")));

        assertEquals("ERROR_LOADING broadcast.ERROR", run(load("")));
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        // Both a saved file and a loaded playlist exist, so LOAD and EXPAND would succeed if they
        // were not cancelled.
        new Playlist.PlaylistLoader(playlist("c")).save(app, "c.json");
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setLoadedPlaylist(playlist("c"));
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            Intent job = action.equals("LOAD") ? load("c.json") : intent("EXPAND", "")
                    .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes);
            IntentServiceController<Audioplayer_1593062371_cf158d89a3_PlaylistManager> controller =
                    Robolectric.buildIntentService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class, job).create();
            // The cancel request reaches the service through onStartCommand before handleIntent
            // runs the queued job, so the job already sees it when it starts.
            controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
            // Cleared after the cancel so only the job's broadcasts are counted: exactly one ERROR
            // is expected.
            broadcasts.clear();
            controller.handleIntent();
            shadowOf(getMainLooper()).idle();
            // The expected status comes from the action name: LOAD gives CANCELLED_LOADING and
            // EXPAND gives CANCELLED_EXPANDING.
            assertEquals("CANCELLED_" + action + "ING",
                    Audioplayer_1593062371_cf158d89a3_PlaylistManager.getStatus(app).name());
            assertEquals(1, broadcasts.size());
            assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        }
    }
}
