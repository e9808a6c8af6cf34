package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its shell (id, name and the other descriptive fields) and its tracks.
 * <p/>
 * A playlist is loaded from or saved to a file with {@link PlaylistFile}, or expanded from a
 * shell with {@link PlaylistBuilder}.
 */
public class Playlist {

    public String id;

    public String name;

    public String description;

    public String author;

    public String source;

    public String artwork;

    public String album;

    public String genre;

    // the tracks, in playing order
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. Each
     * PlaylistFile runs one load or one save.
     */
    public static class PlaylistFile {

        /**
         * The states of a load or save.
         */
        public enum TaskState {
            /**
             * Moves from PENDING to RUNNING, then to FINISHED, CANCELLED or ERROR. PlaylistBuilder
             * uses the same enum.
             */
            PENDING, RUNNING, FINISHED, CANCELLED, ERROR
        }

        // moves the state on only from the expected state, so a CANCELLED set from another thread
        // is never overwritten by a load
        private static final AtomicReferenceFieldUpdater<PlaylistFile, TaskState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, TaskState.class, "state");

        /**
         * Set to CANCELLED from another thread to stop a load. A save is not stopped: it runs to
         * the end and leaves FINISHED or ERROR.
         */
        public volatile TaskState state = TaskState.PENDING;

        /**
         * When the loaded file was saved (System.currentTimeMillis() at save time); 0 until a
         * load has read it.
         */
        public long timestamp;

        /**
         * Set by the saving constructor, or by load only when it reaches FINISHED; otherwise null.
         */
        private Playlist playlist;

        /**
         * A PlaylistFile for loading.
         */
        public PlaylistFile() {
        }

        /**
         * A PlaylistFile for saving a playlist.
         *
         * @param playlist the playlist to save
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Loads the playlist from a file in the app's private files. Does nothing unless the
         * state is PENDING; stops, leaving the state CANCELLED, when it sees CANCELLED while
         * reading the tracks.
         *
         * @param context  the Context whose private files hold the file
         * @param filename the filename to load
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // One load per PlaylistFile: a second call, or a call after a cancel, returns without
            // reading or throwing.
            if (!STATE.compareAndSet(this, TaskState.PENDING, TaskState.RUNNING)) {
                return;
            }
            try {
                // The whole file is read before parsing. A FileNotFoundException from read passes
                // through and sets ERROR.
                JSONObject json = new JSONObject(read(context, filename));
                Playlist loaded = new Playlist();
                // A missing key gives null. A null field was saved as an absent key, so it loads
                // back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.source = json.optString("source", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.album = json.optString("album", null);
                loaded.genre = json.optString("genre", null);
                // Throws when "tracks" is missing or not an array; this is reported as not a
                // playlist file.
                JSONArray items = json.getJSONArray("tracks");
                // Checked before each track. A cancel ends the loop early, but the timestamp below
                // is still read.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(item.optString("title", null),
                            item.optString("path", null), item.optString("description", null),
                            item.optString("type", null)));
                }
                // Read after the tracks; a missing or non-numeric timestamp fails the whole load.
                timestamp = json.getLong("timestamp");
                // Only from RUNNING: if a cancel came in during the read, the loaded playlist is
                // dropped.
                if (STATE.compareAndSet(this, TaskState.RUNNING, TaskState.FINISHED)) {
                    playlist = loaded;
                }
            } catch (JSONException e) {
                // Only from RUNNING, so a cancelled load that fails here stays CANCELLED but still
                // throws.
                STATE.compareAndSet(this, TaskState.RUNNING, TaskState.ERROR);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, TaskState.RUNNING, TaskState.ERROR);
                throw e;
            }
        }

        /**
         * Saves the playlist, with the time of saving, to a file in the app's private files.
         *
         * @param context  the Context whose private files hold the file
         * @param filename the filename to save as
         * @throws IOException when the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save ignores the current state and runs again on each call.
            state = TaskState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Written with the time of saving; load reads it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // Requires a playlist: a PlaylistFile made for loading has none until its load
                // finishes, and then this throws NullPointerException with the state left RUNNING.
                json.put("id", playlist.id);
                // put with a null value removes the key, so null fields are saved as absent.
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("source", playlist.source);
                json.put("artwork", playlist.artwork);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // The same holds per track: a null title, path, description or type is left
                    // out.
                    items.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", items);
                // MODE_PRIVATE replaces any existing file rather than appending to it.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = TaskState.FINISHED;
            } catch (JSONException e) {
                state = TaskState.ERROR;
                throw new IOException("Cannot write playlist file: " + filename, e);
            } catch (IOException e) {
                state = TaskState.ERROR;
                throw e;
            }
        }

        /**
         * Returns the playlist loaded (null unless the load finished), or the one given for saving.
         *
         * @param context the calling Context (not needed: the playlist is already read)
         * @return the playlist
         */
        public Playlist getPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean hasError() {
            return state == TaskState.ERROR;
        }

        /**
         * Reads a file in the app's private files as UTF-8 text.
         */
        static String read(Context context, String filename) throws IOException {
            // UTF-8 to match save; read in 4096-char blocks until end of file.
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            return text.toString();
        }
    }

    /**
     * Expands a shell playlist: builds a Playlist with the shell's fields and one track per file.
     * cancel() may be called from another thread; build() then gives null.
     */
    public static class PlaylistBuilder {

        // the shell fields copied into the built playlist
        public String description;

        public String author;

        public String source;

        public String artwork;

        public String album;

        public String genre;

        private final String id;

        private final String name;

        /**
         * Not guarded by the lock, so addTracks and build must not run at the same time.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        // guarded by this
        private PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file; a title, description or track type missing from a shorter
         * array is left empty. Stops adding once cancelled.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Only PENDING moves to RUNNING; a cancel made before this call is not undone.
            synchronized (this) {
                if (state == PlaylistFile.TaskState.PENDING) {
                    state = PlaylistFile.TaskState.RUNNING;
                }
            }
            // Checked per track, so a cancel from another thread takes effect between tracks;
            // tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The files set the count: with 3 files and 2 titles, the third track gets an
                // empty title. Extra titles are ignored. No array may be null.
                tracks.add(new AudioItem(valueAt(titles, i), files[i], valueAt(descriptions, i),
                        valueAt(trackTypes, i)));
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null once cancelled.
         *
         * @return the expanded playlist, or null
         */
        public Playlist build() {
            // The playlist is filled before the lock is taken; if a cancel lands first, it is
            // dropped.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.source = source;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            // Copied, so later addTracks calls don't change this playlist.
            playlist.tracks.addAll(tracks);
            synchronized (this) {
                if (state == PlaylistFile.TaskState.CANCELLED) {
                    return null;
                }
                // A cancel after this point doesn't take back the playlist returned.
                state = PlaylistFile.TaskState.FINISHED;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistFile.TaskState.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistFile.TaskState.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == PlaylistFile.TaskState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistFile.TaskState.RUNNING;
        }

        private static String valueAt(String[] values, int i) {
            // Missing entries become empty strings, whereas PlaylistFile.load gives null for
            // missing fields.
            return i < values.length ? values[i] : "";
        }
    }
}
