/*
 * Robolectric tests of message notifications, notification taps and the launcher badge; server
 * state is set through Support.stub calls. Each instance uses a fresh random user, so messages
 * from other tests cannot show up, and any service built here is destroyed afterwards. With the
 * app in the background and signed in, each chat gets one notification, tagged
 * "message:<user>:<chat>" with id 1 and numbered by its unread count, next to the AppBadge
 * notification carrying the total. The other tests cover the visible app, a bad token, the
 * permission flow, tap intents and the badge bridge call.
 */
package cn.obvevel.demo;

import static cn.obvevel.demo.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import java.net.URLEncoder;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 5, 6 and 7: message notifications, opening a chat from one, the launcher badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Random per test instance, so state left by other tests cannot leak in.
     */
    final String user = "u" + UUID.randomUUID();
    ServiceController<MessageService> service;

    @After public void stopService() {
        // The service built by Robolectric does not end with the activity, so it is destroyed
        // here.
        if (service != null) service.destroy();
    }

    static void post(String user, String chat, String title, String body) throws Exception {
        // Title and body go into a query string, so they are URL-encoded.
        stub("message?user=" + user + "&chat=" + chat + "&title=" + URLEncoder.encode(title, "UTF-8")
                + "&body=" + URLEncoder.encode(body, "UTF-8") + "&vibration=false", null, null);
    }

    /** The page signs in and turns notifications on; the service starts as the system would. */
    MessageService signIn(MainActivity app, String token) {
        // Granted first, so notificationsEnabled(true) configures at once instead of asking.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge(app).notificationAccount(token, user);
        bridge(app).notificationsEnabled(true);
        idle();
        // Robolectric only records started services, so the service is built from the recorded
        // intent and given one start command.
        Intent started = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    static StatusBarNotification find(MainActivity app, String tag, int id) {
        for (StatusBarNotification item : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (item.getId() == id && (tag == null ? item.getTag() == null : tag.equals(item.getTag()))) return item;
        return null;
    }

    @Test public void backgroundMessagesGiveOneNotificationPerChatAndBadgeUntilReadOrSignOut() throws Exception {
        post(user, "a", "Ann", "first");
        post(user, "b", "Bob", "hello");
        post(user, "a", "Ann", "second");
        ActivityController<MainActivity> controller = launchAccepted();
        MainActivity app = controller.get();
        // Pausing clears foreground and MessageService.visible, so notifications get posted.
        controller.pause();
        signIn(app, stub("sign-in?user=" + user, null, null).getString("token"));
        // Waits for both the last chat's notification and the badge before checking.
        waitFor(() -> find(app, "message:" + user + ":b", 1) != null && find(app, null, AppBadge.ID) != null);
        Notification a = find(app, "message:" + user + ":a", 1).getNotification();
        assertEquals("Ann", a.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", a.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Chat a had two messages, so its number is 2; the badge total is 2 + 1 = 3.
        assertEquals(2, a.number);
        assertEquals("jst-message-10", a.getChannelId());
        assertEquals(1, find(app, "message:" + user + ":b", 1).getNotification().number);
        assertEquals(3, find(app, null, AppBadge.ID).getNotification().number);
        // A stored cursor for this user shows that the fetch was processed.
        assertFalse(MessageService.prefs(app).getString("cursor:" + user, "").isEmpty());

        stub("read?user=" + user + "&chat=a", null, null);
        // Marking chat a read on the server removes its notification and drops the badge to 1.
        waitFor(() -> find(app, "message:" + user + ":a", 1) == null);
        waitFor(() -> find(app, null, AppBadge.ID).getNotification().number == 1);
        stub("badge?user=" + user + "&enabled=false", null, null);
        // With badges turned off on the server, chat b moves to the channel without a badge.
        waitFor(() -> find(app, "message:" + user + ":b", 1).getNotification().getChannelId().equals("jst-message-10-no-badge"));

        bridge(app).notificationAccount(stub("sign-in?user=other" + user, null, null).getString("token"), "other" + user);
        // Checked without waiting: switching accounts cancels the previous account's notifications
        // and badge before notificationAccount returns.
        assertNull(find(app, "message:" + user + ":b", 1));
        assertNull(find(app, null, AppBadge.ID));
    }

    @Test public void nothingIsShownWhileTheAppIsVisible() throws Exception {
        post(user, "a", "Ann", "first");
        MainActivity app = launchAccepted().get();
        signIn(app, stub("sign-in?user=" + user, null, null).getString("token"));
        // Waits until the fetch is recorded, so the absence checks below mean something.
        waitFor(() -> !MessageService.prefs(app).getString("cursor:" + user, "").isEmpty());
        assertNull(find(app, "message:" + user + ":a", 1));
        assertNull(find(app, null, AppBadge.ID));
    }

    @Test public void unknownTokenIsDroppedAndServiceStops() throws Exception {
        MainActivity app = launchAccepted().get();
        MessageService running = signIn(app, "not-a-token");
        waitFor(() -> shadowOf(running).isStoppedBySelf());
        // The rejected token is removed from preferences.
        assertFalse(MessageService.prefs(app).contains("token"));
    }

    @Test public void switchAsksForNotificationPermissionFirstAndOffStopsTheService() {
        MainActivity app = launchAccepted().get();
        bridge(app).notificationAccount("token", user);
        bridge(app).notificationsEnabled(true);
        idle();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        // No service starts before the permission is granted.
        assertNull(shadowOf(app.getApplication()).getNextStartedService());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivers the result directly, which runs configureNotifications and starts the service.
        app.onRequestPermissionsResult(MainActivity.NOTIFICATION_PERMISSION,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(app.getApplication()).getNextStartedService());
        bridge(app).notificationsEnabled(false);
        idle();
        assertEquals(MessageService.class.getName(),
                shadowOf(app.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void tappedNotificationOpensItsChatInThePage() throws Exception {
        MainActivity app = launchAccepted().get();
        service = Robolectric.buildService(MessageService.class).create();
        // The saved intent is what tapping the notification would launch.
        Intent tap = shadowOf(service.get().open("c7", "ann")).getSavedIntent();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Finishing the page load sends the held chat to the page as an event.
        pageLoaded(opened.get());
        String event = "window.dispatchEvent(new CustomEvent('jst-open-chat',{detail:{chatId:\"c7\",owner:\"ann\"}}))";
        assertEquals(event, web(opened.get()).getLastEvaluatedJavascript());

        // On a running activity whose page is already loaded, a new intent dispatches at once.
        opened.newIntent(shadowOf(service.get().open("c8", "ann")).getSavedIntent());
        assertEquals(event.replace("c7", "c8"), web(opened.get()).getLastEvaluatedJavascript());
    }

    @Test public void pageSetsTheBadgeAndZeroClearsIt() {
        MainActivity app = launchAccepted().get();
        bridge(app).badge(5);
        // The badge is posted synchronously, so no wait is needed; 0 cancels it.
        assertEquals(5, find(app, null, AppBadge.ID).getNotification().number);
        bridge(app).badge(0);
        assertNull(find(app, null, AppBadge.ID));
    }
}
