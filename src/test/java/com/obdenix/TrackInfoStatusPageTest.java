/*
 * Runs StreamMetadataTask on its own against a local server that answers /7.html with whatever
 * page the test sets. fetch starts the task for the stream URL and pumps the main looper until
 * onMetadata delivers a result, recording the code passed to onResponse. The tests pin down the
 * rejected cases. A line that is too short, is not comma-separated figures, or has a non-figure
 * field gives -3 and the same StreamMetadata.empty() instance. An unreachable host gives -1.
 */
package com.obdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading the stream host's /7.html, a line of comma-separated figures. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoStatusPageTest {

    private static final String STREAM = "http://localhost:47631/stream";
    /**
     * The page is volatile because the server thread reads it while the test thread writes it; a
     * null page would throw in the handler.
     */
    private volatile String page;
    private HttpServer server;
    private int status;
    private StreamMetadata metadata;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47631), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void fetch(String statusPage) throws InterruptedException {
        page = statusPage;
        // metadata is reset so the wait below ends only on this call's result.
        metadata = null;
        new StreamMetadataTask(new MetadataFetchTask.Callback() {
            @Override
            public void onMetadata(StreamMetadata found) {
                metadata = found;
            }

            @Override
            public void onResponse(String url, int statusCode) {
                status = statusCode;
            }
        }).execute(STREAM);
        // Up to 500 rounds of a 10 ms sleep and a looper idle, about five seconds, because the
        // callbacks are posted to the main looper. If none arrives, metadata stays null and
        // assertSame fails.
        for (int i = 0; i < 500 && metadata == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void shortOrNonNumericLineIsNotAStatusPage() throws Exception {
        // Six fields with no song, an HTML page, and a non-numeric third field each fail the same
        // way.
        for (String line : new String[]{"7,1,21,64,5,96", "<html><body>Hello</body></html>", "7,1,many,64,5,96,Song"}) {
            fetch(line);
            assertEquals(line, -3, status);
            assertSame(StreamMetadata.empty(), metadata);
        }
    }

    @Test
    public void unreachableHostIsPageNotFetched() throws Exception {
        // With the server stopped the connection fails, which reports -1 rather than -3.
        server.stop(0);
        fetch("");
        assertEquals(-1, status);
        assertSame(StreamMetadata.empty(), metadata);
    }
}
