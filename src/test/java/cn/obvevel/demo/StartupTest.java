package cn.obvevel.demo;

import static cn.obvevel.demo.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 2 and 4: the start, the consent gate and the status-bar sync. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test public void startShowsStartupScreenOverWebViewUntilPageSaysDone() {
        MainActivity app = launch().get();
        ViewGroup root = (ViewGroup) app.web.getParent();
        assertTrue(root.getChildAt(0) instanceof WebView);
        assertSame(app.startup, root.getChildAt(1));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        bridge(app).startupDone();
        idle();
        assertNull(app.startup);
        assertEquals(1, root.getChildCount());
    }

    @Test public void startupScreenGoesAtItsDeadline() {
        MainActivity app = launch().get();
        ShadowLooper.idleMainLooper(MainActivity.STARTUP_DEADLINE_MS - 100, TimeUnit.MILLISECONDS);
        assertNotNull(app.startup);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(app.startup);
    }

    @Test public void disagreeFinishes() {
        MainActivity app = launch().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.isFinishing());
        assertNull(web(app).getLastLoadedUrl());
    }

    @Test public void policyShowsAssetThenBackToChoiceAndAgreeLoadsOnceForAllStarts() throws Exception {
        MainActivity app = launch().get();
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog policy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(consent, policy);
        String text;
        try (InputStream in = app.getAssets().open("privacy-policy.txt")) { text = new String(in.readAllBytes(), "UTF-8"); }
        TextView shown = (TextView) ((ViewGroup) shadowOf(policy).getView()).getChildAt(0);
        assertEquals(text, shown.getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(policy, ShadowAlertDialog.getLatestDialog());
        assertNull(web(app).getLastLoadedUrl());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://chat.example/", web(app).getLastLoadedUrl());

        ShadowAlertDialog.reset();
        MainActivity again = launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://chat.example/", web(again).getLastLoadedUrl());
    }

    @Test public void topInsetReachesPageAsCssPixelsExceptWhilePaused() {
        ActivityController<MainActivity> controller = launchAccepted();
        MainActivity app = controller.get();
        ViewGroup root = (ViewGroup) app.web.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0)).build());
        idle();
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(72 / density, bridge(app).safeTop(), 0.01f);
        assertTrue(web(app).getLastEvaluatedJavascript().contains("'--jst-safe-top','" + 72 / density + "px'"));

        controller.pause();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 96, 0, 0)).build());
        idle();
        assertTrue(web(app).getLastEvaluatedJavascript().contains(72 / density + "px"));
        controller.resume();
        idle();
        // Resumed, the window's own insets are read again and sent.
        assertTrue(web(app).getLastEvaluatedJavascript().contains("'" + bridge(app).safeTop() + "px'"));
    }
}
