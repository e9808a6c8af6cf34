package com.velvevia.lagupapinka.fulloffline;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year, as its file's metadata gives them.
 */
final class AudioTrackInfo {
    /**
     * Each field stays null when the file has no such tag.
     */
    String artist;
    String album;
    String year;

    /**
     * Reads the info of a local file or a URL; not on the UI thread. Throws when the file can't
     * be read.
     */
    static AudioTrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(path)) {
                // Network URLs take the headers overload; the empty map adds no request headers.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            AudioTrackInfo info = new AudioTrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            // In finally, so the retriever is released even when setDataSource throws.
            retriever.release();
        }
    }
}
