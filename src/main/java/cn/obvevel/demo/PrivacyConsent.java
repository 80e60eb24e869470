/*
 * Keeps the app's main page behind a stored consent record tied to VERSION. If the saved
 * acceptedVersion already equals VERSION, showOrLoad loads MainActivity.PAGE at once. Otherwise it
 * stops MessageService and shows a non-cancelable dialog: accepting writes the record and loads
 * the page, declining finishes the activity, and the third button opens the bundled policy text.
 * The policy dialog and every failure path lead back to showOrLoad, so the flow ends only by
 * accepting or by finishing the activity.
 */
package cn.obvevel.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 启动时的隐私与权限说明对话框；须用户明确同意当前版本后才加载业务页面。
 */
public final class PrivacyConsent {
    /**
     * The stored value is compared by exact string equality, so changing this constant makes every
     * earlier acceptance stale and brings the dialog back.
     */
    private static final String VERSION = "2026-11-17-lanxinyihao-1";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("lanxin-privacy-consent", Context.MODE_PRIVATE);
    }

    public static boolean isAccepted(Context ctx) {
        // A missing key falls back to a default that differs from VERSION, so a fresh install
        // counts as not accepted.
        return VERSION.equals(prefs(ctx).getString("acceptedVersion", ""));
    }

    public static void showOrLoad(final MainActivity app) {
        // Returns early on a finishing or destroyed activity, so no dialog is attached to a window
        // that is going away.
        if (app.isFinishing() || app.isDestroyed()) return;
        if (isAccepted(app)) { load(app); return; }
        // The message service is stopped while consent for this version is missing.
        app.stopService(new Intent(app, MessageService.class));
        new AlertDialog.Builder(app)
                .setTitle("\u84dd\u4fe1 \u00b7 \u9690\u79c1\u4e0e\u6743\u9650\u8bf4\u660e")
                .setMessage("\u8bf7\u5148\u9605\u8bfb\u5b8c\u6574\u9690\u79c1\u653f\u7b56\uff0c\u518d\u51b3\u5b9a\u662f\u5426\u4f7f\u7528\u3002\n\n\u540c\u610f\u540e\uff0c\u5e94\u7528\u5c06\u8fde\u63a5 chat.example\uff1b\u8d26\u53f7\u8d44\u6599\u3001\u6d88\u606f\u548c\u60a8\u4e3b\u52a8\u53d1\u9001\u7684\u6587\u4ef6\u7531\u670d\u52a1\u5668\u5904\u7406\u3001\u4fdd\u5b58\u3002\u804a\u5929\u4e0d\u662f\u7aef\u5230\u7aef\u52a0\u5bc6\uff0c\u90e8\u5206\u8d44\u6599\u5bf9\u6240\u6709\u767b\u5f55\u7528\u6237\u53ef\u89c1\uff0c\u90e8\u5206\u9644\u4ef6\u94fe\u63a5\u672a\u6309\u63a5\u6536\u8005\u8eab\u4efd\u9274\u6743\u3002\n\n\u76f8\u673a\u3001\u9ea6\u514b\u98ce\u4ec5\u5728\u76f8\u5173\u529f\u80fd\u4e2d\u7533\u8bf7\uff1b\u9009\u62e9\u56fe\u7247\u548c\u89c6\u9891\u4f7f\u7528\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668\uff0c\u4e0d\u7533\u8bf7\u8bfb\u53d6\u6574\u4e2a\u76f8\u518c\u3002\u540e\u53f0\u6d88\u606f\u901a\u77e5\u9ed8\u8ba4\u5173\u95ed\uff0c\u53ef\u5728\u6d88\u606f\u901a\u77e5\u8bbe\u7f6e\u4e2d\u4e3b\u52a8\u5f00\u542f\u3002\n\n\u672c\u7248\u672c\u4e0d\u81ea\u884c\u4e0b\u8f7d\u6216\u5b89\u88c5 APK\uff1b\u66f4\u65b0\u9700\u786e\u8ba4\u540e\u4ea4\u7ed9\u6d4f\u89c8\u5668\u3002\u4e0d\u540c\u610f\u5219\u9000\u51fa\uff0c\u4e0d\u52a0\u8f7d\u4e1a\u52a1\u9875\u9762\u3002")
                .setCancelable(false)
                .setNegativeButton("\u4e0d\u540c\u610f\u5e76\u9000\u51fa", (d, w) -> app.finish())
                .setNeutralButton("\u5b8c\u6574\u9690\u79c1\u653f\u7b56", (d, w) -> showPolicy(app))
                .setPositiveButton("\u540c\u610f\u5e76\u7ee7\u7eed", (d, w) -> {
                    // The button can fire after the activity has begun finishing; returning here
                    // means no consent is recorded for a screen that will not load.
                    if (app.isFinishing() || app.isDestroyed()) return;
                    // commit() writes synchronously and reports whether it worked, so the page
                    // loads only after the acceptance is on disk.
                    boolean saved = prefs(app).edit()
                            .putString("acceptedVersion", VERSION)
                            .putLong("acceptedAt", System.currentTimeMillis())
                            .commit();
                    if (!saved) {
                        app.toast("\u65e0\u6cd5\u4fdd\u5b58\u9690\u79c1\u9009\u62e9\uff0c\u8bf7\u91cd\u8bd5");
                        // On a failed write the dialog is shown again instead of loading; load()
                        // re-reads the preference and would refuse anyway.
                        showOrLoad(app);
                        return;
                    }
                    load(app);
                }).show();
    }

    private static void showPolicy(final MainActivity app) {
        String text;
        try (InputStream in = app.getAssets().open("privacy-policy.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            text = out.toString("UTF-8");
        } catch (Exception error) {
            app.toast("\u65e0\u6cd5\u6253\u5f00\u672c\u5730\u9690\u79c1\u653f\u7b56");
            // If the asset cannot be read, the consent dialog returns so the user still has a way
            // to choose.
            showOrLoad(app);
            return;
        }
        TextView view = new TextView(app);
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(24, 16, 24, 16);
        ScrollView scroll = new ScrollView(app);
        scroll.addView(view);
        new AlertDialog.Builder(app).setTitle("\u5b8c\u6574\u9690\u79c1\u653f\u7b56\uff08\u672c\u5730\uff09").setView(scroll)
                .setCancelable(false).setPositiveButton("\u8fd4\u56de\u9009\u62e9", (d, w) -> showOrLoad(app)).show();
    }

    private static void load(final MainActivity app) {
        // Re-checks the stored consent and the activity state, so a stray call cannot load the
        // page without a saved acceptance.
        if (!isAccepted(app) || app.isFinishing() || app.isDestroyed() || app.web == null) return;
        if (app.startup != null) app.startup.refreshBackground(MainActivity.PAGE);
        app.web.loadUrl(MainActivity.PAGE);
    }
}
