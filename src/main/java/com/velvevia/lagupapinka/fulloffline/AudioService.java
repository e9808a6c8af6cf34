package com.velvevia.lagupapinka.fulloffline;

/**
 * Stands for the player's service, which is not part of this code: nothing here plays audio.
 * It only keeps the playlist the player uses, as the playlist managers hand it over.
 */
final class AudioService {

    // the playlist the player uses
    private static Playlist playlist;

    private AudioService() {
    }

    /**
     * Keeps a loaded playlist as the one the player uses.
     *
     * @param loaded the playlist that has been loaded
     */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        // Replaces whatever playlist was kept; passing null clears it.
        playlist = loaded;
    }

    /**
     * Lets go of the shell playlist that has been expanded, if it is the one kept.
     *
     * @param shell the shell playlist that has been expanded
     */
    static synchronized void onPlaylistExpanded(Playlist shell) {
        // Compared by identity, so only the exact shell object handed over is let go; an equal
        // copy is kept.
        if (playlist == shell) {
            playlist = null;
        }
    }
}
