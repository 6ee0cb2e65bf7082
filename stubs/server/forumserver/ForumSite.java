// Part of the forum site replacement (see ForumServer): the Discuz forum itself. This file is its
// mobile API (api/mobile/index.php: forumindex, forumdisplay, viewthread, profile, myfavthread,
// mythread, newthread) and the forum data rules every page shares (thread and post lists, posting,
// credits, message rendering); ForumSitePages serves the web pages and forms.
// Data: forum.json (users, sections, forums, threads, posts, attachments, settings.tpp/ppp).
// users[].favorites is the user's favourite tids (oldest first), shared with app-api.php.
// users[].creditlog holds {dateline, op, detail, changes: {credit name: ±n}} entries, oldest
// first; whoever changes credits/extcredits appends one (the credit log page shows them).
package forumserver;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ForumSite implements ForumServer.Handler {
    static final String BASE = "https://www.forum-site.example";
    /** Discuz's site time zone (timeoffset 8). */
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final String TO_LOGIN = "您需要先登录才能继续本操作";
    static final String BAD_FORMHASH = "您的请求来路不正确或表单验证串不符，无法提交";
    static final int GUEST_GROUP = 7;

    private final ForumSitePages pages = new ForumSitePages();

    @Override
    public boolean handle(Call c, Store store) throws Exception {
        Map<String, Object> user = store.user(c);
        if (user != null) user.put("lastactivity", Store.now());
        if (c.path.equals("/api/mobile/index.php")) {
            mobile(c, store, user);
            return true;
        }
        return pages.handle(c, store, user);
    }

    // ---- mobile API ----

    private void mobile(Call c, Store s, Map<String, Object> u) throws IOException {
        Map<String, Object> v = variables(c, s, u);
        Map<String, Object> root = Json.obj("Version", "4", "Charset", "UTF-8", "Variables", v);
        switch (c.param("module")) {
            case "forumindex": forumIndex(s, v); break;
            case "forumdisplay": forumDisplay(c, s, u, v, root); break;
            case "viewthread": viewThread(c, s, v, root); break;
            case "profile": profile(c, s, u, v, root); break;
            case "myfavthread": if (u == null) message(root, "to_login//1", TO_LOGIN); else favThreads(c, s, u, v); break;
            case "mythread": if (u == null) message(root, "to_login//1", TO_LOGIN); else myThreads(c, s, u, v); break;
            case "newthread": newThread(c, s, u, v, root); break;
            default: c.json(Json.obj("error", "module_not_exists")); return;
        }
        c.json(root);
    }

    /** What every mobile-API reply carries: the cookie prefix, the form token and the session user. */
    static Map<String, Object> variables(Call c, Store s, Map<String, Object> u) {
        int uid = Store.num(u, "uid");
        return Json.obj("cookiepre", Store.COOKIE_PRE, "auth", u == null ? "" : s.token(c), "formhash", s.formhash(c),
                "member_uid", uid, "member_username", Store.str(u, "username"), "member_avatar", avatarUrl(u),
                "groupid", u == null ? GUEST_GROUP : Store.num(u, "groupid"), "ismoderator", isModerator(u) ? 1 : 0,
                "readaccess", u == null ? 1 : 10, "notice", Json.obj("newpush", 0, "newpm", 0, "newprompt", 0, "newmypost", 0),
                "threads", userThreads(s, uid), "posts", userPosts(s, uid), "credits", Store.num(u, "credits"));
    }

    private static void message(Map<String, Object> root, String val, String str) {
        root.put("Message", Json.obj("messageval", val, "messagestr", str));
    }

    private void forumIndex(Store s, Map<String, Object> v) {
        List<Object> catlist = new ArrayList<>();
        for (Map<String, Object> sec : s.list("forum", "sections")) catlist.add(Json.obj("name", sec.get("name"), "forums", sec.get("forums")));
        List<Object> forums = new ArrayList<>();
        for (Map<String, Object> f : s.list("forum", "forums")) forums.add(forumItem(s, f));
        v.put("catlist", catlist);
        v.put("forumlist", forums);
        // fetchForumList reads the same list under Discuz's older key.
        v.put("forum_forumlist", forums);
    }

    static Map<String, Object> forumItem(Store s, Map<String, Object> f) {
        int fid = Store.num(f, "fid");
        long today = LocalDate.now(ZONE).atStartOfDay(ZONE).toEpochSecond();
        int threads = 0, posts = 0, todayPosts = 0;
        for (Map<String, Object> t : forumThreads(s, fid)) {
            threads++;
            for (Map<String, Object> p : postsOf(s, Store.num(t, "tid"))) {
                posts++;
                if (Store.num(p, "dateline") >= today) todayPosts++;
            }
        }
        return Json.obj("fid", fid, "name", Store.str(f, "name"), "description", Store.str(f, "description"), "icon", Store.str(f, "icon"),
                "threads", threads, "posts", posts, "todayposts", todayPosts);
    }

    private void forumDisplay(Call c, Store s, Map<String, Object> u, Map<String, Object> v, Map<String, Object> root) {
        int tpp = c.intParam("tpp") > 0 ? c.intParam("tpp") : setting(s, "tpp", 20);
        List<Map<String, Object>> list;
        String fidParam = c.param("fid");
        boolean digest = c.intParam("digest") > 0;
        if (fidParam.equals("all")) {
            list = new ArrayList<>();
            for (Map<String, Object> t : s.list("forum", "threads"))
                if (Store.num(t, "displayorder") >= 0 && (!digest || Store.num(t, "digest") > 0)) list.add(t);
            list.sort(Comparator.comparingLong((Map<String, Object> t) -> Store.num(t, "dateline")).reversed());
            v.put("forum", Json.obj("fid", "all", "name", digest ? "精华" : "全部", "threadcount", list.size()));
        } else {
            Map<String, Object> f = Store.find(s.list("forum", "forums"), "fid", fidParam);
            if (f == null) {
                message(root, "forum_nonexistence", "抱歉，指定的版块不存在");
                return;
            }
            list = forumThreads(s, Store.num(f, "fid"));
            if (digest) list.removeIf(t -> Store.num(t, "digest") <= 0);
            // Sticky threads first, then the latest activity.
            list.sort(Comparator.comparingInt((Map<String, Object> t) -> Store.num(t, "displayorder")).reversed()
                    .thenComparing(Comparator.comparingLong((Map<String, Object> t) -> lastPost(s, t)).reversed()));
            Map<String, Object> item = forumItem(s, f);
            item.put("threadcount", list.size());
            v.put("forum", item);
            // fetchThreadTypes/fetchForumPerms read these at Variables level, threadtypes as a list
            // of {typeid, name} (Discuz nests them elsewhere).
            v.put("threadtypes", f.getOrDefault("threadtypes", new ArrayList<>()));
        }
        v.put("group", Json.obj("groupid", u == null ? GUEST_GROUP : Store.num(u, "groupid"), "grouptitle", u == null ? "游客" : Store.str(u, "grouptitle")));
        int pages = Math.max(1, (list.size() + tpp - 1) / tpp);
        int page = Math.min(Math.max(1, c.intParam("page")), pages);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : list.subList(Math.min(list.size(), (page - 1) * tpp), Math.min(list.size(), page * tpp))) items.add(threadItem(s, t));
        v.put("forum_threadlist", items);
        v.put("tpp", tpp);
        v.put("page", page);
    }

    private void viewThread(Call c, Store s, Map<String, Object> v, Map<String, Object> root) {
        Map<String, Object> t = Store.find(s.list("forum", "threads"), "tid", c.param("tid"));
        if (t == null || Store.num(t, "displayorder") < 0) {
            message(root, "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
            return;
        }
        t.put("views", (long) Store.num(t, "views") + 1);
        int ppp = c.intParam("ppp") > 0 ? c.intParam("ppp") : setting(s, "ppp", 10);
        List<Map<String, Object>> posts = postsOf(s, Store.num(t, "tid"));
        Map<String, Object> thread = threadItem(s, t);
        thread.put("recommends", Store.num(t, "recommends"));
        v.put("thread", thread);
        v.put("fid", Store.num(t, "fid"));
        int pages = Math.max(1, (posts.size() + ppp - 1) / ppp);
        int page = Math.min(Math.max(1, c.intParam("page")), pages);
        List<Object> list = new ArrayList<>();
        for (int k = (page - 1) * ppp; k < Math.min(posts.size(), page * ppp); k++) {
            Map<String, Object> p = posts.get(k);
            long d = Store.num(p, "dateline");
            list.add(Json.obj("pid", Store.num(p, "pid"), "tid", Store.num(p, "tid"), "first", Store.num(p, "first") == 1 ? "1" : "0",
                    "author", Store.str(p, "author"), "authorid", Store.num(p, "authorid"), "dateline", dateTime(d), "dbdateline", d,
                    "message", render(s, Store.str(p, "message")), "position", k + 1, "username", Store.str(p, "author")));
        }
        v.put("postlist", list);
        v.put("ppp", ppp);
        v.put("page", page);
    }

    private void profile(Call c, Store s, Map<String, Object> u, Map<String, Object> v, Map<String, Object> root) {
        Map<String, Object> who = c.intParam("uid") > 0 ? s.userById(c.intParam("uid")) : u;
        if (who == null) {
            if (c.intParam("uid") > 0) message(root, "space_does_not_exist", "抱歉，您指定的用户空间不存在");
            else message(root, "to_login//1", TO_LOGIN);
            return;
        }
        int uid = Store.num(who, "uid");
        Map<String, Object> group = Json.obj("grouptitle", Store.str(who, "grouptitle"));
        v.put("space", Json.obj("uid", uid, "username", Store.str(who, "username"), "groupid", Store.num(who, "groupid"),
                "threads", userThreads(s, uid), "posts", userPosts(s, uid), "credits", Store.num(who, "credits"),
                "extcredits", who.get("extcredits"), "regdate", dateTime(Store.num(who, "regdate")),
                "lastactivitydb", String.valueOf(Math.max(Store.num(who, "lastactivity"), Store.num(who, "regdate"))),
                "sightml", Store.str(who, "sign"), "gender", Store.num(who, "gender"), "avatar", avatarUrl(who),
                "group", group, "admingroup", Json.obj("grouptitle", Store.num(who, "groupid") <= 3 ? Store.str(who, "grouptitle") : "")));
    }

    private void favThreads(Call c, Store s, Map<String, Object> u, Map<String, Object> v) {
        List<Map<String, Object>> list = new ArrayList<>();
        List<?> favs = (List<?>) u.getOrDefault("favorites", new ArrayList<>());
        for (int k = favs.size() - 1; k >= 0; k--) {
            Map<String, Object> t = Store.find(s.list("forum", "threads"), "tid", favs.get(k));
            if (t != null) list.add(t);
        }
        int perpage = 20, page = Math.max(1, c.intParam("page"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : list.subList(Math.min(list.size(), (page - 1) * perpage), Math.min(list.size(), page * perpage))) {
            Map<String, Object> item = threadItem(s, t);
            item.put("id", item.get("tid"));
            item.put("idtype", "tid");
            item.put("title", item.get("subject"));
            items.add(item);
        }
        v.put("list", items);
        v.put("count", list.size());
        v.put("perpage", perpage);
    }

    private void myThreads(Call c, Store s, Map<String, Object> u, Map<String, Object> v) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : s.list("forum", "threads"))
            if (Store.num(t, "authorid") == Store.num(u, "uid") && Store.num(t, "displayorder") >= 0) list.add(t);
        list.sort(Comparator.comparingLong((Map<String, Object> t) -> Store.num(t, "dateline")).reversed());
        int perpage = 20, page = Math.max(1, c.intParam("page"));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> t : list.subList(Math.min(list.size(), (page - 1) * perpage), Math.min(list.size(), page * perpage))) items.add(threadItem(s, t));
        v.put("data", items);
        v.put("perpage", perpage);
    }

    /** newthread as ForumClient sends it: a GET carrying formhash, fid, subject, message. */
    private void newThread(Call c, Store s, Map<String, Object> u, Map<String, Object> v, Map<String, Object> root) {
        String error = checkNewThread(c, s, u);
        if (error != null) {
            // postThreadMobile reads the failure text from Variables.message.
            v.put("message", error);
            message(root, "post_newthread_failed", error);
            return;
        }
        Map<String, Object> f = Store.find(s.list("forum", "forums"), "fid", c.param("fid"));
        Map<String, Object> p = createThread(s, u, f, c.param("subject"), c.param("message"), c.intParam("typeid"));
        v.put("tid", Store.num(p, "tid"));
        v.put("pid", Store.num(p, "pid"));
        v.put("threads", userThreads(s, Store.num(u, "uid")));
        v.put("posts", userPosts(s, Store.num(u, "uid")));
        v.put("credits", Store.num(u, "credits"));
        message(root, "post_newthread_succeed", "非常感谢，您的帖子已经发布，现在将转入主题页");
    }

    // ---- rules shared with the web pages ----

    /** Why this new-thread request is refused (Discuz's texts), or null. */
    static String checkNewThread(Call c, Store s, Map<String, Object> u) {
        if (u == null) return "抱歉，您尚未登录，没有权限在该版块发帖";
        if (!s.formhashOk(c)) return BAD_FORMHASH;
        if (Store.find(s.list("forum", "forums"), "fid", c.param("fid")) == null) return "抱歉，指定的版块不存在";
        if (c.param("subject").trim().isEmpty() || c.param("message").trim().isEmpty()) return "抱歉，您尚未输入标题或内容";
        if (c.param("subject").length() > 80) return "抱歉，您的标题超过 80 个字符修改标题长度";
        return null;
    }

    /** Adds the thread and its first post; the author earns 金钱 +2. Returns the first post. */
    static Map<String, Object> createThread(Store s, Map<String, Object> u, Map<String, Object> f, String subject, String message, int typeid) {
        long tid = s.nextId("forum", "threads", "tid");
        boolean typeOk = false;
        for (Object type : (List<?>) f.getOrDefault("threadtypes", new ArrayList<>()))
            if (type instanceof Map && Store.num(cast(type), "typeid") == typeid) typeOk = true;
        Map<String, Object> t = Json.obj("tid", tid, "fid", (long) Store.num(f, "fid"), "subject", escape(subject.trim()),
                "authorid", (long) Store.num(u, "uid"), "author", Store.str(u, "username"), "dateline", Store.now(), "views", 0L,
                "displayorder", 0L, "digest", 0L, "cover", "", "typeid", typeOk ? (long) typeid : 0L, "recommends", 0L);
        s.list("forum", "threads").add(t);
        Map<String, Object> p = addPost(s, u, t, message, true);
        // A new thread always earns exactly 2 金钱 here, and no other credit changes. Discuz takes
        // the amount for posting a thread from the site's configurable credit rules instead.
        award(u, "发表主题", "发表主题：" + Store.str(t, "subject"), 2);
        return p;
    }

    /** Adds a post (escaped like Discuz stores it) and claims the poster's attachments it names. */
    static Map<String, Object> addPost(Store s, Map<String, Object> u, Map<String, Object> t, String message, boolean first) {
        long pid = s.nextId("forum", "posts", "pid");
        Map<String, Object> p = Json.obj("pid", pid, "tid", (long) Store.num(t, "tid"), "authorid", (long) Store.num(u, "uid"),
                "author", Store.str(u, "username"), "message", escape(message.trim()), "dateline", Store.now(), "first", first ? 1L : 0L);
        s.list("forum", "posts").add(p);
        Matcher m = ATTACH.matcher(message);
        while (m.find()) {
            Map<String, Object> a = Store.find(s.list("forum", "attachments"), "aid", m.group(1));
            if (a != null && Store.num(a, "uid") == Store.num(u, "uid") && Store.num(a, "pid") == 0) {
                a.put("tid", (long) Store.num(t, "tid"));
                a.put("pid", pid);
            }
        }
        return p;
    }

    /** Adds n to the user's 金钱 and total credits and logs it. */
    @SuppressWarnings("unchecked")
    static void award(Map<String, Object> u, String op, String detail, int n) {
        Map<String, Object> ext = (Map<String, Object>) u.computeIfAbsent("extcredits", k -> new LinkedHashMap<>());
        ext.put("金钱", (long) Store.num(ext, "金钱") + n);
        u.put("credits", (long) Store.num(u, "credits") + n);
        ((List<Object>) u.computeIfAbsent("creditlog", k -> new ArrayList<>()))
                .add(Json.obj("dateline", Store.now(), "op", op, "detail", detail, "changes", Json.obj("金钱", (long) n)));
    }

    static Map<String, Object> threadItem(Store s, Map<String, Object> t) {
        int tid = Store.num(t, "tid");
        List<Map<String, Object>> posts = postsOf(s, tid);
        long d = Store.num(t, "dateline"), last = lastPost(s, t);
        String lastPoster = posts.isEmpty() ? Store.str(t, "author") : Store.str(posts.get(posts.size() - 1), "author");
        String cover = Store.str(t, "cover");
        if (cover.isEmpty() && !posts.isEmpty()) cover = firstImage(s, Store.str(posts.get(0), "message"));
        return Json.obj("tid", tid, "fid", Store.num(t, "fid"), "typeid", Store.num(t, "typeid"), "author", Store.str(t, "author"),
                "authorid", Store.num(t, "authorid"), "subject", Store.str(t, "subject"), "dateline", date(d), "dbdateline", d,
                "lastpost", dateTime(last), "dblastpost", last, "lastposter", lastPoster, "views", Store.num(t, "views"),
                "replies", Math.max(0, posts.size() - 1), "displayorder", Store.num(t, "displayorder"), "digest", Store.num(t, "digest"),
                "recommend_add", Store.num(t, "recommends"), "attachment", cover.isEmpty() ? 0 : 2, "cover", cover);
    }

    static List<Map<String, Object>> forumThreads(Store s, int fid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : s.list("forum", "threads"))
            if (Store.num(t, "fid") == fid && Store.num(t, "displayorder") >= 0) list.add(t);
        return list;
    }

    /** The thread's posts in floor order. */
    static List<Map<String, Object>> postsOf(Store s, int tid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : s.list("forum", "posts")) if (Store.num(p, "tid") == tid) list.add(p);
        list.sort(Comparator.comparingInt((Map<String, Object> p) -> Store.num(p, "first") == 1 ? 0 : 1)
                .thenComparingLong(p -> Store.num(p, "dateline")).thenComparingInt(p -> Store.num(p, "pid")));
        return list;
    }

    static long lastPost(Store s, Map<String, Object> t) {
        long last = Store.num(t, "dateline");
        for (Map<String, Object> p : postsOf(s, Store.num(t, "tid"))) last = Math.max(last, Store.num(p, "dateline"));
        return last;
    }

    static int userThreads(Store s, int uid) {
        int n = 0;
        if (uid > 0) for (Map<String, Object> t : s.list("forum", "threads")) if (Store.num(t, "authorid") == uid) n++;
        return n;
    }

    /** Posts including the opening posts of the user's threads, as Discuz counts them. */
    static int userPosts(Store s, int uid) {
        int n = 0;
        if (uid > 0) for (Map<String, Object> p : s.list("forum", "posts")) if (Store.num(p, "authorid") == uid) n++;
        return n;
    }

    /**
     * Any user in groups 1 to 3 counts as a moderator in every forum here. In Discuz, group 3
     * moderates only the forums it is assigned to.
     */
    static boolean isModerator(Map<String, Object> u) {
        int g = Store.num(u, "groupid");
        return u != null && g >= 1 && g <= 3;
    }

    static int setting(Store s, String key, int fallback) {
        int n = Store.num(s.map("forum", "settings"), key);
        return n > 0 ? n : fallback;
    }

    static String avatarUrl(Map<String, Object> u) {
        String own = Store.str(u, "avatar");
        return !own.isEmpty() ? own : BASE + "/uc_server/avatar.php?uid=" + Store.num(u, "uid") + "&size=small";
    }

    static final Pattern ATTACH = Pattern.compile("\\[attach\\](\\d+)\\[/attach\\]");
    private static final Pattern IMG = Pattern.compile("\\[img\\]([^\\[\"<>]+)\\[/img\\]");

    /** A stored message as viewthread shows it: attachments and [img] become tags, lines <br />. */
    static String render(Store s, String message) {
        Matcher m = ATTACH.matcher(message);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            Map<String, Object> a = Store.find(s.list("forum", "attachments"), "aid", m.group(1));
            String html = "";
            if (a != null) {
                String url = BASE + "/data/attachment/forum/" + Store.str(a, "attachment");
                html = Store.num(a, "isimage") == 1
                        ? "<img id=\"aimg_" + m.group(1) + "\" aid=\"" + m.group(1) + "\" src=\"" + url + "\" zoomfile=\"" + url + "\" class=\"zoom\" alt=\"" + Store.str(a, "filename") + "\" />"
                        : "<a href=\"" + url + "\" target=\"_blank\">" + Store.str(a, "filename") + "</a>";
            }
            m.appendReplacement(b, Matcher.quoteReplacement(html));
        }
        m.appendTail(b);
        return IMG.matcher(b.toString()).replaceAll("<img src=\"$1\" />").replace("\r\n", "\n").replace("\n", "<br />\r\n");
    }

    /** The URL of the first picture the message shows, or "". */
    static String firstImage(Store s, String message) {
        Matcher m = Pattern.compile("<img[^>]*src=\"([^\"]+)\"").matcher(render(s, message));
        return m.find() ? m.group(1) : "";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String date(long epoch) {
        return DateTimeFormatter.ofPattern("yyyy-M-d").format(Instant.ofEpochSecond(epoch).atZone(ZONE));
    }

    static String dateTime(long epoch) {
        return DateTimeFormatter.ofPattern("yyyy-M-d HH:mm").format(Instant.ofEpochSecond(epoch).atZone(ZONE));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
}
