/*
 * Tests scheduled notifications created through KDNativeContext. Each post stores a record in the
 * "notifications" shared preferences under "list", queries read those records back, and delivery
 * happens when the main looper's clock reaches the notification time. Relaunching the activity
 * builds a fresh context, and that relaunch is where records whose time has passed are dropped.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KDNativeNotificationTest {
    private Context app;
    private Intent launch;
    private KDNativeContext ctx;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ctx = launch();
    }

    private KDNativeContext launch() throws Exception {
        // Builds a new activity from the launcher intent and returns its private context, so a
        // test can relaunch the app partway through.
        KDNativeActivity activity = Robolectric.buildActivity(KDNativeActivity.class, launch).setup().get();
        Field f = KDNativeActivity.class.getDeclaredField("m_NativeContext");
        f.setAccessible(true);
        return (KDNativeContext) f.get(activity);
    }

    private KDNativeNotification post(String title, long inMs) {
        // Every notification here uses id 7. Its time is its default time plus inMs.
        KDNativeNotification n = ctx.kdCreateNotification(7);
        n.setTitle(title);
        n.setText("text " + title);
        n.setTime(n.getTime() + inMs);
        n.post();
        return n;
    }

    private List<Notification> idleFor(long ms) {
        // Advances the looper's fake clock by ms, which delivers any notification due in that
        // span. It then returns every notification shown so far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void postedIsQueriedThenDeliveredAtItsTime() throws Exception {
        // Confirms the merged manifest requests POST_NOTIFICATIONS.
        assertTrue(List.of(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        KDNativeNotification posted = post("A", 60_000);
        Object[] queried = ctx.kdQueryScheduledNotifications();
        assertEquals(1, queried.length);
        KDNativeNotification q = (KDNativeNotification) queried[0];
        assertEquals("A", q.getTitle());
        assertEquals("text A", q.getText());
        assertEquals(posted.getTime(), q.getTime());
        // Nothing is shown after 59 s. One more 2 s step crosses the 60 s mark and delivers the
        // notification.
        assertTrue(idleFor(59_000).isEmpty());
        List<Notification> shown = idleFor(2_000);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("text A", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent wraps the launcher intent, compared with filterEquals, which ignores
        // extras.
        assertTrue(launch.filterEquals(shadowOf(n.contentIntent).getSavedIntent()));
    }

    @Test
    public void cancelledIsNeitherQueriedNorDelivered() {
        post("A", 1_000);
        post("B", 1_000);
        for (Object o : ctx.kdQueryScheduledNotifications()) {
            // Cancelling through a queried copy removes the stored record, so that notification is
            // neither listed nor delivered.
            if (((KDNativeNotification) o).getTitle().equals("A")) ((KDNativeNotification) o).cancel();
        }
        Object[] left = ctx.kdQueryScheduledNotifications();
        assertEquals(1, left.length);
        assertEquals("B", ((KDNativeNotification) left[0]).getTitle());
        List<Notification> shown = idleFor(2_000);
        assertEquals(1, shown.size());
        assertEquals("B", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void launchDropsPastRecords() throws Exception {
        post("A", 1_000);
        post("B", 3_600_000);
        idleFor(2_000);
        // Delivery alone does not prune: A is shown at 1 s yet is still listed, and only the
        // relaunch drops it.
        assertEquals(2, ctx.kdQueryScheduledNotifications().length);
        ctx = launch();
        Object[] left = ctx.kdQueryScheduledNotifications();
        assertEquals(1, left.length);
        assertEquals("B", ((KDNativeNotification) left[0]).getTitle());
    }

    @Test
    public void queryDropsBadRecord() {
        post("A", 60_000);
        // Prepends a malformed entry to the stored list. The query must skip it, return the one
        // good record and write the list back without it.
        app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit()
            .putString("list", "bad:" + app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("list", "")).commit();
        assertEquals(1, ctx.kdQueryScheduledNotifications().length);
        assertFalse(app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("list", "").contains("bad"));
    }
}
