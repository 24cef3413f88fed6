/*
 * Hosts a page in a WebView and does native work for it. onCreate loads the layout, turns on
 * JavaScript, registers a JsBridge under that name, starts LocalWebServer on a one-shot background
 * thread and hands its Future to renderStartPage, which loads the start page once that start has
 * ended. Methods that touch views or the window move to the UI thread, and answers for the page
 * return as a JavaScript call posted to the main looper. Files for the page are cached under the
 * app's cache folder and fetched again from the content server when stale.
 */
package net.jaldelia.android.melt_base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import billing.AppStore;
import net.jaldelia.android.melt.R;

public class MeltActivityBase extends Activity {
    private static final String TAG = "Melt";
    public static String regId;

    /**
     * Bound to the main looper, so deferJsCallback's script runs only after the current call
     * returns and the looper turns.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private MeltLoadingView loadingView;
    private JsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_melt);
        webView = findViewById(R.id.web_view);
        loadingView = findViewById(R.id.loading_view);
        webView.getSettings().setJavaScriptEnabled(true);
        jsBridge = new JsBridge(this);
        webView.addJavascriptInterface(jsBridge, "JsBridge");
        // Starting the server off the main thread keeps onCreate from blocking; shutdown lets the
        // single thread end after its one task.
        ExecutorService starter = Executors.newSingleThreadExecutor();
        Future<?> started = starter.submit(new Runnable() {
            @Override
            public void run() {
                LocalWebServer.getInstance().start(MeltActivityBase.this);
            }
        });
        starter.shutdown();
        renderStartPage(started);
    }

    @Override
    protected void onDestroy() {
        LocalWebServer.getInstance().stop();
        jsBridge.destroy();
        super.onDestroy();
    }

    /**
     * Loads the start page on the UI thread. A null future loads at once; otherwise a helper
     * thread blocks on the future, logs a failed start, and loads the page either way, so the page
     * is shown whether or not the server started.
     */
    public void renderStartPage(final Future<?> future) {
        final Runnable load = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getString(R.string.server_url));
            }
        };
        if (future == null) {
            runOnUiThread(load);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    future.get();
                } catch (Exception e) {
                    Log.e(TAG, "local server did not start", e);
                }
                runOnUiThread(load);
            }
        }).start();
    }

    /**
     * A one-element array holding this app's version name; failing to look up its own package is
     * rethrown unchecked.
     */
    public String[] getVersionInfo() {
        try {
            return new String[]{getPackageManager().getPackageInfo(getPackageName(), 0).versionName};
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clearWebCache() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
            }
        });
    }

    public void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    public void setLoadingProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setProgress(progress);
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The value goes through JSONObject.quote so quotes and backslashes survive: callback cb with
     * value say "hi" gives cb("say \"hi\""). Posting rather than evaluating here keeps the call
     * off the caller's thread and makes it run later.
     */
    public void deferJsCallback(String callback, String value) {
        final String script = callback + "(" + JSONObject.quote(value) + ")";
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void notifyServerUrl(String callback) {
        // Gives the page the local server's loopback URL, with the port the server holds, through
        // the same deferred callback.
        deferJsCallback(callback, "http://127.0.0.1:" + LocalWebServer.getInstance().getPort() + "/");
    }

    public void openExternalUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public void setKeepScreenOn(final boolean keepOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keepOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * A repeat index of -1 plays the pattern once.
     */
    public void vibrate(long[] pattern) {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, -1);
    }

    public void requestPurchase(String productId, String payload, String callback) {
        String data = AppStore.getInstance().buy(productId, payload);
        // An unpaid product gives null from the store, sent as an empty string so the page always
        // receives a string.
        deferJsCallback(callback, data == null ? "" : data);
    }

    public void notifyRestore(String callback) {
        // Each owned purchase's data string becomes one array element; with none the page gets [].
        deferJsCallback(callback, new JSONArray(AppStore.getInstance().ownedPurchases()).toString());
    }

    private File cacheFolder() {
        return new File(getCacheDir(), "web");
    }

    // The file from the cache, fetched from the content server when missing or older than modified.
    public byte[] getCachedBytes(String path, long modified) {
        File file = new File(cacheFolder(), path);
        try {
            // Cached at 1000 and asked for 1000, the file is read from disk; asked for 2000, it is
            // fetched again.
            if (!file.exists() || file.lastModified() < modified) {
                // Dropping the leading slash makes the path resolve under the server URL's path
                // instead of replacing it: /a.txt becomes a.txt.
                URL url = new URL(new URL(getString(R.string.server_url)), path.replaceFirst("^/", ""));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    // Any status other than 200 returns null and leaves an older cached copy as it
                    // was.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream input = connection.getInputStream();
                    if (!DataUtils.copyStreamToFile(file, input, Long.MAX_VALUE)) {
                        return null;
                    }
                    // Stamping the requested time rather than the download time makes the next
                    // call with the same time a cache hit.
                    file.setLastModified(modified);
                } finally {
                    connection.disconnect();
                }
            }
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.w(TAG, "no file for " + path, e);
            return null;
        }
    }

    public String getCachedString(String url, long modified) {
        byte[] bytes = getCachedBytes(url, modified);
        // The MIME type comes from the path's name; a file that could not be had gives null, not a
        // data URI.
        return bytes == null ? null : DataUtils.toDataUri(bytes, DataUtils.getMimeType(url));
    }

    public void clearCache() {
        delete(cacheFolder());
    }

    /**
     * Deletes depth first, since a directory must be empty before it can go; listFiles gives null
     * for a plain or missing file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
