/*
 * Makes the activity window draw edge to edge under the status bar and display cutout, pads the
 * content view on its left, right and bottom sides from the window insets, and hands the top inset
 * to the WebView page as a CSS pixel value. Insets reach updateInsets through the content view's
 * listener, which is asked to run again each time the view attaches. A changed top inset is
 * converted to density-independent pixels and pushed by request(), which posts a script to the
 * WebView. pause() and close() block further pushes, and resume() reapplies the window setup and
 * rereads the WebView's current insets.
 */
package cn.obvevel.demo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

final class TopBarSync {
    private final Activity activity;
    private final View content;
    private final WebView web;
    /**
     * Volatile so a reader on another thread sees the latest value written during inset dispatch.
     */
    private volatile float insetTop;
    private boolean closed;
    private boolean paused;

    TopBarSync(Activity activity, WebView web, View content) {
        this.activity = activity;
        this.web = web;
        this.content = content;
        configureWindow();
        // The listener replaces the view's default inset handling, so padding comes only from
        // updateInsets, and the insets are returned unconsumed.
        content.setOnApplyWindowInsetsListener((v, insets) -> {
            updateInsets(insets);
            return insets;
        });
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Asking for insets again on attach makes sure a dispatch reaches the listener even if
            // it was installed before the view had a window.
            @Override public void onViewAttachedToWindow(View v) { v.requestApplyInsets(); }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    float topInsetCss() { return insetTop; }

    private void configureWindow() {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);

        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Clearing the light-status-bar flag keeps the status bar icons in their light variant.
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The flags are written back only when they differ, which avoids a needless system UI
        // update.
        if (flags != decor.getSystemUiVisibility()) decor.setSystemUiVisibility(flags);

        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
    }

    private void updateInsets(WindowInsets insets) {
        if (insets == null) return;
        // The older per-side getters give the values used before API 30; from API 30 on they are
        // replaced by the typed insets below.
        int top = insets.getSystemWindowInsetTop();
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        int bottom = insets.getSystemWindowInsetBottom();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int systemTypes = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            Insets safe = insets.getInsets(systemTypes);
            top = safe.top;
            left = safe.left;
            right = safe.right;
            // Bottom takes the larger of the system bar and keyboard insets, so an open keyboard
            // pushes the content up.
            bottom = Math.max(safe.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
        }

        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            // Cutout safe insets raise any side whose cutout is deeper than the bar inset.
            top = Math.max(top, cutout.getSafeInsetTop());
            left = Math.max(left, cutout.getSafeInsetLeft());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }

        if (content.getPaddingLeft() != left || content.getPaddingRight() != right
                || content.getPaddingBottom() != bottom) {
            // Top padding stays 0 because the page handles the top area itself through the CSS
            // variable.
            content.setPadding(left, 0, right, bottom);
        }

        // Example: a 96 px inset at density 3.0 becomes 32.0.
        float nextTop = top / activity.getResources().getDisplayMetrics().density;
        // Changes under 0.01 are skipped, and because insetTop starts at 0, a zero top inset never
        // triggers a push.
        if (Math.abs(nextTop - insetTop) < 0.01f) return;
        insetTop = nextTop;
        request();
    }

    void request() {
        if (closed || paused || activity.isFinishing()) return;
        web.post(() -> {
            // Checked again because pause, close or finishing can happen between post and run.
            if (closed || paused || activity.isFinishing()) return;
            // insetTop is read when the runnable runs, so the latest value is sent, formatted from
            // the float as, for example, "32.0px".
            String js = "(function(){var r=document.documentElement;if(!r)return;"
                    + "r.setAttribute('data-native-status-overlay','');"
                    + "r.style.setProperty('--jst-safe-top','" + insetTop + "px');})()";
            web.evaluateJavascript(js, null);
        });
    }

    void pause() { paused = true; }

    void resume() {
        paused = false;
        configureWindow();
        updateInsets(web.getRootWindowInsets());
        request();
    }

    /**
     * Because closed is never cleared, a later resume() still cannot push to the page.
     */
    void close() {
        closed = true;
        paused = true;
    }
}
