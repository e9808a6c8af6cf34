/*
 * Robolectric tests for the FileDownloader service against a loopback HTTP server. Each test
 * serves a body, then starts the service with an intent carrying the source URI, the destination,
 * an Accept header, an overwrite flag and a refused MIME type. It waits for the local broadcasts
 * that Loopback.Recorder collects in arrival order, then checks the destination file and its .tmp
 * sibling. The cancel test holds the server's response halfway through with a latch while a cancel
 * command reaches the same service instance.
 */
package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Loopback server = new Loopback();
    /**
     * Registered at construction, so every broadcast of the five actions is recorded from the
     * start of each test.
     */
    private final Loopback.Recorder recorder = new Loopback.Recorder(app,
            FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
            FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR,
            FileDownloader.BROADCAST_CANCELLED);
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes.
     */
    private final byte[] body = new byte[3 * 1024 * 1024];

    public FileDownloaderTest() throws Exception {
        // A fixed seed gives the same body on every run.
        new Random(7).nextBytes(body);
    }

    @After
    public void stopServer() {
        // Stopping also counts down the release latch, so a response held by the cancel test ends.
        server.stop();
    }

    private ServiceController<FileDownloader> download(String uri, File to, boolean overwrite) {
        // "text/html" is refused, which the error test relies on.
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new java.util.ArrayList<>(Arrays.asList("text/html")));
        // Flags 0 and start id 1; the controller is returned so the cancel test can send a second
        // command to the same instance.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadWritesTheFileAndBroadcastsEachStep() throws Exception {
        String uri = server.serve("/track.mp3", 200, "audio/mpeg", body);
        File to = new File(app.getFilesDir(), "track.mp3");
        download(uri, to, true);

        Intent downloaded = recorder.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertNotNull(downloaded);
        assertEquals(uri, downloaded.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        // The download passes through a ".tmp" file beside the destination, which must be gone
        // once it ends.
        assertFalse(new File(to.getPath() + ".tmp").exists());
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED), recorder.actions());
        // The total matches the Content-Length the server sends, since sendResponseHeaders is
        // given body.length.
        assertEquals((long) body.length, recorder.first(FileDownloader.BROADCAST_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // Exactly one request reached the server, and it carried the Accept value from the intent.
        assertEquals(Arrays.asList("audio/*"), server.acceptHeaders);
    }

    @Test
    public void folderDestinationGetsTheFileNameOfTheUri() throws Exception {
        String uri = server.serve("/music/song.mp3", 200, "audio/mpeg", body);
        // The destination is a directory, so the file takes the last URI segment, "song.mp3".
        download(uri, app.getFilesDir(), true);

        assertNotNull(recorder.await(FileDownloader.BROADCAST_DOWNLOADED));
        assertArrayEquals(body, Files.readAllBytes(new File(app.getFilesDir(), "song.mp3").toPath()));
    }

    @Test
    public void refusedTypeAndFailedRequestEndInErrorWithNoFile() throws Exception {
        // The ".mp3" path and the "; charset" suffix still end in a refusal, so matching goes by
        // the content type itself.
        String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8", body);
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        for (String uri : new String[] {page, missing}) {
            File to = new File(app.getFilesDir(), "error.mp3");
            // Cleared so the second URI's checks see none of the first one's broadcasts.
            recorder.received.clear();
            download(uri, to, true);

            Intent error = recorder.await(FileDownloader.BROADCAST_ERROR);
            // The URI is the failure message, naming the case that failed.
            assertNotNull(uri, error);
            assertEquals(uri, error.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertNotNull(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            assertNull(recorder.first(FileDownloader.BROADCAST_DOWNLOADED));
            assertFalse(to.exists());
        }
    }

    @Test
    public void existingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        String uri = server.serve("/kept.mp3", 200, "audio/mpeg", body);
        File to = new File(app.getFilesDir(), "kept.mp3");
        // A three-byte file that a real download would replace.
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        download(uri, to, false);

        assertNotNull(recorder.await(FileDownloader.BROADCAST_DOWNLOADED));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
        // No request reached the server, since none recorded an Accept header.
        assertTrue(server.acceptHeaders.isEmpty());
    }

    @Test
    public void cancelledDownloadEndsCancelledWithNoFile() throws Exception {
        // With the latch at 1, the server sends the first 5 MiB and then blocks.
        server.release = new CountDownLatch(1);
        byte[] large = new byte[10 * 1024 * 1024];
        String uri = server.serve("/large.mp3", 200, "audio/mpeg", large);
        File to = new File(app.getFilesDir(), "large.mp3");
        ServiceController<FileDownloader> service = download(uri, to, true);
        // A progress broadcast shows the transfer is under way before the cancel is sent.
        assertNotNull(recorder.await(FileDownloader.BROADCAST_PROGRESS));

        // Start id 2 goes to the running instance, naming the download by its source URI.
        service.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri), 0, 2);
        // Lets the blocked server thread finish, so the client side sees the stream end.
        server.release.countDown();

        assertNotNull(recorder.await(FileDownloader.BROADCAST_CANCELLED));
        // The temporary file may be removed after the cancelled broadcast, so its absence is
        // polled before the final checks.
        Loopback.await(() -> !new File(to.getPath() + ".tmp").exists());
        assertNull(recorder.first(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".tmp").exists());
    }
}
