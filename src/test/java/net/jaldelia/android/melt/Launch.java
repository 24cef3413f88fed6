/*
 * Starts MeltActivity under Robolectric for the other tests and for a run by hand: start polls the
 * main looper because the start page is loaded from a background thread once the local server has
 * started, and run keeps the looper turning for the requested time before destroying the activity.
 */
package net.jaldelia.android.melt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import net.jaldelia.android.melt_base.LocalWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: runs MeltActivity as Android would, for -Dlaunch.seconds seconds (default 0). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts MeltActivity and idles the main looper until its WebView has loaded the start page. */
    public static ActivityController<MeltActivity> start() throws InterruptedException {
        ActivityController<MeltActivity> controller = Robolectric.buildActivity(MeltActivity.class).setup();
        WebView webView = controller.get().findViewById(R.id.web_view);
        // Gives up after ten seconds and returns the controller anyway, leaving the failure to the
        // caller's assertions.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets the background waiter post the load that the next idle runs.
            Thread.sleep(10);
        }
        return controller;
    }

    @Test
    public void run() throws InterruptedException {
        ActivityController<MeltActivity> controller = start();
        WebView webView = controller.get().findViewById(R.id.web_view);
        System.out.println("start page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("local server: http://127.0.0.1:" + LocalWebServer.getInstance().getPort() + "/");
        // Long.getLong reads the system property; with the default 0 the loop is skipped.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 0);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        controller.destroy();
    }
}
