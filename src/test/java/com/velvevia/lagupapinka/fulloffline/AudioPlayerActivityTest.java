/*
 * Robolectric tests for the player screen, driven by a playlist file, the bundled playlist and a
 * loopback HTTP server. Each test optionally saves a playlist under
 * AudioPlayerActivity.PLAYLIST_FILE and launches the activity through Host with the cache service
 * bound. It then runs whatever services the screen started and checks views, dialogs, toasts and
 * the screen's public fields. Asynchronous work is waited on with Loopback.await, which idles the
 * main looper between polls. The @After method stops the server and clears the current playlist
 * held through PlaylistManager's static setter, so a later test starts from none.
 */
package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh loopback server per test instance; its constructor throws IOException, which is why
     * the test constructor declares throws Exception.
     */
    private final Loopback server = new Loopback();
    private AudioPlayerActivity screen;

    public AudioPlayerActivityTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared here and again mid-test, because the current playlist is set through a static
        // call and would otherwise outlive this test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Saves a playlist file with these tracks (title, path pairs), then launches the screen. */
    private void launchWith(String artwork, String... titlesAndPaths) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "test-playlist";
        playlist.artwork = artwork;
        // Arguments are read in title, path pairs, so ("First", "a", "Second", "b") yields two
        // items, while an odd count throws ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < titlesAndPaths.length; i += 2) {
            playlist.tracks.add(new AudioItem(titlesAndPaths[i], titlesAndPaths[i + 1], "", "audio"));
        }
        // The file must be saved before launch, since the launch in the first test, with no file,
        // shows the bundled playlist instead.
        new Playlist.PlaylistFile(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILE);
        launch();
    }

    private void launch() throws Exception {
        // Host.launch binds the cache service, sets up the activity and idles the main looper;
        // runStartedServices then runs every service the screen asked for, until none are left.
        screen = Host.launch(app).get();
        Host.runStartedServices(app);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ViewGroup trackList() {
        return screen.findViewById(R.id.track_list);
    }

    private int artworkWidth() {
        // Assumes the ImageView holds a BitmapDrawable, and throws ClassCastException if it does
        // not; the 10 px test image and the 96 px placeholder are told apart by this width.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.artwork)).getDrawable()).getBitmap().getWidth();
    }

    private static void writeImage(File file) throws Exception {
        // A 10 by 10 image, so a width of 10 proves the artwork file was shown.
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylist() throws Exception {
        // No playlist file is written, so the screen falls back to the playlist_titles resource
        // and is expected to save it.
        launch();

        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, trackList().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) trackList().getChildAt(i)).getText().toString());
        }
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(app.getString(R.string.status_not_downloaded), text(R.id.cache_status));
        assertTrue(app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());
    }

    @Test
    public void savedPlaylistAndCacheAreLoadedAndTappingATrackSelectsIt() throws Exception {
        File first = new File(app.getFilesDir(), "first.mp3");
        assertTrue(first.createNewFile());
        // Builds a cache state in which the first track is downloaded, with its own path as its
        // file, and saves it under the same id launchWith gives the playlist.
        AudioCacheMap earlierRun = new AudioCacheMap(1, null);
        earlierRun.setDownloaded(first.getPath(), true);
        earlierRun.setStatus(first.getPath(), CacheItem.CacheStatus.DOWNLOADED);
        earlierRun.setFilePath(first.getPath(), first.getPath());
        AudioCacheSaver.write(app, "test-playlist", earlierRun);
        AudioCacheService.registerCache("test-playlist", null); // as a new process has none
        // The second path does not exist, so only the first track has a cached file.
        launchWith(null, "First", first.getPath(), "Second", "/sdcard/second.mp3");

        assertEquals(2, trackList().getChildCount());
        assertEquals("First", text(R.id.track_title));
        assertEquals(app.getString(R.string.status_downloaded), text(R.id.cache_status));
        // Tapping row 1 must make "Second" the current title.
        trackList().getChildAt(1).performClick();
        assertEquals("Second", text(R.id.track_title));
    }

    @Test
    public void artworkShowsAndAFailingSourceIsNotAskedAgain() throws Exception {
        File artwork = new File(app.getFilesDir(), "artwork.png");
        writeImage(artwork);
        launchWith(artwork.getPath(), "First", "/sdcard/first.mp3", "Second", "/sdcard/second.mp3");
        // Artwork loads asynchronously, so the width is polled for up to five seconds.
        assertTrue(Loopback.await(() -> artworkWidth() == 10));

        PlaylistManager.setCurrentPlaylist(null);
        File missing = new File(app.getFilesDir(), "missing.png");
        launchWith(missing.getPath(), "First", "/sdcard/first.mp3", "Second", "/sdcard/second.mp3");
        // The screen records the failing path in failedImageSource once the load of the missing
        // file fails.
        assertTrue(Loopback.await(() -> missing.getPath().equals(screen.failedImageSource)));

        // The file now exists, but selecting another track must not retry the recorded source, so
        // the width stays 96.
        writeImage(missing);
        trackList().getChildAt(1).performClick();
        // Gives any background image load time to post back before the looper is idled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(96, artworkWidth()); // still the placeholder
    }

    @Test
    public void trackInfoShowsTheFileInfoOrFallsBackOrToasts() throws Exception {
        String path = new File(app.getFilesDir(), "song.mp3").getPath();
        // The shadow retriever returns this metadata for this exact path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launchWith(null, "Song", path, "Broken", "/sdcard/broken.mp3");

        // Asks for info on the current track, "Song", whose metadata includes artist, album and
        // year.
        shadowOf(screen).clickMenuItem(R.id.track_info);
        assertTrue(Loopback.await(() -> screen.trackInfoLoaded));
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info, info.contains("Song") && info.contains("The Artist") && info.contains("The Album")
                && info.contains("1999"));

        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // a lookup that never ends
        shadowOf(screen).clickMenuItem(R.id.track_info);
        assertFalse(screen.trackInfoLoaded);
        // Moves the main looper clock past the info timeout, which must show the dialog with an
        // empty artist even though the lookup never ended.
        shadowOf(Looper.getMainLooper()).idleFor(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(screen.trackInfoLoaded);
        assertEquals("", screen.infoArtist);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Restores normal task execution and forgets earlier dialogs, so the checks below see only
        // the third case.
        ShadowPausedAsyncTask.reset();
        ShadowDialog.reset();
        // Makes the retriever throw for the second track, so its lookup fails instead of timing
        // out.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
        trackList().getChildAt(1).performClick();
        shadowOf(screen).clickMenuItem(R.id.track_info);
        assertTrue(Loopback.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.trackInfoLoaded);
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // and no info dialog
    }

    @Test
    public void downloadMenuEndsWithTheTrackDownloaded() throws Exception {
        // The body is not real audio, but it is served as audio/mpeg.
        String uri = server.serve("/song.mp3", 200, "audio/mpeg", "not really an mp3".getBytes());
        launchWith(null, "Song", uri);

        shadowOf(screen).clickMenuItem(R.id.download);
        // Runs the services the download menu item started, letting any IntentService handle its
        // intents before the status is read.
        Host.runStartedServices(app);

        assertEquals(app.getString(R.string.status_downloaded), text(R.id.cache_status));
    }
}
