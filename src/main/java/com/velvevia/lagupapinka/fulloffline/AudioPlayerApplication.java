package com.velvevia.lagupapinka.fulloffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that are called without one
 * (ConnectivityUtil, MarketLauncher, AudioCacheMap).
 */
public class AudioPlayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until onCreate runs, so getContext() before then gives null.
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
