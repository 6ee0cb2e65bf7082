/*
 * Robolectric tests that drive BusApi's asynchronous calls against the server ForumStub starts
 * before each test, blocking on each result with ForumStub.await or awaitFailure. They check line
 * lists, search, line detail, stops by direction, real-time vehicles that move between two calls,
 * nearby arrivals by city, and the scraped bus query page. Many expected values depend on the
 * fixed lines and stops the server holds.
 */
package app.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnevo.forum.model.BusLine;
import com.pelnevo.forum.model.BusStop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ForumStub;

/** BusApi against the forum site replacement's bus plugin. */
@RunWith(RobolectricTestRunner.class)
public class BusApiNetTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test so each BusApi call has a server to reach.
        ForumStub.start();
    }

    /**
     * Maps a list of BusLine results to their line numbers in the same order; an element that is
     * not a BusLine throws ClassCastException.
     */
    private static List<String> linenos(List<?> lines) {
        List<String> out = new ArrayList<>();
        for (Object l : lines) out.add(((BusLine) l).lineno);
        return out;
    }

    @Test
    public void linesSearchDetailAndStops() {
        List<?> all = ForumStub.await(cb -> BusApi.fetchLineList(cb));
        // containsAll rather than equals, so extra lines on the server do not fail the test; the
        // first line's two end stations and the start of its up route are then checked.
        assertTrue(linenos(all).containsAll(List.of("1路", "2路", "K101", "机场快线")));
        BusLine first = (BusLine) all.get(0);
        assertEquals("火车站", first.startStation);
        assertEquals("临江码头", first.endStation);
        assertTrue(first.polylineUp.startsWith("120.1551,30.2741;"));

        // The query "k101" returns exactly K101, so matching on the line number does not depend on
        // letter case here.
        assertEquals(List.of("K101"), linenos(ForumStub.await(cb -> BusApi.searchLines("k101", cb))));
        // A station name finds the lines that stop there.
        assertEquals(List.of("机场快线"), linenos(ForumStub.await(cb -> BusApi.searchLines("空港", cb))));
        // A query that matches no line and no station yields an empty list, not a failure.
        assertTrue(((List<?>) ForumStub.await(cb -> BusApi.searchLines("没有这条线", cb))).isEmpty());

        JSONObject line = ForumStub.<JSONObject>await(cb -> BusApi.fetchLine(4, cb));
        assertEquals(1, line.optInt("ok"));
        assertEquals(5, line.optJSONObject("line").optJSONArray("up_stops").length());
        assertEquals("00:00", line.optJSONObject("line").optJSONArray("dir_times").optJSONObject(1).optString("first"));
        BusLine detail = ForumStub.await(cb -> BusApi.fetchLineDetail(3, cb));
        assertEquals("K101", detail.lineno);
        // An unknown line id goes to the failure callback, whose message awaitFailure returns.
        assertEquals("线路不存在", ForumStub.awaitFailure(cb -> BusApi.fetchLineDetail(999, cb)));

        List<?> up = ForumStub.await(cb -> BusApi.fetchStops(2, 0, cb));
        List<?> down = ForumStub.await(cb -> BusApi.fetchStops(2, 1, cb));
        assertEquals(7, up.size());
        assertEquals("北站", ((BusStop) up.get(0)).name);
        assertEquals("南门", ((BusStop) down.get(0)).name);
        assertEquals(((BusStop) up.get(6)).stopid, ((BusStop) down.get(0)).stopid);
        assertEquals(1, ((BusStop) down.get(0)).seq);
    }

    @Test
    public void realtimeFollowsTheClock() throws Exception {
        // The airport line runs all day; its vehicles head for the last stop (seq 5).
        JSONObject before = ForumStub.<JSONObject>await(cb -> BusApi.fetchRealtime(4, 0, 5, cb));
        assertEquals(1, before.optInt("ok"));
        JSONArray items = before.optJSONArray("items");
        assertTrue(items.length() > 0);
        JSONObject bus = null;
        // Keeps the last vehicle with more than 30 s to go, so it cannot reach the stop during the
        // 2.5 s wait below and still shows up in the second call.
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optInt("eta_seconds") > 30) bus = items.optJSONObject(i);
        assertTrue(bus != null);
        // Real time passes so the server's vehicles advance; eta, distance and longitude must all
        // change for the same busId.
        Thread.sleep(2500);
        JSONObject after = ForumStub.<JSONObject>await(cb -> BusApi.fetchRealtime(4, 0, 5, cb));
        JSONObject same = null;
        for (int i = 0; i < after.optJSONArray("items").length(); i++) {
            JSONObject v = after.optJSONArray("items").optJSONObject(i);
            if (v.optString("busId").equals(bus.optString("busId"))) same = v;
        }
        assertTrue(same.optInt("eta_seconds") < bus.optInt("eta_seconds"));
        assertTrue(same.optLong("distance") < bus.optLong("distance"));
        assertTrue(same.optDouble("lng") != bus.optDouble("lng"));

        // Without a stop every vehicle of the direction comes back.
        JSONObject line = ForumStub.<JSONObject>await(cb -> BusApi.fetchRealtimeLine(4, cb));
        assertEquals(4, line.optJSONArray("items").length());
    }

    @Test
    public void nearbyArrivalsAndIndexPage() {
        // Beside 人民广场: line 1 stops there, and 2 and K101 at 市政府 nearby.
        JSONObject near = ForumStub.<JSONObject>await(cb -> BusApi.fetchNearbyArrivals(30.2706, 120.1610, "临江", cb));
        assertEquals(1, near.optInt("ok"));
        List<String> ids = new ArrayList<>();
        JSONArray lines = near.optJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) ids.add(lines.optJSONObject(i).optString("lineid"));
        assertTrue(ids.containsAll(List.of("1", "2", "3")));
        assertFalse(ids.contains("5"));
        assertEquals("人民广场", lines.optJSONObject(ids.indexOf("1")).optString("stop_name"));
        // The same point with the other city returns no lines, so results are limited to the given
        // city.
        JSONObject other = ForumStub.<JSONObject>await(cb -> BusApi.fetchNearbyArrivals(30.2706, 120.1610, "云河", cb));
        assertEquals(0, other.optJSONArray("lines").length());

        // The query page is scraped into a city, a real-time flag, notices in page order, and the
        // list of selectable cities.
        BusApi.BusQueryResult page = ForumStub.await(cb -> BusApi.scrapeBusQuery(cb));
        assertEquals("临江", page.city);
        assertTrue(page.rtEnabled);
        assertEquals(2, page.notices.size());
        assertEquals("1路临时改道", ((BusApi.Notice) page.notices.get(0)).title);
        assertEquals(List.of("临江", "云河"), page.cities);
    }
}
