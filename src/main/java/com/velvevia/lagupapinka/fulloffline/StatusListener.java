package com.velvevia.lagupapinka.fulloffline;

/**
 * Told each time the status of a cached item changes.
 */
interface StatusListener {
    /**
     * Called with the item's URI and the status it has just moved to.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
