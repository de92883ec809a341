/*
 * Runs a JDK HttpServer on a free loopback port. It answers each request with the bytes registered
 * for its exact path, or with 404 when none are. serve registers a body and returns the full URL
 * the app should fetch. waitFor pumps the Robolectric main looper while polling, so callbacks the
 * app posts after a download get delivered.
 */
package de.selrerel.arduboymate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Serves files to the app on 127.0.0.1, as a repository host would.
 */
public class TestServer implements Closeable {

    private final HttpServer mServer;
    /**
     * Filled from the test thread and read from the server's handler thread, hence a concurrent
     * map.
     */
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, read back in url(). A backlog of 0 means the
        // system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Only the path is matched, so query strings and the request method are ignored.
            byte[] body = mFiles.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body. A 200 declares the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    public String serve(String path, byte[] body) {
        // Registering a path again replaces its body, and a path may be served after its URL was
        // handed out.
        mFiles.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms real sleep make the ten seconds. The looper advances 50 ms
        // per round.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
