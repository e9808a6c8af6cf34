/*
 * Drives AudioCacheService under Robolectric: each test acts through the service's intents or
 * methods, then runs the services it queued (loader, saver, downloader, updater) with Host, in the
 * order the service is expected to start them. Songs come from a Loopback HTTP server, and
 * broadcasts are caught by a Recorder. Cases cover downloading, deleting, cancelling, refusing
 * offline, saving, reloading, and switching or merging cache files.
 */
package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; command() adds "action." and the name.
     */
    private static final String CACHE = "com.example.lagupapinka.fulloffline.AudioCache.";
    private static final String EXTRA = "com.example.lagupapinka.fulloffline.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Loopback server = new Loopback();
    /**
     * Catches every cache broadcast plus autoplay and downloader progress, so tests can look up or
     * await each one.
     */
    private final Loopback.Recorder recorder = new Loopback.Recorder(app, CACHE + "broadcast.DOWNLOADING",
            CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", "autoplay",
            FileDownloader.BROADCAST_PROGRESS);
    /**
     * Served as the song; the first test compares the downloaded file with these bytes.
     */
    private final byte[] body = "not really an mp3".getBytes();
    private final String uri = server.serve("/song.mp3", 200, "audio/mpeg", body);
    private final AudioCacheService service =
            Robolectric.buildService(AudioCacheService.class).create().get();

    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void command(String action, Intent extras) {
        // Flags 0 and start id 1 are fixed, and every command goes straight to onStartCommand
        // rather than through startService.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtras(extras), 0, 1);
    }

    @Test
    public void downloadIsCachedThenFoundThenDeletedAndTheDeleteIsSaved() throws Exception {
        // The cache file is chosen first so the download below is recorded in it.
        service.setCurrentFile("delete.cache");
        Host.runNext(app, AudioCacheLoader.class); // not found: a new file
        // Immutable broadcast the service sends after an autoplay download; it is looked for at
        // the autoplay check below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Runs the downloader that DOWNLOAD started, so the DOWNLOADED broadcast and the file can
        // be checked.
        Host.runNext(app, FileDownloader.class);

        assertNotNull(recorder.first(CACHE + "broadcast.DOWNLOADED"));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertNotNull(shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "autoplay".equals(i.getAction())).findFirst().orElse(null));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download queued a save; running it now keeps the started-service queue
        // empty for the check two steps on.
        Host.runNext(app, AudioCacheSaver.class);

        // A second download of a cached URI still reports true, but starts no downloader and only
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(service.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(recorder.await(CACHE + "broadcast.ALREADY_IN_CACHE"));
        command("SAVE_CACHE", new Intent());
        Host.runNext(app, AudioCacheSaver.class);

        String path = service.getFilePath(uri);
        command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", uri));
        assertNotNull(recorder.await(CACHE + "broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));

        // Destroying the service queues a final save; reading the file into a new map shows the
        // delete reached disk, not only memory.
        service.onDestroy();
        Host.runNext(app, AudioCacheSaver.class);
        AudioCacheMap saved = new AudioCacheMap(1, null);
        AudioCacheLoader.read(app, "delete.cache", saved);
        assertFalse(saved.isDownloaded(uri));
    }

    @Test
    public void noNetworkRefusesWithoutLeavingANotification() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // download() refuses at once: no downloader is started and no foreground notification is
        // posted.
        assertFalse(service.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelEndsCancelledWithoutAnError() throws Exception {
        // Counted down only after the cancel is delivered, so the large response is held back
        // until then.
        server.release = new CountDownLatch(1);
        String large = server.serve("/large.mp3", 200, "audio/mpeg", new byte[6 * 1024 * 1024]);
        service.download(large);
        Intent downloadIntent = shadowOf(app).getNextStartedService();
        // Built from the service's own start intent and kept, so the cancel command can be handed
        // to this same instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, downloadIntent)
                .create().startCommand(0, 1).get();
        assertNotNull(recorder.await(FileDownloader.BROADCAST_PROGRESS));

        service.cancelDownload(large);
        // cancelDownload() starts the downloader again with a cancel intent, delivered here by
        // hand as start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        server.release.countDown();
        Host.finish(downloader);

        // A cancel ends CANCELLED, with no ERROR broadcast and no file left at the cache path.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(large).status);
        assertNull(recorder.first(CACHE + "broadcast.ERROR"));
        assertFalse(new File(service.getFilePath(large)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() {
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        command("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved.cache"));
        Host.runNext(app, AudioCacheSaver.class);
        assertNotNull(recorder.first(CACHE + "broadcast.SAVED"));

        // Dropping the registration means the fresh service's items below can only come from
        // reading saved.cache.
        AudioCacheService.registerCache("saved.cache", null); // as a new process has none
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("saved.cache");
        Host.runNext(app, AudioCacheLoader.class);

        assertNotNull(recorder.first(CACHE + "broadcast.LOADED"));
        assertTrue(fresh.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem(uri).status);
    }

    @Test
    public void aChangeMadeAfterTheSaverWroteIsSavedByTheNextSaveIfChanged() throws Exception {
        service.setCurrentFile("during.cache");
        Host.runNext(app, AudioCacheLoader.class); // not found: a new file
        command("SAVE_CACHE", new Intent());
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // mServiceLooper is the saver's worker looper; idling it runs the write while SAVED still
        // waits on the main looper.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle(); // written, SAVED not yet received
        // Keeps the change below from falling in the same clock millisecond as the write.
        Thread.sleep(5);
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(recorder.first(CACHE + "broadcast.SAVED"));

        // ONLY_IF_CHANGED still queues a saver because the change came after the write; peek
        // leaves that start for runNext.
        command("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.runNext(app, AudioCacheSaver.class);
        AudioCacheMap saved = new AudioCacheMap(1, null);
        AudioCacheLoader.read(app, "during.cache", saved);
        assertTrue(saved.isDownloaded(uri));
    }

    @Test
    public void switchingFilesKeepsEachFilesItemsAndMergeTakesTheOtherFileIn() throws Exception {
        service.setCurrentFile("first.cache");
        Host.runNext(app, AudioCacheLoader.class); // not found: a new file
        service.setItemFlag("first-uri", true);

        // Switching saves first.cache and then loads second.cache, hence a saver and then a
        // loader.
        service.setCurrentFile("second.cache");
        Host.runNext(app, AudioCacheSaver.class);
        Host.runNext(app, AudioCacheLoader.class);
        assertFalse(service.isKnown("first-uri"));
        service.setItemFlag("second-uri", true);

        // No loader runs on the way back, so first-uri must come from what the service still holds
        // for first.cache.
        service.setCurrentFile("first.cache");
        Host.runNext(app, AudioCacheSaver.class);
        assertTrue(service.isDownloaded("first-uri"));
        assertFalse(service.isKnown("second-uri"));

        File second = app.getFileStreamPath("second.cache");
        assertTrue(second.exists());
        AudioCacheService.registerCache("second.cache", null); // as a new process has none
        // Merging takes second.cache's items into the current file and deletes second.cache.
        service.mergeAndDeleteFile("second.cache");
        Host.runNext(app, AudioCacheLoader.class);

        assertTrue(service.isDownloaded("second-uri"));
        assertTrue(service.isDownloaded("first-uri"));
        // The delete happens off this thread, so the test polls until the file is gone.
        assertTrue(Loopback.await(() -> !second.exists()));
        assertNull(AudioCacheService.getRegisteredCache("second.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("playlist-a.cache");
        Host.runNext(app, AudioCacheLoader.class);
        service.download(uri);
        Intent downloadIntent = shadowOf(app).getNextStartedService();
        // The switch comes before the downloader runs, so the download finishes while
        // playlist-b.cache is current.
        service.setCurrentFile("playlist-b.cache");
        Host.runNext(app, AudioCacheSaver.class);
        Host.runNext(app, AudioCacheLoader.class);

        Host.finish(Robolectric.buildService(FileDownloader.class, downloadIntent).create().startCommand(0, 1).get());
        // The updater records the finished download in playlist-a.cache, the file current when it
        // began, not in playlist-b.cache.
        Host.runNext(app, AudioCacheUpdater.class);

        assertNotNull(recorder.first(CACHE + "broadcast.DOWNLOADED"));
        assertFalse(service.isKnown(uri));
        AudioCacheMap saved = new AudioCacheMap(1, null);
        AudioCacheLoader.read(app, "playlist-a.cache", saved);
        assertTrue(saved.isDownloaded(uri));
        service.setCurrentFile("playlist-a.cache");
        assertTrue(service.isDownloaded(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
