/*
 * Checks PersistentCookieJar's storage and matching. Cookies saved by one jar are read back by a
 * new jar on the same context. The value kept in shared preferences is not plain text.
 * loadForRequest filters cookies by domain, path, the secure flag and expiry. Each cookie's value
 * is its name prefixed with v-, so a plaintext copy in storage would be easy to spot.
 */
package app.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.util.Arrays;
import java.util.List;

import keystore.AndroidKeyStoreProvider;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieJarTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final HttpUrl site = HttpUrl.get("https://www.forum-site.example/forum.php");

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    private static Cookie cookie(String name, String domain, String path, long expiresAt, boolean secure) {
        // secure() is applied only when asked, which the plain-http request in the matching test
        // depends on.
        Cookie.Builder b = new Cookie.Builder().name(name).value("v-" + name).domain(domain).path(path).expiresAt(expiresAt);
        if (secure) b.secure();
        return b.build();
    }

    @Test
    public void cookiesSurviveANewJarEncrypted() {
        PersistentCookieJar jar = new PersistentCookieJar(ctx);
        long later = System.currentTimeMillis() + 3_600_000L;
        jar.saveFromResponse(site, Arrays.asList(cookie("auth", "forum-site.example", "/", later, true)));
        // The raw preference value starts with the v1: prefix and does not contain v-auth, so the
        // cookie value is not stored as plain text.
        String stored = ctx.getSharedPreferences("pelnevo_cookies", Context.MODE_PRIVATE).getString("jar", "");
        assertTrue(stored.startsWith("v1:"));
        assertFalse(stored.contains("v-auth"));

        // A second jar on the same context reads the cookie back, so the data lives in preferences
        // and not only in the first jar's memory.
        List<Cookie> loaded = new PersistentCookieJar(ctx).loadForRequest(site);
        assertEquals(1, loaded.size());
        assertEquals("v-auth", loaded.get(0).value());

        // clear() on the first jar also empties the stored copy, as another new jar then finds
        // nothing.
        jar.clear();
        assertTrue(new PersistentCookieJar(ctx).loadForRequest(site).isEmpty());
    }

    @Test
    public void loadMatchesDomainPathSecureAndExpiry() {
        PersistentCookieJar jar = new PersistentCookieJar(ctx);
        long later = System.currentTimeMillis() + 3_600_000L;
        jar.addCookie(cookie("root", "forum-site.example", "/", later, false));
        jar.addCookie(cookie("admin", "forum-site.example", "/admin", later, false));
        jar.addCookie(cookie("secure", "forum-site.example", "/", later, true));
        jar.addCookie(cookie("other", "other.example", "/", later, false));
        jar.addCookie(cookie("old", "forum-site.example", "/", System.currentTimeMillis() - 1000L, false));

        // For https /forum.php, root and secure match. admin's /admin path does not cover
        // /forum.php, other.example is another domain, and old has expired.
        assertEquals(Arrays.asList("root", "secure"), names(jar.loadForRequest(site)));
        // Plain http drops the secure cookie, leaving only root.
        assertEquals(Arrays.asList("root"), names(jar.loadForRequest(HttpUrl.get("http://www.forum-site.example/"))));
        assertTrue(names(jar.loadForRequest(HttpUrl.get("https://www.forum-site.example/admin/x"))).contains("admin"));
        // A path match needs a segment boundary: /admin covers /admin/x but not /administrator.
        assertFalse(names(jar.loadForRequest(HttpUrl.get("https://www.forum-site.example/administrator"))).contains("admin"));
        // A domain match needs a dot boundary too, so evilforum-site.example gets none of the
        // forum-site.example cookies.
        assertTrue(jar.loadForRequest(HttpUrl.get("https://evilforum-site.example/")).isEmpty());
    }

    /**
     * Names are sorted so the comparisons do not depend on the order loadForRequest returns.
     * Sorting the Arrays.asList view works because sort only sets elements.
     */
    private static List<String> names(List<Cookie> cookies) {
        String[] out = new String[cookies.size()];
        for (int i = 0; i < out.length; i++) out[i] = cookies.get(i).name();
        List<String> list = Arrays.asList(out);
        java.util.Collections.sort(list);
        return list;
    }
}
