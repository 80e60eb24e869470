/*
 * Keeps the launcher badge count in preferences together with the account it belongs to, and shows
 * it as one silent notification whose number is the count. set moves the revision, stores the
 * count and owner, then calls restore. restore reads both values back and posts or cancels the
 * notification. clear is set with a count of 0. All methods synchronize on the class, so reading
 * the revision and updating the count cannot interleave with another thread's set.
 */
package cn.obvevel.demo;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Launcher badge: the unread total rides on notification 4201, the one notification that
 * MessageService.cancelMessageNotifications spares. Every method holds the AppBadge.class lock, the
 * lock MessageService takes for account changes and responses.
 */
final class AppBadge {
    static final int ID = 4201;
    /** A silent channel with its badge shown, one of those MessageService.channels creates. */
    static final String CHANNEL = "jst-message-00";
    /**
     * Counts sets since the process started; it is not stored, so it starts again at 0 in a new
     * process.
     */
    private static long revision;

    /** Moves on every set and clear, so a response fetched before either can be told stale. */
    static synchronized long revision() { return revision; }

    /** The count is kept with its owner in MessageService's preferences, where restore finds it. */
    static synchronized void set(Context context, int count, String owner) {
        revision++;
        // Negative counts are stored as 0; for example set(-3) keeps 0, and restore then cancels
        // the badge.
        MessageService.prefs(context).edit().putInt("badgeCount", Math.max(0, count))
                .putString("badgeOwner", owner).apply();
        restore(context);
    }

    static synchronized void clear(Context context) {
        set(context, 0, "");
    }

    /** Posts the kept count again, or cancels the badge at 0 or when it belongs to another account. */
    static synchronized void restore(Context context) {
        SharedPreferences preferences = MessageService.prefs(context);
        int count = preferences.getInt("badgeCount", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // After an account switch the old count stays stored, but it stays hidden until the badge
        // owner matches the "owner" preference again.
        if (count == 0 || !preferences.getString("badgeOwner", "").equals(preferences.getString("owner", ""))) {
            manager.cancel(ID);
            return;
        }
        // setOnlyAlertOnce keeps a re-post with a new count from alerting again, while setNumber
        // carries the count itself.
        manager.notify(ID, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("蓝信")
                .setContentText(count + " 条未读消息").setNumber(count).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build());
    }
}
