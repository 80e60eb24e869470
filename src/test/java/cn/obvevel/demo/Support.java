package cn.obvevel.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: launching the app, answering its dialogs, calling the stub server, waiting. */
final class Support {
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Clicks a button of the dialog on screen, as the user would. */
    static void click(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** First start with the consent accepted, the page loaded as the WebView reports it. */
    static ActivityController<MainActivity> launchAccepted() {
        ActivityController<MainActivity> controller = launch();
        if (!PrivacyConsent.isAccepted(controller.get())) click(DialogInterface.BUTTON_POSITIVE);
        pageLoaded(controller.get());
        idle();
        return controller;
    }

    /** The WebView's report that the page it was given has loaded. */
    static void pageLoaded(MainActivity app) {
        String url = web(app).getLastLoadedUrl();
        web(app).getWebViewClient().onPageStarted(app.web, url, null);
        web(app).getWebViewClient().onPageFinished(app.web, url);
    }

    static ShadowWebView web(MainActivity app) { return shadowOf(app.web); }

    static MainActivity.Bridge bridge(MainActivity app) {
        return (MainActivity.Bridge) web(app).getJavascriptInterface("jstNative");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for a condition that a background thread brings about, running posted UI work meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until no thread of this name runs, then runs the UI work it posted. */
    static void join(String name) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals(name)) thread.join(20000);
        idle();
    }

    /** A POST to the stub server's own calls, e.g. stub("sign-in?user=a", null, null). */
    static JSONObject stub(String call, byte[] body, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://chat.example/stub/" + call).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (type != null) connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) { if (body != null) out.write(body); }
        try (InputStream in = connection.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), "UTF-8")); }
    }
}
