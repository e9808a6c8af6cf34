package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI. Every access is synchronized, so the loader's and saver's threads
 * can read and fill a map that the service uses on the main thread.
 */
public class AudioCacheMap {

    /**
     * Told the result of a delete of a file that the map triggers itself while merging.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Capacity 0 and no delete listener. This is one shared instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen on another without the lock. Each use reads
     * it once into a local.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        items = new LinkedHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so lookups never add entries, and changes to it never
        // reach the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The item for the URI, added when the map has none. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // Keeps the item's current progress. An unknown URI gets an entry.
        setProgressAndStatus(fromUri, getItem(fromUri).progress, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * Sets both; a status that changes is reported to statusListener.
     */
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(fromUri);
            changed = item.status != status;
            item.progress = progress;
            item.status = status;
        }
        // The listener runs outside the lock, so it can call back into this map or block without
        // holding other threads out.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    public synchronized void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    /**
     * Where DownloadScheduler writes the file while it downloads.
     */
    public String getTempFilePath(String fromUri) {
        // For example, a file path "/music/song.mp3" gives "/music/song.mp3.tmp".
        return getFilePath(fromUri) + ".tmp";
    }

    /**
     * The app's Music folder in its external files dir, or its files dir when there is none.
     */
    public String getDirectory() {
        Context context = AudioPlayerApplication.getContext();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when shared storage is unavailable.
        return (directory != null ? directory : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URI's file name.
     */
    public String createFilePath(String fromUri) {
        // No content disposition or MIME type is given, so the name comes from the URI alone. For
        // example, a URI ending in /track.mp3 gives "track.mp3".
        return new File(getDirectory(), URLUtil.guessFileName(fromUri, null, null)).getAbsolutePath();
    }

    /**
     * Takes over the entries of other that this map lacks. Where both hold a URI, the downloaded
     * entry wins; when both are downloaded to different files, the other file is deleted and the
     * result reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Other's items are copied under other's lock, which is released before this map's
            // lock is taken. Neither lock is ever held together with the other, so two maps
            // merging each other cannot deadlock. The item objects themselves are shared, not
            // copied.
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final String fromUri = entry.getKey();
            CacheItem otherItem = entry.getValue();
            synchronized (this) {
                CacheItem item = items.get(fromUri);
                // A URI this map lacks is taken over. So is one where only the other item is
                // downloaded.
                if (item == null || (!item.downloaded && otherItem.downloaded)) {
                    items.put(fromUri, otherItem);
                    continue;
                }
                // Only when both are downloaded to different paths is the other file deleted. This
                // map's entry is kept.
                if (!item.downloaded || !otherItem.downloaded || item.filePath.equals(otherItem.filePath)) {
                    continue;
                }
            }
            // The delete runs outside the lock. The listener is read when the delete completes,
            // not when it starts.
            final String otherPath = otherItem.filePath;
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(fromUri, otherPath, success);
                    }
                }
            }).execute(otherPath);
        }
    }

    /**
     * The items as JSON, each URI naming its status, progress, downloaded flag and file path.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Status is stored by enum name, so renaming a CacheStatus constant makes readJson
            // throw on older files.
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("downloaded", item.downloaded)
                    .put("filePath", item.filePath));
        }
        return json;
    }

    /**
     * Puts the items of JSON written by toJson into this map.
     */
    synchronized void readJson(JSONObject json) throws JSONException {
        // Entries for URIs in the JSON replace existing ones. Entries for URIs absent from the
        // JSON stay.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String fromUri = uris.next();
            JSONObject itemJson = json.getJSONObject(fromUri);
            CacheItem item = new CacheItem();
            // An unknown name throws IllegalArgumentException, which the loader and updater catch.
            item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
            item.progress = itemJson.getInt("progress");
            item.downloaded = itemJson.getBoolean("downloaded");
            item.filePath = itemJson.getString("filePath");
            items.put(fromUri, item);
        }
    }
}
