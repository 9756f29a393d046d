/*
 * Robolectric tests of FileDownloader against a local HTTP server. They check that queued
 * downloads run in turn, a target directory takes the URL's file name, and an existing target is
 * reported without a request. They also check that failures come back as ERROR broadcasts and that
 * CANCEL stops only a matching, newer transfer. The server answers by path: /big sends 6 MiB but
 * stalls after its first third until resume counts down, /page claims text/html, /missing returns
 * 404, and any other path echoes its own bytes. Broadcasts collect in broadcasts, and await idles
 * the main looper until enough of one action have arrived.
 */
package com.garsario.hariharan.audiosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.garsario.hariharan.audiosongs.";
    /**
     * 6,291,456 bytes; the first third, 2,097,152, goes out before the stall.
     */
    private static final int BIG = 6 * 1024 * 1024;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile and replaced each round, since the server thread reads it while the test thread
     * swaps in a fresh latch.
     */
    private volatile CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private FileDownloader service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Other paths echo the path itself, so "/song-a.mp3" yields 11 bytes.
            byte[] body = path.equals("/big") ? new byte[BIG] : path.getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The big file waits after its first piece until the test has cancelled.
                if (path.equals("/big")) {
                    out.write(body, 0, BIG / 3);
                    out.flush();
                    // Waits 10 s at most, so the handler still ends if a test never counts down.
                    resume.await(10, TimeUnit.SECONDS);
                }
                // Sends the remaining two thirds for /big, or the whole body for any other path.
                out.write(body, path.equals("/big") ? BIG / 3 : 0, path.equals("/big") ? BIG - BIG / 3 : body.length);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built without an intent; tests feed intents through onStartCommand, and the
        // IntentService handles them one at a time on its worker thread, in order.
        service = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases a /big handler still stalled, so its thread does not sit waiting.
        resume.countDown();
        server.stop(0);
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        // Fixed stamp 200: the tests send cancels stamped 100, which must be ignored, and 300,
        // which must stop the transfer.
        intent.putExtra(P + "extra.TIMESTAMP", 200L);
        // Makes /page, which claims text/html, fail on content type.
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    // Runs the main looper until the given number of broadcasts with this action have arrived.
    private List<Intent> await(String action, int count) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        // Polls for up to 10 s, idling the main looper each pass so broadcasts sent from the
        // worker thread get delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Rebuilt from scratch each pass, since broadcasts keeps growing.
            found.clear();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(P + "FileDownloader.broadcast." + action)) {
                    found.add(intent);
                }
            }
            if (found.size() >= count) {
                return found;
            }
        }
        // Includes every broadcast so far, so a failure shows what did arrive.
        throw new AssertionError(action + " x" + count + " not broadcast: " + broadcasts);
    }

    private long count(String action) {
        // Matches on the last part of the action only; every collected action is a FileDownloader
        // one.
        return broadcasts.stream().filter(i -> i.getAction().endsWith("." + action)).count();
    }

    @Test
    public void downloadsTwoFilesInTurn() throws Exception {
        File first = new File(app.getCacheDir(), "first.mp3");
        File folder = app.getFilesDir();
        start(request("/song-a.mp3", first));
        // The target is a directory, so the file is named after the URL's last segment.
        start(request("/song-b.mp3", folder));

        // Downloads run one after another, so index 1 is the second request.
        List<Intent> done = await("DOWNLOADED", 2);
        assertArrayEquals("/song-a.mp3".getBytes(), Files.readAllBytes(first.toPath()));
        File second = new File(folder, "song-b.mp3");
        assertArrayEquals("/song-b.mp3".getBytes(), Files.readAllBytes(second.toPath()));
        assertEquals(second.getAbsolutePath(), done.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(200L, done.get(1).getLongExtra(P + "extra.TIMESTAMP", 0));
        assertEquals(2, count("DOWNLOADING"));
        Intent progress = await("PROGRESS", 1).get(0);
        // 11 is the length of "/song-a.mp3", reported as both the bytes done and the total.
        assertEquals(11L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(11L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // An existing target without OVERWRITE is reported at once, without the network.
        Intent again = request("/song-a.mp3", first);
        again.putExtra(P + "extra.OVERWRITE", false);
        start(again);
        await("DOWNLOADED", 3);
        assertEquals(2, requests.get());
        assertEquals(2, count("DOWNLOADING"));
    }

    @Test
    public void failuresAreBroadcastAsErrors() throws Exception {
        File dir = app.getCacheDir();
        // Errors come back in the order the intents were queued, and the index checks below rely
        // on that.
        start(request("/page", new File(dir, "page")));
        start(request("/missing", new File(dir, "missing")));
        Intent noTarget = request("/song.mp3", dir);
        noTarget.removeExtra(P + "extra.TO_PATH");
        start(noTarget);
        start(new Intent(app, FileDownloader.class));  // no extras at all
        await("ERROR", 4);
        // Stopping the server frees its port, so the next request to it is refused.
        int closedPort = server.getAddress().getPort();
        server.stop(0);
        Intent refused = request("/song.mp3", new File(dir, "refused"));
        refused.putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + closedPort + "/song.mp3");
        start(refused);

        List<Intent> errors = await("ERROR", 5);
        // Index 4 is the connection failure, whose message mentions the refusal.
        assertTrue(errors.get(4).getStringExtra(P + "extra.ERROR_MESSAGE").contains("refused"));
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(3).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(0, count("DOWNLOADED"));
    }

    private void cancel(String fromUri, long timestamp) {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        // Without a URI the cancel carries no timestamp either: a bare cancel.
        if (fromUri != null) {
            cancel.putExtra(P + "extra.FROM_URI", fromUri);
            cancel.putExtra(P + "extra.TIMESTAMP", timestamp);
        }
        service.onStartCommand(cancel, 0, 2);
    }

    @Test
    public void cancelStopsTheRunningTransfer() throws Exception {
        File target = new File(app.getCacheDir(), "big");
        Intent download = request("/big", target);
        String uri = download.getStringExtra(P + "extra.FROM_URI");
        start(download);
        // The first third has arrived, so the transfer is mid-stream while the cancels are sent.
        await("PROGRESS", 1);

        // A cancel for another URI, an empty one, or one older than the download is ignored: the
        // download ends in DOWNLOADED, and the queued cancels send nothing after it.
        cancel("http://127.0.0.1/other", 0);
        cancel("", 0);
        // Stamp 100 is older than the download's 200.
        cancel(uri, 100L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("CANCELLED"));
        // Lets /big finish; the download queued behind it must still complete.
        resume.countDown();
        start(request("/song.mp3", new File(app.getCacheDir(), "song.mp3")));
        await("DOWNLOADED", 2);
        // All 6,291,456 bytes were written.
        assertEquals(BIG, target.length());
        assertEquals(0, count("CANCELLED") + count("ERROR"));

        // One stamped later stops the transfer, and so does a bare cancel, whatever runs.
        for (String cancelUri : new String[]{uri, null}) {
            // Each round needs a new latch, because the old one is already released, and a new
            // service.
            resume = new CountDownLatch(1);
            broadcasts.clear();
            service = Robolectric.buildIntentService(FileDownloader.class).create().get();
            start(download);
            await("PROGRESS", 1);
            // Stamp 300 is newer than 200; with a null URI no stamp is sent at all.
            cancel(cancelUri, 300L);
            resume.countDown();
            assertEquals(uri, await("CANCELLED", 2).get(0).getStringExtra(P + "extra.FROM_URI"));
            assertEquals(0, count("DOWNLOADED") + count("ERROR"));
            // Only the progress sent before the stall was reported.
            assertEquals(1, count("PROGRESS"));
            // The file stops short of the full size.
            assertTrue(target.length() < BIG);
        }
    }
}
