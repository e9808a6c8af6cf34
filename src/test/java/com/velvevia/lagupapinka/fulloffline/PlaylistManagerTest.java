/*
 * Drives the playlist service and its repeat variant under Robolectric by starting them with
 * intents and checking the local broadcasts they send back. A shared receiver records each
 * broadcast in order, and expect() idles the main looper until the awaited number have arrived,
 * then asserts their actions exactly and clears them. Both managers keep their current playlist in
 * static state, so the @Before method resets both before each test. HeldPlaylistManager pauses a
 * load at the file open so a CANCEL can be sent while that load is still running.
 */
package com.velvevia.lagupapinka.fulloffline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the repeat manager; its broadcast actions are this prefix plus the same
     * suffixes PlaylistManager uses.
     */
    private static final String REPEAT = Audioplayer_1586649263_b5febc1bf0_PlaylistManager.getPrefix();
    /**
     * The repeat manager's extras are keyed under this literal namespace, with the extra names
     * appended in the repeat test.
     */
    private static final String REPEAT_EXTRA = "com.velvevia.lagupapinka.fulloffline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; only expect() reads and clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The LocalBroadcastManager stub posts deliveries to the main looper, so this runs
            // only when that looper is idled.
            received.add(intent);
        }
    };

    /** Holds its load at opening the file until the test has sent CANCEL. */
    public static class HeldPlaylistManager extends PlaylistManager {
        /**
         * Counted down once the load reaches openFileInput, which tells the test the load is under
         * way.
         */
        final CountDownLatch opening = new CountDownLatch(1);
        /**
         * The test counts this down after sending CANCEL; the load then goes on to open the file.
         */
        final CountDownLatch cancelSent = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            opening.countDown();
            try {
                // The timeout stops the load from hanging if the test never releases it; after 5
                // seconds the open goes ahead anyway.
                cancelSent.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() cleared, so the service can still see
                // the interrupt.
                Thread.currentThread().interrupt();
            }
            // For "held.json" no such file exists, so this throws FileNotFoundException unless the
            // cancel is honoured first.
            return super.openFileInput(name);
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Covers both managers' prefixes, so a broadcast under the wrong prefix is recorded and
        // fails the exact match in expect().
        for (String prefix : new String[] {PlaylistManager.getPrefix(), REPEAT}) {
            for (String name : new String[] {"EXPANDED", "SAVED", "LOADED", "NOT_LOADED"}) {
                filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
            }
            filter.addAction(prefix + "broadcast.ERROR");
        }
        // IntentFilter.match requires every category on the intent to be in the filter, so this
        // lets intents carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlists are static and outlive each test, so both are cleared to keep one
        // test from feeding the next.
        PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1586649263_b5febc1bf0_PlaylistManager.setCurrentPlaylist(null);
    }

    private void start(Class<? extends Service> service, Intent intent) {
        // Creates the service and delivers the intent once, with flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Waits for the broadcasts, checks their actions, then clears and returns them. */
    private List<Intent> expect(String... actions) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about 5 seconds, and stops early once enough
        // broadcasts have arrived.
        for (int i = 0; i < 500 && received.size() < actions.length; i++) {
            Thread.sleep(10);
            // Runs the deliveries posted by the broadcast stub; without this the list would stay
            // empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> got = new ArrayList<>();
        for (Intent intent : received) {
            got.add(intent.getAction());
        }
        // Compares the whole ordered list, so an extra, missing or reordered broadcast fails.
        assertEquals(Arrays.asList(actions), got);
        List<Intent> intents = new ArrayList<>(received);
        // Cleared so that the next expect() counts only new broadcasts.
        received.clear();
        return intents;
    }

    private static String status(List<Intent> broadcasts) {
        // Reads the status extra of the first broadcast only.
        return broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private Intent expandIntent(String filename) {
        // With the save flag set, a successful expand is followed by a SAVED broadcast.
        return new Intent(PlaylistManager.ACTION_EXPAND, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** The playlist's tracks are the bundled arrays' three, with titles, paths and types. */
    private void assertBundledTracks(Playlist playlist) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // The count is fixed at three, so adding a row to the bundled arrays breaks this check.
        assertEquals(3, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.tracks.get(i);
            // Titles, paths and types are joined per index into one string; descriptions are not
            // checked.
            assertEquals(titles[i] + files[i] + types[i], item.title + item.path + item.type);
        }
    }

    // --- PlaylistManager ---

    @Test
    public void expandsTheBundledPlaylistSavesItAndLoadsItBack() throws Exception {
        // a built playlist with no tracks is a shell
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("bundled", "Bundled").build());
        // The shell already set as current supplies the name and id, and the expand fills in its
        // tracks.
        start(PlaylistManager.class, expandIntent("bundled.json"));
        // EXPANDED must come before SAVED.
        expect(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // The name comes from the shell, not from the resource arrays.
        assertEquals("Bundled", PlaylistManager.getCurrentPlaylist().name);
        assertBundledTracks(PlaylistManager.getCurrentPlaylist());

        // Cleared so that the playlist checked below can only come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "bundled.json"));
        expect(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        // The id "bundled" survives the round trip through the saved JSON.
        assertEquals("bundled", PlaylistManager.getCurrentPlaylist().id);
        assertBundledTracks(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void missingFileIsNotLoadedWithNotFound() throws Exception {
        start(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "missing.json"));
        // With no such file the status is NOT_FOUND, not an ERROR broadcast.
        assertEquals("NOT_FOUND", status(expect(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        // without a max-age extra a load accepts files saved up to one day ago
        Intent load = new Intent(PlaylistManager.ACTION_LOAD, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old.json");
        // Saves an empty playlist, which sets a current timestamp.
        new Playlist.PlaylistFile(new Playlist()).save(app, "old.json");
        start(PlaylistManager.class, load);
        // A file that was just saved is within the one-day default.
        expect(PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        Path path = app.getFileStreamPath("old.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        // Moves the saved timestamp back 2 × 86,400,000 ms, or two days, which is past the one-day
        // default.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(path, json.toString().getBytes(UTF_8));
        start(PlaylistManager.class, load);
        // The file still parses, but the age check turns it away as STALE.
        assertEquals("STALE", status(expect(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));
    }

    @Test
    public void expandingWithNoCurrentPlaylistIsAnError() throws Exception {
        // The @Before method cleared the current playlist, so there is nothing to expand into.
        start(PlaylistManager.class, expandIntent("none.json"));
        assertEquals("ERROR_EXPANDING", status(expect(PlaylistManager.BROADCAST_ERROR)));
        // A failed expand saves nothing, even with the save flag set.
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelWhileLoadingReportsCancelledLoading() throws Exception {
        // The load targets a file that does not exist, and HeldPlaylistManager holds it at the
        // open.
        ServiceController<HeldPlaylistManager> controller = Robolectric.buildService(
                HeldPlaylistManager.class, PlaylistManager.createLoadIntent(app, "held.json"))
                .create().startCommand(0, 1);
        // The test goes on only once the load has started.
        assertTrue(controller.get().opening.await(5, TimeUnit.SECONDS));
        // withIntent sends CANCEL to the same service instance, with start id 2.
        controller.withIntent(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class))
                .startCommand(0, 2);
        // Releases the held open only after CANCEL has been delivered.
        controller.get().cancelSent.countDown();
        // without the cancel this would be NOT_LOADED, as there is no such file
        assertEquals("CANCELLED_LOADING", status(expect(PlaylistManager.BROADCAST_ERROR)));
    }

    // --- the repeat manager, through its own actions ---

    @Test
    public void repeatManagerExpandsSavesAndLoadsThroughItsOwnActions() throws Exception {
        Class<Audioplayer_1586649263_b5febc1bf0_PlaylistManager> repeat =
                Audioplayer_1586649263_b5febc1bf0_PlaylistManager.class;
        // The repeat manager has its own static current playlist, separate from PlaylistManager's.
        Audioplayer_1586649263_b5febc1bf0_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("repeat", "Repeat").build());
        start(repeat, new Intent(REPEAT + "action.EXPAND", null, app, repeat)
                .putExtra(REPEAT_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(REPEAT_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(REPEAT_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(REPEAT_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(REPEAT_EXTRA + "FILENAME", "repeat.json")
                .putExtra(REPEAT_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Both broadcasts come under the repeat prefix, in the same order as for PlaylistManager.
        expect(REPEAT + "broadcast.PLAYLIST_EXPANDED", REPEAT + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Audioplayer_1586649263_b5febc1bf0_PlaylistManager.getCurrentPlaylist();
        assertEquals("Repeat", expanded.name);
        assertBundledTracks(expanded);
        // Expanding through the repeat manager leaves PlaylistManager's current playlist
        // untouched.
        assertNull(PlaylistManager.getCurrentPlaylist());

        Audioplayer_1586649263_b5febc1bf0_PlaylistManager.setCurrentPlaylist(null);
        start(repeat, Audioplayer_1586649263_b5febc1bf0_PlaylistManager.loadIntent(app, "repeat.json"));
        expect(REPEAT + "broadcast.PLAYLIST_LOADED");
        assertBundledTracks(Audioplayer_1586649263_b5febc1bf0_PlaylistManager.getCurrentPlaylist());
        // After a load of a file that was just saved, readStatus reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586649263_b5febc1bf0_PlaylistManager.readStatus(app));
    }
}
