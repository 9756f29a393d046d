/*
 * Robolectric tests of AudioCacheService that drive it through onStartCommand and direct calls.
 * The tests then play the host by running each IntentService it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) with run. A local HTTP server counts
 * requests, so a test can prove the network went unused, and a local receiver collects AudioCache
 * broadcasts in received. setUp repoints java.io.tmpdir so the service's files land under the app
 * cache dir; tearDown restores it. Deletes finish off the test thread, hence await.
 */
package com.garsario.hariharan.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name used here.
     */
    private static final String X = "com.garsario.hariharan.audiosongs.";
    private static final String BODY = "audio body";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every AudioCache broadcast in arrival order; received(action) picks the latest one with that
     * action.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counts requests the server answered, so a test can show that a cache hit or an offline start
     * made none.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Kept so tearDown can restore this JVM-wide property after setUp changes it.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // as Android does for an app: audio files then go to this test's cache dir
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body with an audio MIME type and status 200.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = BODY.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // Lets broadcasts that carry the default category match too; intents without categories
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() only runs onCreate; nothing is started until a test calls onStartCommand
        // itself.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager is a singleton: unregister this test's receivers.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String url) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the host: runs the next service intent that was started, which must be for c. */
    private <T extends IntentService> void run(Class<T> c) {
        // Takes the oldest queued service start from the shadow application, and fails if it
        // belongs to another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        // Builds a fresh IntentService for that intent and runs its work synchronously on the test
        // thread; idle then delivers the local broadcasts it sent.
        Robolectric.buildIntentService(c, intent).create().handleIntent();
        idle();
    }

    private Intent received(String action) {
        // Keeps scanning after a match so the last broadcast with that action wins; null when none
        // arrived.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    // For results that come back from a FileDeleter's background thread.
    private Intent await(String action) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds in all, idling the main looper
        // each pass so posted broadcasts arrive; after that it returns null and the caller's
        // assertion fails.
        for (int i = 0; i < 500 && received(action) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return received(action);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private File file(String name) throws Exception {
        // Writes BODY into the files dir, outside the audio cache, to give an entry a real file
        // that can be deleted.
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(BODY.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void downloadGoesThroughDownloaderIntoCachedFile() throws Exception {
        String url = url("/song.mp3");
        // Immutable pending broadcast; its action "play" shows up among the app's broadcasts once
        // autoplay fires.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent request = download(url).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play);
        service.onStartCommand(request, 0, 1);
        // The same request a second time: it must not queue another download, which the single hit
        // and the empty start queue below show.
        service.onStartCommand(request, 0, 2);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url).status);
        // A queued download puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        run(FileDownloader.class);
        // The duplicate start queued nothing, so no second downloader is waiting.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, hits.get());
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(BODY, read(service.getFilePath(url)));
        // The file sits in an audio folder inside the cache dir, the dir tmpdir was pointed at.
        assertEquals(app.getCacheDir().getPath() + "/audio", new File(service.getFilePath(url)).getParent());
        assertEquals(service.getFilePath(url), received("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        // Autoplay sends the pending intent after the download, as the first app broadcast.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With no download left, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // cached and its file exists: no request
        service.onStartCommand(request, 0, 3);
        // Local broadcasts are delivered on the main looper, so idle before reading received.
        idle();
        assertEquals(url, received("ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, hits.get());
    }

    @Test
    public void noNetworkMakesNoRequest() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline: the service must then queue nothing, show no
        // notification and make no request.
        shadowOf(cm).setActiveNetworkInfo(null);
        String url = url("/song.mp3");
        service.onStartCommand(download(url), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, hits.get());
    }

    @Test
    public void deleteRemovesFileOfCachedUrlOnly() throws Exception {
        String url = url("/song.mp3");
        File file = file("song");
        // Puts the entry straight into the map, skipping any download, and setItemSaved then sets
        // its saved flag.
        service.cache.setCacheFile(url, file.getPath());
        service.setItemSaved(url, true);

        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", url), 0, 1);
        assertEquals(url, await("DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));

        // A second delete of the URL, now uncached, returns false.
        assertFalse(service.deleteFromCache(url));
    }

    @Test
    public void switchSaveAndLoadBack() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = url("/song.mp3");
        // Switching to a.cache queues an AudioCacheLoader for it, which run then executes.
        bound.switchCache("a.cache", false);
        run(AudioCacheLoader.class);
        assertNotNull(received("ERROR"));  // never saved: not found

        bound.cache.setCacheFile(url, "/x/song");
        bound.setItemSaved(url, true);
        // SAVE_CACHE without FILENAME saves under the current name, a.cache.
        bound.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class);
        assertEquals("a.cache", received("SAVED").getStringExtra(X + "extra.FILENAME"));

        // changed after the save: loading brings the saved entry back
        bound.setItemSaved(url, false);
        // LOAD_CACHE without FILENAME reloads the active file, which undoes the
        // setItemSaved(false) above.
        bound.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 2);
        run(AudioCacheLoader.class);
        assertEquals("a.cache", received("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(bound.isCached(url));
        assertEquals("/x/song", bound.getFilePath(url));

        // a saved cache that is not the active one is loaded and switched in, then loaded again
        bound.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "b.cache"), 0, 3);
        run(AudioCacheSaver.class);
        Intent loadB = new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "b.cache");
        bound.onStartCommand(loadB, 0, 4);
        run(AudioCacheLoader.class);
        assertEquals("b.cache", received("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals("b.cache", bound.currentFilename);
        bound.setItemSaved(url, false);
        // Same intent again; b.cache is current now, so the load reads it in place and restores
        // the entry.
        bound.onStartCommand(loadB, 0, 5);
        run(AudioCacheLoader.class);
        assertEquals("b.cache", received("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(bound.isCached(url));
    }

    @Test
    public void downloadForAnotherPlaylistIsWrittenByUpdater() throws Exception {
        String url = url("/song.mp3");
        service.switchCache("p1.cache", false);
        shadowOf(app).getNextStartedService();  // p1's loader, not run
        service.onStartCommand(download(url), 0, 1);
        // The download was asked for while p1 was active, so its result belongs to p1.
        Intent downloaderIntent = shadowOf(app).getNextStartedService();
        // Switch away before the downloader runs, so its result comes back while p2 is active.
        service.switchCache("p2.cache", false);
        shadowOf(app).getNextStartedService();  // p2's loader, not run

        Robolectric.buildIntentService(FileDownloader.class, downloaderIntent).create().handleIntent();
        idle();
        // The active map, p2's, never receives the URL.
        assertFalse(service.hasItem(url));
        // An AudioCacheUpdater writes the entry for p1 instead of the live map.
        run(AudioCacheUpdater.class);
        String path = received("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertEquals(BODY, read(path));
        assertTrue(shadowOf(service).isForegroundStopped());
        // the last download ended: the changed map (QUEUED told its status listener) is saved
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Reads p1's file into a fresh map of capacity 10 to check what reached disk.
        AudioCacheMap p1 = new AudioCacheMap(10, null);
        p1.read(app.getFileStreamPath("p1.cache"));
        assertTrue(p1.isCached(url));
        assertEquals(path, p1.getFilePath(url));
        // The map AudioCacheService holds for p1 has the entry as well.
        assertTrue(AudioCacheService.getCache("p1.cache").isCached(url));
    }

    @Test
    public void fullMapEvictsOldestAndDeletesItsFile() throws Exception {
        File first = file("first");
        // File.delete cannot remove a directory that still has contents, so deleting k1's file is
        // bound to fail.
        File undeletable = new File(app.getFilesDir(), "dir");
        new File(undeletable, "inside").mkdirs();
        service.cache.setCacheFile("k0", first.getPath());
        service.cache.setCacheFile("k1", undeletable.getPath());
        // Fills the map to exactly its default capacity: k0 and k1, then READY items k2 up to
        // capacity minus one.
        for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus("k" + i, CacheItem.CacheStatus.READY);
        }
        assertTrue(service.hasItem("k0"));

        // One more item overflows the map: the oldest entry, k0, is evicted and its file deleted
        // in the background.
        service.setItemStatus("new1", CacheItem.CacheStatus.READY);
        assertEquals("k0", await("DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(first.exists());
        assertFalse(service.hasItem("k0"));

        // The next overflow evicts k1; its failed delete comes back as ERROR naming the path, yet
        // the entry is still removed.
        service.setItemStatus("new2", CacheItem.CacheStatus.READY);
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                await("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertFalse(service.hasItem("k1"));
    }
}
