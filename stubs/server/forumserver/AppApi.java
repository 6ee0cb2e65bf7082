// Part of the forum site replacement (see ForumServer): the app extension app-api.php?type=… —
// search, favourites, likes, notices, the promotion card, another user's profile and lists, hot
// tags, the forum order and site statistics, and the phone-binding status of the comiis plugin.
// Users, threads and posts are read from the forum area; the rest lives in the site area
// (stubs/server/data/site.json). app_config, push_bind and push_unbind belong to VendorService.
package forumserver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers /app-api.php requests: handle dispatches on the type parameter and returns false for
 * other paths or unknown types, leaving them to other handlers. Thread lookups go through the
 * Store's forum area (threads, posts, users) and skip threads with negative displayorder, while
 * likes, favourite times, notices and hot tags live in its site area; favourite tids sit in a list
 * on the user map itself. Actions that need a login answer ok false when store.user gives null.
 * Thread, reply and notice lists come newest first and are cut by page, which treats a page below
 * 1 as the first; "today" starts at midnight Asia/Shanghai.
 */
final class AppApi implements ForumServer.Handler {
    /** The site's own clock: its days start at midnight Beijing time. */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    @Override
    public boolean handle(Call c, Store store) throws Exception {
        if (!c.path.equals("/app-api.php")) return false;
        Map<String, Object> user = store.user(c);
        switch (c.param("type")) {
            case "search": search(c, store); return true;
            case "hot_tags": c.json(Json.obj("ok", true, "list", hotTags(store))); return true;
            case "status": threadStatus(c, store, user); return true;
            case "favorite": favorite(c, store, user); return true;
            case "thread_rate": rate(c, store, user); return true;
            case "my_favorites": myFavorites(c, store, user); return true;
            case "my_rated": myRated(c, store, user); return true;
            case "my_reply_list": myReplies(c, store, user); return true;
            case "user_profile": userProfile(c, store); return true;
            case "user_reply": userReplies(c, store); return true;
            case "user_threads": userThreads(c, store); return true;
            case "notice_count": noticeCount(c, store, user); return true;
            case "notice_list": noticeList(c, store, user); return true;
            case "notice_read": noticeRead(c, store, user); return true;
            case "profile_card": profileCard(c, store, user); return true;
            case "forums_order": c.json(Json.obj("forums", forumsOrder(store), "stats", siteStats(store))); return true;
            case "site_stats": c.json(Json.obj("stats", siteStats(store))); return true;
            case "comiis_mobile_status": mobileStatus(c, store, user); return true;
            default: return false;
        }
    }

    // ---- shared reads of the forum area (SitePlugins uses them too) ----

    static long todayStart() { return LocalDate.now(ZONE).atStartOfDay(ZONE).toEpochSecond(); }

    static String today() { return LocalDate.now(ZONE).toString(); }

    static String timeText(long seconds) {
        return seconds <= 0 ? "" : java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .format(java.time.Instant.ofEpochSecond(seconds).atZone(ZONE));
    }

    /** Threads that are shown (Discuz hides deleted and unapproved ones with displayorder < 0). */
    static List<Map<String, Object>> visibleThreads(Store store) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : store.list("forum", "threads")) if (Store.num(t, "displayorder") >= 0) out.add(t);
        return out;
    }

    static Map<String, Object> thread(Store store, Object tid) {
        Map<String, Object> t = Store.find(store.list("forum", "threads"), "tid", tid);
        return t == null || Store.num(t, "displayorder") < 0 ? null : t;
    }

    static List<Map<String, Object>> postsOf(Store store, int tid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : store.list("forum", "posts")) if (Store.num(p, "tid") == tid) out.add(p);
        return out;
    }

    static int replies(Store store, int tid) {
        int n = 0;
        for (Map<String, Object> p : store.list("forum", "posts")) if (Store.num(p, "tid") == tid && Store.num(p, "first") != 1) n++;
        return n;
    }

    /** A thread as the list endpoints give it (ForumClient.parseThreadList). */
    static Map<String, Object> threadItem(Store store, Map<String, Object> t) {
        return Json.obj("tid", Store.num(t, "tid"), "fid", Store.num(t, "fid"), "subject", Store.str(t, "subject"),
                "author", Store.str(t, "author"), "authorid", Store.num(t, "authorid"), "views", Store.num(t, "views"),
                "replies", replies(store, Store.num(t, "tid")), "cover", Store.str(t, "cover"),
                "dbdateline", Store.num(t, "dateline"), "dateline", Store.num(t, "dateline"),
                "displayorder", Store.num(t, "displayorder"));
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    @SuppressWarnings("unchecked")
    static List<Object> favorites(Map<String, Object> user) {
        return (List<Object>) user.computeIfAbsent("favorites", k -> new ArrayList<>());
    }

    static boolean hasFavorite(Map<String, Object> user, int tid) {
        for (Object o : favorites(user)) if (String.valueOf(o).equals(String.valueOf(tid))) return true;
        return false;
    }

    static int favCount(Store store, int tid) {
        int n = 0;
        for (Map<String, Object> u : store.list("forum", "users")) if (u.get("favorites") != null && hasFavorite(u, tid)) n++;
        return n;
    }

    static Map<String, Object> like(Store store, int uid, int tid) {
        for (Map<String, Object> l : store.list("site", "likes")) if (Store.num(l, "uid") == uid && Store.num(l, "tid") == tid) return l;
        return null;
    }

    /** Adds a notice to uid's notification list (unread). */
    static void addNotice(Store store, int uid, String type, String title, String content, String url) {
        store.list("site", "notices").add(Json.obj("id", store.nextId("site", "notices", "id"), "uid", uid, "type", type,
                "title", title, "summary", content.length() > 40 ? content.substring(0, 40) + "…" : content, "content", content,
                "url", url, "dateline", Store.now(), "isRead", false));
    }

    static String siteName(Store store) { return Store.str(store.map("forum", "settings"), "sitename"); }

    static String threadUrl(Call c, int tid) { return "https://" + c.host + "/forum.php?mod=viewthread&tid=" + tid; }

    static void guest(Call c) throws Exception { c.json(Json.obj("ok", false, "msg", "请先登录后再操作")); }

    // ---- search and hot tags ----

    private void search(Call c, Store store) throws Exception {
        String word = c.param("srchtxt").trim();
        if (word.isEmpty()) { c.json(Json.obj("ok", false, "msg", "请输入搜索关键字")); return; }
        String w = word.toLowerCase();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> t : visibleThreads(store)) {
            boolean hit = Store.str(t, "subject").toLowerCase().contains(w);
            for (Map<String, Object> p : postsOf(store, Store.num(t, "tid"))) {
                if (hit) break;
                hit = Store.str(p, "message").replaceAll("<[^>]*>", "").toLowerCase().contains(w);
            }
            if (hit) hits.add(t);
        }
        hits.sort(Comparator.comparingInt((Map<String, Object> t) -> Store.num(t, "dateline")).reversed());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : page(hits, 1, 50)) list.add(threadItem(store, t));
        // A word that finds threads counts towards the hot tags.
        if (!hits.isEmpty()) {
            Map<String, Object> tag = Store.find(store.list("site", "hottags"), "tag", word);
            if (tag == null) store.list("site", "hottags").add(tag = Json.obj("tag", word, "count", 0));
            tag.put("count", Store.num(tag, "count") + 1);
        }
        c.json(Json.obj("ok", true, "msg", hits.isEmpty() ? "没有找到匹配结果" : "", "total", hits.size(), "threadlist", list));
    }

    private static List<String> hotTags(Store store) {
        List<Map<String, Object>> tags = new ArrayList<>(store.list("site", "hottags"));
        tags.sort(Comparator.comparingInt((Map<String, Object> t) -> Store.num(t, "count")).reversed());
        List<String> out = new ArrayList<>();
        for (Map<String, Object> t : page(tags, 1, 10)) out.add(Store.str(t, "tag"));
        return out;
    }

    // ---- favourites and likes ----

    private void threadStatus(Call c, Store store, Map<String, Object> user) throws Exception {
        Map<String, Object> t = thread(store, c.intParam("tid"));
        if (t == null) { c.json(Json.obj("ok", false, "msg", "主题不存在或已被删除")); return; }
        int tid = Store.num(t, "tid");
        boolean liked = user != null && like(store, Store.num(user, "uid"), tid) != null;
        boolean fav = user != null && hasFavorite(user, tid);
        c.json(Json.obj("ok", true, "data", Json.obj("has_rated", liked, "liked", liked, "favorited", fav,
                "likeCount", Store.num(t, "recommends"), "favCount", favCount(store, tid))));
    }

    private void favorite(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        Map<String, Object> t = thread(store, c.param("tid"));
        if (t == null) { c.json(Json.obj("ok", false, "msg", "主题不存在或已被删除")); return; }
        int tid = Store.num(t, "tid"), uid = Store.num(user, "uid");
        String msg;
        List<Map<String, Object>> times = store.list("site", "favtimes");
        if (c.intParam("action") > 0) {
            if (hasFavorite(user, tid)) {
                msg = "您已收藏过该主题";
            } else {
                favorites(user).add(tid);
                times.add(Json.obj("uid", uid, "tid", tid, "dateline", Store.now()));
                msg = "收藏成功";
            }
        } else {
            favorites(user).removeIf(o -> String.valueOf(o).equals(String.valueOf(tid)));
            times.removeIf(f -> Store.num(f, "uid") == uid && Store.num(f, "tid") == tid);
            msg = "已取消收藏";
        }
        c.json(Json.obj("ok", true, "msg", msg, "data", Json.obj("favorited", hasFavorite(user, tid), "favCount", favCount(store, tid), "msg", msg)));
    }

    private void rate(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        Map<String, Object> t = thread(store, c.intParam("tid"));
        if (t == null) { c.json(Json.obj("ok", false, "msg", "主题不存在或已被删除")); return; }
        int tid = Store.num(t, "tid"), uid = Store.num(user, "uid");
        int action = c.intParam("action") > 0 ? 1 : -1;
        Map<String, Object> mine = like(store, uid, tid);
        if (action > 0 && mine == null) {
            store.list("site", "likes").add(Json.obj("uid", uid, "tid", tid, "dateline", Store.now()));
            t.put("recommends", Store.num(t, "recommends") + 1);
            if (Store.num(t, "authorid") != uid) {
                addNotice(store, Store.num(t, "authorid"), "thread_recommend", Store.str(user, "username") + " 赞了您的主题",
                        Store.str(user, "username") + " 赞了您的主题 " + Store.str(t, "subject"), threadUrl(c, tid));
            }
        } else if (action < 0 && mine != null) {
            store.list("site", "likes").remove(mine);
            t.put("recommends", Math.max(0, Store.num(t, "recommends") - 1));
        }
        c.json(Json.obj("ok", true, "data", Json.obj("recommends", Store.num(t, "recommends"),
                "has_rated", like(store, uid, tid) != null, "rate_action", action)));
    }

    private void myFavorites(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        int uid = Store.num(user, "uid");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object tid : favorites(user)) {
            Map<String, Object> t = thread(store, tid);
            if (t == null) continue;
            Map<String, Object> item = threadItem(store, t);
            long time = 0;
            for (Map<String, Object> f : store.list("site", "favtimes")) {
                if (Store.num(f, "uid") == uid && Store.num(f, "tid") == Store.num(t, "tid")) time = Store.num(f, "dateline");
            }
            item.put("fav_time", time);
            all.add(item);
        }
        all.sort(Comparator.comparingInt((Map<String, Object> m) -> Store.num(m, "fav_time")).reversed());
        c.json(Json.obj("ok", true, "total", all.size(), "list", page(all, c.intParam("page"), 20)));
    }

    private void myRated(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        List<Map<String, Object>> likes = new ArrayList<>();
        for (Map<String, Object> l : store.list("site", "likes")) if (Store.num(l, "uid") == Store.num(user, "uid")) likes.add(l);
        likes.sort(Comparator.comparingInt((Map<String, Object> l) -> Store.num(l, "dateline")).reversed());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> l : page(likes, c.intParam("page"), 20)) {
            Map<String, Object> t = thread(store, Store.num(l, "tid"));
            if (t != null) list.add(threadItem(store, t));
        }
        c.json(Json.obj("ok", true, "total", likes.size(), "list", list));
    }

    /** The threads uid replied in, the latest reply first. */
    private static List<Map<String, Object>> repliedThreads(Store store, int uid) {
        Map<Integer, Long> last = new LinkedHashMap<>();
        for (Map<String, Object> p : store.list("forum", "posts")) {
            if (Store.num(p, "authorid") != uid || Store.num(p, "first") == 1) continue;
            last.merge(Store.num(p, "tid"), (long) Store.num(p, "dateline"), Math::max);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : last.entrySet()) {
            Map<String, Object> t = thread(store, e.getKey());
            if (t == null) continue;
            Map<String, Object> item = threadItem(store, t);
            item.put("last_reply_time", e.getValue());
            out.add(item);
        }
        out.sort(Comparator.comparingInt((Map<String, Object> m) -> Store.num(m, "last_reply_time")).reversed());
        return out;
    }

    private void myReplies(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        List<Map<String, Object>> all = repliedThreads(store, Store.num(user, "uid"));
        c.json(Json.obj("ok", true, "total", all.size(), "list", page(all, c.intParam("page"), 20)));
    }

    // ---- another user's space ----

    private void userProfile(Call c, Store store) throws Exception {
        Map<String, Object> u = store.userById(c.intParam("uid"));
        if (u == null) { c.json(Json.obj("ok", false, "msg", "该用户不存在或已被删除")); return; }
        int uid = Store.num(u, "uid"), threads = 0, reply = 0;
        for (Map<String, Object> t : visibleThreads(store)) if (Store.num(t, "authorid") == uid) threads++;
        for (Map<String, Object> p : store.list("forum", "posts")) if (Store.num(p, "authorid") == uid && Store.num(p, "first") != 1) reply++;
        c.json(Json.obj("ok", true, "user", Json.obj("uid", uid, "username", Store.str(u, "username"), "credits", Store.num(u, "credits"),
                "sign", Store.str(u, "sign"), "grouptitle", Store.str(u, "grouptitle"), "threads", threads, "reply", reply,
                "regDate", Store.num(u, "regdate"))));
    }

    private void userReplies(Call c, Store store) throws Exception {
        int uid = c.intParam("uid");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> p : store.list("forum", "posts")) {
            if (Store.num(p, "authorid") != uid || Store.num(p, "first") == 1 || thread(store, Store.num(p, "tid")) == null) continue;
            all.add(Json.obj("pid", Store.num(p, "pid"), "tid", Store.num(p, "tid"), "subject", Store.str(thread(store, Store.num(p, "tid")), "subject"),
                    "message", Store.str(p, "message").replaceAll("<[^>]*>", "").trim(), "dateline", Store.num(p, "dateline")));
        }
        all.sort(Comparator.comparingInt((Map<String, Object> m) -> Store.num(m, "dateline")).reversed());
        c.json(Json.obj("ok", true, "total", all.size(), "list", page(all, c.intParam("page"), 20)));
    }

    private void userThreads(Call c, Store store) throws Exception {
        int uid = c.intParam("uid");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> t : visibleThreads(store)) if (Store.num(t, "authorid") == uid) all.add(threadItem(store, t));
        all.sort(Comparator.comparingInt((Map<String, Object> m) -> Store.num(m, "dateline")).reversed());
        c.json(Json.obj("ok", true, "total", all.size(), "list", page(all, c.intParam("page"), 20)));
    }

    // ---- notices ----

    private static List<Map<String, Object>> noticesOf(Store store, int uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : store.list("site", "notices")) if (Store.num(n, "uid") == uid) out.add(n);
        out.sort(Comparator.comparingInt((Map<String, Object> n) -> Store.num(n, "dateline"))
                .thenComparingInt(n -> Store.num(n, "id")).reversed());
        return out;
    }

    private void noticeCount(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { c.json(Json.obj("ok", false, "msg", "请先登录后再操作", "count", 0)); return; }
        int unread = 0;
        for (Map<String, Object> n : noticesOf(store, Store.num(user, "uid"))) if (!Boolean.TRUE.equals(n.get("isRead"))) unread++;
        c.json(Json.obj("ok", true, "count", unread));
    }

    private void noticeList(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        List<Map<String, Object>> all = noticesOf(store, Store.num(user, "uid"));
        int size = c.intParam("size") > 0 ? c.intParam("size") : 30;
        c.json(Json.obj("ok", true, "total", all.size(), "list", page(all, c.intParam("page"), size)));
    }

    private void noticeRead(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        for (Map<String, Object> n : noticesOf(store, Store.num(user, "uid"))) n.put("isRead", true);
        c.json(Json.obj("ok", true));
    }

    // ---- promotion card ----

    private void profileCard(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        Map<String, Object> promo = store.map("site", "promotion");
        String base = "https://" + c.host;
        int uid = Store.num(user, "uid");
        String name = Store.str(user, "username");
        c.json(Json.obj("ok", true, "uid", uid, "username", name, "credits", Store.num(user, "credits"),
                "link1", base + "/?fromuid=" + uid, "link2", base + "/?fromuser=" + java.net.URLEncoder.encode(name, "UTF-8"),
                "post_link", base + "/forum.php?fromuid=" + uid,
                "reward_visit", Store.str(promo, "reward_visit"), "reward_register", Store.str(promo, "reward_register")));
    }

    // ---- forums and statistics ----

    private static List<Object> forumsOrder(Store store) {
        long today = todayStart();
        List<Map<String, Object>> forums = new ArrayList<>(store.list("forum", "forums"));
        forums.sort(Comparator.comparingInt((Map<String, Object> f) -> Store.num(f, "displayorder")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : forums) {
            int fid = Store.num(f, "fid"), threads = 0, posts = 0, todayPosts = 0;
            for (Map<String, Object> t : visibleThreads(store)) {
                if (Store.num(t, "fid") != fid) continue;
                threads++;
                for (Map<String, Object> p : postsOf(store, Store.num(t, "tid"))) {
                    posts++;
                    if (Store.num(p, "dateline") >= today) todayPosts++;
                }
            }
            out.add(Json.obj("fid", fid, "name", Store.str(f, "name"), "description", Store.str(f, "description"),
                    "threads", threads, "posts", posts, "todayPosts", todayPosts, "weight", Store.num(f, "weight"),
                    "enabled", f.containsKey("enabled") ? Store.num(f, "enabled") : 1, "displayorder", Store.num(f, "displayorder")));
        }
        return out;
    }

    private static Map<String, Object> siteStats(Store store) {
        long today = todayStart();
        int threads = 0, todayThreads = 0, posts = 0, todayPosts = 0;
        List<Integer> shown = new ArrayList<>();
        for (Map<String, Object> t : visibleThreads(store)) {
            threads++;
            shown.add(Store.num(t, "tid"));
            if (Store.num(t, "dateline") >= today) todayThreads++;
        }
        for (Map<String, Object> p : store.list("forum", "posts")) {
            if (!shown.contains(Store.num(p, "tid"))) continue;
            posts++;
            if (Store.num(p, "dateline") >= today) todayPosts++;
        }
        Map<String, Object> newest = null;
        for (Map<String, Object> u : store.list("forum", "users")) if (newest == null || Store.num(u, "uid") > Store.num(newest, "uid")) newest = u;
        return Json.obj("totalThreads", threads, "totalPosts", posts, "totalMembers", store.list("forum", "users").size(),
                "todayThreads", todayThreads, "todayPosts", todayPosts, "onlineMembers", store.onlineCount(),
                "newestMember", Store.str(newest, "username"), "siteTitle", siteName(store));
    }

    // ---- comiis phone binding: the status JSON (the pages are in SitePlugins) ----

    private void mobileStatus(Call c, Store store, Map<String, Object> user) throws Exception {
        if (user == null) { guest(c); return; }
        String tel = Store.str(user, "mobile");
        boolean bound = !tel.isEmpty();
        String mask = bound && tel.length() >= 7 ? tel.substring(0, 3) + "****" + tel.substring(tel.length() - 4) : "";
        c.json(Json.obj("ok", true, "bound", bound, "tel", tel, "masked", mask, "bound_mask", mask,
                "action", bound ? SitePlugins.UNBIND : SitePlugins.BIND, "formhash", store.formhash(c)));
    }
}
