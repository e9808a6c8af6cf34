/*
 * Stand-in for the Android support library's LocalBroadcastManager, which Maven Central does not
 * serve in the version this app needs. Only the members the app calls: broadcasts stay inside the
 * process and are delivered on the main looper to each receiver whose IntentFilter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // one manager per application (a new one only where a test makes a new application)
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /**
     * Returns true when at least one registered receiver matches the intent.
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = receivers.get(i);
                matched = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a receiver unregistered after the broadcast was sent no longer gets it
                        synchronized (LocalBroadcastManager.this) {
                            if (!receivers.contains(receiver)) return;
                        }
                        receiver.onReceive(appContext, intent);
                    }
                });
            }
        }
        return matched;
    }
}
