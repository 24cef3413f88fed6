/*
 * Exposes @JavascriptInterface methods to page JavaScript, and each one forwards the page's call
 * to the MeltActivityBase passed to the constructor. Most methods delegate in one line. V caches a
 * version string, getInt and setInt keep one int between page calls, and vibrate turns a JSON
 * array into a timing array.
 */
package net.jaldelia.android.melt_base;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;

public class JsBridge {
    private MeltActivityBase app;
    private String version;
    private int number;

    public JsBridge(MeltActivityBase activityBase) {
        this.app = activityBase;
        this.version = null;
    }

    @JavascriptInterface
    public String V() {
        if (this.version == null) {
            // Built on the first call from the first element of getVersionInfo() with an "a"
            // prefix, then reused on later calls.
            this.version = "a" + this.app.getVersionInfo()[0];
        }
        return this.version;
    }

    @JavascriptInterface
    public void clearCache() {
        app.clearWebCache();
    }

    @JavascriptInterface
    public void clearWebResource() {
        app.clearCache();
    }

    @JavascriptInterface
    public void createAd() {
        app.hideLoadingView();
    }

    public void destroy() {
    }

    @JavascriptInterface
    public void finish() {
        // Checking isFinishing first means repeated page calls don't call finish again on an
        // activity already closing.
        if (!app.isFinishing()) {
            app.finish();
        }
    }

    @JavascriptInterface
    public int getInt() {
        // Returns 0 until setInt is called, since the field starts at the int default.
        return number;
    }

    @JavascriptInterface
    public void getLocalServer(String callback) {
        app.notifyServerUrl(callback);
    }

    @JavascriptInterface
    public boolean isIOS() {
        return false;
    }

    @JavascriptInterface
    public void onSuccessPurchaseTestAsync(String callback, String data) {
        app.deferJsCallback(callback, data);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        app.openExternalUrl(url);
    }

    @JavascriptInterface
    public void reboot() {
        app.renderStartPage(null);
    }

    @JavascriptInterface
    public void requestNativeLoading(int progress) {
        app.setLoadingProgress(progress);
    }

    @JavascriptInterface
    public void requestPurchaseAsync(String productId, String payload, String callback) {
        app.requestPurchase(productId, payload, callback);
    }

    @JavascriptInterface
    public void restoreAllProductDataAsync(String callback) {
        app.notifyRestore(callback);
    }

    @JavascriptInterface
    public void setInt(int n) {
        number = n;
    }

    @JavascriptInterface
    public void spanLog(String message) {
        MeltActivityBase.logDebug(message);
    }

    @JavascriptInterface
    public void stopSleep(boolean keepScreenOn) {
        app.setKeepScreenOn(keepScreenOn);
    }

    @JavascriptInterface
    public void vibrate(String pattern) {
        try {
            JSONArray array = new JSONArray(pattern);
            // A leading 0 is prepended, so the page string "[200,100]" becomes {0, 200, 100}.
            // Malformed JSON or a non-numeric element throws JSONException, which is swallowed,
            // and app.vibrate is not called.
            long[] timings = new long[1 + array.length()];
            timings[0] = 0L;
            for (int i = 0; i < array.length(); i++) {
                timings[i + 1] = array.getLong(i);
            }
            app.vibrate(timings);
        } catch (JSONException e) {
        }
    }
}
