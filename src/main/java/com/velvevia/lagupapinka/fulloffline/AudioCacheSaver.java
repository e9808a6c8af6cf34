package com.velvevia.lagupapinka.fulloffline;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.app.IntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file (the app's private file of
 * that name) and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.lagupapinka.fulloffline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any work. A service started with startForegroundService that
        // does not call startForeground soon enough is stopped by the system.
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // With no registered map, nothing is written and the answer is ERROR.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Writes map to the named cache file.
     */
    static void write(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        // The JSON is encoded before the file is opened. Opening it with MODE_PRIVATE truncates
        // it, so a JSONException here leaves the old file intact.
        byte[] json = map.toJson().toString().getBytes("UTF-8");
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json);
        }
    }

    /**
     * A service started with startForegroundService calls this at once, with a notification on
     * the "audio_cache" channel.
     */
    static void showForegroundNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
        // AudioCacheSaver and AudioCacheUpdater both pass this id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
