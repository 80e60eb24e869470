/*
 * Hosts the chat page in a full-screen WebView under a startup overlay, and connects page events
 * to native features. The WebViewClient records whether the current URL lies under PAGE. That flag
 * gates the in-app gallery and whether a chat id from a notification intent is handed to a
 * finished page. File inputs go to MediaGalleryDialog or SystemFilePicker, and every path ends in
 * chooseFiles, which answers the one pending callback. Bridge, exposed as jstNative, lets the page
 * end the startup screen, set the notification account and badge, drive call audio and save media.
 */
package cn.obvevel.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Full-screen WebView for the chat page with the startup screen over it; the page reaches the app
 * through the jstNative bridge.
 */
public class MainActivity extends Activity {
    /**
     * Prefix that marks a URL as the app's own page; both page callbacks compare each URL with
     * startsWith against it.
     */
    static final String PAGE = "https://chat.example/";
    /** The startup screen goes at the latest this long after start, even if the page never says so. */
    static final long STARTUP_DEADLINE_MS = 8000;
    /** Request code of the system file picker that SystemFilePicker opens. */
    static final int FILE_CHOOSER = 10;
    /**
     * Request code of the POST_NOTIFICATIONS prompt; onRequestPermissionsResult configures the
     * message service whatever the user answered.
     */
    static final int NOTIFICATION_PERMISSION = 11;

    WebView web;
    StartupView startup;
    TopBarSync topBar;
    VoiceCallAudio audio;
    /** True while the WebView's current page is on PAGE; foreground follows onResume/onPause. */
    volatile boolean trustedPage;
    volatile boolean foreground;
    /**
     * Set only when a page under PAGE has finished loading, and cleared whenever any navigation
     * starts; dispatchOpenChat waits for it.
     */
    boolean pageLoaded;
    /** The chat a notification asked to open, handed to the page once it has loaded. */
    String openChat, openOwner;
    /**
     * First accept type of the latest file request, or null when the page gave none or an empty
     * one.
     */
    String pendingGalleryType;
    boolean pendingGalleryMultiple;
    /**
     * Cleared whenever a file request is answered.
     */
    Uri captured;
    /**
     * The one file request still waiting for an answer, or null.
     */
    ValueCallback<Uri[]> chooser;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        // The bridge is reachable only from script, so JavaScript must be on; DOM storage gives
        // the page localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Drops trust as soon as navigation leaves PAGE, and clears pageLoaded so a
                // pending chat waits for this load to finish.
                trustedPage = url != null && url.startsWith(PAGE);
                pageLoaded = false;
            }

            @Override public void onPageFinished(WebView view, String url) {
                trustedPage = url != null && url.startsWith(PAGE);
                // A finished page outside PAGE leaves pageLoaded false, so a pending chat id is
                // held back instead of handed to that page.
                pageLoaded = trustedPage;
                topBar.request();
                dispatchOpenChat();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // An earlier request still waiting is answered first, so each callback gets one answer.
                chooseFiles(null);
                chooser = callback;
                String[] types = params.getAcceptTypes();
                pendingGalleryType = types != null && types.length > 0 && !types[0].isEmpty() ? types[0] : null;
                pendingGalleryMultiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                String type = pendingGalleryType;
                boolean media = type != null && (type.startsWith("image/") || type.startsWith("video/"));
                // The gallery needs a media type, a page under PAGE and at least one media
                // permission; if any is missing, the request goes to SystemFilePicker.
                if (media && trustedPage && (granted(android.Manifest.permission.READ_MEDIA_IMAGES)
                        || granted(android.Manifest.permission.READ_MEDIA_VIDEO))) {
                    new MediaGalleryDialog(MainActivity.this, type, pendingGalleryMultiple,
                            MainActivity.this::chooseFiles).show();
                } else {
                    SystemFilePicker.open(MainActivity.this);
                }
                // Returning true means the app now owns the callback, and it must be answered
                // exactly once, through chooseFiles.
                return true;
            }
        });
        // Bridge methods appear as window.jstNative and are called on a WebView background thread,
        // not the UI thread.
        web.addJavascriptInterface(new Bridge(), "jstNative");
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        startup = new StartupView(this);
        // Added after the WebView in the same FrameLayout, so it draws over the page.
        root.addView(startup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Built after setContentView, once the root and WebView are in the window.
        topBar = new TopBarSync(this, web, root);
        audio = new VoiceCallAudio(this);
        MessageService.channels(this);
        // A cold start from a notification tap carries the chat in the launch intent; it is held
        // until the page loads.
        readOpenChat(getIntent());
        // StartupDeadline also runs from the bridge's startupDone, so it can run twice.
        web.postDelayed(new StartupDeadline(this), STARTUP_DEADLINE_MS);
        // onCreate loads no URL itself; PrivacyConsent.showOrLoad decides.
        PrivacyConsent.showOrLoad(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent; the chat is dispatched at once if
        // the page is loaded, otherwise in onPageFinished.
        setIntent(intent);
        readOpenChat(intent);
        dispatchOpenChat();
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // While true, MessageService posts no message notifications, as NotificationTest checks.
        MessageService.visible = true;
        topBar.resume();
    }

    @Override protected void onPause() {
        foreground = false;
        MessageService.visible = false;
        // The top bar is paused before super.onPause, the reverse of the order in onResume.
        topBar.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        topBar.close();
        // Ends call audio, so the audio mode returns to normal when the activity goes away.
        audio.end();
        web.destroy();
        super.onDestroy();
    }

    void readOpenChat(Intent intent) {
        String chat = intent == null ? null : intent.getStringExtra("notificationChat");
        // The service's own notification opens the app with an empty chat.
        if (chat == null || chat.isEmpty()) return;
        openChat = chat;
        // The owner may be absent; dispatchOpenChat then sends it as "".
        openOwner = intent.getStringExtra("notificationOwner");
    }

    void dispatchOpenChat() {
        if (!pageLoaded || openChat == null) return;
        // JSONObject.quote turns both values into JavaScript string literals; chat c7 with owner
        // ann gives chatId:"c7",owner:"ann".
        String js = "window.dispatchEvent(new CustomEvent('jst-open-chat',{detail:{chatId:"
                + JSONObject.quote(openChat) + ",owner:" + JSONObject.quote(openOwner == null ? "" : openOwner) + "}}))";
        // Cleared before evaluating, so a later page load does not open the same chat again.
        openChat = null;
        openOwner = null;
        web.evaluateJavascript(js, null);
    }

    boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Answers the page's file input once; null means nothing was chosen. */
    void chooseFiles(Uri[] uris) {
        ValueCallback<Uri[]> callback = chooser;
        // Cleared before the callback runs, so a second call, such as the null answer at the start
        // of onShowFileChooser, finds nothing left to answer.
        chooser = null;
        captured = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != FILE_CHOOSER) return;
        Uri[] uris = null;
        // A multi-selection comes back as ClipData, in clip order, and a single pick comes back as
        // getData; a cancel or empty result stays null, which still answers the page.
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[] {data.getData()};
            }
        }
        chooseFiles(uris);
    }

    void configureNotifications() {
        SharedPreferences preferences = MessageService.prefs(this);
        // Sends the stored token and owner again, using "" for either when it is absent.
        MessageService.configure(this, preferences.getString("token", ""), preferences.getString("owner", ""));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == NOTIFICATION_PERMISSION) configureNotifications();
    }

    void toast(String text) {
        // Bridge methods and the save thread call this off the UI thread, so it always posts.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    /** The jstNative object: called by the page, off the UI thread. */
    final class Bridge {
        @JavascriptInterface public void startupDone() {
            // Posted to the UI thread because the bridge thread must not touch views.
            runOnUiThread(new StartupDeadline(MainActivity.this));
        }

        /** x, y and size are CSS pixels of the page's own logo. */
        @JavascriptInterface public void startupLogo(float x, float y, float size) {
            // Converts CSS pixels to device pixels: x = 10 at density 2.5 becomes 25.
            float density = getResources().getDisplayMetrics().density;
            runOnUiThread(() -> {
                if (startup != null) startup.moveLogo(x * density, y * density, size * density);
            });
        }

        /**
         * Runs on the bridge thread; it is not posted.
         */
        @JavascriptInterface public float safeTop() { return topBar.topInsetCss(); }

        @JavascriptInterface public void notificationAccount(String token, String user) {
            MessageService.configure(MainActivity.this, token, user);
        }

        @JavascriptInterface public void notificationsEnabled(boolean on) {
            runOnUiThread(() -> {
                // Turning it off stops the service. Turning it on, from Android 13 on without the
                // permission, only asks for it, and configuring waits for the result.
                MessageService.prefs(MainActivity.this).edit().putBoolean("enabled", on).apply();
                if (!on) stopService(new Intent(MainActivity.this, MessageService.class));
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(android.Manifest.permission.POST_NOTIFICATIONS))
                    requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION);
                else configureNotifications();
            });
        }

        @JavascriptInterface public void badge(int count) {
            // Owned by the current account, so restore shows it right away.
            AppBadge.set(MainActivity.this, count, MessageService.prefs(MainActivity.this).getString("owner", ""));
        }

        /**
         * The audio methods return the JSON strings that VoiceCallAudio produces, for the page to
         * parse.
         */
        @JavascriptInterface public String audioBegin() { return audio.begin(); }

        @JavascriptInterface public String audioSpeaker(boolean on) { return audio.setSpeaker(on); }

        @JavascriptInterface public String audioState() { return audio.state(); }

        @JavascriptInterface public String audioEnd() { return audio.end(); }

        @JavascriptInterface public void saveMedia(String dataUrl, String name, String type) {
            String media = GallerySaver.mediaType(type, name);
            // mediaType returns null for unsupported types, which are refused with a toast before
            // any thread starts.
            if (media == null) { toast("不支持保存此类型的文件"); return; }
            // The thread's name "save-media" is what the tests join on.
            new Thread(() -> {
                try {
                    GallerySaver.save(getContentResolver(), dataUrl, name, media);
                    toast("已保存到相册");
                } catch (Exception error) {
                    toast("保存失败");
                }
            }, "save-media").start();
        }
    }
}
