package com.velvevia.lagupapinka.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** A loopback HTTP server for the download tests, and a recorder of the app's local broadcasts. */
final class Loopback {
    final HttpServer server;
    final List<String> acceptHeaders = new ArrayList<>();
    /** While not counted down, a response stops after its first half until released. */
    CountDownLatch release = new CountDownLatch(0);

    Loopback() throws IOException {
        // Port 0 lets the system pick a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Serves body at path with the given status and content type; returns its URL. */
    String serve(String path, int status, String contentType, byte[] body) {
        // Each path can be served only once per server; a second context on the same path throws
        // IllegalArgumentException.
        server.createContext(path, exchange -> respond(exchange, status, contentType, body));
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        // Handlers run on the server's threads while the test thread reads this list.
        synchronized (acceptHeaders) {
            // Records null when a request has no Accept header.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The length is fixed to the body. With a length of 0, as for the empty 404 body,
        // HttpServer uses chunked encoding instead.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first half is sent and flushed before waiting, so the client has received data,
            // and reported progress, before a hold.
            out.write(body, 0, body.length / 2);
            out.flush();
            // Returns at once with the default count of 0.
            release.await();
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    void stop() {
        // Releases any held handler first, so a response still waiting does not keep a server
        // thread blocked.
        release.countDown();
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 × 10 ms = 5 s. The main looper runs on each pass, so posted work and local
        // broadcasts are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so the caller gets the final state even after a timeout.
        return condition.getAsBoolean();
    }

    /** Records the local broadcasts of the given actions, in order. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Recorder(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // Adding the default category lets broadcasts that carry it still match; without it,
            // they would be dropped.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The first broadcast of the action, waiting for it. */
        Intent await(String action) throws InterruptedException {
            // The wait's outcome is not checked; null comes back if the broadcast never arrived.
            Loopback.await(() -> first(action) != null);
            return first(action);
        }

        Intent first(String action) {
            for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
            return null;
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) actions.add(intent.getAction());
            return actions;
        }
    }
}
