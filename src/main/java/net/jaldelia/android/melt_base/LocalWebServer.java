/*
 * Runs a small HTTP server on a free loopback port that answers with content the MeltActivityBase
 * returns from its cache. start binds the socket and hands an accept loop to a single-thread
 * executor. Each accepted connection goes to a four-thread pool, which reads the request line and
 * headers, picks a handler by path and writes one response before closing the socket. Requests to
 * /to_data_url go to DataUrlHandler and other GET or POST paths go to FileHandler. A Session kept
 * per worker thread holds that request's cookies and body. stop shuts both executors and closes
 * and clears the socket, which lets the accept loop exit.
 */
package net.jaldelia.android.melt_base;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class LocalWebServer {
    /**
     * Shared read-only result for paths without a query, so callers of parseQuery must not write
     * to the returned map.
     */
    private static final Map<String, String> EMPTY_PARAMS = Collections.unmodifiableMap(new HashMap<String, String>());

    private static LocalWebServer instance;
    private MeltActivityBase activity;
    private ServerSocket serverSocket;
    private ExecutorService acceptExecutor;
    private ExecutorService workerExecutor;
    /**
     * Created by the accept thread and cleared by stop.
     */
    private ConcurrentHashMap<Integer, byte[]> responseCache;
    /**
     * One Session per worker thread, keyed by the thread. A worker reuses its Session across
     * connections after reset, and currentSession returns the one for the calling thread.
     */
    private ConcurrentHashMap<Thread, Session> sessions;
    private RequestHandler defaultHandler;
    /**
     * Exact-path lookup filled by the accept thread. Any path not found here falls back to
     * defaultHandler.
     */
    private HashMap<String, RequestHandler> handlers = new HashMap<String, RequestHandler>();

    private LocalWebServer() {
    }

    /**
     * Cuts at the first ? or, if there is none, at the first space, which drops the query or the
     * trailing HTTP version from a request-line tail. Example: "/a/b.png?filemtime=5 HTTP/1.1"
     * gives "/a/b.png", and "/x HTTP/1.1" gives "/x". With neither character the input comes back
     * whole.
     */
    public static String stripQuery(String url) {
        int queryIndex = url.indexOf("?");
        if (queryIndex < 0) {
            queryIndex = url.indexOf(" ");
        }
        return queryIndex >= 0 ? url.substring(0, queryIndex) : url;
    }

    /**
     * Created on first call without locking.
     */
    public static LocalWebServer getInstance() {
        if (instance == null) {
            instance = new LocalWebServer();
        }
        return instance;
    }

    /**
     * Takes the text between the first ? and the last space, so it expects the request-line tail
     * with its HTTP version. Example: "/p?url=u&callback=f HTTP/1.1" passes "url=u&callback=f" to
     * DataUtils.parseQuery. If the last space does not come after the ?, substring throws.
     */
    public static Map<String, String> parseQuery(String path) {
        String query = null;
        int queryIndex = path.indexOf("?");
        if (queryIndex >= 0) {
            query = path.substring(queryIndex + 1, path.lastIndexOf(" "));
        }
        return query == null ? EMPTY_PARAMS : DataUtils.parseQuery(query);
    }

    // Binds an unconnected socket to an ephemeral port to pick a free one.
    private int findFreePort() {
        Socket socket = null;
        int port;
        try {
            socket = new Socket();
            socket.bind(null);
            port = socket.getLocalPort();
        } catch (IOException e) {
            // Any bind failure is rethrown unchecked, so start fails with a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
        return port;
    }

    /**
     * A running server is stopped first. The server socket is bound before returning, so getPort
     * works at once. The worker pool, session map and handlers are created later on the accept
     * thread, so currentSession returns null until that thread has started.
     */
    public void start(MeltActivityBase activityBase) {
        if (serverSocket != null) {
            stop();
        }
        try {
            int port = findFreePort();
            // Backlog 50 and bound to loopback only, so only connections from this device reach
            // it.
            this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            this.activity = activityBase;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        acceptExecutor = Executors.newSingleThreadExecutor();
        try {
            acceptExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    workerExecutor = Executors.newFixedThreadPool(4);
                    responseCache = new ConcurrentHashMap<Integer, byte[]>();
                    sessions = new ConcurrentHashMap<Thread, Session>();
                    handlers.put("/to_data_url", new DataUrlHandler());
                    defaultHandler = new FileHandler();
                    // One English GMT formatter serves the HTTP Date headers. SimpleDateFormat is
                    // not thread-safe, so workers format under a lock on it.
                    final TimeZone gmt = TimeZone.getTimeZone("GMT");
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    dateFormat.setTimeZone(gmt);
                    // Loops until stop clears serverSocket. Accept failures are swallowed and the
                    // condition is checked again, including the failure caused when stop closes
                    // the socket.
                    while (serverSocket != null) {
                        try {
                            final Socket socket = serverSocket.accept();
                            try {
                                // Execution is rejected once the pool is shut down, and then the
                                // socket is closed without a reply.
                                workerExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Looked up by worker thread and reset for each
                                            // connection, so cookies or a body from an earlier
                                            // request on this thread don't carry over.
                                            Session session = sessions.get(Thread.currentThread());
                                            if (session == null) {
                                                session = new Session();
                                                sessions.put(Thread.currentThread(), session);
                                            }
                                            session.reset();
                                            InputStream inputStream = socket.getInputStream();
                                            // ISO-8859-1 maps each byte to one char, so the body
                                            // read as chars below converts back to the same bytes.
                                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                                            String readLine = bufferedReader.readLine();
                                            RequestHandler requestHandler = null;
                                            String path = "";
                                            // Reads header lines up to the first empty line or the
                                            // end of the stream. A GET or POST line sets path to
                                            // everything after the method, e.g.
                                            // "/img.png?filemtime=3 HTTP/1.1", and picks the
                                            // handler for its query-free part.
                                            for (; readLine != null && 1 <= readLine.length(); readLine = bufferedReader.readLine()) {
                                                if (readLine.startsWith("GET ")) {
                                                    path = readLine.substring(4);
                                                    String key = stripQuery(path);
                                                    requestHandler = handlers.get(key);
                                                    if (requestHandler == null) {
                                                        requestHandler = defaultHandler;
                                                    }
                                                }
                                                if (readLine.startsWith("POST ")) {
                                                    path = readLine.substring(5);
                                                    String key = stripQuery(path);
                                                    requestHandler = handlers.get(key);
                                                    if (requestHandler == null) {
                                                        requestHandler = defaultHandler;
                                                    }
                                                }
                                                if (readLine.startsWith("Cookie: ")) {
                                                    session.cookies.add(readLine.substring(8));
                                                }
                                                if (readLine.startsWith("Content-Length: ")) {
                                                    // A non-numeric or negative length throws here, and
                                                    // the connection goes to the catch below with no
                                                    // response.
                                                    session.body = new byte[Integer.parseInt(readLine.substring(16))];
                                                }
                                            }
                                            // Reads until Content-Length chars have arrived or the
                                            // stream ends. If the stream ends early, the unread
                                            // chars stay zero.
                                            if (session.body != null) {
                                                char[] chars = new char[session.body.length];
                                                int bytesRead = 0;
                                                for (; ; ) {
                                                    int count = bufferedReader.read(chars, bytesRead, chars.length - bytesRead);
                                                    if (count == -1) {
                                                        break;
                                                    }
                                                    if ((bytesRead += count) < session.body.length) {
                                                        continue;
                                                    }
                                                    break;
                                                }
                                                session.body = new String(chars).getBytes(StandardCharsets.ISO_8859_1);
                                            }
                                            // requestHandler is still null only when no GET or
                                            // POST line was seen. A handler returning null becomes
                                            // a 403 with an empty body, and every reply is labeled
                                            // text/html.
                                            if (requestHandler != null) {
                                                DataOutputStream writer = new DataOutputStream(socket.getOutputStream());
                                                byte[] content = requestHandler.handle(path);
                                                if (content == null) {
                                                    sendResponse(writer, "403 forbidden", "text/html", new byte[0]);
                                                } else {
                                                    sendResponse(writer, "200 OK", "text/html", content);
                                                }
                                            } else {
                                                sendResponse(new DataOutputStream(socket.getOutputStream()), "404 not found", "text/html", new byte[0]);
                                            }
                                            // Each connection serves one request, which matches
                                            // the Connection: close header sent.
                                            socket.close();
                                            return;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            DataUtils.closeQuietly(socket);
                                        }
                                    }

                                    // Writes the status line and fixed headers, then any
                                    // Set-Cookie values placed in this thread's session, a blank
                                    // line and the body. A final CRLF CRLF follows that
                                    // Content-Length does not count.
                                    private void sendResponse(DataOutputStream output, String statusType, String resourceType, byte[] body) throws IOException {
                                        String date;
                                        synchronized (dateFormat) {
                                            date = dateFormat.format(new Date());
                                        }
                                        Session session = sessions.get(Thread.currentThread());
                                        final StringBuilder builder = new StringBuilder("HTTP/1.1 " + statusType + "\r\n" +
                                                "Date: " + date + "\r\n" +
                                                "Server: Server\r\n" +
                                                "Last-Modified: " + date + "\r\n" +
                                                "Accept-Ranges: bytes\r\nContent-Length: " + body.length + "\r\n" +
                                                "Connection: close\r\n" +
                                                "Content-Type: " + resourceType + "\r\n");
                                        for (String cookie : session.setCookies) {
                                            builder.append("Set-Cookie: ").append(cookie).append("\r\n");
                                        }
                                        builder.append("\r\n");
                                        output.write(builder.toString().getBytes());
                                        output.write(body);
                                        output.write("\r\n\r\n".getBytes());
                                    }
                                });
                            } catch (RejectedExecutionException e) {
                                DataUtils.closeQuietly(socket);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }


    /**
     * Throws NullPointerException before start or after stop, because serverSocket is null then.
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public Session currentSession() {
        return sessions == null ? null : sessions.get(Thread.currentThread());
    }

    /**
     * Steps in order: clear shared state, shut both executors (shutdown lets running tasks
     * finish), then close and null the socket. The pending accept then fails and the loop
     * condition turns false.
     */
    public void stop() {
        // responseCache is created before sessions on the accept thread, so a non-null sessions
        // means both exist.
        if (sessions != null) {
            sessions.clear();
            responseCache.clear();
        }
        if (workerExecutor != null) {
            workerExecutor.shutdown();
            workerExecutor = null;
        }
        if (acceptExecutor != null) {
            acceptExecutor.shutdown();
            acceptExecutor = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
            serverSocket = null;
        }
    }

    public interface RequestHandler {
        public byte[] handle(String path);
    }

    /**
     * Needs url, filemtime and callback, with callback limited to word characters, $ and dots. The
     * reply is script text such as cb(["<cached string>"]). A missing parameter, a rejected
     * callback or a null cached string returns null, which becomes a 403. A non-numeric filemtime
     * throws, and no reply is sent.
     */
    public class DataUrlHandler implements RequestHandler {
        @Override
        public byte[] handle(String path) {
            byte[] content;
            Map<String, String> param = parseQuery(path);
            String url = param.get("url");
            String fileModified = param.get("filemtime");
            String callback = param.get("callback");
            if (url != null && fileModified != null && callback != null && callback.matches("[\\w$.]+")) {
                long modified = Long.parseLong(fileModified);
                String dataUrl = activity.getCachedString(url, modified);
                content = dataUrl == null ? null : (callback + "([\"" + dataUrl + "\"]);").getBytes();
            } else {
                content = null;
            }
            return content;
        }
    }

    /**
     * Looks up the query-free path in the activity's cache, passing filemtime or 0 when it is
     * absent. A null from getCachedBytes becomes a 403.
     */
    public class FileHandler implements RequestHandler {
        @Override
        public byte[] handle(String path) {
            String filePath = stripQuery(path);
            byte[] content;
            if (filePath == null) {
                content = null;
            } else {
                Map<String, String> param = parseQuery(path);
                String fileModified = param.get("filemtime");
                long modified = fileModified != null ? Long.parseLong(fileModified) : 0;
                content = activity.getCachedBytes(filePath, modified);
            }
            return content;
        }
    }

    /**
     * Per-worker request state: cookies received, cookies to send back and the request body. reset
     * clears all three at the start of each connection.
     */
    public class Session {
        public List<String> cookies = new ArrayList<String>();
        public List<String> setCookies = new ArrayList<String>();
        public byte[] body = null;

        public void reset() {
            cookies.clear();
            setCookies.clear();
            body = null;
        }
    }
}
