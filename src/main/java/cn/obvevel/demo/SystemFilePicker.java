/*
 * Opens the system document picker for MainActivity's pending file request. When the trustedPage
 * flag, foreground state or stored consent rule it out, it answers the pending request as empty
 * instead.
 */
package cn.obvevel.demo;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

public final class SystemFilePicker {
    public static void open(MainActivity activity) {
        if (!activity.trustedPage || !activity.foreground
                || !PrivacyConsent.isAccepted(activity)) { cancel(activity); return; }
        String type = activity.pendingGalleryType;
        if (type == null || (!type.startsWith("image/") && !type.startsWith("video/"))) type = "*/*";
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, activity.pendingGalleryMultiple);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.captured = null;
        try {
            // The result comes back to MainActivity.onActivityResult under FILE_CHOOSER.
            activity.startActivityForResult(intent, MainActivity.FILE_CHOOSER);
        } catch (RuntimeException error) {
            cancel(activity);
            activity.toast("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u6587\u4ef6\u5e94\u7528");
        }
    }

    private static void cancel(MainActivity activity) {
        ValueCallback<Uri[]> callback = activity.chooser;
        // Both fields are cleared before the callback runs, so a re-entrant call finds no pending
        // request; passing null reports that nothing was chosen.
        activity.chooser = null;
        activity.captured = null;
        if (callback != null) callback.onReceiveValue(null);
    }
}
