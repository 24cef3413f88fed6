package net.jaldelia.android.melt_base;

import android.webkit.JavascriptInterface;

import java.util.concurrent.Future;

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
        if (!app.isFinishing()) {
            app.finish();
        }
    }

    @JavascriptInterface
    public int getInt() {
        return number;
    }

    @JavascriptInterface
    public void getLocalServer(String string) {
        app.notifyServerUrl(string);
    }

    @JavascriptInterface
    public boolean isIOS() {
        return false;
    }

    @JavascriptInterface
    public void onSuccessPurchaseTestAsync(String string3, String string2) {
        app.deferJsCallback(string3, string2);
    }

    @JavascriptInterface
    public void openUrl(String string2) {
        app.openExternalUrl(string2);
    }

    @JavascriptInterface
    public void reboot() {
        app.renderStartPage((Future) null);
    }

    @JavascriptInterface
    public void requestNativeLoading(int n) {
        app.setLoadingProgress(n);
    }

    @JavascriptInterface
    public void requestPurchaseAsync(String string2, String string22, String string3) {
        app.requestPurchase(string2, string22, string3);
    }

    @JavascriptInterface
    public void restoreAllProductDataAsync(String string2) {
        app.notifyRestore(string2);
    }

    @JavascriptInterface
    public void setInt(int n) {
        number = n;
    }

    @JavascriptInterface
    public void spanLog(String string2) {
        MeltActivityBase.logDebug(string2);
    }

    @JavascriptInterface
    public void stopSleep(boolean bl) {
        app.setKeepScreenOn(bl);
    }

    @JavascriptInterface
    public void vibrate(String pattern) {
        try {
            JSONArray array = new JSONArray(pattern);
            long[] type = new long[1 + array.length()];
            type[0] = 0L;
            for (int i = 0; i < array.length(); i++) {
                type[i + 1] = array.getLong(i);
            }
            app.vibrate2(type);
        } catch (JSONException e) {
        }
    }
}
