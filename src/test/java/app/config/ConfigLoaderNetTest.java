/*
 * Checks that ConfigLoader.load fetches the config from the stub, hands the parsed AppConfig to
 * its callback, keeps that object as the snapshot and stores the server's raw JSON in PrefsStore.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import app.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    @Test
    public void loadFetchesTheServerConfigAndKeepsItsRawJson() throws Exception {
        ConfigLoader.clearCache(ctx);
        // The anonymous HomeCallback forwards onLoaded to the await callback's success and onError
        // to its failure, so a load error fails the test with its message.
        AppConfig cfg = ForumStub.await(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            @Override public void onLoaded(AppConfig config) { cb.onSuccess(config); }
            @Override public void onError(String message) { cb.onFailure(message); }
        }));
        assertEquals("论坛", cfg.site.appName);
        assertEquals(140, cfg.update.versionCode);
        assertEquals(64, cfg.update.md5.length());
        assertEquals(2, cfg.getEnabledBanners().size());
        assertEquals("2", cfg.home.latestForumId);
        // assertSame requires the snapshot to be the very object delivered to onLoaded, not a
        // re-parsed copy.
        assertSame(cfg, ConfigLoader.getSnapshot(ctx));
        // The stored copy is the server's JSON (flags as numbers), which parses back to the same config.
        JSONObject raw = new JSONObject(PrefsStore.getAppConfig(ctx));
        assertEquals(1, raw.getJSONObject("announcement").getInt("enabled"));
        // Comparing the toJson output of both configs shows that the stored raw JSON parses to the
        // same settings as the config load produced.
        assertEquals(cfg.toJson(), AppConfig.parse(raw).toJson());
    }
}
