package com.velvevia.lagupapinka.fulloffline;

/**
 * The cache's record of one URI: its status, download progress, whether it is downloaded, and
 * the file it is downloaded to.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new or unknown item starts READY, with progress 0, not downloaded.
     */
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean downloaded;
    /**
     * Starts as an empty string, not null.
     */
    public String filePath = "";

    /**
     * An item for a URI the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
