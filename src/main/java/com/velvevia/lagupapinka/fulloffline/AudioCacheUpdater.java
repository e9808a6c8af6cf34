package com.velvevia.lagupapinka.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the current one (SET_DOWNLOADED):
 * KEY is marked downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its registered map
 * when it has one. Answers SAVED with all the request's extras (KEY, PATH, AUTOPLAY...) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.lagupapinka.fulloffline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        // Any other action answers ERROR without touching a file.
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
                if (map == null) {
                    // This map is not registered. Without a registered map, the change reaches
                    // only the file.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    try {
                        AudioCacheLoader.read(this, fileName, map);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                map.setDownloaded(fromUri, true);
                map.setFilePath(fromUri, intent.getStringExtra(PREFIX + "extra.PATH"));
                // Only a registered map can have a statusListener to report this change to. A
                // freshly read map has none.
                map.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                // Rewrites the whole map, registered or not, so the file holds the change even
                // when no saver runs.
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get back KEY, PATH and any other extras
        // they sent.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
