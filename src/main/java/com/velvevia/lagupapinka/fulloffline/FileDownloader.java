package com.velvevia.lagupapinka.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background from the specified URI.
 *
 * Broadcasts are sent to indicate various results along the way.
 *
 */
public class FileDownloader extends IntentService {
    /*
     * Broadcast actions
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.example.lagupapinka.fulloffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            "com.example.lagupapinka.fulloffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.example.lagupapinka.fulloffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR =
            "com.example.lagupapinka.fulloffline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
            "com.example.lagupapinka.fulloffline.FileDownloader.broadcast.CANCELLED";

    /*
     * Extras to be supplied to the service
     */

    // required
    public static final String EXTRA_FROM_URI =
            "com.example.lagupapinka.fulloffline.extra.FROM_URI";
    // required
    public static final String EXTRA_TO_PATH =
            "com.example.lagupapinka.fulloffline.extra.TO_PATH";

    // optional, used with ACTION_CANCEL to discard older cancel requests
    public static final String EXTRA_TIMESTAMP =
            "com.example.lagupapinka.fulloffline.extra.TIMESTAMP";

    // optional, to only accept certain MIME types
    public static final String EXTRA_ACCEPT_HEADER =
            "com.example.lagupapinka.fulloffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.lagupapinka.fulloffline.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_OVERWRITE =
            "com.example.lagupapinka.fulloffline.extra.OVERWRITE";

    /*
     * Extras passed on the supplied Intent to broadcast receivers
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.example.lagupapinka.fulloffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.example.lagupapinka.fulloffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.lagupapinka.fulloffline.extra.ERROR_MESSAGE";

    static final String ACTION_CANCEL =
            "com.example.lagupapinka.fulloffline.FileDownloader.action.CANCEL";

    LocalBroadcastManager localBroadcastManager;
    ProgressListener progressListener;
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file at the specified URI.  Broadcasts are sent that indicate progress.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, boolean overwrite,
                                    Intent originalIntent) {
        File destinationFile = null;

        // Returns null, which onHandleIntent treats as no result, so no DOWNLOADED broadcast
        // follows.
        if (fromUri == null || toPath == null) return destinationFile;

        destinationFile = new File(toPath);
        // A toPath naming an existing directory gets a file name guessed from the URI appended.
        if (destinationFile.isDirectory()) {
            // If no filename specified in toPath, then assume it points to a directory
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, fileName);
        }

        // With overwrite false an existing file is reported as downloaded without fetching it
        // again.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        // Keep the wi-fi radio on while we download
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release in the finally block drops the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // continue without holding the lock
                    e.printStackTrace();
                }
            }

            // Broadcast that we are downloading - this can be used to give some user
            // feedback that we are busy before we start to receive progress updates
            String toUri = destinationFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extras from the starting intent are copied first so receivers can match replies to
            // requests; the keys set after them take precedence.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, toUri);
            localBroadcastManager.sendBroadcast(intent);

            // Kept in a field so onDestroy and a cancel request can flag this listener while the
            // scheduler is still calling it.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            DownloadScheduler.schedule(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes,
                    progressListener);
            // The finally block still runs and releases the wi-fi lock before this value is
            // returned.
            return destinationFile;

        } catch (IOException e) {
            e.printStackTrace();
            // Returning null afterwards means only the ERROR broadcast is sent for this request.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Broadcasts that the specified URI was cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // include original extras
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // include uri downloading
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occurred for the specified URI.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // include original extras
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // include uri downloading
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both this service and the active listener so a download still running stops at its
        // next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Download callback that broadcasts updates on download progress.
     *
     */
    final class ProgressListener implements DownloadScheduler.DownloadCallback {
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2 MiB: a 100 MB file gives 5 MB,
            // while a 10 MB file or an unknown size of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(FileDownloader.BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // include original extras
                if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());

                // include uri downloading
                intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);

                localBroadcastManager.sendBroadcast(intent);
            }
            // Returning true asks the scheduler to stop; broadcasts also stop once cancelled is
            // set.
            return cancelled;
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand; it is not a download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        // Stored in volatile fields because onStartCommand reads them on the main thread while
        // this method runs on the worker thread.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);

        // Cancellation wins over a returned file, so a cancelled run never sends DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_DOWNLOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // include original extras
            if (intent != null) newIntent.putExtras(intent.getExtras());

            String toUri = file.getAbsolutePath();

            // include uri downloading
            newIntent.putExtra(EXTRA_FROM_URI, fromUri);
            newIntent.putExtra(EXTRA_TO_PATH, toUri);

            localBroadcastManager.sendBroadcast(newIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean acceptTimestamp;

                /*
                 * Cancellations sent out-of-order to services aren't a good thing, so we try to resolve
                 * that by passing extra EXTRA_TIMESTAMP values to ACTION_CANCEL and ignoring those
                 * with lower timestamps than the currently running request.
                 */
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    acceptTimestamp = true;
                } else {
                    acceptTimestamp = false;
                }

                // A cancel without a URI cancels whatever is running; one with a URI must match
                // the current request and have an accepted timestamp.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && acceptTimestamp) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
