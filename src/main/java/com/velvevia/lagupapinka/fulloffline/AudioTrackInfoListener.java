package com.velvevia.lagupapinka.fulloffline;

/**
 * Handed a track's info on the UI thread; null when the track has none.
 */
interface AudioTrackInfoListener {
    /**
     * Implementations must accept a null info.
     */
    void onTrackInfo(AudioTrackInfo info);
}
