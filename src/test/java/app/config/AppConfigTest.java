/*
 * Checks AppConfig.parse against a fixed server-style JSON, the round trip through toJson, and
 * ConfigLoader's use of the copy stored in PrefsStore. The JSON gives flags as 0 or 1 and mixes
 * enabled and disabled list entries. Its download-host string holds a URL, a wildcard and an
 * invalid token, so the tests can see how parse normalises each.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import app.util.PrefsStore;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Flags are numbers here (force 1, enabled 1 or 0), the second shortcut has an empty title,
     * and no maintenance section is given.
     */
    private static final String JSON = "{\"site\":{\"appName\":\"测试论坛\",\"mapType\":\"amap\"},"
            + "\"update\":{\"versionCode\":140,\"versionName\":\"1.19.0\",\"url\":\"https://download.appvendor.example/a.apk\","
            + "\"sha256\":\"ab\",\"force\":1,\"downloadHosts\":\"https://cdn.one.example/x; *.two.example bad_host!\"},"
            + "\"announcement\":{\"enabled\":1,\"title\":\"公告\"},"
            + "\"banners\":[{\"enabled\":1,\"imageUrl\":\"a.png\"},{\"enabled\":0,\"imageUrl\":\"b.png\"}],"
            + "\"shortcuts\":[{\"enabled\":1,\"title\":\"签到\"},{\"enabled\":1,\"title\":\"\"}],"
            + "\"about\":{\"icp\":\"备案号\"},\"adSlots\":[{\"enabled\":1,\"title\":\"广告\"}],"
            + "\"featuredForums\":[{\"enabled\":1,\"fid\":\"2\"}]}";

    @Test
    public void parseReadsSectionsFlagsAndHosts() throws Exception {
        AppConfig cfg = AppConfig.parse(new JSONObject(JSON));
        assertEquals("测试论坛", cfg.site.appName);
        assertEquals(140, cfg.update.versionCode);
        assertEquals("ab", cfg.update.md5);
        assertTrue(cfg.update.forced);
        // From the hosts string, the URL reduces to its host cdn.one.example, the wildcard entry
        // is kept as it is, and bad_host! is dropped.
        assertEquals(Arrays.asList("cdn.one.example", "*.two.example"), cfg.update.allowedHosts);
        assertTrue(cfg.announcement.enabled);
        // Only the banner with enabled 1 passes getEnabledBanners. shortcuts is already filtered
        // by parse: 2 entries go in, and the one with an empty title is left out.
        assertEquals(1, cfg.getEnabledBanners().size());
        assertEquals(1, cfg.shortcuts.size());
        // Even though maintenance is absent from the JSON, parse still supplies a section whose
        // enabled is false.
        assertFalse(cfg.maintenance.enabled);
    }

    @Test
    public void toJsonParsesBackToTheSameFlagsAndLists() throws Exception {
        // Parse, serialise and parse again: flags and list entries must come back equal, so toJson
        // writes the fields in a form parse reads.
        AppConfig back = AppConfig.parse(new JSONObject(AppConfig.parse(new JSONObject(JSON)).toJson()));
        assertTrue(back.update.forced);
        assertTrue(back.announcement.enabled);
        assertEquals(1, back.getEnabledBanners().size());
        assertEquals("签到", back.shortcuts.get(0).title);
        assertEquals("广告", back.adSlots.get(0).title);
        assertEquals("2", back.featuredForums.get(0).fid);
        assertEquals("备案号", back.about.icp);
    }

    @Test
    public void configLoaderServesTheCachedServerJson() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With the cache cleared, load still returns a config, whose app name is empty rather than
        // null.
        ConfigLoader.clearCache(ctx);
        assertEquals("", ConfigLoader.load(ctx).site.appName);
        ConfigLoader.clearCache(ctx);
        // After a second clear, get and getSnapshot return the config parsed from the raw JSON
        // stored through PrefsStore.
        PrefsStore.setAppConfig(ctx, JSON);
        assertEquals("测试论坛", ConfigLoader.get(ctx).site.appName);
        assertTrue(ConfigLoader.getSnapshot(ctx).update.forced);
    }
}
