/*
 * Tests LocalGateway, which rewrites request hosts from the app config's domain pairs and
 * throttles requests by server-sent limit headers. setUp resets the static prefs, writes a config
 * that turns everything on, and hands GatewayConfig.load to a fresh gateway. Each test sends a
 * request through intercept, which rewrites it so later strategies are keyed by the new host. It
 * then feeds applyServerLimit a response whose headers become the strategy. The strategy is held
 * in mUpdatedLimitStrategy and mirrored as JSON in the shared preferences read by stored().
 */
package app.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.util.PrefsStore;

import net.codec.HttpRequest;
import net.codec.HttpResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocalGatewayTest {
    private static final String URL = "https://a.example/api/list?x=1";
    /**
     * The key is the rewritten host plus path, with no scheme and no query, so it matches the URL
     * only after intercept has replaced a.example.
     */
    private static final String KEY = "GATEWAY_STRATEGY_b.example/api/list";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private LocalGateway gw;

    @Before
    public void setUp() {
        // Clears the static GatewayPrefs.prefs field so each test starts without what an earlier
        // test left there.
        GatewayPrefs.prefs = null;
        // Pairs are split on '&' and each pair's hosts on '_'. The second pair is checked below to
        // be left out of mReplacedHost.
        PrefsStore.setAppConfig(ctx, "{\"gateway\":{\"enable\":true,\"domainpxy\":true,\"limit\":true,"
                + "\"domainpairs\":\"a.example_b.example&control.aps.amap.com_c.example\"}}");
        gw = new LocalGateway();
        gw.updateConfig(GatewayConfig.load());
    }

    private HttpResponse response(String... kv) {
        HttpResponse r = new HttpResponse();
        r.headers = new HashMap<>();
        // Takes header names and values alternately, so response("LIMIT-I", "60") yields one
        // header. An odd count would index past the array.
        for (int i = 0; i < kv.length; i += 2) r.headers.put(kv[i], kv[i + 1]);
        return r;
    }

    private String stored() {
        return ctx.getSharedPreferences("sp_gateway_setting_main", Context.MODE_PRIVATE).getString(KEY, null);
    }

    @Test
    public void configRewritesHostAndMarksRequest() {
        assertTrue(gw.isEnabled());
        assertEquals("b.example", gw.mReplacedHost.get("a.example"));
        assertFalse(gw.mReplacedHost.containsKey("control.aps.amap.com"));
        HttpRequest req = new HttpRequest(URL);
        // A null decision means the request may go ahead, but intercept still rewrites its URL and
        // adds the LIMIT-S header in place.
        assertNull(gw.intercept(req));
        assertEquals("https://b.example/api/list?x=1", req.url);
        assertEquals("TI", req.headers.get("LIMIT-S"));
    }

    @Test
    public void serverIntervalMakesNextRequestWaitAndIsStored() throws Exception {
        HttpRequest req = new HttpRequest(URL);
        assertNull(gw.intercept(req));
        gw.applyServerLimit(response("LIMIT-I", "60", "LIMIT-E", "1"), req);
        assertEquals("60", new JSONObject(stored()).getString("LIMIT-I"));
        // The first request after the interval is set passes. Only the one after it falls inside
        // the 60-interval and gets a wait.
        assertNull(gw.intercept(new HttpRequest(URL)));
        GatewayDecision d = gw.intercept(new HttpRequest(URL));
        assertEquals(GatewayDecision.TYPE_TIME_I, d.type);
        assertEquals(-1, d.statusCode);
        assertTrue(d.waitMillis > 0 && d.waitMillis <= 60000);
    }

    @Test
    public void requestOutsideTimeWindowWaits() {
        HttpRequest req = new HttpRequest(URL);
        gw.intercept(req);
        // Seconds since midnight at an eight-hour offset from UTC. For 10:00 that is 36000, so the
        // window below starts at 39600, an hour ahead.
        int sod = (int) ((System.currentTimeMillis() / 1000 + 8 * 3600) % 86400);
        int start = (sod + 3600) % 86400;
        // A start within the day's last 400 seconds is moved to midnight. That point is still 3600
        // to 4000 seconds away, inside the two-hour bound asserted below.
        if (start > 86000) start = 0;
        gw.applyServerLimit(response("LIMIT-T", start + "-60", "LIMIT-E", "2"), req);
        GatewayDecision d = gw.intercept(new HttpRequest(URL));
        assertEquals(GatewayDecision.TYPE_TIME_L, d.type);
        assertTrue(d.waitMillis > 0 && d.waitMillis <= 2 * 3600 * 1000);

        // The only window began an hour ago: the wait runs to its start tomorrow, 23 hours away.
        gw.applyServerLimit(response("LIMIT-T", (sod + 82800) % 86400 + "-1", "LIMIT-E", "48"), req);
        d = gw.intercept(new HttpRequest(URL));
        // The lower bound leaves 100 seconds of slack for time passing between computing sod and
        // calling intercept.
        assertTrue(d.waitMillis > 82700 * 1000L && d.waitMillis <= 82800 * 1000L);
    }

    @Test
    public void expiredOrClearedStrategyIsDropped() throws Exception {
        HttpRequest req = new HttpRequest(URL);
        gw.intercept(req);
        gw.applyServerLimit(response("LIMIT-I", "60", "LIMIT-E", "1"), req);
        // An expiration of 1 ms after the epoch is long past, so the next intercept must drop the
        // strategy from memory and from the prefs.
        gw.mUpdatedLimitStrategy.get("b.example/api/list").mExpirationTimeMillis = 1;
        assertNull(gw.intercept(new HttpRequest(URL)));
        assertTrue(gw.mUpdatedLimitStrategy.isEmpty());
        assertNull(stored());

        gw.applyServerLimit(response("LIMIT-I", "60", "LIMIT-E", "1"), req);
        // A response with no limit headers clears the strategy set just before.
        gw.applyServerLimit(response(), req);
        assertTrue(gw.mUpdatedLimitStrategy.isEmpty());
        assertNull(stored());

        // A stored strategy older than its validity is deleted when a new gateway loads.
        JSONObject old = new JSONObject().put("LIMIT-I", "60").put("LIMIT-E", "1")
                .put("UPDATE-TIME", System.currentTimeMillis() - 2 * 3600 * 1000);
        GatewayPrefs.putString(KEY, old.toString());
        LocalGateway fresh = new LocalGateway();
        fresh.updateConfig(GatewayConfig.load());
        assertTrue(fresh.mUpdatedLimitStrategy.isEmpty());
        assertNull(stored());
    }

    @Test
    public void badConfigOrUrlPassesUntouched() {
        assertEquals("", GatewayPrefs.getHost("not a url"));
        HttpRequest bad = new HttpRequest("not a url");
        assertNull(gw.intercept(bad));
        assertEquals("not a url", bad.url);

        PrefsStore.setAppConfig(ctx, "{bad json");
        GatewayConfig off = GatewayConfig.load();
        // Unparseable config leaves all three switches off. A gateway built from it neither
        // rewrites URLs nor adds headers.
        assertFalse(off.enabled || off.domainProxyEnabled || off.limitEnabled);
        LocalGateway disabled = new LocalGateway();
        disabled.updateConfig(off);
        HttpRequest req = new HttpRequest(URL);
        assertNull(disabled.intercept(req));
        assertEquals(URL, req.url);
        assertTrue(req.headers.isEmpty());
    }
}
