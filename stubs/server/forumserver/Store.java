// Part of the forum site replacement (see ForumServer): all its state, in memory, seeded from the
// data files in stubs/server/data (one per area: forum.json, site.json, bus.json, pages.json,
// vendor.json).
// Every request runs while holding this object's lock, so handlers need no locking of their own.
package forumserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {
    /** The Discuz cookie prefix this site uses; the client learns it from Variables.cookiepre. */
    public static final String COOKIE_PRE = "3MCh_510a_";
    public static final long SESSION_SECONDS = 30L * 24 * 3600;

    private final Map<String, Map<String, Object>> areas = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    /** Failed password attempts by username; one or more makes login ask for the captcha. */
    public final Map<String, Integer> failedLogins = new HashMap<>();

    @SuppressWarnings("unchecked")
    public Store(Path dataDir) throws Exception {
        for (String area : new String[] {"forum", "site", "bus", "pages", "vendor"}) {
            Path f = dataDir.resolve(area + ".json");
            areas.put(area, Files.exists(f)
                    ? (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8))
                    : new LinkedHashMap<>());
        }
    }

    public Map<String, Object> area(String name) { return areas.get(name); }

    /** The list under key in an area, made empty when the seed has none. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String area, String key) {
        return (List<Map<String, Object>>) areas.get(area).computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> map(String area, String key) {
        return (Map<String, Object>) areas.get(area).computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** The first item of list whose field equals value (compared as text). */
    public static Map<String, Object> find(List<Map<String, Object>> list, String field, Object value) {
        for (Map<String, Object> m : list) if (String.valueOf(m.get(field)).equals(String.valueOf(value))) return m;
        return null;
    }

    public static int num(Map<String, Object> m, String field) {
        Object v = m == null ? null : m.get(field);
        if (v instanceof Number) return ((Number) v).intValue();
        try { return v == null ? 0 : Integer.parseInt(String.valueOf(v).trim()); } catch (NumberFormatException e) { return 0; }
    }

    public static String str(Map<String, Object> m, String field) {
        Object v = m == null ? null : m.get(field);
        return v == null ? "" : String.valueOf(v);
    }

    /** A new id above every id the list holds under field, e.g. nextId("forum", "threads", "tid"). */
    public int nextId(String area, String key, String field) {
        String name = area + "." + key + "." + field;
        int max = counters.getOrDefault(name, 0);
        for (Map<String, Object> m : list(area, key)) max = Math.max(max, num(m, field));
        counters.put(name, max + 1);
        return max + 1;
    }

    public static long now() { return System.currentTimeMillis() / 1000L; }

    // ---- accounts and sessions ----

    public Map<String, Object> userById(int uid) { return find(list("forum", "users"), "uid", uid); }

    public Map<String, Object> userByName(String name) { return find(list("forum", "users"), "username", name); }

    /** Starts a session for user: the sid, auth and ulastactivity cookies. Returns the auth token. */
    public String login(Call c, Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, num(user, "uid"));
        c.setCookie(COOKIE_PRE + "sid", UUID.randomUUID().toString().substring(0, 6), SESSION_SECONDS);
        c.setCookie(COOKIE_PRE + "auth", token, SESSION_SECONDS);
        c.setCookie(COOKIE_PRE + "ulastactivity", String.valueOf(now()), SESSION_SECONDS);
        failedLogins.remove(str(user, "username"));
        return token;
    }

    /** The auth token of this call's session: its auth cookie, else the auth parameter. */
    public String token(Call c) {
        String t = c.cookies.get(COOKIE_PRE + "auth");
        if (t != null && tokens.containsKey(t)) return t;
        t = c.param("auth");
        return tokens.containsKey(t) ? t : "";
    }

    /** The logged-in user of this call, or null for a guest. */
    public Map<String, Object> user(Call c) {
        Integer uid = tokens.get(token(c));
        return uid == null ? null : userById(uid);
    }

    public int uid(Call c) { return num(user(c), "uid"); }

    /** How many members hold a session now. */
    public int onlineCount() { return new java.util.HashSet<>(tokens.values()).size(); }

    public void logout(Call c) {
        tokens.remove(token(c));
        c.setCookie(COOKIE_PRE + "auth", "deleted", 0);
    }

    /** Drops every session of uid (after a password change the old sessions end). */
    public void endSessions(int uid) { tokens.values().removeIf(v -> v == uid); }

    /** The form token of this call's user (or of guests): stable per user. */
    public String formhash(Call c) { return hash("formhash:" + uid(c)).substring(0, 8); }

    public boolean formhashOk(Call c) { return formhash(c).equals(c.param("formhash")); }

    public static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
