package com.velvevia.lagupapinka.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService used for loading, saving, cancelling saving/loading and expanding
 * playlists.
 * <p/>
 * NB: Currently there is only one playlist at a time (the current one) and expanding
 * a playlist replaces it without preserving or saving the old version.
 */
public class PlaylistManager extends IntentService {

    /**
     * Action for loading a playlist on Intents.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Action for saving a playlist on Intents.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Action for expanding a playlist on Intents.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Action for cancelling the current operation (load, save or expand) on Intents.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Broadcast after playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast after playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast after playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast after playlist has NOT been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast after PlaylistManager is in an error state.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from getPrefix(), so they must be read and written only
     * through these constants.
     */
    static final String EXTRA_STATUS = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILES_RES_ID = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagupapinka.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Also used as the worker thread name passed to the IntentService constructor.
     */
    private static final String TAG = "Audioplayer_1586649261_800758f1f6_PlaylistManager";

    // the current playlist, shared by all instances
    private static Playlist currentPlaylist;

    // the current playlist loader
    private volatile Playlist.PlaylistFile loader;

    // the current playlist expander
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * In-memory copy of the status; getStatus reads the SharedPreferences copy instead, so other
     * callers see it only after setStatus stores it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the loading, saving and expanding playlists can be cancelled
    private volatile boolean cancelled;

    // used to broadcast status changes within the app
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static and unsynchronized: written on the worker thread and read from any thread, with
        // no lock around either.
        return currentPlaylist;
    }

    /**
     * Returns true when the current playlist is being expanded.
     *
     * @param context the calling Context
     * @return  true when the current playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so a status left as EXPANDING by a killed process stays
        // EXPANDING until the next setStatus.
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true when the current playlist is being loaded or expanded.
     *
     * @param context the calling Context
     * @return true when the current playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true when the current playlist is being saved or expanded.
     *
     * @param context the calling Context
     * @return true when the current playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current status of PlaylistManager.
     *
     * @param context the calling Context
     * @return the current status of PlaylistManager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Preferences file name is the prefix without its trailing dot; saveStatus must derive the
        // same name or the two will disagree.
        SharedPreferences prefs = context.getSharedPreferences(PlaylistManager
                .getPrefix().substring(0, PlaylistManager.getPrefix().length() - 1),
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // PlaylistStatus name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the prefix that should be used when broadcasting Actions.
     *
     * @return the prefix that should be used when broadcasting Actions
     */
    public static String getPrefix() {
        // Every action and broadcast constant is built from this, so changing it changes the
        // strings that receivers must match.
        return "com.example.lagupapinka.fulloffline.Audioplayer_1586649261_800758f1f6.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns an Intent for loading a playlist.
     *
     * @param context  the Context for the Intent
     * @param filename the playlist filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null,
                context, PlaylistManager.class);

        // specify the filename to load the playlist from
        intent.putExtra(EXTRA_FILENAME, filename);

        // specify the maximum age (in milliseconds) of the playlist being loaded
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Used by onHandleIntent to load a playlist from a file.
     *
     * @param filename  the filename to load
     * @param maxAgeMillis max age for a playlist to be considered fresh
     */
    @SuppressWarnings("WeakerAccess")
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Time is taken before loading, so ageMillis does not include the time spent
                // reading the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasError())) {
                    long ageMillis = now - loader.timestamp;
                    // Only applies when maxAgeMillis > 0. A timestamp in the future (negative age)
                    // also counts as stale. Example: max 86400000, saved 90000000 ms ago gives
                    // STALE.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        // A stale playlist returns null, so the caller broadcasts NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist with
                        // setCurrentPlaylist, so AudioService is told first.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Used by onHandleIntent to save a playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save it as
     */
    @SuppressWarnings("WeakerAccess")
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename fails at once, without creating a file writer.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field so onStartCommand cancellation can reach a save too; onDestroy
        // deliberately leaves it alone while SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the playlist status in memory and in the SharedPreferences.
     *
     * @param status the current status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted with commit(), a synchronous write, so getStatus on another thread sees the
        // value once this returns.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast information about the saved playlist.
     *
     * @param filename the filename to save it as
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the playlist status in the SharedPreferences.
     *
     * @param key   the SharedPreferences key
     * @param value the value to store in the SharedPreferences
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast information about an error.
     *
     * @param filename   the filename to load from
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the in-memory status, so setStatus must be called before each broadcastError to
        // report the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish when the service is destroyed; loads are marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            // stop the loading operation unless we're saving

            if (loader != null) {
                if (loader.isRunning() ||
                        loader.isPending()) {
                    loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles cancel requests as soon as they arrive, before the queued intents.
     *
     * @param intent the launching intent
     * @param flags  the start flags
     * @param startId an id
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // set a flag indicating cancellation has been requested
                cancelled = true;

                if (loader != null) {
                    // ask the loader to cancel
                    loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
                }

                if (expander != null) {
                    // ask PlaylistBuilder to cancel expansion
                    expander.cancel();
                }

                // Ends the service after the current onHandleIntent returns; intents still in the
                // queue are then not processed.
                stopSelf();
            }
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent the launching Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before validation so the LOADING state is visible even if the filename check
                // then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins even if a playlist was loaded; that playlist is then discarded
                // and not made current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // broadcast that a playlist has been loaded
                    Intent i = new Intent();
                    i.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // stuff the playlist reference
                    PlaylistManager.setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                // broadcast that the playlist could not be loaded
                Intent i = new Intent();
                i.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND, ERROR_LOADING or a status left by the loader,
                // telling receivers why nothing loaded.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);

            } else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured before expansion so error broadcasts carry the original playlist id.
                String playlistId = currentPlaylist.id;
                // A missing resource id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, ending the handler with an exception.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    // now we have the playlist and the info we need to do the expansion
                    Resources resources = getResources();
                    if (resources != null) {
                        // expand synchronously on this worker thread
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.name);

                        if (expander != null) {
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.description =
                                    currentPlaylist.description;
                            expander.author =
                                    currentPlaylist.author;
                            expander.source =
                                    currentPlaylist.source;
                            expander.artwork =
                                    currentPlaylist.artwork;
                            // Built on this worker thread; onStartCommand's expander.cancel() from
                            // the main thread is the only way to interrupt it.
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the playlist from before expansion, not the expanded one, and runs
                    // before setCurrentPlaylist replaces it.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    // broadcast that a playlist has been expanded
                    Intent i = new Intent();
                    i.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // stuff the playlist reference
                    PlaylistManager.setCurrentPlaylist(playlist);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);

                    if (saveAfterExpanding) {
                        // now that we have a playlist instance in memory, save it
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING; this earlier set makes
                // isSavingOrExpanding true as early as possible.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is already handled in onStartCommand
            }
        }
    }
}
