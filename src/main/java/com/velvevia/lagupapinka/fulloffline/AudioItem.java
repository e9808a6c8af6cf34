package com.velvevia.lagupapinka.fulloffline;

/**
 * One track of a playlist: its title, the file or URL it plays from, a description and its type.
 */
public class AudioItem {

    public final String title;

    /**
     * The activity also uses this as the key of the track's cache entry.
     */
    public final String path;

    public final String description;

    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
