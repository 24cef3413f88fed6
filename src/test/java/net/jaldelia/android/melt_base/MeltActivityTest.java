/*
 * Robolectric tests of the activity as the page sees it, through the JsBridge object registered on
 * the WebView. Each test launches MeltActivity with Launch.start, fetches the bridge, and destroys
 * the activity afterwards unless the test already did. Calls that post to the main looper are
 * checked only after idling it, and callbackArgument decodes the JSON string that deferJsCallback
 * wrapped in the page's callback.
 */
package net.jaldelia.android.melt_base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import billing.AppStore;
import net.jaldelia.android.melt.Launch;
import net.jaldelia.android.melt.MeltActivity;
import net.jaldelia.android.melt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MeltActivityTest {
    private ActivityController<MeltActivity> controller;
    private MeltActivity activity;
    private WebView webView;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        controller = Launch.start();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
    }

    @After
    public void tearDown() {
        // A test that destroys the activity itself nulls the field, so teardown skips a second
        // destroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    // The argument of the callback that the WebView ran last, once the main looper has run what is posted.
    private String callbackArgument(String callback) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith(callback + "(") && script.endsWith(")"));
        // Cuts the callback name and parentheses off and decodes the JSON string; a non-string
        // argument fails the cast.
        return (String) new JSONTokener(script.substring(callback.length() + 1, script.length() - 1)).nextValue();
    }

    @Test
    public void startShowsPageAndServerUntilDestroyed() throws Exception {
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(activity.findViewById(R.id.loading_view));
        // The start page is the configured server URL, not the local server's, since
        // renderStartPage loads R.string.server_url.
        assertEquals("http://127.0.0.1:8080/", shadowOf(webView).getLastLoadedUrl());
        int port = LocalWebServer.getInstance().getPort();
        new Socket("127.0.0.1", port).close();
        try {
            // The server accepts on the usual loopback address but must refuse another loopback
            // address, so it listens on that one address only.
            new Socket("127.0.0.2", port).close();
            fail("the local server answers beyond 127.0.0.1");
        } catch (ConnectException expected) {
        }

        controller.destroy();
        controller = null;
        // The listening socket goes once the blocked accept has woken, a moment after onDestroy.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            } catch (ConnectException expected) {
                break;
            } catch (SocketException reset) {
            }
            assertTrue("the local server still answers after onDestroy", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void pageInfo() {
        assertEquals("a1.0", bridge.V());
        assertFalse(bridge.isIOS());
        bridge.setInt(7);
        assertEquals(7, bridge.getInt());
        bridge.spanLog("from the page");
        // get(0) expects spanLog's message to be the first Melt-tagged log of this test, so a
        // logged server start failure would break it.
        assertEquals("from the page", ShadowLog.getLogsForTag("Melt").get(0).msg);
    }

    @Test
    public void loadingIndicatorShowsAndHides() throws Exception {
        MeltLoadingView loadingView = activity.findViewById(R.id.loading_view);
        assertEquals(144, loadingView.spriteSheet.getWidth());
        assertEquals(24, loadingView.spriteSheet.getHeight());
        bridge.requestNativeLoading(42);
        // Loading indicator changes are posted, so each is checked after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, loadingView.getVisibility());
        bridge.createAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loadingView.getVisibility());

        // Once surfaceDestroyed returns, the render thread no longer draws on the surface.
        CountDownLatch drawing = new CountDownLatch(1);
        AtomicBoolean inFrame = new AtomicBoolean();
        // Every call on this holder marks a frame as running for 200 ms, so surfaceDestroyed
        // returning while a call is inside would leave inFrame true.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    inFrame.set(true);
                    drawing.countDown();
                    Thread.sleep(200);
                    inFrame.set(false);
                    return null;
                });
        loadingView.surfaceCreated(holder);
        // Destroys only after the render thread has really started using the holder.
        assertTrue(drawing.await(5, TimeUnit.SECONDS));
        loadingView.surfaceDestroyed(holder);
        assertFalse(inFrame.get());
    }

    @Test
    public void pageCallbacksRunLater() throws Exception {
        bridge.getLocalServer("onServer");
        // Nothing has run yet: the callback waits for the main looper.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("http://127.0.0.1:" + LocalWebServer.getInstance().getPort() + "/", callbackArgument("onServer"));
        // A value with quotes checks that deferJsCallback's JSON quoting carries them through.
        bridge.onSuccessPurchaseTestAsync("onDone", "say \"hi\"");
        assertEquals("say \"hi\"", callbackArgument("onDone"));
    }

    @Test
    public void navigation() {
        bridge.openUrl("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());

        // A blank page first, so the start page seen after reboot must have been loaded again.
        webView.loadUrl("about:blank");
        bridge.reboot();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080/", shadowOf(webView).getLastLoadedUrl());

        bridge.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceVibratesAndKeepsScreenOn() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        bridge.vibrate("[100,200,300]");
        // The expected pattern has a 0 before the given durations, and -1 means it plays once.
        assertArrayEquals(new long[]{0, 100, 200, 300}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        // A malformed array leaves the last pattern unchanged, so nothing new vibrates.
        bridge.vibrate("[100,");
        assertArrayEquals(new long[]{0, 100, 200, 300}, shadowOf(vibrator).getPattern());

        bridge.stopSleep(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Window flag changes are posted too, hence the idle before each check.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.stopSleep(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void clearCacheClearsWebViewCache() {
        bridge.clearCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }

    @Test
    public void purchasesAnswerUnpaidUntilMarkedPaid() throws Exception {
        bridge.requestPurchaseAsync("gem100", "p1", "cb");
        // Before markPaid, a purchase answers an empty string and restore an empty array.
        assertEquals("", callbackArgument("cb"));
        bridge.restoreAllProductDataAsync("cb");
        assertEquals("[]", callbackArgument("cb"));

        // AppStore is a single shared instance, so the mark and the purchase last for the rest of
        // this test.
        AppStore.getInstance().markPaid("gem100");
        bridge.requestPurchaseAsync("gem100", "p1", "cb");
        JSONObject purchase = new JSONObject(callbackArgument("cb"));
        assertEquals("gem100", purchase.getString("productId"));
        assertEquals("p1", purchase.getString("payload"));
        bridge.restoreAllProductDataAsync("cb");
        JSONArray owned = new JSONArray(callbackArgument("cb"));
        assertEquals(1, owned.length());
        // Each owned entry is itself a JSON string, so it is parsed a second time.
        assertEquals("gem100", new JSONObject(owned.getString(0)).getString("productId"));
    }
}
