package app.bus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.SecretCipher;
import q4.m_2;
import q4.n_2;
import q4.v_2;

/**
 * In-memory cookie list persisted to private SharedPreferences under "jar". It is stored as
 * encrypted text with one cookie per line and seven tab-separated fields.
 */
public class PersistentCookieJar implements n_2 {
    public final SharedPreferences prefs;
    public final List<m_2> cookies = new ArrayList<>();

    public PersistentCookieJar(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("pelnevo_cookies", Context.MODE_PRIVATE);
        loadCookies();
    }

    @Override
    public synchronized void a(v_2 url, List<m_2> urlItems) {
        long now = System.currentTimeMillis();
        for (m_2 cookie : urlItems) {
            long expiresAt = cookie.f();
            if (expiresAt < now && expiresAt != Long.MAX_VALUE) {
                Iterator<m_2> itr = cookies.iterator();
                while (itr.hasNext()) {
                    m_2 existing = itr.next();
                    if (existing.h().equals(cookie.h())
                            && existing.e().equals(cookie.e())
                            && existing.i().equals(cookie.i())) {
                        itr.remove();
                    }
                }
            } else {
                Iterator<m_2> itr = cookies.iterator();
                while (itr.hasNext()) {
                    m_2 existing = itr.next();
                    if (existing.h().equals(cookie.h())
                            && existing.e().equals(cookie.e())
                            && existing.i().equals(cookie.i())) {
                        itr.remove();
                    }
                }
                cookies.add(cookie);
            }
        }

        removeExpired();
        saveCookies();
    }

    @Override
    public synchronized List<m_2> b(v_2 url) {
        List<m_2> cookiesList = new ArrayList<>();
        long now = System.currentTimeMillis();

        for (m_2 ck : cookies) {
            if (ck.f() < now && ck.f() != Long.MAX_VALUE) {
                continue;
            }
            if (ck.j() && !url.i()) {
                continue;
            }
            if (!domainMatches(ck.e(), url.h())) {
                continue;
            }
            if (!pathMatches(ck.i(), url.d())) {
                continue;
            }
            cookiesList.add(ck);
        }
        return cookiesList;
    }

    public final void loadCookies() {
        String data = prefs.getString("jar", "");
        if (data == null) {
            return;
        }

        // Unencrypted stored data is still parsed, then rewritten encrypted. If decryption fails,
        // the stored value is dropped and the jar starts empty.
        boolean dataUpgrade = false;
        if (!data.isEmpty()) {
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
        for (String line : data.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so lines with empty last values still
            // yield seven fields.
            String[] fields = line.split("\t", -1);
            if (fields.length < 7) {
                continue;
            }
            // A line that fails to parse or build is skipped alone.
            try {
                long expiresAt = Long.parseLong(fields[4]);
                // Expired entries are skipped and force a rewrite, so they disappear from storage.
                if (expiresAt < now && expiresAt != Long.MAX_VALUE) {
                    dataUpgrade = true;
                    continue;
                }

                m_2.a_2 builder = new m_2.a_2()
                        .f(fields[0])
                        .i(fields[1])
                        .b(fields[2])
                        .g(fields[3])
                        .d(expiresAt);
                if ("1".equals(fields[5])) {
                    builder.h();
                }
                if ("1".equals(fields[6])) {
                    builder.e();
                }
                cookies.add(builder.a());
            } catch (Exception ignored) {
            }
        }

        if (dataUpgrade) {
            saveCookies();
        }
    }

    public final void saveCookies() {
        StringBuilder data = new StringBuilder();
        for (m_2 cookie : cookies) {
            data
                    .append(cookie.h()).append('\t')
                    .append(cookie.l()).append('\t')
                    .append(cookie.e()).append('\t')
                    .append(cookie.i()).append('\t')
                    .append(cookie.f()).append('\t')
                    .append(cookie.j() ? '1' : '0').append('\t')
                    .append(cookie.g() ? '1' : '0')
                    .append('\n');
        }

        // If encryption returns null, the previously stored value stays unchanged.
        String encrypt = SecretCipher.encrypt(data.toString());
        if (encrypt == null) {
            return;
        }
        prefs.edit().putString("jar", encrypt).apply();
    }

    public final synchronized void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<m_2> itr = cookies.iterator();
        while (itr.hasNext()) {
            m_2 cookie = itr.next();
            if (cookie.f() < now && cookie.f() != Long.MAX_VALUE) {
                itr.remove();
            }
        }
    }

    /**
     * Unlike a(), an expired cookie here is ignored outright and leaves any matching entry in
     * place.
     */
    public synchronized void addCookie(m_2 cookie) {
        long expiresAt = cookie.f();
        if (expiresAt < System.currentTimeMillis() && expiresAt != Long.MAX_VALUE) {
            return;
        }

        // Remove older cookies with same identity before adding the new one.
        Iterator<m_2> itr = cookies.iterator();
        while (itr.hasNext()) {
            m_2 existing = itr.next();
            if (existing.h().equals(cookie.h())
                    && existing.e().equals(cookie.e())
                    && existing.i().equals(cookie.i())) {
                itr.remove();
            }
        }

        cookies.add(cookie);
        removeExpired();
        saveCookies();
    }

    public synchronized void clear() {
        cookies.clear();
        prefs.edit().remove("jar").apply();
    }

    public synchronized List<m_2> getCookies() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<>(cookies);
    }

    public static boolean domainMatches(String cookieDomain, String requestHost) {
        if (cookieDomain == null || requestHost == null) {
            return false;
        }
        // A leading dot is ignored. ".example.com" matches "example.com" and "a.example.com" but
        // not "notexample.com".
        String domain = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
        if (domain.isEmpty()) {
            return false;
        }
        return requestHost.equals(domain) || requestHost.endsWith("." + domain);
    }

    /**
     * A null cookie path matches every request, and a null request path counts as "/". A prefix
     * match must end at a "/", so "/forum" matches "/forum/x" but not "/forumx".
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
