package com.velvevia.lagupapinka.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (the app's private file of that name) into the map registered under its
 * name, registering a new map when there is none. Answers LOADED, FILE_NOT_FOUND or ERROR with
 * the FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.lagupapinka.fulloffline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // A new map is registered before it is read, so a failed read still leaves it
            // registered, empty or holding the items read before the failure.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                AudioCacheService.registerCache(fileName, map);
            }
            read(this, fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", fileName);
        // The flag is echoed back unchanged and defaults to false. The loader never merges or
        // deletes anything itself.
        answer.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Puts the items of the named cache file into map.
     */
    static void read(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        // A FileNotFoundException passes through to the caller, which treats it as a cache file
        // that does not exist yet.
        map.readJson(new JSONObject(Playlist.PlaylistFile.read(context, fileName)));
    }
}
