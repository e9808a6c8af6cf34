/*
 * Keeps an in-memory map of audio downloads keyed by source URI, tied to a named cache file, and
 * drives other services with intents to load or save that file, download URIs, delete downloaded
 * files and merge other cache files into the current one. Their outcomes come back as local
 * broadcasts to four inner receivers, which update the map and the name and time fields, then
 * re-broadcast under AudioCache actions for clients. Fields shared by all paths are
 * currentFileName, the loading, saving and queued names, the pendingUris set and pendingCount, and
 * three timestamps that decide whether a save is needed. A static registry maps file names to
 * maps, so a map for a file survives a switch to another file and can be adopted again.
 * startDownload raises the foreground notification and bumps pendingCount; each finished download
 * calls finishPending, which saves if anything changed and leaves the foreground once the count
 * reaches zero.
 */
package com.velvevia.lagupapinka.fulloffline;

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
 * The public getters and setters act on whichever map cacheMap holds at the time of the call, so
 * after switchCache or mergeCacheFile they read and write the new file's entries; once onDestroy
 * has nulled cacheMap they return false, empty strings or CacheItem.empty() and the setters do
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Assigned in onCreate; every broadcast method and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to; it starts empty, so SAVE_CACHE and
     * LOAD_CACHE without a FILENAME extra do nothing until setCurrentFile or switchCache sets it.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is in flight, or empty; startSaving refuses a second save of the
     * same name while it is set, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file whose ordinary load is in flight, or empty; loadFile refuses to start the
     * same name twice, and loader replies for other names are dropped.
     */
    private String loadingFileName;
    /**
     * A file to load once the save in flight ends; each of the saver's SAVED, CANCELLED and ERROR
     * outcomes passes it to loadFile and then clears it.
     */
    private String queuedFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock milliseconds of the latest status change, load, merge or delete;
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Gets saveStartTime, not the finish time, when SAVED arrives. Example: a save starts at 1000,
     * a status change happens at 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is
     * below 1500, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    // When the save in savingFileName started: a change after it may be missing from that file.
    private long saveStartTime;
    /**
     * Built once by getNotificationBuilder and reused, so text set for one progress update stays
     * until the next build overrides it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * saves references to all the available caches with a filename as the key
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * files pending downloads
     */
    private Set<String> pendingUris;

    /**
     * how many pending actions are left.
     * promotes the service to a foreground service as soon as this goes above 0
     */
    private int pendingCount;

    /**
     * The capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Handed to every map the service creates or adopts, and taken away again in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        /**
         * called after an attempt to delete a file
         *
         * @param success true if deletion happened successfully
         */
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            // Success re-broadcasts the source URI and path as DELETED; failure sends ERROR with
            // the URI in FILE and the localized message naming the path.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * a central status listener that broadcasts status change events internally
     * (think: locally).
     * it will also post the status change to the external status listener, if there is one.
     */
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            // Stamping lastChangeTime here is what makes hasChangedSinceSave true, so later
            // saveIfChanged calls and ONLY_IF_CHANGED saves go ahead.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagupapinka.fulloffline.extra.STATUS", status.name());
            intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILE", fileName);
            // Clients of the local broadcast are told before the external listener.
            localBroadcastManager.sendBroadcast(intent);

            // The external listener gets the same file name and status, and only when one is set.
            if (externalListener != null) { externalListener.onStatusChanged(fileName, status); }
        }
    };

    /**
     * external listener that will be informed about all status changes.
     */
    private StatusListener externalListener;

    /**
     * represents the current cache map
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Handles outcomes keyed by the KEY extra (the source URI); each of them closes the URI's
     * pending download if pendingUris tracks it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The autoplay intent is sent before the pending state is cleared; DOWNLOADED goes to
            // clients in both branches, but only a tracked URI calls finishPending.
            if ("com.example.lagupapinka.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.KEY");
                // A missing or empty key makes the whole broadcast a no-op.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.PATH");
                // autoplay the file once it is complete
                if (intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so the download is still
                            // reported.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Checking the pending set first means an updater result for a URI this service
                // never tracked leaves pendingCount untouched.
                if (isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, filePath);
                    finishPending();
                } else {
                    broadcastDownloaded(fromUri, filePath);
                }
                return;
            }

            // CANCELLED and ERROR only close the pending download; clients get no broadcast from
            // this receiver for them.
            if ("com.example.lagupapinka.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    finishPending();
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    finishPending();
                }
            }
        }
    }

    /**
     * Replies are keyed by FILENAME; the MERGE_AND_DELETE extra separates loads started by
     * mergeAndDeleteFile from ordinary loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // mergeCacheFile returns false for the current file or a name with no registered
                // map, and only a true result stamps the change time and broadcasts LOADED.
                if (intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.MERGE_AND_DELETE", false)) {
                    if (mergeCacheFile(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // If no map is registered under the name, switchCache creates one and calls
                    // loadFile, which returns at once because loadingFileName still holds this
                    // name; it is cleared only further down.
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                // A cancellation is reported only when it matches the load in flight.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                // A missing file during a merge load is recorded in preferences so
                // mergeAndDeleteFile skips that name next time; clients are not told.
                if (intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                // Errors during a merge load are silent and leave loadingFileName alone.
                if (intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Static and taking a Context so the loader receiver can call it with AudioCacheService.this;
     * a null or empty name is ignored, and apply() writes the "notfound_" flag to the private
     * preferences without blocking.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Only replies for savingFileName count; each outcome clears savingFileName so the same file
     * can be saved again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagupapinka.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    // forward event to clients
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lagupapinka.fulloffline.extra.FILENAME", fileName);
                    // Clients get AudioCache SAVED only for the save this service started, with
                    // the same file name.
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";
                    // if another file is waiting to load, proceed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // if another file is waiting to load, proceed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // if another file is waiting to load, proceed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra names the cache file that was current when the download
     * started; events for another file are still applied when the map in use holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is started while "a" is current, then the service switches to
            // "b"; an event naming "a" has currentFile false and changes the map only if b's map
            // contains the URI.
            boolean currentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // DOWNLOADING adds the URI to pendingUris, so the later DOWNLOADED, CANCELLED or
                // ERROR for it reaches removePending and finishPending.
                if (!currentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addPending(fromUri);
                broadcastDownloading(fromUri, filePath);
            }

            // Unlike the other actions, an unknown URI does not return early here, because the
            // second block must still forward the result for a non-current file.
            if ("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (currentFile || cacheMap.contains(fromUri)) {
                    String filePath = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    // autoplay the file once it is complete
                    if (intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // For the current file finishPending runs even if the URI was not in the set;
                    // removePending then does nothing and finishPending clamps the count at zero.
                    if (currentFile || isPendingDownload(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        finishPending();
                    } else {
                        broadcastDownloaded(fromUri, filePath);
                    }
                }

                // the download belongs to another cache file - let AudioCacheUpdater record it there
                if (!currentFile) {
                    String filePath = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH");
                    sendSetDownloaded(fileName, fromUri, filePath, intent);
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!currentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                // Missing byte extras default to 0; both values are cast to int for the
                // notification bar, e.g. 3,000,000 of 5,000,000 bytes shows 60 percent.
                long progressBytes = intent.getLongExtra("com.example.lagupapinka.fulloffline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.example.lagupapinka.fulloffline.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH");
                String displayName;
                // Only the last path segment is shown, e.g. "/music/song.mp3" gives "song.mp3".
                if (filePath != null) {
                    displayName = baseName(filePath);
                } else {
                    displayName = "";
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Same id as startForeground, so this replaces the foreground notification instead
                // of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            if ("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!currentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                // The map gets CANCELLED first; the pending download then closes as for
                // DOWNLOADED.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (currentFile || isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    finishPending();
                }
                return;
            }

            if ("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!currentFile && !cacheMap.contains(fromUri)) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                // A non-empty message goes out under ERROR with the text in the FILE extra, unlike
                // broadcastErrorMessage, which uses ERROR_MESSAGE; otherwise the generic error
                // with an empty FILE is sent.
                String errorMessage = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.lagupapinka.fulloffline.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (currentFile || isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    finishPending();
                }
            }
        }
    }

    /**
     * Needs a non-empty cache file name, URI and path, else nothing is sent; all extras of the
     * downloader's broadcast are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the updater,
     * and then the three keyed values are set under the updater's extra names.
     */
    private void sendSetDownloaded(String fileName, String fromUri, String filePath, Intent intent) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent(
            "com.example.lagupapinka.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED",
            null,
            getApplicationContext(),
            AudioCacheUpdater.class
        );
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.example.lagupapinka.fulloffline.extra.AUDIO_CACHE_FILENAME", fileName);
        updateIntent.putExtra("com.example.lagupapinka.fulloffline.extra.KEY", fromUri);
        updateIntent.putExtra("com.example.lagupapinka.fulloffline.extra.PATH", filePath);
        // startForegroundService is used so the updater can also be started while the app is in
        // the background on Android O and later.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * The "audio_cache" channel this builder names is created in onCreate on Android O and later;
     * the builder is ongoing and alerts only once, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the notification channel before any notification can be posted, makes sure a usable
     * map exists with the status listener attached, and registers each of the four receivers once,
     * guarded by its null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; this one has low importance, is hidden on the lock
        // screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is compared by identity and treated like a missing map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagupapinka.fulloffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagupapinka.fulloffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A save can't be in flight for a receiver that was just registered, so the name
                // starts empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagupapinka.fulloffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagupapinka.fulloffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late reply touches state during teardown; listeners
     * are detached last because maps kept in the static registry outlive this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just cleared above, so startSaving is not skipped as a duplicate;
        // this must run before cacheMap is nulled, since it saves that map under currentFileName.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action returns START_NOT_STICKY, so the system does not restart the service with these
     * intents if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.lagupapinka.fulloffline.AudioCache.action.START")) {
            // empty action just starts the service
            return START_NOT_STICKY;
        }

        if (action.equals("com.example.lagupapinka.fulloffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // saveFile ends up doing nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // start of the last completed save.
            if (!intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.example.lagupapinka.fulloffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Same fallback as for saving; loadFile ignores an empty name or one already loading.
            loadFile(fileName);
        } else if (action.equals("com.example.lagupapinka.fulloffline.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.example.lagupapinka.fulloffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.lagupapinka.fulloffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI");
            // The boolean result of the delete is dropped for intents.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Strictly greater: a change in the same millisecond as the last save start counts as saved,
     * e.g. 1000 > 1000 is false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName, so nothing happens while no file is current or when nothing
     * changed.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * At most one load per name is started at a time; loadingFileName is set before startService
     * so replies can be matched, and a queued copy of the same name is cleared so it is not loaded
     * again after a save.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return; // do nothing
        }
        if (fileName.equals(loadingFileName)) {
            return; // already loading this file.
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Switching away registers the old map under its old name and saves it, then switches with
     * mergeCurrent false so the old file's entries don't flow into the new one; with no current
     * name the switch merges. The same name changes nothing unless cacheMap is null.
     */
    public final void setCurrentFile(String currentFileName) {
        if (currentFileName.length() > 0) {
            if (cacheMap == null || !currentFileName.equals(this.currentFileName)) {
                if (cacheMap != null &&
                        this.currentFileName != null && this.currentFileName.length() > 0) {
                    AudioCacheService.registerCache(this.currentFileName, cacheMap);
                    saveFile(this.currentFileName); // save the current cache to the existing file
                    switchCache(currentFileName, false);
                } else {
                    switchCache(currentFileName, true);
                }
            }
        }
    }

    /**
     * With no registered map, a fresh one is created, registered and filled by loading the file;
     * with one, it is adopted and its listeners rewired, since onDestroy may have detached them.
     * When mergeCurrent is set, the registered map absorbs the entries of the map in use before
     * replacing it.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap newCache = AudioCacheService.getRegisteredCache(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.statusListener = broadcastListener;
            AudioCacheService.registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastListener;
            if (mergeCurrent && cacheMap != null && newCache != cacheMap) {
                // carry the entries of the current cache over into the registered one
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Empty string when no map exists.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * merge a cache into the current cache and then delete the audioCacheFile.
     */
    public final void mergeAndDeleteFile(String audioCacheFile) {
        // Names flagged not found and the current file are skipped; otherwise the loader is
        // started with MERGE_AND_DELETE, so its reply takes the merge branch in
        // AudioCacheLoaderReceiver.
        if (audioCacheFile.length() > 0) {
            // check if missing
            boolean filenameMissing = false;
            if (audioCacheFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    filenameMissing = prefs.getBoolean("notfound_" + audioCacheFile, false);
                }
            }
            if (!filenameMissing && !audioCacheFile.equals(currentFileName)) {
                // load and merge this file (if it exists)
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILENAME", audioCacheFile);
                intent.putExtra("com.example.lagupapinka.fulloffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The other file's registered map absorbs the current map and takes its place, registered
     * under currentFileName as well; the other file is then deleted from private storage, flagged
     * not found and removed from the registry, so it is not merged twice.
     */
    private boolean mergeCacheFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) {
            return false;
        }

        // merge items into current cache and unregister
        AudioCacheMap newCache = AudioCacheService.getRegisteredCache(fileName);
        // Returns false, and the loader receiver sends no LOADED, when nothing is registered under
        // the name.
        if (newCache == null) {
            return false;
        }
        if (newCache != null) {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastListener;
            if (newCache != cacheMap && cacheMap != null) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache; // switch to the newly-merged values
            // register it under the current file name
            AudioCacheService.registerCache(currentFileName, cacheMap);
        }

        // delete the file
        {
            // getFileStreamPath resolves the name inside the app's private files directory; the
            // delete result is not used.
            File file = getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(
                    new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    }
                ).execute(path);
            }
        }

        // The flag makes mergeAndDeleteFile skip this name from now on.
        markNotFound(this, fileName);

        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(fileName);
        }

        return true;
    }

    /**
     * Rejects an empty name or null cache, and a second save of the same name while one runs; a
     * save of a different name replaces savingFileName, after which replies for the first name are
     * ignored.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return; // do nothing
        }
        if (fileName.equals(savingFileName)) {
            return; // already saving this file.
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first means getRegisteredCache(fileName) returns this map while the save
        // runs.
        AudioCacheService.registerCache(fileName, cache);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Stamped here and copied into lastSaveTime only when SAVED arrives for this name.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Lookups delegate to the current map; false, empty string or CacheItem.empty() stand in when
     * cacheMap is null, as after onDestroy.
     */
    public final boolean isKnown(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getTempFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempFilePath(fromUri);
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Plain download: reuses a cached file if present and has no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Order of checks: an already pending URI returns true; a missing map or empty URI returns
     * false; a downloaded entry whose file still exists is marked READY, announced as
     * ALREADY_IN_CACHE and returns true; no connectivity returns false; only then does the
     * download start and return true.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // don't download the file if it's already in the cache
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            // If the file has gone, the entry falls through to a fresh download.
            String filePath = cacheMap.getFilePath(fromUri);
            // reuse the cached file only if it still exists
            File file = new File(filePath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyCached(fromUri, filePath);
                return true;
            }
        }

        // prevent downloading when there's no connectivity
        if (!ConnectivityUtil.isConnected()) {
            return false;
        }

        // show the foreground notification once the download is sure to start, so one
        // that never starts leaves none up
        {
            Notification notification = getNotificationBuilder()
            .setContentText("") // initial state
            .build();
            // Each call raises pendingCount by one, balanced by finishPending when the download
            // ends.
            showForegroundNotification(notification);
        }

        // QUEUED is set before the downloader starts, which is what lets cancelDownload act on it
        // right away.
        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // make sure the cache directory exists
        File directory = new File(cacheMap.getDirectory());
        directory.mkdirs();

        // assign a new file path for the download
        String tempFilePath = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, tempFilePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this extra on replies with currentFileName to tell
        // downloads for other cache files apart.
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.example.lagupapinka.fulloffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // Always false for the downloader; the overwrite parameter only affected the cache check
        // above.
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html"); // reject HTML responses
        intent.putStringArrayListExtra("com.example.lagupapinka.fulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Added after startService; from now on isPendingDownload makes a repeat call return true
        // without starting again.
        addPending(fromUri);

        return true;
    }

    /**
     * asks the downloader to cancel a queued or running download.
     */
    public final void cancelDownload(final String fromUri) {
        // Only entries in QUEUED or DOWNLOADING state are cancelled; the status itself changes to
        // CANCELLED only when the downloader's CANCELLED broadcast is handled.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        // only cancel files that are queued or downloading
        CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent(
            "com.example.lagupapinka.fulloffline.FileDownloader.action.CANCEL",
            null,
            getApplicationContext(),
            FileDownloader.class
        );
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Requires a map, a non-empty URI, connectivity and a downloaded entry, else returns false; an
     * empty stored path returns true with no change.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!ConnectivityUtil.isConnected()) {
            return false;
        }
        // only delete files that are downloaded
        if (!cacheMap.isDownloaded(fromUri)) {
            return false;
        }

        final String filePath = cacheMap.getFilePath(fromUri);
        if (filePath == null || filePath.length() <= 0) {
            return true; // successfully nothing deleted!
        }
        File file = new File(filePath);
        // With the file already gone the entry is reset at once, with no DELETED broadcast.
        if (!file.exists()) {
            // singular case where we don't need to invoke FileDeleteTask
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY); // reset status
            lastChangeTime = System.currentTimeMillis();
            return true;
        }

        // the map the entry is in, though the service switches file or is destroyed meanwhile
        final AudioCacheMap map = cacheMap;
        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
                if (success) {
                    // Runs after the task ends; it uses the captured map, not whatever cacheMap
                    // holds then, and stamps the change time so the next saveIfChanged stores the
                    // reset.
                    map.setDownloaded(fromUri, false);
                    map.setStatus(fromUri, CacheItem.CacheStatus.READY); // reset status
                    lastChangeTime = System.currentTimeMillis();
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };
        FileDeleteTask task = new FileDeleteTask(callback);
        task.execute(filePath);

        return true; // deletion successfully started
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true; // onRebind should be called instead of onBind
    }


    /*****************************************************************************************************
     * cross-service helpers
     *****************************************************************************************************/
    private void removePending(String fromUri) {
        // The set is dropped to null once empty, which isPendingDownload treats the same as an
        // empty set.
        if (pendingUris != null) {
            pendingUris.remove(fromUri);
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    /**
     * ArraySet is created lazily; adding a URI twice keeps one copy.
     */
    private void addPending(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * A null URI is never pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingUris != null && fromUri != null && pendingUris.contains(fromUri));
    }

    /**
     * displays a foreground notification with the given notification
     */
    private void showForegroundNotification(Notification notification) {
        // Calling startForeground again with the same id just updates the notification; the
        // counter tracks how many downloads still hold the foreground state.
        pendingCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads raise the count to 2; the first to finish leaves 1 and stays in the
     * foreground; the second brings it to 0, saves if changed and removes the notification. The
     * count is clamped at 0 for surplus calls.
     */
    private void finishPending() {
        pendingCount--;
        if (pendingCount <= 0) {
            pendingCount = 0;
            // save the cache if it changed
            saveIfChanged();
            // leave the foreground state
            stopForeground(true);
        }
    }

    /**
     * Static, so the registry is shared by every instance of the service; a null cache removes the
     * name, and an empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(fileName, cache);
            } else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getRegisteredCache(String fileName) {
        // Null for an empty name or before any registration.
        return (fileName != null && fileName.length() > 0 && cacheRegistry != null) ?
            cacheRegistry.get(fileName)
        :
            null
        ;
    }


    /*****************************************************************************************************
     * broadcasting
     *****************************************************************************************************/
    final void broadcastLoaded(String fileName) {
        // Every broadcast below uses the local manager and CATEGORY_DEFAULT, so it stays inside
        // the app process and matches filters that include that category.
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error not tied to a particular URI.
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message and URI travel in separate extras, unlike the downloader error path, which
        // puts the message in FILE.
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagupapinka.fulloffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagupapinka.fulloffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /*****************************************************************************************************
     * utility methods
     *****************************************************************************************************/
    static String baseName(String path) {
        // The backslash is tried only when no forward slash exists; e.g. "dir\song.mp3" gives
        // "song.mp3", "a/b.mp3" gives "b.mp3", and a name without separators is returned as is.
        if (path == null) {
            return "";
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = path.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        return path;
    }
}
