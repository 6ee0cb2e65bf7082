/*
 * Checks which API URLs OfflineApiCache stores and how long a stored response stays readable,
 * using the cache file's modification time as the entry's age.
 */
package app.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import java.io.File;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineApiCacheTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private static final String API = "https://www.forum-site.example/api/mobile/index.php?version=4&module=";

    @Test
    public void cachesPublicModulesUntilTheyExpire() {
        HttpUrl url = HttpUrl.get(API + "forumindex");
        OfflineApiCache.writeCached(ctx, url, "{\"Variables\":{}}");
        assertEquals("{\"Variables\":{}}", OfflineApiCache.readCached(ctx, url));

        File file = OfflineApiCache.getCacheFile(ctx, url);
        // Backdating the file by eight days (691,200,000 ms) makes readCached return null, so an
        // entry that old is treated as absent rather than served.
        file.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        assertNull(OfflineApiCache.readCached(ctx, url));
    }

    @Test
    public void neverCachesPrivateOrOtherModules() {
        HttpUrl profile = HttpUrl.get(API + "profile");
        // A viewthread URL carrying a uid parameter is treated like the profile module: after
        // writeCached, readCached returns null for both.
        HttpUrl withUid = HttpUrl.get(API + "viewthread&tid=1&uid=5");
        OfflineApiCache.writeCached(ctx, profile, "a");
        OfflineApiCache.writeCached(ctx, withUid, "b");
        assertNull(OfflineApiCache.readCached(ctx, profile));
        assertNull(OfflineApiCache.readCached(ctx, withUid));
    }
}
