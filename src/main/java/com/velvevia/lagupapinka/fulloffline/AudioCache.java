/*
 * Declares the cache operations, each keyed by a track's source URI, that clients call on the
 * bound service: choosing the current cache file, reading an item's state and paths, and starting,
 * cancelling or deleting its download.
 */
package com.velvevia.lagupapinka.fulloffline;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService's clients make through its binder.
 */
public interface AudioCache {
    /**
     * The player screen passes its playlist's id here, both when the playlist arrives and when the
     * service connects, whichever happens later.
     */
    void setCurrentFile(String currentFileName);

    void mergeAndDeleteFile(String audioCacheFile);

    String getCacheDirectory();

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemFlag(String fromUri, boolean flag);

    boolean isKnown(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getTempFilePath(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
