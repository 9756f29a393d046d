/*
 * Background downloader that runs one request at a time on the IntentService worker thread and
 * reports each stage as a local broadcast. onHandleIntent reads the request extras, downloadFile
 * fetches the file through HttpUtils under a Wi-Fi lock, and the ProgressListener sends PROGRESS
 * broadcasts as bytes arrive. A CANCEL action is handled immediately in onStartCommand on the main
 * thread, where it sets the shared volatile cancel flags the worker checks. Every broadcast
 * carries the extras of the request intent plus the status keys, so receivers can tell requests
 * apart.
 */
package com.garsario.hariharan.audiosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Intent service that downloads a file and broadcasts its progress.
 */
public class FileDownloader extends IntentService {
    /**
     * These fields describe the request now running; they are volatile because onStartCommand
     * reads them on the main thread while the worker thread writes them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Kept in a field so a cancel or onDestroy can reach the listener of the download in progress.
     */
    volatile ProgressListener listener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * putExtras copies the request's extras first, so the FROM_URI put afterwards wins over any
     * value of the same key.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> mimeTypesExcluded, final boolean overwriteExisting,
                              final Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File targetFile = new File(toPath);
            // When toPath is a directory, the name guessed from the URI is appended; if no name
            // can be found, the IllegalArgumentException is not caught here.
            if (targetFile.isDirectory()) {
                String sourceFileName = URLUtil.guessFileName(fromUri, null, null);
                if (sourceFileName != null) {
                    targetFile = new File(targetFile, sourceFileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned at once and reported as downloaded
            // without any network access.
            if (!overwriteExisting && targetFile.exists()) {
                return targetFile;
            } else {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the one release in finally frees the lock;
                        // if acquire throws UnsupportedOperationException, the download goes on
                        // without it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    // Broadcast that download has started
                    String toPathResolved = targetFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        broadcastIntent.putExtras(originalIntent);
                    }
                    broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", toPathResolved);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The request intent is copied into the listener, which attaches its extras to
                    // every PROGRESS broadcast.
                    listener = new ProgressListener(fromUri, new Intent(originalIntent));
                    ProgressListener progressListener = listener;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection httpURLConnection = HttpUtils.openConnection(fromUri, acceptHeader, null,
                            30000, 60000);
                    if (httpURLConnection != null) {
                        // A response whose content type is in the excluded list raises
                        // FileNotFoundException, an IOException, so it ends in an ERROR broadcast
                        // and a null result.
                        if (mimeTypesExcluded == null || !HttpUtils.matchesContentType(httpURLConnection, mimeTypesExcluded)) {
                            HttpUtils.download(httpURLConnection, targetFile, progressListener);
                        } else {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    return targetFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Runs on every exit path, including exceptions that are not caught here.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes a running transfer see the cancel on its next progress
        // callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is queued only so that stopSelf(startId) counts it; onStartCommand handled it.
        if ("com.garsario.hariharan.audiosongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.garsario.hariharan.audiosongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypesExcluded = intent.getStringArrayListExtra("com.garsario.hariharan.audiosongs.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.garsario.hariharan.audiosongs.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypesExcluded, overwriteExisting, intent);
            // Cancellation is checked first, so a cancelled request broadcasts CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                // Broadcast that download has completed
                String toPathResolved = downloadedFile.getAbsolutePath();
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent);
                }
                broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.TO_PATH", toPathResolved);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.garsario.hariharan.audiosongs.FileDownloader.action.CANCEL")) {
                    String cancelFromUri = intent.getStringExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.garsario.hariharan.audiosongs.extra.TIMESTAMP", 0);
                    // A cancel stamped earlier than the running request is ignored; with a running
                    // timestamp of 1000, a cancel at 900 does nothing while 1000 or 1200 cancels.
                    // A zero on either side skips the check. A cancel with no FROM_URI cancels
                    // whatever is running, and a zero-length URI matches nothing.
                    boolean timestampGood = (cancelTimestamp == 0 || timestamp == 0 || !(cancelTimestamp < timestamp));
                    if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampGood)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // stopSelf ends the service, and onDestroy then sets the cancel flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils progress callbacks to PROGRESS broadcasts for a single request.
     */
    final class ProgressListener implements HttpUtils.ProgressCallback {
        private String fromUri;

        volatile boolean cancelled;

        private long totalBytes;

        private Intent originalIntent;

        @Override
        public final boolean onProgress(final long bytesRead) {
            // Once cancelled, no more PROGRESS broadcasts go out, and the flag is handed back to
            // HttpUtils on each call.
            if (!cancelled) {
                sendProgress(fromUri, bytesRead, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05d), 2048 * 1024);
        }

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
    }

    private void sendProgress(String fromUri, long bytesRead, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garsario.hariharan.audiosongs.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.PROGRESS_BYTES", bytesRead);
        broadcastIntent.putExtra("com.garsario.hariharan.audiosongs.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
