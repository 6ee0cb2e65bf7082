/*
 * Plain JUnit tests of three stats types: StatsMap's drain format and how it fails on a non-string
 * value, VersionedValue's encoding by version, and SessionConfig's retry interval as throttling
 * and a ttl change it.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StatsTest {

    @Test
    public void statsMapDrainsAndClears() {
        // StatsMap is a singleton, so it is cleared first and last to keep entries from leaking
        // into other tests.
        StatsMap map = StatsMap.getInstance();
        map.clear();
        assertEquals("", map.drain());
        map.put("a", "1");
        map.put("b", "2");
        String dump = map.drain();
        // Entries are joined as key:value with |, in no fixed order, so both orders are accepted.
        assertTrue(dump.equals("a:1|b:2") || dump.equals("b:2|a:1"));
        assertTrue(map.isEmpty());
        map.put("n", 3);
        try {
            map.drain();
            fail();
        } catch (ClassCastException expected) {
            assertEquals(1, map.size());
        }
        map.clear();
    }

    @Test
    public void versionedValueEncodesByVersion() {
        VersionedValue v = new VersionedValue();
        assertEquals("", v.encode(false));
        v.set(3, "x");
        assertEquals("v1#3#x", v.encode(false));
        // encode(true) returns the value once and then empty until the version changes, while
        // encode(false) keeps returning it.
        assertEquals("v1#3#x", v.encode(true));
        assertEquals("", v.encode(true));
        assertEquals("v1#3#x", v.encode(false));
        // A clone still encodes the value with true after the original has already consumed it.
        assertEquals("v1#3#x", v.clone().encode(true));
        v.set(4, "y");
        assertEquals("v1#4#y", v.encode(true));
        // reset brings the version back to 0, and version 0 encodes as empty.
        v.reset();
        assertEquals(0, v.getVersion());
        assertEquals("", v.encode(true));
    }

    @Test
    public void sessionConfigRetryInterval() {
        // applyTo is left empty; only the type and retry interval are checked.
        SessionConfig c = new SessionConfig(7) {
            @Override
            public void applyTo(app.location.LocationResult locationResult, app.context.LocationContext locationContext) {
            }
        };
        assertEquals(7, c.getType());
        // 86400000 ms is one day by default; throttling drops it to 1000 ms, and a ttl of 500 then
        // takes over.
        assertEquals(86400000L, c.getRetryInterval());
        c.setThrottled(true);
        assertEquals(1000L, c.getRetryInterval());
        c.setTtl(500);
        assertEquals(500L, c.getRetryInterval());
    }
}
