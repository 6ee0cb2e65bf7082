/*
 * Keeps OkHttp cookies in an in-memory list mirrored to SharedPreferences as encrypted text, so
 * sessions survive restarts. The constructor loads the stored jar; saveFromResponse and addCookie
 * replace any cookie with the same name, domain and path, sweep expired entries and rewrite the
 * whole jar. loadForRequest filters the list by expiry, secure flag, domain and path, and the
 * synchronized methods guard the list with the jar's own monitor.
 */
package app.bus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.SecretCipher;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {
    public final SharedPreferences prefs;
    /**
     * Working set for all lookups; saveFromResponse and addCookie keep one entry per name, domain
     * and path.
     */
    public final List<Cookie> cookies = new ArrayList<>();

    public PersistentCookieJar(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pelnevo_cookies", Context.MODE_PRIVATE);
        loadCookies();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> urlItems) {
        long now = System.currentTimeMillis();
        for (Cookie cookie : urlItems) {
            long expiresAt = cookie.expiresAt();
            // A cookie whose expiry has already passed acts as a deletion: it removes the stored
            // match and is not added itself.
            if (expiresAt < now && expiresAt != Long.MAX_VALUE) {
                Iterator<Cookie> itr = cookies.iterator();
                while (itr.hasNext()) {
                    Cookie existing = itr.next();
                    if (existing.name().equals(cookie.name())
                            && existing.domain().equals(cookie.domain())
                            && existing.path().equals(cookie.path())) {
                        itr.remove();
                    }
                }
            } else {
                Iterator<Cookie> itr = cookies.iterator();
                while (itr.hasNext()) {
                    Cookie existing = itr.next();
                    if (existing.name().equals(cookie.name())
                            && existing.domain().equals(cookie.domain())
                            && existing.path().equals(cookie.path())) {
                        itr.remove();
                    }
                }
                cookies.add(cookie);
            }
        }

        // Also drops other stored cookies that have expired since they were saved, then persists
        // the full list.
        removeExpired();
        saveCookies();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookiesList = new ArrayList<>();
        long now = System.currentTimeMillis();

        // A cookie is returned only if unexpired, sent over HTTPS when marked secure, and matching
        // both domain and path; hostOnly is not checked, so every stored cookie also matches
        // subdomains of its domain.
        for (Cookie ck : cookies) {
            if (ck.expiresAt() < now && ck.expiresAt() != Long.MAX_VALUE) {
                continue;
            }
            if (ck.secure() && !url.isHttps()) {
                continue;
            }
            if (!domainMatches(ck.domain(), url.host())) {
                continue;
            }
            if (!pathMatches(ck.path(), url.encodedPath())) {
                continue;
            }
            cookiesList.add(ck);
        }
        return cookiesList;
    }

    public final void loadCookies() {
        // Empty default means a fresh install simply loads nothing.
        String data = prefs.getString("jar", "");
        if (data == null) {
            return;
        }

        boolean dataUpgrade = false;
        if (!data.isEmpty()) {
            // If decryption fails the stored value is deleted and nothing loads; unencrypted text
            // is accepted but flagged so it gets written back encrypted.
            if (SecretCipher.isEncrypted(data)) {
                data = SecretCipher.decrypt(data);
                if (data == null) {
                    prefs.edit().remove("jar").apply();
                    return;
                }
            } else {
                dataUpgrade = true;
            }
        }

        long now = System.currentTimeMillis();
        // Each line holds name, value, domain, path, expiresAt, secure and httpOnly separated by
        // tabs, the same order saveCookies writes, e.g. sid, abc, .example.org, /,
        // 9223372036854775807, 1, 0.
        for (String line : data.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so an empty last field still yields seven
            // entries.
            String[] fields = line.split("\t", -1);
            if (fields.length < 7) {
                continue;
            }
            // A line with a non-numeric expiry or values Cookie.Builder rejects is dropped alone;
            // the rest still load.
            try {
                long expiresAt = Long.parseLong(fields[4]);
                if (expiresAt < now && expiresAt != Long.MAX_VALUE) {
                    // Skipped expired entries trigger a rewrite so they disappear from storage as
                    // well.
                    dataUpgrade = true;
                    continue;
                }

                Cookie.Builder builder = new Cookie.Builder()
                        .name(fields[0])
                        .value(fields[1])
                        .domain(fields[2])
                        .path(fields[3])
                        .expiresAt(expiresAt);
                if ("1".equals(fields[5])) {
                    builder.secure();
                }
                if ("1".equals(fields[6])) {
                    builder.httpOnly();
                }
                cookies.add(builder.build());
            } catch (Exception ignored) {
            }
        }

        if (dataUpgrade) {
            saveCookies();
        }
    }

    /**
     * Serializes the whole list each time; if encryption returns null the previously stored value
     * stays unchanged.
     */
    public final void saveCookies() {
        StringBuilder data = new StringBuilder();
        for (Cookie cookie : cookies) {
            data
                    .append(cookie.name()).append('\t')
                    .append(cookie.value()).append('\t')
                    .append(cookie.domain()).append('\t')
                    .append(cookie.path()).append('\t')
                    .append(cookie.expiresAt()).append('\t')
                    .append(cookie.secure() ? '1' : '0').append('\t')
                    .append(cookie.httpOnly() ? '1' : '0')
                    .append('\n');
        }

        String encrypt = SecretCipher.encrypt(data.toString());
        if (encrypt == null) {
            return;
        }
        prefs.edit().putString("jar", encrypt).apply();
    }

    /**
     * Called from saveFromResponse and addCookie while they already hold the monitor, which Java
     * allows because locks are reentrant.
     */
    public final synchronized void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Cookie> itr = cookies.iterator();
        while (itr.hasNext()) {
            Cookie cookie = itr.next();
            if (cookie.expiresAt() < now && cookie.expiresAt() != Long.MAX_VALUE) {
                itr.remove();
            }
        }
    }

    /**
     * Unlike saveFromResponse(), an expired cookie here is ignored outright and leaves any matching entry in
     * place.
     */
    public synchronized void addCookie(Cookie cookie) {
        long expiresAt = cookie.expiresAt();
        if (expiresAt < System.currentTimeMillis() && expiresAt != Long.MAX_VALUE) {
            return;
        }

        // Remove older cookies with same identity before adding the new one.
        Iterator<Cookie> itr = cookies.iterator();
        while (itr.hasNext()) {
            Cookie existing = itr.next();
            if (existing.name().equals(cookie.name())
                    && existing.domain().equals(cookie.domain())
                    && existing.path().equals(cookie.path())) {
                itr.remove();
            }
        }

        cookies.add(cookie);
        removeExpired();
        saveCookies();
    }

    public synchronized void clear() {
        cookies.clear();
        // Removes the key rather than saving an empty encrypted jar, so the next load sees the
        // empty default.
        prefs.edit().remove("jar").apply();
    }

    public synchronized List<Cookie> getCookies() {
        // Returns a copy so callers can iterate it without holding the lock or disturbing the jar.
        return new ArrayList<>(cookies);
    }

    public static boolean domainMatches(String cookieDomain, String requestHost) {
        if (cookieDomain == null || requestHost == null) {
            return false;
        }
        String domain = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
        if (domain.isEmpty()) {
            return false;
        }
        return requestHost.equals(domain) || requestHost.endsWith("." + domain);
    }

    /**
     * A null cookie path matches everything and a null request path is treated as root; /forum
     * matches /forum and /forum/x but not /forums, while /forum/ matches anything starting with
     * it.
     */
    public static boolean pathMatches(String cookiePath, String requestPath) {
        if (cookiePath == null) {
            return true;
        }
        String path = requestPath != null ? requestPath : "/";
        if (path.equals(cookiePath)) {
            return true;
        }
        if (path.startsWith(cookiePath)) {
            if (cookiePath.endsWith("/")) {
                return true;
            }
            return path.length() > cookiePath.length() && path.charAt(cookiePath.length()) == '/';
        }
        return false;
    }
}
