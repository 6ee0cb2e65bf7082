// Part of the forum site replacement (see ForumServer): the forum web pages the app scrapes.
// home.php?mod=task (the task center: lists per state, task pages, apply/draw/delete, rewards in
// credits), plugin.php?id=comiis_app_activity:comiis_app_activity (activities, type/class filters),
// plugin.php?id=keke_integralmall (the integral mall) with its show_win order window and exchange,
// forum.php?mod=viewthread for the mall's goods threads, and forum.php?mod=image for the pictures
// of goods and activities. Data: stubs/server/data/pages.json; users and credits live in forum.json.
package forumserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PageScrapes implements ForumServer.Handler {
    static final String LOGIN_FIRST = "您需要先登录才能继续本操作";
    static final String BAD_FORMHASH = "您的请求来路不正确或表单验证串不符，无法提交";
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter GOODS_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    @Override
    public boolean handle(Call c, Store store) throws Exception {
        String id = c.query.getOrDefault("id", "");
        if (c.path.equals("/home.php") && c.param("mod").equals("task")) {
            tasks(c, store);
        } else if (c.path.equals("/plugin.php") && id.equals("comiis_app_activity:comiis_app_activity")) {
            activities(c, store);
        } else if (c.path.equals("/plugin.php") && id.equals("keke_integralmall")) {
            mall(c, store);
        } else if (c.path.equals("/plugin.php") && id.equals("keke_integralmall:show_win")) {
            showWin(c, store);
        } else if (c.path.equals("/forum.php") && c.param("mod").equals("viewthread") && goods(store, c.intParam("tid")) != null) {
            goodsThread(c, store, goods(store, c.intParam("tid")));
        } else if (c.path.equals("/forum.php") && c.param("mod").equals("image") && pictureOwner(store, c.intParam("aid")) != null) {
            int[] size = {300, 300};
            String[] wh = c.param("size").split("x");
            // A size that does not parse as WIDTHxHEIGHT falls back to 300x300, and each side is
            // capped at 800; the picture is generated by PageScrapesPictures from the aid and the
            // size, whereas the real mod=image serves a thumbnail of an uploaded attachment.
            try { size = new int[] {Math.min(800, Integer.parseInt(wh[0])), Math.min(800, Integer.parseInt(wh[1]))}; } catch (Exception ignored) {}
            c.send(200, "image/png", PageScrapesPictures.png(c.intParam("aid"), size[0], size[1]));
        } else {
            return false;
        }
        return true;
    }

    // ---- common page parts ----

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\" />\n<title>" + title + " - 论坛</title>\n</head>\n<body>\n"
                + "<div id=\"hd\"><a href=\"forum.php\">论坛</a></div>\n" + body + "\n</body>\n</html>\n";
    }

    /** Discuz's message page: the text in div#messagetext. */
    static String message(String text, boolean ok) {
        return page("提示信息", "<div id=\"ct\" class=\"wp cl\">\n<div class=\"nfl\">\n<div class=\"f_c altw\">\n<div id=\"messagetext\" class=\""
                + (ok ? "alert_right" : "alert_error") + "\"><p>" + esc(text) + "</p></div>\n</div>\n</div>\n</div>");
    }

    /** The page a guest gets where the site wants a login. */
    static String loginPage() {
        return page("提示信息", "<div id=\"ct\" class=\"wp cl\">\n<div id=\"messagetext\" class=\"alert_info\"><p>" + LOGIN_FIRST + "</p></div>\n"
                + "<div id=\"messagelogin\" class=\"message_login\"><a href=\"member.php?mod=logging&amp;action=login\">登录</a> "
                + "<a href=\"member.php?mod=register\">立即注册</a></div>\n</div>");
    }

    static String esc(String s) { return BusService.esc(s); }

    static String time(long epoch) { return MINUTE.format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault())); }

    static long epoch(String text, DateTimeFormatter f) { return LocalDateTime.parse(text, f).atZone(ZoneId.systemDefault()).toEpochSecond(); }

    private String creditName(Store store) { return Store.str(store.area("pages"), "creditname"); }

    /** Adds change to the user's credit (an extcredit) and total credits and writes it in the user's credit log. */
    @SuppressWarnings("unchecked")
    private void changeCredits(Store store, Map<String, Object> user, int change, String op, String detail) {
        Map<String, Object> ext = (Map<String, Object>) user.computeIfAbsent("extcredits", k -> new LinkedHashMap<>());
        ext.put(creditName(store), (long) (Store.num(ext, creditName(store)) + change));
        user.put("credits", (long) (Store.num(user, "credits") + change));
        @SuppressWarnings("unchecked") List<Object> log = (List<Object>) user.computeIfAbsent("creditlog", k -> new ArrayList<>());
        log.add(Json.obj("dateline", Store.now(), "op", op, "detail", detail, "changes", Json.obj(creditName(store), (long) change)));
    }

    // ---- tasks ----

    private static Map<String, Object> task(Store store, int id) { return Store.find(store.list("pages", "tasks"), "id", id); }

    /** The user's task records by task id: status doing|done|failed, applytime, donetime. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> userTasks(Store store, int uid) {
        return (Map<String, Object>) store.map("pages", "usertasks").computeIfAbsent(String.valueOf(uid), k -> new LinkedHashMap<>());
    }

    /** The user's record of a task, with a doing task past its time limit turned failed. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> record(Store store, Map<String, Object> user, Map<String, Object> task) {
        Map<String, Object> r = (Map<String, Object>) userTasks(store, Store.num(user, "uid")).get(Store.str(task, "id"));
        if (r == null) return null;
        long limit = Store.num(task, "timelimit") * 3600L;
        if ("doing".equals(r.get("status")) && limit > 0 && Store.now() > Store.num(r, "applytime") + limit && progress(store, user, task, r) < 100) {
            r.put("status", "failed");
            r.put("failtime", (long) (Store.num(r, "applytime") + limit));
        }
        return r;
    }

    /** The task's state for the user: new (may apply), doing, done or failed. */
    private String state(Store store, Map<String, Object> user, Map<String, Object> task) {
        // Only a period of day lets a done task be taken again here; the real task center also
        // offers other repeat periods, which this stub treats as tasks that may be applied for
        // once.
        Map<String, Object> r = record(store, user, task);
        if (r == null) return "new";
        String s = Store.str(r, "status");
        // A daily task done before today may be taken again.
        if (s.equals("done") && "day".equals(task.get("period"))
                && Instant.ofEpochSecond(Store.num(r, "donetime")).atZone(ZoneId.systemDefault()).toLocalDate().isBefore(LocalDate.now())) return "new";
        return s;
    }

    /** Percent done, from what the user did since applying (threads, replies, profile). */
    private int progress(Store store, Map<String, Object> user, Map<String, Object> task, Map<String, Object> r) {
        int uid = Store.num(user, "uid"), done = 0, need = Math.max(1, Store.num(task, "count"));
        long since = Store.num(r, "applytime");
        switch (Store.str(task, "kind")) {
            case "profile":
                return Store.str(user, Store.str(task, "field")).trim().isEmpty() ? 0 : 100;
            case "newthread":
                for (Map<String, Object> t : store.list("forum", "threads")) {
                    if (Store.num(t, "authorid") == uid && Store.num(t, "fid") == Store.num(task, "fid") && Store.num(t, "dateline") >= since) done++;
                }
                break;
            case "newreply":
                for (Map<String, Object> p : store.list("forum", "posts")) {
                    Object first = p.get("first");
                    boolean isFirst = Boolean.TRUE.equals(first) || Store.num(p, "first") == 1;
                    if (Store.num(p, "authorid") == uid && !isFirst && Store.num(p, "dateline") >= since) done++;
                }
                break;
            default:
        }
        return Math.min(100, done * 100 / need);
    }

    private String goal(Store store, Map<String, Object> task) {
        switch (Store.str(task, "kind")) {
            case "newthread": {
                Map<String, Object> f = Store.find(store.list("forum", "forums"), "fid", task.get("fid"));
                return "在版块 <a href=\"forum.php?mod=forumdisplay&amp;fid=" + Store.num(task, "fid") + "\">" + esc(Store.str(f, "name"))
                        + "</a> 发新主题 " + Store.num(task, "count") + " 次";
            }
            case "newreply":
                return "回复主题 " + Store.num(task, "count") + " 次";
            case "profile":
                return "完善个人资料中的个性签名";
            default:
                return "";
        }
    }

    private String reward(Store store, Map<String, Object> task) {
        return esc(creditName(store)) + " <strong>" + Store.num(task, "reward") + "</strong>";
    }

    private void tasks(Call c, Store store) throws Exception {
        Map<String, Object> user = store.user(c);
        if (user == null) {
            c.html(loginPage());
            return;
        }
        String op = c.param("do");
        if (op.isEmpty()) {
            taskList(c, store, user);
            return;
        }
        Map<String, Object> task = task(store, c.intParam("id"));
        if (task == null) {
            c.html(message("任务不存在或已被删除", false));
            return;
        }
        Map<String, Object> mine = userTasks(store, Store.num(user, "uid"));
        String state = state(store, user, task);
        String name = Store.str(task, "name");
        switch (op) {
            case "view":
                c.html(taskView(store, user, task, state));
                return;
            case "apply":
                if (state.equals("doing")) {
                    c.html(message("您已经申请过此任务，请勿重复申请", false));
                } else if (state.equals("done")) {
                    c.html(message("您已完成此任务，不能重复申请", false));
                } else {
                    mine.put(Store.str(task, "id"), Json.obj("status", "doing", "applytime", Store.now()));
                    task.put("applicants", (long) (Store.num(task, "applicants") + 1));
                    c.html(message("任务申请成功，快去完成任务吧", true));
                }
                return;
            case "draw": {
                if (!state.equals("doing")) {
                    c.html(message("您没有申请此任务或任务已结束", false));
                    return;
                }
                @SuppressWarnings("unchecked") Map<String, Object> r = (Map<String, Object>) mine.get(Store.str(task, "id"));
                int p = progress(store, user, task, r);
                if (p < 100) {
                    c.html(message("您还没有完成任务，请继续努力（已完成 " + p + "%）", false));
                    return;
                }
                r.put("status", "done");
                r.put("donetime", Store.now());
                changeCredits(store, user, Store.num(task, "reward"), "任务奖励", "完成任务：" + name);
                c.html(message("恭喜您完成任务「" + name + "」，获得 " + creditName(store) + " " + Store.num(task, "reward"), true));
                return;
            }
            case "delete":
                if (state.equals("doing") || state.equals("failed")) {
                    mine.remove(Store.str(task, "id"));
                    c.html(message("任务「" + name + "」已放弃", true));
                } else {
                    c.html(message("您没有申请此任务，无法放弃", false));
                }
                return;
            default:
                c.html(message("未定义操作", false));
        }
    }

    private void taskList(Call c, Store store, Map<String, Object> user) throws Exception {
        // Discuz shows the new tasks when no item is given.
        String item = c.param("item").isEmpty() ? "new" : c.param("item");
        String[][] tabs = {{"new", "新任务"}, {"doing", "进行中的任务"}, {"done", "已完成的任务"}, {"failed", "失败的任务"}};
        StringBuilder b = new StringBuilder("<div id=\"ct\" class=\"ct2_a wp cl\">\n<div class=\"mn\">\n<div class=\"bm bw0\">\n<h1 class=\"mt\">任务</h1>\n<ul class=\"tb cl\">\n");
        for (String[] t : tabs) {
            b.append("<li").append(t[0].equals(item) ? " class=\"a\"" : "").append("><a href=\"home.php?mod=task&amp;item=")
                    .append(t[0]).append("\">").append(t[1]).append("</a></li>\n");
        }
        b.append("</ul>\n");
        StringBuilder rows = new StringBuilder();
        for (Map<String, Object> task : store.list("pages", "tasks")) {
            if (!state(store, user, task).equals(item)) continue;
            int id = Store.num(task, "id");
            Map<String, Object> r = record(store, user, task);
            String link = "home.php?mod=task&amp;do=";
            rows.append("<tr>\n<td class=\"icn\"><img src=\"static/image/task/task.gif\" alt=\"\" /></td>\n<td class=\"bbda ptm pbm\">\n")
                    .append("<h3 class=\"xi2\"><a href=\"").append(link).append("view&amp;id=").append(id).append("\">")
                    .append(esc(Store.str(task, "name"))).append("</a></h3>\n<p class=\"xg2\">").append(esc(Store.str(task, "desc"))).append("</p>\n");
            StringBuilder btn = new StringBuilder();
            switch (item) {
                case "new":
                    rows.append("<p class=\"xs1\">已有 ").append(Store.num(task, "applicants")).append(" 人申请</p>\n");
                    btn.append("<a href=\"").append(link).append("apply&amp;id=").append(id).append("\" class=\"taskbtn\">立即申请</a>");
                    break;
                case "doing": {
                    int p = progress(store, user, task, r);
                    rows.append("<div class=\"pbg mtn\"><div class=\"pbr\" style=\"width: ").append(p).append("%\"></div></div>\n")
                            .append("<p class=\"xs1\">已完成 <span id=\"csc_").append(id).append("\">").append(p).append("</span>%</p>\n");
                    btn.append("<a href=\"").append(link).append("draw&amp;id=").append(id).append("\" class=\"taskda\">领取奖励</a> ")
                            .append("<a href=\"").append(link).append("delete&amp;id=").append(id)
                            .append("\" class=\"taskbtn xi2\" onclick=\"return confirm('确定要放弃该任务吗？');\">放弃任务</a>");
                    break;
                }
                case "done":
                    rows.append("<p class=\"xs1\">完成于 ").append(time(Store.num(r, "donetime"))).append("</p>\n");
                    break;
                default:
                    rows.append("<p class=\"xs1\">失败于 ").append(time(Store.num(r, "failtime"))).append("</p>\n");
                    btn.append("<a href=\"").append(link).append("apply&amp;id=").append(id).append("\" class=\"taskbtn\">重新申请</a>");
            }
            rows.append("</td>\n<td class=\"xi1 bbda hm\" width=\"120\">").append(reward(store, task)).append("</td>\n")
                    .append("<td class=\"bbda hm\" width=\"140\">").append(btn).append("</td>\n</tr>\n");
        }
        if (rows.length() == 0) b.append("<p class=\"emp\">暂时没有任务</p>\n");
        else b.append("<table cellspacing=\"0\" cellpadding=\"0\" class=\"tfm\">\n").append(rows).append("</table>\n");
        b.append("</div>\n</div>\n</div>");
        c.html(page("任务", b.toString()));
    }

    private String taskView(Store store, Map<String, Object> user, Map<String, Object> task, String state) {
        int id = Store.num(task, "id");
        Map<String, Object> r = record(store, user, task);
        String link = "home.php?mod=task&amp;do=";
        StringBuilder b = new StringBuilder("<div id=\"ct\" class=\"ct2_a wp cl\">\n<div class=\"mn\">\n<div class=\"bm bw0\">\n")
                .append("<table cellspacing=\"0\" cellpadding=\"0\" class=\"tfm\">\n<tr>\n")
                .append("<td class=\"bbda\" width=\"80\"><img src=\"static/image/task/task.gif\" alt=\"\" /></td>\n<td class=\"bbda\">\n")
                .append("<h1 class=\"xs2 ptm pbm\">").append(esc(Store.str(task, "name"))).append("</h1>\n")
                .append("<div class=\"xg2\">(").append("day".equals(task.get("period")) ? "每天允许申请一次" : "只允许申请一次").append(")</div>\n")
                .append("<div class=\"pbm\">").append(esc(Store.str(task, "desc"))).append("</div>\n</td>\n</tr>\n")
                .append("<tr>\n<th>申请此任务所需条件</th>\n<td class=\"bbda\">用户组: ").append(esc(Store.str(task, "conditions"))).append("</td>\n</tr>\n")
                .append("<tr>\n<th>完成任务可获得</th>\n<td class=\"bbda xi1\">").append(reward(store, task)).append("</td>\n</tr>\n")
                .append("<tr>\n<th>任务目标</th>\n<td class=\"bbda\">").append(goal(store, task)).append("</td>\n</tr>\n")
                .append("<tr>\n<th>已申请</th>\n<td class=\"bbda\">").append(Store.num(task, "applicants")).append(" 人</td>\n</tr>\n")
                .append("</table>\n<div class=\"ptm\">\n");
        switch (state) {
            case "doing": {
                int p = progress(store, user, task, r);
                b.append("<div class=\"pbg\"><div class=\"pbr\" style=\"width: ").append(p).append("%\"></div></div>\n")
                        .append("<p>已完成 <span id=\"csc_").append(id).append("\">").append(p).append("</span>%</p>\n")
                        .append("<a href=\"").append(link).append("draw&amp;id=").append(id).append("\" class=\"taskda\">领取奖励</a>\n")
                        .append("<a href=\"").append(link).append("delete&amp;id=").append(id).append("\" class=\"taskbtn\">放弃任务</a>\n");
                break;
            }
            case "done":
                b.append("<p class=\"xi1\">您已于 ").append(time(Store.num(r, "donetime"))).append(" 完成此任务</p>\n");
                break;
            case "failed":
                b.append("<p class=\"xg2\">任务已于 ").append(time(Store.num(r, "failtime"))).append(" 失败</p>\n")
                        .append("<a href=\"").append(link).append("apply&amp;id=").append(id).append("\" class=\"taskbtn\">重新申请</a>\n");
                break;
            default:
                b.append("<a href=\"").append(link).append("apply&amp;id=").append(id).append("\" class=\"taskbtn\">立即申请</a>\n");
        }
        b.append("</div>\n</div>\n</div>\n</div>");
        return page(esc(Store.str(task, "name")) + " - 任务", b.toString());
    }

    // ---- activities ----

    private void activities(Call c, Store store) throws Exception {
        Map<String, Object> user = store.user(c);
        String type = c.param("type"), cls = c.param("class");
        if (user == null && (type.equals("participate") || type.equals("launched"))) {
            c.html(loginPage());
            return;
        }
        int uid = Store.num(user, "uid");
        long now = Store.now();
        StringBuilder items = new StringBuilder();
        for (Map<String, Object> a : store.list("pages", "activities")) {
            boolean ended = epoch(Store.str(a, "endtime"), MINUTE) <= now;
            @SuppressWarnings("unchecked") List<Object> who = (List<Object>) a.getOrDefault("participants", new ArrayList<>());
            boolean joined = false;
            for (Object p : who) if (String.valueOf(p).equals(String.valueOf(uid))) joined = true;
            if (type.equals("start") && ended || type.equals("end") && !ended || type.equals("participate") && !joined
                    || type.equals("launched") && Store.num(a, "launcher") != uid) continue;
            if (!cls.isEmpty() && !cls.equals(Store.str(a, "category"))) continue;
            String href = "forum.php?mod=viewthread&amp;tid=" + Store.num(a, "tid");
            items.append("<li>\n<a href=\"").append(href).append("\" class=\"kmimg\"><img src=\"forum.php?mod=image&amp;aid=")
                    .append(Store.num(a, "aid")).append("&amp;size=300x200\" alt=\"\" /></a>\n<div class=\"kmcon\">\n")
                    .append("<a href=\"").append(href).append("\" class=\"kmtit\">").append(esc(Store.str(a, "title"))).append("</a>\n")
                    .append("<li class=\"kmstyle\"><span>").append(esc(Store.str(a, "category"))).append("</span></li>\n")
                    .append("<div class=\"kmtime\">活动时间: ").append(esc(Store.str(a, "starttime"))).append(" - ").append(esc(Store.str(a, "endtime"))).append("</div>\n")
                    .append("<div class=\"kmplace\">活动地点: ").append(esc(Store.str(a, "place"))).append("</div>\n")
                    .append("<div class=\"kmnum\">已有 ").append(who.size()).append(" 人参加，有 <span>").append(Store.num(a, "interest")).append("</span> 人感兴趣</div>\n")
                    .append("<a href=\"").append(href).append("\" class=\"kmbtn\"><em>").append(ended ? "已结束" : joined ? "已参加" : "活动详情").append("</em></a>\n")
                    .append("</div>\n</li>\n");
        }
        StringBuilder b = new StringBuilder("<div class=\"comiis_app_activity_nav\">\n");
        String[][] tabs = {{"", "全部"}, {"start", "进行中"}, {"end", "已结束"}, {"participate", "我参与的"}, {"launched", "我发起的"}};
        for (String[] t : tabs) {
            b.append("<a href=\"plugin.php?id=comiis_app_activity:comiis_app_activity").append(t[0].isEmpty() ? "" : "&amp;type=" + t[0])
                    .append("\"").append(t[0].equals(type) ? " class=\"a\"" : "").append(">").append(t[1]).append("</a>\n");
        }
        b.append("</div>\n<div class=\"comiis_app_activity_listbox cl\">\n<ul>\n").append(items).append("</ul>\n</div>\n");
        if (items.length() == 0) b.append("<div class=\"comiis_notips\">暂无活动</div>\n");
        c.html(page("活动", b.toString()));
    }

    // ---- integral mall ----

    static Map<String, Object> goods(Store store, int tid) { return Store.find(store.list("pages", "goods"), "tid", tid); }

    private static Object pictureOwner(Store store, int aid) {
        if (aid <= 0) return null;
        Map<String, Object> g = Store.find(store.list("pages", "goods"), "aid", aid);
        return g != null ? g : Store.find(store.list("pages", "activities"), "aid", aid);
    }

    /** Why the goods cannot be had now, or "" when they can. */
    private static String closed(Map<String, Object> g) {
        long now = Store.now();
        if (epoch(Store.str(g, "starttime"), GOODS_TIME) > now) return "未开始";
        if (epoch(Store.str(g, "endtime"), GOODS_TIME) <= now) return "已结束";
        if (Store.num(g, "stock") <= 0) return "已抢光";
        return "";
    }

    private void mall(Call c, Store store) throws Exception {
        if (store.user(c) == null) {
            c.html(loginPage());
            return;
        }
        StringBuilder b = new StringBuilder("<div class=\"mall-head\"><h2>积分商城</h2><p>用 ").append(esc(creditName(store)))
                .append(" 兑换好礼</p></div>\n<ul class=\"mall-list row\">\n");
        for (Map<String, Object> g : store.list("pages", "goods")) {
            String href = "forum.php?mod=viewthread&amp;tid=" + Store.num(g, "tid");
            String closed = closed(g);
            b.append("<li class=\"col-xs-12\">\n<div class=\"mall-pro-main\">\n<a href=\"").append(href).append("\" class=\"mall-pro-img\">")
                    .append("<img src=\"forum.php?mod=image&amp;aid=").append(Store.num(g, "aid")).append("&amp;size=300x300\" alt=\"\" /></a>\n")
                    .append("<div class=\"mall-pro-info\">\n<a href=\"").append(href).append("\"><h4><i class=\"icon-gift\"></i> ")
                    .append(esc(Store.str(g, "title"))).append("</h4></a>\n")
                    .append("<div class=\"discount-price\"><i>").append(Store.num(g, "price")).append("</i> ").append(esc(creditName(store)))
                    .append(" <del>￥").append(esc(Store.str(g, "market_price"))).append("</del></div>\n")
                    .append("<div class=\"mall-time\" endTime=\"").append(esc(Store.str(g, "endtime"))).append("\">")
                    .append(closed.isEmpty() ? "距结束" : closed).append("</div>\n")
                    .append("<div class=\"mall-num\"><span>仅剩").append(Store.num(g, "stock")).append("件</span> <span>已抢购")
                    .append(Store.num(g, "sold")).append("件</span></div>\n</div>\n</div>\n</li>\n");
        }
        b.append("</ul>\n");
        c.html(page("积分商城", b.toString()));
    }

    private void goodsThread(Call c, Store store, Map<String, Object> g) throws Exception {
        g.put("views", (long) (Store.num(g, "views") + 1));
        int tid = Store.num(g, "tid"), fid = Store.num(store.area("pages"), "mallfid");
        String formhash = store.formhash(c);
        String closed = closed(g);
        String sid = c.cookies.getOrDefault(Store.COOKIE_PRE + "sid", "");
        String button = closed.isEmpty()
                ? "<a href=\"plugin.php?id=keke_integralmall:show_win&amp;tid=" + tid + "&amp;fid=" + fid + "&amp;pid=" + Store.num(g, "pid")
                        + "&amp;ac=xd&amp;formhash=" + formhash + "\" class=\"buy-btn\" onclick=\"showWindow('keke_win', this.href);return false;\">立即抢购</a>"
                : "<a href=\"javascript:;\" class=\"hui\">" + closed + "</a>";
        String warning = Store.num(g, "limit") > 0 ? "每人限兑 " + Store.num(g, "limit") + " 件，兑换后不可退换" : "兑换后不可退换";
        String body = "<div id=\"pt\" class=\"bm cl\"><a href=\"forum.php\">论坛</a> &rsaquo; <a href=\"forum.php?mod=forumdisplay&amp;fid=" + fid
                + "\">积分商城</a></div>\n"
                + "<h1 class=\"ts\"><span id=\"thread_subject\">" + esc(Store.str(g, "title")) + "</span></h1>\n"
                + "<div class=\"kkitem clearfixs\">\n<div class=\"item-pic\"><img src=\"forum.php?mod=image&amp;aid=" + Store.num(g, "aid")
                + "&amp;size=600x600\" alt=\"\" /></div>\n<div class=\"item-info\">\n<h4>" + esc(Store.str(g, "title")) + "</h4>\n"
                + "<div class=\"item-price\"><span class=\"price-real\">兑换价 <i>" + Store.num(g, "price") + "</i> " + esc(creditName(store))
                + "</span> <span class=\"price-sell\">￥" + esc(Store.str(g, "market_price")) + "</span></div>\n"
                + "<div class=\"item-num\">仅剩" + Store.num(g, "stock") + "件 已抢购" + Store.num(g, "sold") + "件</div>\n"
                + "<div class=\"item-care\">浏览人气 : <b>" + Store.num(g, "views") + "</b></div>\n"
                + "<div class=\"item-btn\">" + button + "</div>\n"
                + "<div class=\"item-warning\">" + warning + "</div>\n</div>\n</div>\n"
                + "<script type=\"text/javascript\">\nvar etime = new Date('" + Store.str(g, "endtime") + "');\nvar stime = new Date('"
                + Store.str(g, "starttime") + "');\nvar sid = '" + sid + "';\n</script>\n"
                + "<table cellspacing=\"0\" cellpadding=\"0\" class=\"plhin\">\n<tr>\n<td class=\"t_f\" id=\"postmessage_" + Store.num(g, "pid") + "\">"
                + Store.str(g, "message") + "</td>\n</tr>\n</table>\n"
                + "<form method=\"post\" action=\"forum.php?mod=post&amp;action=reply&amp;fid=" + fid + "&amp;tid=" + tid + "\">"
                + "<input type=\"hidden\" name=\"formhash\" value=\"" + formhash + "\" /></form>";
        c.html(page(esc(Store.str(g, "title")) + " - 积分商城", body));
    }

    private void showWin(Call c, Store store) throws Exception {
        Map<String, Object> user = store.user(c);
        Map<String, Object> g = goods(store, c.intParam("tid"));
        String ac = c.param("ac");
        if (user == null) {
            c.html(loginPage());
        } else if (!store.formhashOk(c) || ac.equals("actions") && !c.isPost()) {
            c.html(message(BAD_FORMHASH, false));
        } else if (g == null) {
            c.html(message("商品不存在或已下架", false));
        } else if (ac.equals("xd")) {
            c.html("<div class=\"keke_win\">\n<form id=\"buyform\" method=\"post\" action=\"plugin.php?id=keke_integralmall:show_win&amp;tid="
                    + Store.num(g, "tid") + "&amp;ac=actions&amp;do=add\">\n<input type=\"hidden\" name=\"formhash\" value=\"" + store.formhash(c) + "\" />\n"
                    + "<h3 class=\"win-title\">确认兑换</h3>\n<h4>" + esc(Store.str(g, "title")) + "</h4>\n"
                    + "<p>单价：<i>" + Store.num(g, "price") + "</i> " + esc(creditName(store)) + "</p>\n"
                    + "<p>库存：仅剩" + Store.num(g, "stock") + "件</p>\n"
                    + "<p>您当前拥有：" + Store.num(user, "credits") + " " + esc(creditName(store)) + "</p>\n"
                    + "<p>数量：<input type=\"text\" name=\"count\" value=\"1\" size=\"3\" /></p>\n"
                    + "<button type=\"submit\" class=\"buy-btn\">确认兑换</button>\n</form>\n</div>\n");
        } else if (ac.equals("actions") && c.param("do").equals("add")) {
            c.html(exchange(store, user, g, c.intParam("count")));
        } else {
            c.html(message("未定义操作", false));
        }
    }

    /** Takes count of the goods for the user: checks time, stock, the per-user limit and credits. */
    private String exchange(Store store, Map<String, Object> user, Map<String, Object> g, int count) {
        String closed = closed(g);
        if (closed.equals("未开始")) return message("兑换尚未开始", false);
        if (closed.equals("已结束")) return message("兑换已结束", false);
        if (count < 1) return message("请输入正确的兑换数量", false);
        if (Store.num(g, "stock") < count) return message("库存不足，商品已被抢光", false);
        int uid = Store.num(user, "uid"), had = 0;
        for (Map<String, Object> o : store.list("pages", "orders")) {
            if (Store.num(o, "uid") == uid && Store.num(o, "tid") == Store.num(g, "tid")) had += Store.num(o, "count");
        }
        if (Store.num(g, "limit") > 0 && had + count > Store.num(g, "limit")) {
            return message("每人限兑 " + Store.num(g, "limit") + " 件，您已兑换 " + had + " 件", false);
        }
        int cost = Store.num(g, "price") * count;
        if (Store.num(user, "credits") < cost) {
            return message(creditName(store) + "不足，兑换需要 " + cost + "，您当前只有 " + Store.num(user, "credits"), false);
        }
        g.put("stock", (long) (Store.num(g, "stock") - count));
        g.put("sold", (long) (Store.num(g, "sold") + count));
        int orderid = store.nextId("pages", "orders", "orderid");
        store.list("pages", "orders").add(Json.obj("orderid", (long) orderid, "uid", (long) uid, "tid", (long) Store.num(g, "tid"),
                "count", (long) count, "cost", (long) cost, "dateline", Store.now()));
        changeCredits(store, user, -cost, "积分商城兑换", "兑换商品：" + Store.str(g, "title") + " × " + count);
        return message("兑换成功，共扣除 " + cost + " " + creditName(store) + "，订单号 " + orderid, true);
    }
}
