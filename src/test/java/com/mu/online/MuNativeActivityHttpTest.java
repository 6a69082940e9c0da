/*
 * Runs MuNativeActivity's HTTP helpers against a local JDK HttpServer whose paths give a full
 * body, a 404, a 416, a ranged reply, a stream cut mid-body and a stall. httpGet returns the body
 * or null, and lastHttpError holds a label for the last call; httpGetToFile returns the bytes
 * written or a negative code. Each test gets a fresh server on a free port and a freshly launched
 * activity.
 */
package com.mu.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MuNativeActivityHttpTest {

    private static final byte[] BODY = "0123456789".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    private String base;
    private MuNativeActivity activity;
    private File file;

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // In this API a length of -1 sends no body, while 0 would mean chunked, so empty replies
        // use -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> reply(ex, 200, BODY));
        server.createContext("/missing", ex -> reply(ex, 404, new byte[0]));
        server.createContext("/done", ex -> reply(ex, 416, new byte[0]));
        server.createContext("/range", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range == null) { reply(ex, 200, BODY); return; }
            // Every non-digit is dropped, so "bytes=4-" gives 4, and the reply is a 206 with bytes
            // 4 to 9 and Content-Range bytes 4-9/10.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-9/10");
            reply(ex, 206, Arrays.copyOfRange(BODY, from, BODY.length));
        });
        server.createContext("/cut", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked, never finished
            ex.getResponseBody().write(BODY, 0, 4);
            ex.getResponseBody().flush();
            // Throwing after four flushed bytes aborts the exchange, so the client sees a broken
            // stream after "0123".
            throw new IOException("cut");
        });
        // Stalls before the response headers: on the JVM, unlike Android, disconnect() cannot
        // break a body read that is already blocked.
        server.createContext("/stall", ex -> {
            // Moves Robolectric's clock two seconds, past the 1000 ms the stall test allows, while
            // the real sleep keeps the headers back.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
            reply(ex, 200, BODY);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = MuNativeActivityTest.launch();
        file = new File(activity.getCacheDir(), "dl.bin");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void httpGetReturnsBodyOrLabelsTheFailure() throws IOException {
        assertArrayEquals(BODY, activity.httpGet(base + "/ok"));
        // A successful call leaves the error label empty.
        assertEquals("", MuNativeActivity.lastHttpError());

        assertNull(activity.httpGet(base + "/missing"));
        assertEquals("HTTP 404", MuNativeActivity.lastHttpError());

        int closedPort;
        // The socket is closed at once, which leaves a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        assertNull(activity.httpGet("http://127.0.0.1:" + closedPort + "/"));
        assertEquals("CONEXION rechazada", MuNativeActivity.lastHttpError());
    }

    @Test
    public void stalledServerIsCutByTheWatchdog() {
        assertNull(activity.httpGet(base + "/stall", 1000));
        assertEquals("TIMEOUT: sin datos por 1s", MuNativeActivity.lastHttpError());
    }

    private void fileHolds(String text) throws IOException {
        assertEquals(text, Files.readString(file.toPath()));
    }

    @Test
    public void downloadWritesResumesAndRestarts() throws IOException {
        assertEquals(10L, activity.httpGetToFile(base + "/range", file.getPath()));
        fileHolds("0123456789");

        Files.writeString(file.toPath(), "0123");
        // With 4 bytes already on disk the request resumes at offset 4; the 206 reply appends 6
        // bytes, and 6, not 10, is returned.
        assertEquals(6L, activity.httpGetToFile(base + "/range", file.getPath(), 4L));
        fileHolds("0123456789");

        Files.writeString(file.toPath(), "xxxx");
        // /ok ignores Range and answers 200, so the download starts over, replacing "xxxx" and
        // returning all 10 bytes.
        assertEquals(10L, activity.httpGetToFile(base + "/ok", file.getPath(), 4L));
        fileHolds("0123456789");
    }

    @Test
    public void downloadFailureCodes() throws IOException {
        Files.writeString(file.toPath(), "0123456789");
        // A 416 on a finished file gives -4 and leaves the file as it was.
        assertEquals(-4L, activity.httpGetToFile(base + "/done", file.getPath(), 10L));
        fileHolds("0123456789");

        assertEquals(-1L, activity.httpGetToFile(base + "/missing", file.getPath()));
        assertEquals("HTTP 404", MuNativeActivity.lastHttpError());

        // A stream cut mid-body gives -2 and keeps the 4 bytes already written.
        assertEquals(-2L, activity.httpGetToFile(base + "/cut", file.getPath()));
        fileHolds("0123");
    }
}
