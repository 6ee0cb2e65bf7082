/*
 * Robolectric tests for BusArrivalService. startTracking's start intent is captured and replayed
 * through a ServiceController, so the test controls when each start command arrives. They cover
 * the ongoing foreground notification and its channel, the target saved in the "bus_arrival_state"
 * preferences, the first poll turning the notification into alert 3001, and the service stopping
 * itself and clearing the target 30 s after the alert. They also cover a new target during that
 * cooldown, the stop action, and a rejected line id.
 */
package com.pelnevo.forum.ui.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BusArrivalServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The notification manager of the same application, which the shadow lets the test inspect.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** The service as startTracking starts it (机场快线 runs all day; a bus is always within 2 stops of stop 3). */
    private ServiceController<BusArrivalService> track(int lineId, int stopSeq) {
        // Robolectric records the service start instead of running it, so the intent is taken from
        // the application shadow next.
        BusArrivalService.startTracking(app, lineId, "机场快线", stopSeq, "高铁东站", 0);
        Intent it = shadowOf(app).getNextStartedService();
        // Creates the service and delivers the intent with flags 0 and start id 1; later commands
        // use start id 2.
        return Robolectric.buildService(BusArrivalService.class, it).create().startCommand(0, 1);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void postsItsForegroundNotificationThenTheNearingOneAndStops() {
        ServiceController<BusArrivalService> c = track(4, 3);
        BusArrivalService s = c.get();
        Notification ongoing = shadowOf(s).getLastForegroundNotification();
        assertEquals("正在关注 机场快线 · 高铁东站", title(ongoing));
        assertEquals("到站前 2 站会提醒你", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("公交到站提醒", nm.getNotificationChannel("bus_arrival").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("bus_arrival").getImportance());
        // The line id is saved in preferences; 0 is the default returned when the key is absent.
        assertEquals(4, app.getSharedPreferences("bus_arrival_state", Context.MODE_PRIVATE).getInt("line_id", 0));

        // The first poll asks the server; a bus within 2 stops turns the notification into the alert.
        ForumStub.until(() -> s.announced);
        Notification alert = shadowOf(nm).getNotification(3001);
        assertEquals("机场快线 即将到站", title(alert));
        String body = alert.extras.getString(Notification.EXTRA_TEXT);
        // The body depends on where the bus is: a distance text, or the arrived text. It is also
        // passed as the assertion message.
        assertTrue(body, body.startsWith("距离 高铁东站 还有 ") || body.equals("车辆已进入 高铁东站，请准备上车"));
        // Foreground mode ends but the notification is kept, so the alert stays visible.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertFalse(shadowOf(s).getNotificationShouldRemoved());

        // 30 s later it finishes by itself and forgets the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The saved target is cleared back to the default 0.
        assertEquals(0, app.getSharedPreferences("bus_arrival_state", Context.MODE_PRIVATE).getInt("line_id", 0));
    }

    @Test
    public void aNewTargetDuringTheCooldownIsTracked() {
        ServiceController<BusArrivalService> c = track(4, 3);
        BusArrivalService s = c.get();
        ForumStub.until(() -> s.announced);
        // Within the 30 s after the alert the user picks the line's first stop.
        BusArrivalService.startTracking(app, 4, "机场快线", 1, "火车站", 0);
        // The new intent goes to the same service instance with start id 2, which resets announced
        // and keeps the service alive past the cooldown.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(s.announced);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(shadowOf(s).isStoppedBySelf());
        // The new stop sequence 1 has replaced the old one in preferences.
        assertEquals(1, app.getSharedPreferences("bus_arrival_state", Context.MODE_PRIVATE).getInt("stop_seq", 0));
    }

    @Test
    public void theStopActionStopsItAndBadTargetsAreRefused() {
        ServiceController<BusArrivalService> c = track(4, 5);
        // An intent with the stop action instead of a new target.
        c.withIntent(new Intent(app, BusArrivalService.class).setAction("com.pelnevo.forum.BUS_ARRIVAL_STOP"))
                .startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(0, app.getSharedPreferences("bus_arrival_state", Context.MODE_PRIVATE).getInt("line_id", 0));

        // Line id 0 is rejected: the service stops itself without ever showing a foreground
        // notification.
        ServiceController<BusArrivalService> bad = track(0, 3);
        assertTrue(shadowOf(bad.get()).isStoppedBySelf());
        assertNull(shadowOf(bad.get()).getLastForegroundNotification());
    }
}
