package com.velvevia.lagupapinka.fulloffline;

/**
 * The status of the playlist managers, stored by name in their SharedPreferences and sent by
 * name in their broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored and sent by name, so renaming a constant breaks statuses already stored or in flight.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
