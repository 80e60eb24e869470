/*
 * Runs a foreground service that repeatedly requests a notifications endpoint with a stored bearer
 * token and turns each response into per-chat message notifications and an app badge count.
 * configure saves token and owner in shared preferences, stops any running service when either
 * changes, and starts it when the token is non-empty, notifications are enabled and they are
 * allowed. onStartCommand starts one worker thread running receive, which pages forward from a
 * saved cursor and backs off on errors. Under the AppBadge class lock, shared with configure,
 * receive confirms the credentials are unchanged before it reconciles, posts or clears anything.
 * onDestroy clears alive and aborts the in-flight request to end that loop.
 */
package cn.obvevel.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageService extends Service {
    static final String PREF = "jst-notifications";
    static final String CONNECTION_CHANNEL = "jst-connection-v2";
    /**
     * Written by the worker and read by onDestroy on another thread; volatile so onDestroy
     * disconnects the current request, which unblocks a waiting read.
     */
    volatile HttpURLConnection connection;
    /**
     * Set true just before the worker starts and false in onDestroy; it is checked again under the
     * lock, so a destroyed service does not post from a late response.
     */
    volatile boolean alive;
    /**
     * While true, receive posts no new notifications, does not set the badge total and does not
     * discard responses whose AppBadge revision went stale.
     */
    volatile static boolean visible = false;
    /**
     * Only assigned when null, so repeated start commands on one instance never start a second
     * thread.
     */
    Thread worker;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, MODE_PRIVATE);
    }

    /**
     * Defaults to false, so nothing runs until the flag has been stored as true.
     */
    static boolean enabled(SharedPreferences preferences) {
        return preferences.getBoolean("enabled", false);
    }

    /**
     * Below API 33 there is no runtime notification permission, so privacy consent alone decides.
     */
    static boolean allowed(Context context) {
        if (!PrivacyConsent.isAccepted(context)) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Used when the account changes or its token is rejected, so notifications belonging to the
     * old account do not stay on screen.
     */
    static void cancelMessageNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            // Every active notification except the badge's is cancelled.
            if (item.getId() != AppBadge.ID) manager.cancel(item.getTag(), item.getId());
        }
    }

    /**
     * The lock is the one receive holds while handling a response, so a worker cannot post for the
     * old account between the preference write and the cancel. With nothing stored, any non-empty
     * token counts as a change because the default is the empty string.
     */
    static void configure(Context context, String token, String user) {
        synchronized (AppBadge.class) {
            SharedPreferences preferences = prefs(context);
            boolean changed = !preferences.getString("token", "").equals(token)
                    || !preferences.getString("owner", "").equals(user);
            if (changed) {
                preferences.edit().putString("token", token).putString("owner", user).apply();
                // The worker reads token and owner only once when it starts, so stopping the
                // service is what makes a new account take effect.
                context.stopService(new Intent(context, MessageService.class));
                cancelMessageNotifications(context);
                AppBadge.clear(context);
            }
            // Runs even when nothing changed, so repeated calls can restart a service that was
            // stopped; exceptions such as a refused background start are swallowed.
            if (!token.isEmpty() && enabled(preferences) && allowed(context)) {
                try { context.startForegroundService(new Intent(context, MessageService.class)); }
                catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Sound, vibration and badge display are channel properties, so eight message channels cover
     * every combination next to the low-importance connection channel.
     */
    static void channels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel connection = new NotificationChannel(CONNECTION_CHANNEL, "后台消息接收", NotificationManager.IMPORTANCE_LOW);
        connection.setShowBadge(false);
        manager.createNotificationChannel(connection);
        for (int sound = 0; sound < 2; sound++)
            for (int vibration = 0; vibration < 2; vibration++)
                for (int badge = 0; badge < 2; badge++) {
                    // Example: sound 1, vibration 0, badge 0 gives the ID
                    // "jst-message-10-no-badge", the same form show and badgeChannel build.
                    String suffix = badge == 1 ? "" : "-no-badge";
                    NotificationChannel channel = new NotificationChannel("jst-message-" + sound + vibration + suffix,
                            "新消息" + (sound == 1 ? "（有声）" : "（静音）")
                                    + (vibration == 1 ? " · 振动" : "") + (badge == 1 ? "" : " · 无角标"),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(badge == 1);
                    channel.setSound(sound == 1 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null,
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    channel.enableVibration(vibration == 1);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    manager.createNotificationChannel(channel);
                }
    }

    PendingIntent open(String chatId, String user) {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationChat", chatId);
        intent.putExtra("notificationOwner", user);
        // The request code comes from the hash of user and chat, so each chat gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras on reuse.
        return PendingIntent.getActivity(this, (user + ":" + chatId).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Channels must exist before the foreground notice is posted on CONNECTION_CHANNEL.
        channels(this);
        Notification notice = new Notification.Builder(this, CONNECTION_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("蓝信消息提醒已开启")
                .setContentText("正在后台接收消息；省电限制可能延迟提醒")
                .setContentIntent(open("", "")).setOngoing(true).setShowWhen(false).build();
        // From API 34 startForeground must be given a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(4100, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(4100, notice);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-checks the conditions configure used, because a sticky service can be restarted later
        // with a null intent.
        if (!allowed(this) || !enabled(prefs(this)) || prefs(this).getString("token", "").isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (worker == null) {
            alive = true;
            worker = new Thread(this::receive, "jst-message-receiver");
            worker.start();
        }
        return START_STICKY;
    }

    /**
     * Token, owner and cursor are read once; the cursor is stored per owner, so each account
     * resumes from its own position.
     */
    void receive() {
        SharedPreferences preferences = prefs(this);
        String token = preferences.getString("token", "");
        String owner = preferences.getString("owner", "");
        String cursorKey = "cursor:" + owner;
        String cursor = preferences.getString(cursorKey, "");
        // Backoff after failures runs 1000, 2000, 4000, 8000, 16000 ms, then stays at 30000 ms.
        int delay = 1000;
        // An empty version means no since parameter; it is reset after errors and stale responses.
        String version = "";
        while (alive && !Thread.currentThread().isInterrupted()) {
            try {
                // Taken before the request so a badge change made while it was pending can be
                // detected afterwards.
                long generation = AppBadge.revision();
                String query = "?after=" + URLEncoder.encode(cursor, "UTF-8")
                        + (version.isEmpty() ? "" : "&since=" + URLEncoder.encode(version, "UTF-8"));
                connection = (HttpURLConnection) new URL("https://server.example/api/v1/native-notifications"
                        + query).openConnection();
                // A redirect then lands in the non-200 branch and is retried with backoff.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(35000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
                int code = connection.getResponseCode();
                // The token is removed only if preferences still hold this token and owner, so a
                // newer configure is not undone; the thread then ends without retrying.
                if (code == 401 || code == 403) {
                    synchronized (AppBadge.class) {
                        if (token.equals(preferences.getString("token", ""))
                                && owner.equals(preferences.getString("owner", ""))) {
                            preferences.edit().remove("token").apply();
                            cancelMessageNotifications(this);
                            AppBadge.clear(this);
                        }
                    }
                    stopSelf();
                    return;
                }
                // Other statuses become IOException and go through the backoff in the catch.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192]; int size;
                    while ((size = input.read(buffer)) != -1) {
                        output.write(buffer, 0, size);
                        // Checked after each write, so the body may pass 524288 bytes by up to one
                        // 8192-byte buffer before failing.
                        if (output.size() > 512 * 1024) throw new IOException("Response too large");
                    }
                }
                JSONObject payload = new JSONObject(output.toString("UTF-8"));
                synchronized (AppBadge.class) {
                    // Returning here still runs the finally block that disconnects.
                    if (!alive || !token.equals(preferences.getString("token", ""))
                            || !owner.equals(preferences.getString("owner", ""))) return;
                    // The stale response is dropped and refetched at once without since; continue
                    // skips the backoff reset but runs finally.
                    if (!visible && generation != AppBadge.revision()) { version = ""; continue; }
                    JSONObject unreadByChat = payload.optJSONObject("unreadByChat");
                    boolean badge = payload.optBoolean("badgeEnabled", true);
                    boolean badgeChanged = unreadByChat != null
                            && syncMessageNotifications(this, owner, unreadByChat, badge);
                    JSONArray events = payload.getJSONArray("events");
                    if (!visible && allowed(this) && enabled(preferences)) {
                        // Keeps the last event per chat in first-seen order: events for chats a,
                        // b, a show a with its third event, then b.
                        LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject event = events.getJSONObject(i);
                            latest.put(event.optString("chatId"), event);
                        }
                        for (JSONObject event : latest.values()) {
                            // Without unreadByChat every chat counts as one unread; with it, chats
                            // at zero or missing are skipped.
                            int unread = unreadByChat == null ? 1 : unreadByChat.optInt(event.optString("chatId"), 0);
                            if (unread > 0) { show(event, owner, unread, badge); badgeChanged = true; }
                        }
                    }
                    if (!visible && payload.has("totalUnread"))
                        AppBadge.set(this, Math.max(0, payload.optInt("totalUnread", 0)), owner);
                    if (badgeChanged) AppBadge.restore(this);
                    // A missing cursor, or a missing version on a final page, throws and goes to
                    // the retry path.
                    cursor = String.valueOf(payload.getLong("cursor"));
                    preferences.edit().putString(cursorKey, cursor).apply();
                    // 还有后续页时不带 since 参数继续拉取
                    version = payload.optBoolean("more") ? "" : payload.getString("version");
                }
                // Only a fully handled response resets the backoff.
                delay = 1000;
            } catch (Exception exception) {
                // Covers network, JSON and disconnect failures; when onDestroy caused the failure,
                // alive is already false and the thread ends.
                version = "";
                if (!alive) return;
                // onDestroy interrupts the worker, which ends a backoff sleep at once.
                try { Thread.sleep(delay); delay = Math.min(30000, delay * 2); }
                catch (InterruptedException stop) { return; }
            } finally {
                // The field is cleared before disconnecting, so onDestroy, which also disconnects,
                // only sees a request still in progress.
                HttpURLConnection previous = connection;
                connection = null;
                if (previous != null) previous.disconnect();
            }
        }
    }

    /**
     * Idempotent: "jst-message-10-no-badge" with badge true gives "jst-message-10", and
     * "jst-message-10" with badge false gives "jst-message-10-no-badge".
     */
    static String badgeChannel(String channelId, boolean badge) {
        String base = channelId.endsWith("-no-badge")
                ? channelId.substring(0, channelId.length() - "-no-badge".length()) : channelId;
        return base + (badge ? "" : "-no-badge");
    }

    /**
     * Only tags with this owner's prefix are touched; counts at or below zero cancel the
     * notification, and changed ones are rebuilt with only-alert-once so they update silently.
     * Returns whether anything was cancelled or reposted.
     */
    static boolean syncMessageNotifications(Context context, String owner,
                                            JSONObject unreadByChat, boolean badge) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String prefix = "message:" + owner + ":";
        boolean changed = false;
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            String tag = item.getTag();
            if (tag == null || !tag.startsWith(prefix)) continue;
            String chatId = tag.substring(prefix.length());
            int count = Math.max(0, unreadByChat.optInt(chatId, 0));
            if (count == 0) {
                manager.cancel(tag, item.getId());
                changed = true;
                continue;
            }
            Notification old = item.getNotification();
            String channelId = badgeChannel(old.getChannelId(), badge);
            // Skips notifications whose number and badge channel already match.
            if (old.number == count && channelId.equals(old.getChannelId())) continue;
            Notification.Builder builder = Notification.Builder.recoverBuilder(context, old);
            Notification updated = builder.setChannelId(channelId).setNumber(count)
                    .setOnlyAlertOnce(true).build();
            manager.notify(tag, item.getId(), updated);
            changed = true;
        }
        return changed;
    }

    void show(JSONObject event, String owner, int unread, boolean badge) {
        // Missing sound and vibration flags default to true, giving "jst-message-11" before the
        // badge suffix.
        String channel = badgeChannel("jst-message-"
                + (event.optBoolean("sound", true) ? "1" : "0")
                + (event.optBoolean("vibration", true) ? "1" : "0"), badge);
        String body = event.optString("body", "新消息");
        Notification notification = new Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(event.optString("title", "蓝信"))
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setNumber(unread).setBadgeIconType(Notification.BADGE_ICON_NONE)
                .setContentIntent(open(event.optString("chatId"), owner)).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                "message:" + owner + ":" + event.optString("chatId"), 1, notification);
    }

    @Override public void onDestroy() {
        // Cleared first so a request failing from the disconnect below makes the worker exit
        // instead of retrying.
        alive = false;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        if (worker != null) worker.interrupt();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
