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
 * PlaylistManager handles the loading, expanding and saving of Playlist objects.
 * It executes in a background thread via its IntentService base class,
 * thus not blocking the UI.
 *
 * A Playlist object is created either by loading a playlist definition
 * from a file (via Playlist.PlaylistFile), or via expanding a shell Playlist object
 * from resource arrays of files, titles, descriptions and track types
 * (via Playlist.PlaylistBuilder). In the second case, the newly created Playlist
 * object can be optionally saved to persistent storage for future loading.
 *
 * The status of the service is stored in the shared preferences and can be
 * queried via isExpanding() etc; results are reported via local broadcasts.
 *
 * A CANCEL Intent sets the cancellation flag, cancels the loading or expanding
 * in progress and stops the service.
 */
public class Audioplayer_1586649263_b5febc1bf0_PlaylistManager extends IntentService {

	// The currently active playlist
	private static Playlist currentPlaylist = null;

	// Object used for loading a Playlist from a file or saving it to a file
	private volatile Playlist.PlaylistFile loader = null;

	// Object used for expanding a Playlist given the resource arrays
	private volatile Playlist.PlaylistBuilder expander = null;

	// Cancellation flag which is set when a cancellation intent is received
	private volatile boolean cancelled = false;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Provides operations with local broadcasts
	private LocalBroadcastManager broadcastManager;

	// Constructors
	public Audioplayer_1586649263_b5febc1bf0_PlaylistManager() {
		super("Audioplayer_1586649263_b5febc1bf0_PlaylistManager");
	}

	// Intent creator methods
	static Intent loadIntent(Context context, String filename) {
		Intent i = new Intent("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1586649263_b5febc1bf0_PlaylistManager.class);
		i.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means no age limit in loadPlaylist, so playlists loaded through this
		// helper are never rejected as stale; this overrides the one-day default that
		// onHandleIntent uses when the extra is absent.
		i.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Attempts to load a playlist from local file.
	 * <p>
	 * <strong> This method must NOT be executed on the UI thread. </strong>
	 *
	 * @param playlistFile - the filename of the playlist to be loaded
	 * @param maxAge - the maximum age in ms; any playlist files older than this will be treated as obsolete.
	 * If this is 0 or less, there is no age restriction.
	 * @return The loaded Playlist object, or null if loading fails.
	 */
	private Playlist loadPlaylist(final String playlistFile, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if(loader == null)
			return null;

		try {
			// The time is captured before loading, so the age check is measured from when loading
			// started, not from when it finished.
			final long currentTime = System.currentTimeMillis();
			loader.load(this, playlistFile);
			if (!loader.isCancelled() && !loader.hasError()) {
				// Check that the file is not too old to be accepted
				long age = currentTime - loader.timestamp;
				// A negative age means the file timestamp is later than the current clock, and it
				// is treated as stale rather than fresh. For example, with maxAge 86400000 (24 h),
				// an age of 3600000 (1 h) is accepted.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
		}

		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}

		catch (IOException e) {
			e.printStackTrace();
			// A missing file is reported separately as NOT_FOUND by the catch above; only the
			// other I/O failures end up here.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, final String playlistFile) {
		// An empty or null filename fails the same way as a null playlist: ERROR_SAVING status
		// plus an error broadcast, with no attempt to write.
		if(playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Create a new PlaylistFile object holding the playlist to be saved
		loader = new Playlist.PlaylistFile(playlist);
		if(loader == null)
			return;

		try {
			loader.save(this, playlistFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFile);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}

	// Updates the current status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is mirrored into shared preferences so that the static query methods can read
		// it from other components without a reference to this service.
		writeStatus("STATUS", status);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws if the stored string is not a PlaylistStatus constant name, so
		// writeStatus must only ever store enum names.
		return (prefs != null && prefs.contains("STATUS")) ?
				PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
				defaultStatus;
	}

	// Common prefix of the service's actions and broadcasts
	public static String getPrefix() {
		return "com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.";
	}

    // Stores app status in a central location where it can be retrieved
    // by components that need to know it
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status read immediately afterwards from
                // another component already sees the new value.
                editor.commit();
            }
        }
    }

	// Sends a local broadcast to all registered receivers to notify them that
	// the playlist has been saved
	private void broadcastSaved(String playlistFile) {
		final Intent intent = new Intent();
		intent.setAction("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME", playlistFile);
		broadcastManager.sendBroadcast(intent);
	}

	// Sends a local broadcast to all registered receivers to notify them that
	// an error occurred, together with the current status
	private void broadcastError(String playlistFile, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is when called, so callers set the error status first
		// and broadcast afterwards.
		intent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.STATUS", status.name());
		if(playlistFile != null)
			intent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME", playlistFile);
		if(playlistId != null)
			intent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// Lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a LocalBroadcastManager object for sending broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any Playlist loading or expanding already in progress
		// unless we're saving a Playlist
		if(!(status == PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME");
				// The default of one day (86400000 ms) applies only when the intent has no max-age
				// extra; intents from loadIntent always carry 0.
				long maxAge = intent.getLongExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Attempt to load the Playlist
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancellation takes priority over the load result, so a playlist loaded just
				// before CANCEL arrived is discarded and reported as cancelled.
				if(cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					// Notify all listeners that the Playlist has been loaded
					if(playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load; on failure
						// or cancellation the previous playlist stays current.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// Notify all listeners that the Playlist has NOT been loaded
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if ("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audioplayer_1586649263_b5febc1bf0_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				Playlist loaded = null;
				if(playlist != null) {
					playlistId = playlist.id;

					// Attempt to expand the Playlist
					final int filesResId = intent.getIntExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist == null)
						loaded = null;
					else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander == null)
								loaded = null;
							else {
								// Copy the arrays from Resources into temporary String[]'s
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Transfer the non-content data from the shell Playlist
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								loaded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check whether the PlaylistBuilder was cancelled while running
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (loaded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the shell Playlist that has been expanded to the AudioService
						AudioService.onPlaylistExpanded(playlist);

						// Notify all listeners that the Playlist has been expanded
						if(loaded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loaded);
							expandedIntent.putExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs only after the EXPANDED broadcast has gone out, so listeners
						// can use the expanded playlist before it is written to disk.
						if (saveAfterExpanding)
							savePlaylist(loaded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check for a CANCEL Intent
		if(intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while onHandleIntent is still busy with earlier work; the queued CANCEL
			// itself does nothing in onHandleIntent.
			if ("com.velvevia.lagupapinka.fulloffline.Audioplayer_1586649263_b5febc1bf0.PlaylistManager.action.CANCEL".equals(action)) {
				// Set the cancellation flag and stop self to cancel this service
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf triggers onDestroy, which cancels the loader or expander again, except
				// during a save.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
