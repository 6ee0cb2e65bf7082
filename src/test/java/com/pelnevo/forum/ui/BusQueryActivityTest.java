/*
 * Exercises the bus query screen under Robolectric against the local stub forum server that
 * ForumStub.start brings up before each test. The open helpers build the activity and poll with
 * ForumStub.until, because the line list and the realtime arrivals both arrive asynchronously.
 * openAtTheAirport sets the permission grants and a last known GPS fix before opening, so the
 * activity starts with them already in place. Tests read state through the adapter's items and
 * view ids, drive searches through the input box and button, and check outgoing intents through
 * the shadow activity.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.BusLineAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.BusLine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BusQueryActivityTest {
    /**
     * Application context shared by the intents, the permission shadow and the location service
     * lookup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    private BusQueryActivity open() {
        // setup() runs create, start and resume. The wait that follows is needed because the lines
        // come from the stub server later, and every test that asserts on lines right after open()
        // depends on it.
        ActivityController<BusQueryActivity> c = Robolectric.buildActivity(BusQueryActivity.class,
                new Intent(app, BusQueryActivity.class)).setup();
        BusQueryActivity a = c.get();
        ForumStub.until(() -> lines(a).size() > 0);
        return a;
    }

    /** The device stands at the airport stop, the end of the 24-hour airport line; opens once the first refresh is done. */
    private BusQueryActivity openAtTheAirport(boolean locationAllowed) {
        // Fine and coarse permissions are granted or denied together, so the activity gets the
        // same answer whichever one it checks.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (locationAllowed) Shadows.shadowOf(app).grantPermissions(location);
        else Shadows.shadowOf(app).denyPermissions(location);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2291);
        here.setLongitude(120.4318);
        // Stamps the fix with the current time instead of leaving its time at zero.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Only the GPS provider gets a last known location, and it is set before open() so it is
        // there from the first refresh.
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        BusQueryActivity a = open();
        // Waiting for the list alone is not enough here: the header shows this text only after a
        // realtime refresh has finished.
        ForumStub.until(() -> text(a, R.id.updateTimeText).startsWith("实时到站 · 更新"));
        return a;
    }

    @SuppressWarnings("unchecked")
    private static List<BusLine> lines(BusQueryActivity a) {
        // Copies the adapter's items into a new list, so later adapter updates made while a test
        // polls do not change the list it is iterating.
        BusLineAdapter adapter = (BusLineAdapter) ((RecyclerView) a.findViewById(R.id.resultList)).getAdapter();
        return new ArrayList<BusLine>(adapter.items);
    }

    private static BusLine line(BusQueryActivity a, String name) {
        // Matches on the display name, not lineno, and returns null when no row has it; the until
        // conditions in the tests rely on that null.
        for (BusLine l : lines(a)) if (l.name.equals(name)) return l;
        return null;
    }

    private static String text(BusQueryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listsLinesSearchesAndOpensALine() {
        BusQueryActivity a = open();
        assertEquals(5, lines(a).size());
        assertEquals(View.GONE, a.findViewById(R.id.loadingPanel).getVisibility());
        // a row shows the line's facts
        RecyclerView list = a.findViewById(R.id.resultList);
        // RecyclerView creates its child rows only on layout; without this, getChildAt(0) would
        // return null. Here measure(0, 0) passes UNSPECIFIED specs of size zero.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("1路", ((TextView) row.findViewById(R.id.lineBadge)).getText().toString());
        assertEquals("开往 临江码头", ((TextView) row.findViewById(R.id.lineDestination)).getText().toString());

        // a search answered by the server lists the matching line
        ((EditText) a.findViewById(R.id.searchInput)).setText("机场");
        a.findViewById(R.id.searchButton).performClick();
        // The search is answered by the stub server, so the test polls until the list has shrunk
        // to the single match.
        ForumStub.until(() -> lines(a).size() == 1);
        assertEquals("机场快线", lines(a).get(0).lineno);

        // a search by station name
        ((EditText) a.findViewById(R.id.searchInput)).setText("南湖");
        a.findViewById(R.id.searchButton).performClick();
        ForumStub.until(() -> lines(a).size() == 1 && lines(a).get(0).lineno.equals("2路"));

        // no hit: the empty panel says so
        ((EditText) a.findViewById(R.id.searchInput)).setText("无此线路" + System.nanoTime());
        a.findViewById(R.id.searchButton).performClick();
        ForumStub.until(() -> a.findViewById(R.id.emptyPanel).getVisibility() == View.VISIBLE);
        assertEquals("未找到匹配的线路", text(a, R.id.emptyText));

        // clearing the box brings the whole list back
        ((EditText) a.findViewById(R.id.searchInput)).setText("");
        // Checked right away with no wait, so emptying the box must restore the full list
        // synchronously.
        assertEquals(5, lines(a).size());

        // a tap opens the line's detail with its extras
        list.measure(0, 0);
        // Laid out again because the list contents changed since the first layout.
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(BusLineDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("lineid", -1));
        assertEquals("1路", next.getStringExtra("lineno"));
        assertEquals("1路（火车站—临江码头）", next.getStringExtra("name"));
    }

    @Test
    public void noticesTabShowsCityAndNotices() {
        BusQueryActivity a = open();
        a.findViewById(R.id.tabSchedule).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pageSchedule).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pageRealtime).getVisibility());
        LinearLayout notices = a.findViewById(R.id.noticeContainer);
        ForumStub.until(() -> notices.getChildCount() > 0);
        assertEquals("🏙️ 当前城市：临江 （更多城市待开放）", ((TextView) notices.getChildAt(0)).getText().toString());
        assertEquals(3, notices.getChildCount());
        View card = notices.getChildAt(1);
        assertEquals("1路临时改道", ((TextView) card.findViewById(R.id.noticeTitle)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.noticeText)).getText().toString().contains("江滨路施工"));
        assertEquals(View.GONE, a.findViewById(R.id.noticeLoadingText).getVisibility());
    }

    @Test
    public void nearbyArrivalsFromTheDeviceLocation() {
        BusQueryActivity a = openAtTheAirport(true);
        BusLine airport = line(a, "机场快线（24小时）");
        assertNotNull(airport);
        // the nearby answer gives the time to this stop, not just "在途"
        assertEquals("ok", airport.rtState);
        assertTrue(airport.rtText, airport.rtText.endsWith("分钟") || airport.rtText.startsWith("还有"));
        assertTrue(airport.rtSub, airport.rtSub.endsWith("辆在途"));
        // The name goes in as the assertion message, so a failure reports which line was still
        // loading.
        for (BusLine l : lines(a)) assertNotEquals(l.name, "loading", l.rtState);
    }

    @Test
    public void aNearbyLineOutsideTheListIsShownAndOpensByItsChelaileIds() {
        BusQueryActivity a = openAtTheAirport(true);
        // the list holds only 2路; the airport line runs by the device and is added as a nearby row
        ((EditText) a.findViewById(R.id.searchInput)).setText("南湖");
        a.findViewById(R.id.searchButton).performClick();
        // A lineid of 0 marks a row built from the nearby answer rather than from the server's
        // line list. The condition checks both that the row exists and that its lineid is 0.
        ForumStub.until(() -> line(a, "机场快线（24小时）") != null && line(a, "机场快线（24小时）").lineid == 0);
        BusLine airport = line(a, "机场快线（24小时）");
        RecyclerView list = a.findViewById(R.id.resultList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(lines(a).indexOf(airport));
        assertEquals("开往 机场", ((TextView) row.findViewById(R.id.lineDestination)).getText().toString());
        row.performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        // A row without a forum lineid opens its detail with the chelaile line and city ids
        // instead.
        assertEquals("0571-AP-0", next.getStringExtra("chelaile_line_id"));
        assertEquals("034", next.getStringExtra("chelaile_city_id"));
    }

    @Test
    public void withoutLocationPermissionEachLineIsQueried() {
        BusQueryActivity a = openAtTheAirport(false);
        BusLine airport = line(a, "机场快线（24小时）");
        // the line's own realtime query knows where the buses are, not when they reach this stop
        assertEquals("ok", airport.rtState);
        // With permission denied there is no nearby query, so the line only reports buses 在途 and
        // their count (4 here), with no arrival time.
        assertEquals("在途", airport.rtText);
        assertEquals("4 辆在途", airport.rtSub);
        assertFalse(lines(a).isEmpty());
    }

    @Test
    public void leavingRightAfterTheListCameBackDuringARefresh() {
        // Builds the controller directly instead of calling open(), because this test needs it to
        // drive pause, stop and destroy.
        ActivityController<BusQueryActivity> c = Robolectric.buildActivity(BusQueryActivity.class,
                new Intent(app, BusQueryActivity.class)).setup();
        BusQueryActivity a = c.get();
        ForumStub.until(() -> text(a, R.id.updateTimeText).startsWith("实时到站 · 更新"));
        // the 30 s refresh is under way when clearing the box brings the whole list back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        EditText box = a.findViewById(R.id.searchInput);
        // Typing and then clearing filters the list and restores it while that refresh is still
        // running.
        box.setText("1");
        box.setText("");
        ForumStub.until(() -> { for (BusLine l : lines(a)) if ("loading".equals(l.rtState)) return false; return true; });
        // The activity is torn down as soon as no row is loading, right after the restored list
        // came back.
        c.pause().stop().destroy();
        // The test passes if advancing the clock after destroy runs the remaining posted tasks
        // without throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));  // no delayed refresh meets the shut pool
    }
}
