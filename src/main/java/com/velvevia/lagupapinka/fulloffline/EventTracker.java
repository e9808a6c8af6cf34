package com.velvevia.lagupapinka.fulloffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs each event.
 */
final class EventTracker {

    private EventTracker() {
    }

    static void track(String category, String action, String label) {
        // Logged at info level under the tag "EventTracker".
        Log.i("EventTracker", category + " / " + action + " / " + label);
    }
}
