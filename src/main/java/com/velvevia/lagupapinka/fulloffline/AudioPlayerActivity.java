/*
 * Runs the player screen by bringing three asynchronous sources onto the UI thread: broadcasts
 * from PlaylistManager that deliver the current playlist or start expanding a bundled shell
 * playlist, the bound AudioCacheService that reports each track's cache state and takes download
 * and delete requests, and a background read of track info. The playlist and the cache connection
 * can arrive in either order, so whichever comes second hands the playlist id to the cache.
 * Selecting a track updates its title, status line and artwork. The track-info read races a
 * timeout, and whichever finishes first cancels the other before dialogs 3 and 2 are shown or
 * removed.
 */
package com.velvevia.lagupapinka.fulloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player screen: the playlist's tracks in a grid, the selected track's title, artwork and
 * cache status, and a menu to download or delete the track, show its info or open the store page.
 */
public class AudioPlayerActivity extends Activity {
    /** The playlist file that PlaylistManager loads, and saves after expanding the shell. */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Ten seconds; if the read hasn't answered by then, InfoTimeout shows dialog 2 with every
     * metadata field empty.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    /**
     * The cache broadcasts that CacheReceiver listens for are this prefix plus a status name, such
     * as DOWNLOADED.
     */
    private static final String CACHE_PREFIX = "com.example.lagupapinka.fulloffline.AudioCache.broadcast.";

    // an artwork source that failed to load is not asked for again
    String failedImageSource;

    // the fields the track info dialog (2) shows, and its text
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    String infoText;
    /**
     * onCreateDialog builds dialog 2 only while this is true; both info paths set it just before
     * calling showDialog(2).
     */
    boolean trackInfoLoaded;

    /**
     * Created with the activity on the UI thread, so the posted timeout runs there too and can
     * touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheReceiver cacheReceiver = new CacheReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    private ImageLoader imageLoader;
    private ImageView artworkView;
    private TextView titleView;
    private TextView statusView;
    /**
     * Stays null until PlaylistReceiver shows a playlist; until then the adapter reports zero
     * tracks.
     */
    private Playlist playlist;
    private AudioItem selected;
    /**
     * Null before the service connects and after it disconnects, so every use checks it first.
     */
    private AudioCache cache;
    /**
     * At most one lookup is pending, because showTrackInfo cancels the previous task and timeout
     * before it sets these.
     */
    private TrackInfoTask trackInfoTask;
    private Runnable trackInfoTimeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        artworkView = findViewById(R.id.artwork);
        titleView = findViewById(R.id.track_title);
        statusView = findViewById(R.id.cache_status);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        imageLoader = new ImageLoader(this);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both receivers are registered before the playlist load is started below, so the load's
        // answer cannot be sent before anything is listening.
        broadcastManager.registerReceiver(playlistReceiver, filter(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        broadcastManager.registerReceiver(cacheReceiver, filter(CACHE_PREFIX + "DOWNLOADING",
                CACHE_PREFIX + "DOWNLOADED", CACHE_PREFIX + "ALREADY_IN_CACHE", CACHE_PREFIX + "DELETED",
                CACHE_PREFIX + "ERROR", CACHE_PREFIX + "LOADED"));
        // Binding completes later in CacheConnection, so cache may still be null when the first
        // playlist broadcast arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Cancelling first keeps the task's onPostExecute and the pending timeout from showing
        // dialogs for a destroyed activity.
        cancelTrackInfo();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * With no playlist file, the shell playlist from the string resources becomes current and is
     * expanded from the bundled arrays, then saved.
     */
    private void expandShellPlaylist() {
        // The shell has no tracks yet; after the expand service finishes, its EXPANDED broadcast
        // reaches PlaylistReceiver, which shows whatever getCurrentPlaylist returns.
        Playlist shell = new Playlist();
        shell.id = getString(R.string.playlist_id);
        shell.name = getString(R.string.playlist_name);
        shell.artwork = getString(R.string.playlist_artwork);
        PlaylistManager.setCurrentPlaylist(shell);
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        adapter.notifyDataSetChanged();
        if (cache != null) {
            // If the service hasn't connected yet, onServiceConnected makes this call instead.
            cache.setCurrentFile(playlist.id);
        }
        // With an empty playlist nothing is selected, so the title, status and artwork keep their
        // earlier content.
        if (!playlist.tracks.isEmpty()) {
            select(playlist.tracks.get(0));
        }
    }

    private void select(AudioItem item) {
        selected = item;
        titleView.setText(item.title);
        showCacheStatus();
        // The placeholder appears at once and stays there unless a load succeeds while this item
        // is still selected.
        artworkView.setImageResource(R.drawable.artwork_placeholder);
        // Every track uses the playlist's single artwork source, so after one unreadable result,
        // later selections keep the placeholder instead of retrying the same source.
        if (playlist.artwork != null && !playlist.artwork.equals(failedImageSource)) {
            imageLoader.load(playlist.artwork, new ArtworkListener(item));
        }
    }

    /**
     * Shows the selected track's cache status on the status line.
     */
    private void showCacheStatus() {
        // Cache broadcasts can arrive before any track is selected or before binding, and nothing
        // is shown then.
        if (selected == null || cache == null) {
            return;
        }
        CacheItem item = cache.getCacheItem(selected.path);
        // The downloaded flag takes precedence over status: an item that is downloaded but has
        // status ERROR still shows as downloaded.
        if (item.downloaded) {
            statusView.setText(R.string.status_downloaded);
        } else if (item.status == CacheItem.CacheStatus.QUEUED || item.status == CacheItem.CacheStatus.DOWNLOADING) {
            statusView.setText(R.string.status_downloading);
        } else if (item.status == CacheItem.CacheStatus.ERROR) {
            statusView.setText(R.string.status_error);
        } else {
            statusView.setText(R.string.status_not_downloaded);
        }
    }

    /**
     * Shows the artwork only if its item is still the selected one.
     */
    private void showArtwork(AudioItem item, LoadedImage image) {
        // The comparison is by reference, so artwork that finishes loading after the user has
        // picked another track is dropped.
        if (item == selected) {
            artworkView.setImageBitmap(image.bitmap);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Rating works even with nothing selected; every other item needs a selection, and
        // download and delete also need a bound cache, or they fall through to super.
        if (id == R.id.rate_app) {
            new GooglePlayLinkAction().runIntent(this);
        } else if (selected == null) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.track_info) {
            showTrackInfo(selected);
        } else if (cache != null && id == R.id.download) {
            cache.download(selected.path);
        } else if (cache != null && id == R.id.delete) {
            cache.deleteCachedFile(selected.path);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the progress dialog (3) while the track's info is read off the UI thread; the info
     * dialog (2) follows, with empty fields when the info can't be read in time.
     */
    private void showTrackInfo(AudioItem item) {
        // Clears any earlier task and timeout, so a stale result or a stale timeout cannot open a
        // second dialog for another track.
        cancelTrackInfo();
        trackInfoLoaded = false;
        showDialog(3);
        trackInfoTimeout = new InfoTimeout(item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // A downloaded track is read from its local file, and any other track from its own path.
        String path = cache != null && cache.isDownloaded(item.path) ? cache.getFilePath(item.path) : item.path;
        trackInfoTask = new TrackInfoTask(item);
        trackInfoTask.execute(path);
    }

    /**
     * Ends the pending track info lookup and its timeout.
     */
    private void cancelTrackInfo() {
        if (trackInfoTask != null) {
            // cancel(false) does not interrupt the read, but a cancelled AsyncTask never runs
            // onPostExecute; clearing the field makes later calls skip it.
            trackInfoTask.cancel(false);
            trackInfoTask = null;
        }
        handler.removeCallbacks(trackInfoTimeout);
    }

    /**
     * Composes the info dialog's text from the info fields.
     */
    private void composeInfoText() {
        // The resource's format arguments come in this order: title, artist, album, year, comment,
        // path.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoYear, infoComment,
                infoPath);
    }

    /**
     * Drops an earlier info dialog, so dialog 2 is built anew.
     */
    private void removeInfoDialog() {
        // Managed dialogs are cached after their first creation; without removal, showDialog(2)
        // would reuse the dialog built with the previous track's text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // When trackInfoLoaded is false the request for id 2 falls through to super, the same as
        // any unknown id.
        if (id == 2 && trackInfoLoaded) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Holds the item that was selected when the load started, so showArtwork can tell whether the
     * result is still wanted.
     */
    private final class ArtworkListener implements ImageLoader.Listener {
        private final AudioItem item;

        ArtworkListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedImage image) {
            showArtwork(item, image);
        }

        @Override
        public final void onError(String source, int code) {
            // For unreadable sources and non-images only, the failing source is recorded on the
            // activity; other codes change nothing.
            if (code == ImageLoader.ERROR_NOT_AN_IMAGE || code == ImageLoader.ERROR_UNREADABLE) {
                failedImageSource = source;
            }
        }
    }

    private final class InfoDialogListener implements AudioTrackInfoListener {
        private final AudioItem item;

        InfoDialogListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(AudioTrackInfo info) {
            // Dismisses the progress dialog and removes the pending timeout; for example, a read
            // that answers after 4 seconds stops the 10-second timeout from opening a second,
            // empty info dialog.
            removeDialog(3);
            cancelTrackInfo();
            infoTitle = item.title;
            // A read that returns null without throwing still produces the dialog, with blank
            // artist, album and year.
            if (info != null) {
                infoArtist = info.artist;
                infoAlbum = info.album;
                infoYear = info.year;
            } else {
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
            }
            // The comment field is always empty on this path.
            infoComment = "";
            infoPath = item.path;
            composeInfoText();
            trackInfoLoaded = true;
            removeInfoDialog();
            showDialog(2);
        }
    }

    private final class InfoTimeout implements Runnable {
        private final AudioItem item;

        InfoTimeout(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Fallback with no track info: same flow as InfoDialogListener, with every metadata
            // field empty.
            removeDialog(3);
            // Cancels the still-running task, so a result arriving after the timeout can no longer
            // replace the dialog or show the error toast.
            cancelTrackInfo();
            // Here removeInfoDialog runs before the fields are filled, unlike in
            // InfoDialogListener, where it runs after.
            removeInfoDialog();
            infoTitle = item.title;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoComment = "";
            infoPath = item.path;
            composeInfoText();
            trackInfoLoaded = true;
            showDialog(2);
        }
    }

    private final class InfoErrorToast implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            // No info dialog is shown on this path.
            Toast.makeText(AudioPlayerActivity.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a track's info off the UI thread and hands it to InfoDialogListener, or shows
     * InfoErrorToast when it can't be read.
     */
    private final class TrackInfoTask extends AsyncTask<String, Void, AudioTrackInfo> {
        private final AudioItem item;
        /**
         * Written on the background thread and read in onPostExecute on the UI thread; it
         * distinguishes a failed read from one that simply returned null.
         */
        private volatile Exception failure;

        TrackInfoTask(AudioItem item) {
            this.item = item;
        }

        @Override
        protected AudioTrackInfo doInBackground(String... paths) {
            try {
                // Only the first path is read; showTrackInfo passes exactly one.
                return AudioTrackInfo.read(paths[0]);
            } catch (Exception e) {
                failure = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioTrackInfo info) {
            if (failure != null) {
                // Removes the timeout, so the error toast is not followed by an empty info dialog
                // ten seconds later.
                cancelTrackInfo();
                new InfoErrorToast().run();
            } else {
                new InfoDialogListener(item).onTrackInfo(info);
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    /**
     * Shows each track's title; tapping one selects it.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // setPadding takes pixels, so the spacing varies with screen density.
            view.setPadding(16, 16, 16, 16);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Called only when getItemCount is above zero, which means playlist is non-null here.
            final AudioItem item = playlist.tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener captures this position's item, so a recycled holder gets a new listener
            // on every bind.
            holder.itemView.setOnClickListener(view -> select(item));
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no playlist file; LOADED and EXPANDED both show the
            // current playlist, and nothing happens if none is set.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandShellPlaylist();
            } else if (PlaylistManager.getCurrentPlaylist() != null) {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Each cache broadcast (DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED, ERROR) updates the
     * status line, and so does LOADED: the cache file can load after the playlist has arrived.
     */
    private final class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is not checked: every registered cache broadcast re-reads the selected
            // item's state.
            showCacheStatus();
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is bound locally, so the binder hands back the service object itself.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // If the playlist arrived before the connection, its id has not reached the cache yet.
            if (playlist != null) {
                cache.setCurrentFile(playlist.id);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, showCacheStatus returns early, and download and delete fall through to
            // super until the service reconnects.
            cache = null;
        }
    }
}
