/*
 * Robolectric tests for BusLineDetailActivity, opened either by lineid or by its chelaile_line_id
 * and chelaile_city_id extras. Each test builds the screen, waits through ForumStub.until for the
 * stop list, the arrival text and sometimes the timetable, then reads views by id and the
 * BusStopAdapter behind stopList. The tests cover the stop timeline and arrivals that change
 * between refreshes, the direction switch, a stop tap that starts BusArrivalService, the info and
 * map buttons, and the texts shown for a missing, unknown or unmatched line. After each test
 * BusApi.executor is drained and the main looper idled.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bus.BusApi;
import app.ui.adapter.BusStopAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.BusStop;
import com.pelnevo.forum.ui.bus.BusArrivalService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BusLineDetailActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** A reply still on its way when a test ends would reach the next test's start. */
    @After
    public void letRequestsFinish() {
        // The main looper is idled after the executor settles, so callbacks posted by those
        // replies run now, inside the test that caused them.
        ForumStub.untilIdle(BusApi.executor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As BusQueryActivity opens a local line (机场快线 runs all day in bus.json). */
    private BusLineDetailActivity open(Intent extras) {
        // putExtras copies the given extras onto an intent aimed at this activity. setup() then
        // runs create, start and resume, which starts the loads.
        Intent it = new Intent(ctx, BusLineDetailActivity.class).putExtras(extras);
        return Robolectric.buildActivity(BusLineDetailActivity.class, it).setup().get();
    }

    private static Intent airportLine() {
        // lineid 4 is an int extra; lineno is the short label and name the full display name, both
        // passed on by the info and map buttons.
        return new Intent().putExtra("lineid", 4).putExtra("lineno", "机场快线").putExtra("name", "机场快线（24小时）");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static BusStopAdapter stops(Activity a) {
        // Reaches the adapter through the RecyclerView, so its stops, selectedIndex and
        // getCurrentIndex can be read directly.
        return (BusStopAdapter) ((RecyclerView) a.findViewById(R.id.stopList)).getAdapter();
    }

    private static boolean arrivalShown(Activity a) {
        String d = text(a, R.id.arrivalDetail);
        // Counts as shown only when the text is non-empty and no longer the querying placeholder,
        // so a query still in flight reads as not shown.
        return !d.isEmpty() && !d.equals("正在查车…");
    }

    @Test
    public void showsTheStopTimelineAndArrivalsThatMoveWithTheClock() throws Exception {
        BusLineDetailActivity a = open(airportLine());
        // The timetable is a request of its own, answered in any order with the stops and arrivals.
        ForumStub.until(() -> stops(a).getItemCount() == 5 && arrivalShown(a) && !text(a, R.id.timetableText).isEmpty());
        // The up direction is first, running from the first stop to the last.
        assertEquals("火车站 → 机场", text(a, R.id.routeText));
        assertEquals("首末班 00:00 — 23:59", text(a, R.id.timeText));
        assertEquals("火车站", ((BusStop) stops(a).stops.get(0)).name);
        // The middle stop is chosen first; a vehicle is on its way to it (4 buses spread over the route).
        assertEquals(2, stops(a).selectedIndex);
        assertTrue(text(a, R.id.selectedStopText), text(a, R.id.selectedStopText).contains("高铁东站"));
        // getCurrentIndex must fall in 0..2, at or before the selected stop at index 2.
        assertTrue(stops(a).getCurrentIndex() >= 0 && stops(a).getCurrentIndex() <= 2);
        assertTrue(text(a, R.id.arrivalDetail), text(a, R.id.arrivalDetail).contains("距本站"));
        // The timetable text opens with the headway of about 20 minutes.
        assertTrue(text(a, R.id.timetableText), text(a, R.id.timetableText).startsWith("约 20 分钟一班"));

        // The next refresh (every 15 s) shows where the bus has got to by the server's clock.
        String before = text(a, R.id.arrivalDetail);
        // The deadline is 25 s of wall time. Each pass sleeps 2 s of real time so the server's
        // clock moves, advances the looper 15 s to fire the next refresh, and waits for the new
        // arrival text. With zero-length waits that allows at most 13 passes.
        long end = System.currentTimeMillis() + 25_000;
        while (text(a, R.id.arrivalDetail).equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(2_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            ForumStub.until(() -> arrivalShown(a));
        }
        // Fails only if no refresh before the deadline changed the arrival text.
        assertNotEquals(before, text(a, R.id.arrivalDetail));
    }

    @Test
    public void switchesDirectionTapsAStopAndStartsTheReminderForIt() {
        BusLineDetailActivity a = open(airportLine());
        ForumStub.until(() -> stops(a).getItemCount() == 5 && arrivalShown(a));

        // Switching direction reloads the stops, so the first stop becomes the other terminus.
        a.findViewById(R.id.directionButton).performClick();
        ForumStub.until(() -> "机场".equals(((BusStop) stops(a).stops.get(0)).name));
        assertEquals("机场 → 火车站", text(a, R.id.routeText));
        assertEquals("⇅ 下行", text(a, R.id.directionButton));
        // The chosen stop is kept by name across the switch.
        assertTrue(text(a, R.id.selectedStopText).contains("高铁东站"));

        RecyclerView list = a.findViewById(R.id.stopList);
        // Measuring and laying the list out in a 1000x2000 box binds view holders.
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out
        // holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping position 1 moves the selection there and requeries arrivals for that stop.
        assertEquals(1, stops(a).selectedIndex);
        assertTrue(text(a, R.id.selectedStopText).contains("空港新城"));
        ForumStub.until(() -> arrivalShown(a));

        a.findViewById(R.id.remindButton).performClick();
        assertEquals("已开启到站提醒：空港新城", ShadowToast.getTextOfLatestToast());
        // getNextStartedService returns the recorded intent; the service itself does not run.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BusArrivalService.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("line_id", 0));
        assertEquals(2, started.getIntExtra("stop_seq", 0));
        assertEquals(1, started.getIntExtra("direction", 0));
        assertEquals("空港新城", started.getStringExtra("stop_name"));
        assertEquals("机场快线", started.getStringExtra("line_no"));
    }

    @Test
    public void infoAndMapButtonsOpenThoseScreensWithTheirExtras() {
        BusLineDetailActivity a = open(airportLine());
        ForumStub.until(() -> stops(a).getItemCount() == 5);

        a.findViewById(R.id.infoButton).performClick();
        // The info intent forwards lineid, lineno and name, and adds dir 0 for the unswitched
        // direction. The -1 defaults make a missing int extra fail the assert.
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(BusLineInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(4, info.getIntExtra("lineid", -1));
        assertEquals("机场快线", info.getStringExtra("lineno"));
        assertEquals("机场快线（24小时）", info.getStringExtra("name"));
        assertEquals(0, info.getIntExtra("dir", -1));

        a.findViewById(R.id.mapButton).performClick();
        // The map intent forwards the same three extras as the info intent.
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(BusMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(4, map.getIntExtra("lineid", -1));
        assertEquals("机场快线", map.getStringExtra("lineno"));
        assertEquals("机场快线（24小时）", map.getStringExtra("name"));
    }

    @Test
    public void aChelaileOnlyLineLoadsThroughItsOwnIds() {
        // Only the chelaile ids and a direction are given, with no lineid, and the same five stops
        // and route still load.
        BusLineDetailActivity a = open(new Intent().putExtra("chelaile_line_id", "0571-AP-0")
                .putExtra("chelaile_city_id", "034").putExtra("direction", 0)
                .putExtra("lineno", "机场快线").putExtra("name", "机场快线（24小时）"));
        ForumStub.until(() -> stops(a).getItemCount() == 5 && arrivalShown(a));
        assertEquals("火车站 → 机场", text(a, R.id.routeText));
        assertTrue(text(a, R.id.arrivalDetail).contains("距本站"));
    }

    @Test
    public void errorPaths() {
        // No line at all.
        BusLineDetailActivity none = open(new Intent().putExtra("lineno", "X").putExtra("name", "X"));
        // With neither lineid nor chelaile ids, the status is set during setup with no wait, and
        // the map button refuses with the same text.
        assertEquals("线路参数无效", text(none, R.id.statusText));
        none.findViewById(R.id.mapButton).performClick();
        assertEquals("线路参数无效", ShadowToast.getTextOfLatestToast());

        // A line the server does not know: its error text is shown.
        BusLineDetailActivity gone = open(new Intent().putExtra("lineid", 999).putExtra("lineno", "999路"));
        // Waits for any status text, then checks that the server's message follows the load-failed
        // prefix.
        ForumStub.until(() -> !text(gone, R.id.statusText).isEmpty());
        assertEquals("加载失败：线路不存在", text(gone, R.id.statusText));
        assertEquals(0, stops(gone).getItemCount());

        // An unknown chelaile id with an empty city shows the server text alone, without the
        // prefix used for lineid loads.
        BusLineDetailActivity unknown = open(new Intent().putExtra("chelaile_line_id", "nope")
                .putExtra("chelaile_city_id", "").putExtra("direction", 0));
        ForumStub.until(() -> !text(unknown, R.id.statusText).isEmpty());
        assertEquals("线路不存在", text(unknown, R.id.statusText));
        // No stop is selected on this screen, so the reminder asks for a boarding stop first.
        unknown.findViewById(R.id.remindButton).performClick();
        assertEquals("请先选择上车站", ShadowToast.getTextOfLatestToast());
    }
}
