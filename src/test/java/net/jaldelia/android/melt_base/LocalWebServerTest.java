/*
 * Tests the local web server's caching and data URL answers against a content server run inside
 * the test. setUp starts that server, whose handler counts every request and serves bytes from the
 * files map or a 404, and only then launches the activity; tearDown destroys the activity and
 * stops the server. Requests reach the local server as raw text over a socket, and each reply is
 * cut down to status code and body, so assertions read like "200 hello".
 */
package net.jaldelia.android.melt_base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import net.jaldelia.android.melt.Launch;
import net.jaldelia.android.melt.MeltActivity;
import net.jaldelia.android.melt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Counts upstream requests, which tells a cache hit from a fetch.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer contentServer;
    private ActivityController<MeltActivity> controller;

    @Before
    public void setUp() throws Exception {
        files.put("/a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        files.put("/img/p.png", PNG);
        // Bound to the port of the configured server URL, which MeltActivityTest expects as the
        // start page, so the local server's fetches land here.
        contentServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        contentServer.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        contentServer.start();
        controller = Launch.start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        contentServer.stop(0);
    }

    private String get(String pathAndQuery) throws Exception {
        return send("GET " + pathAndQuery + " HTTP/1.1\r\nHost: local\r\n\r\n");
    }

    // One request in one write to the local server: the status code, then the Content-Length bytes of the body.
    private String send(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", LocalWebServer.getInstance().getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes());
            String response = DataUtils.readStream(socket.getInputStream(), null);
            // Keeps only the digits after Content-Length, so a 5-byte body gives 5; a reply
            // without that header leaves the text whole and parseInt throws.
            int length = Integer.parseInt(response.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
            int body = response.indexOf("\r\n\r\n") + 4;
            // Characters 9 to 11 are the status code after "HTTP/1.1 "; a reply with an empty body
            // gives just the code and a space.
            return response.substring(9, 12) + " " + response.substring(body, body + length);
        }
    }

    @Test
    public void filesAreCachedUntilNewerOrCleared() throws Exception {
        assertEquals("200 hello", get("/a.txt?filemtime=1000"));
        assertEquals(1, fetches.get());
        // The same filemtime is a cache hit, so the count stays at 1; 2000 then fetches again, and
        // no filemtime serves the cached copy.
        assertEquals("200 hello", get("/a.txt?filemtime=1000"));
        assertEquals(1, fetches.get());
        files.put("/a.txt", "newer".getBytes(StandardCharsets.UTF_8));
        assertEquals("200 newer", get("/a.txt?filemtime=2000"));
        assertEquals(2, fetches.get());
        assertEquals("200 newer", get("/a.txt"));
        assertEquals(2, fetches.get());

        WebView webView = controller.get().findViewById(R.id.web_view);
        ((JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge")).clearWebResource();
        assertEquals("200 newer", get("/a.txt?filemtime=2000"));
        assertEquals(3, fetches.get());

        // A file the content server lacks comes back as 403 with an empty body.
        assertEquals("403 ", get("/missing.txt?filemtime=1"));
        assertEquals("200 newer", send("POST /a.txt?filemtime=2000 HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc"));
    }

    @Test
    public void dataUrlWrapsFileInCallback() throws Exception {
        // Without a url the server answers 403 before contacting the content server, as the
        // unchanged count shows.
        assertEquals("403 ", get("/to_data_url"));
        assertEquals(0, fetches.get());
        assertEquals("200 cb([\"data:image/png;base64," + Base64.getEncoder().encodeToString(PNG) + "\"]);",
                get("/to_data_url?url=/img/p.png&filemtime=1&callback=cb"));
        // A missing callback, or one holding markup, is refused with 403.
        assertEquals("403 ", get("/to_data_url?url=/img/p.png&filemtime=1"));
        assertEquals("403 ", get("/to_data_url?url=/img/p.png&filemtime=1&callback=<b>cb</b>"));
    }

    @Test
    public void dataUtilsRules() throws Exception {
        HashMap<String, String> query = new HashMap<>();
        query.put("a", "1");
        query.put("b", "x y");
        Map<String, String> parsed = DataUtils.parseQuery(DataUtils.buildQuery(query));
        assertEquals(query.size(), parsed.size());
        assertEquals("1", parsed.get("a"));
        // The expected x+y shows that a space encoded by buildQuery is not turned back by
        // parseQuery.
        assertEquals("x+y", parsed.get("b"));
        assertEquals("", DataUtils.buildQuery(new HashMap<String, String>()));

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < 3000; i++) {
            text.write('a' + i % 26);
        }
        // 3000 letters through a 7-char buffer make the read span many partial fills.
        assertEquals(text.toString("UTF-8"), DataUtils.readStream(new ByteArrayInputStream(text.toByteArray()), new char[7]));

        String encrypted = DataUtils.encryptAesBase64("short");
        // 24 Base64 characters hold 16 bytes, one AES block, for this 5-byte input; the next line
        // expects equal text for equal input.
        assertEquals(24, encrypted.length());
        assertEquals(encrypted, DataUtils.encryptAesBase64("short"));
    }
}
