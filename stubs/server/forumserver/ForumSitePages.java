// Part of the forum site replacement (see ForumServer and ForumSite): the forum's web pages and
// forms. Login (mobile page with its captcha, web page, both posts), the captcha picture, posting
// and replying, the attachment form and upload (misc.php?mod=swfupload), attachment files, the
// credit pages, the profile form, the avatar page and upload (uc_server), avatars, and the
// password page. Guests get Discuz's login-needed answer on the pages that need a login.
package forumserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ForumSitePages {
    private static final String FAILED_USER_COOKIE = Store.COOKIE_PRE + "loginuser";
    private static final int LOGIN_TRIES = 5;

    /** Captcha hashes the login pages handed out. */
    private final Set<String> seccodes = new LinkedHashSet<>();
    /** Username → time (s) until which the mobile login refuses it after too many wrong passwords. */
    private final Map<String, Long> lockedUntil = new HashMap<>();
    /** Avatar upload tokens (the input= of the upload address) → uid. */
    private final Map<String, Integer> avatarInputs = new HashMap<>();
    /** Uploaded files by their path under data/attachment/forum/, and avatars by "uid/size". */
    private final Map<String, byte[]> files = new HashMap<>();

    boolean handle(Call c, Store s, Map<String, Object> u) throws IOException {
        String mod = c.param("mod");
        switch (c.path) {
            case "/member.php":
                if (mod.equals("logging") && c.param("action").equals("login")) {
                    if (c.isPost() || c.param("loginsubmit").equals("yes")) loginPost(c, s);
                    else loginPage(c, s);
                    return true;
                }
                // member.php?mod=member&mod=password: PHP keeps the last mod.
                if (mod.equals("password")) {
                    if (c.param("passwordsubmit").equals("yes")) passwordPost(c, s, u);
                    else passwordPage(c, s, u);
                    return true;
                }
                return false;
            case "/misc.php":
                if (mod.equals("seccode")) {
                    String hash = c.param("idhash");
                    c.send(200, "image/gif", ForumSiteImages.captchaGif(seccode(hash), hash.hashCode() + c.intParam("update")));
                    return true;
                }
                if (mod.equals("swfupload") && c.param("operation").equals("upload")) {
                    upload(c, s);
                    return true;
                }
                return false;
            case "/forum.php":
                if (!mod.equals("post")) return false;
                if (c.param("action").equals("newthread")) {
                    if (c.param("topicsubmit").equals("yes")) newThreadPost(c, s, u);
                    else postPage(c, s, u, null);
                    return true;
                }
                if (c.param("action").equals("reply")) {
                    Map<String, Object> t = Store.find(s.list("forum", "threads"), "tid", c.param("tid"));
                    if (c.param("replysubmit").equals("yes")) replyPost(c, s, u, t);
                    else if (t == null) message(c, "抱歉，指定的主题不存在或已被删除或正在被审核");
                    else postPage(c, s, u, t);
                    return true;
                }
                return false;
            case "/home.php":
                if (!mod.equals("spacecp")) return false;
                switch (c.param("ac")) {
                    case "credit":
                        if (u == null) toLogin(c);
                        else if (c.param("op").equals("log")) creditLog(c, s, u);
                        else creditBase(c, u);
                        return true;
                    case "profile":
                        if (!c.param("op").isEmpty() && !c.param("op").equals("base")) return false;
                        if (c.isPost()) profilePost(c, s, u);
                        else if (u == null) toLogin(c);
                        else profilePage(c, s, u);
                        return true;
                    case "avatar":
                        if (u == null) toLogin(c);
                        else avatarPage(c, s, u);
                        return true;
                    default:
                        return false;
                }
            case "/uc_server/index.php":
                if (c.param("m").equals("user") && c.param("a").equals("rectavatar")) {
                    avatarUpload(c, s);
                    return true;
                }
                return false;
            case "/uc_server/avatar.php": {
                String size = c.param("size").matches("big|middle|small") ? c.param("size") : "middle";
                int uid = c.intParam("uid");
                // Without an uploaded avatar, Discuz X3.5 answers its default SVG (the app renders it with AndroidSVG).
                c.redirect(files.containsKey(uid + "/" + size) ? avatarPath(uid, size) : "/uc_server/images/noavatar.svg");
                return true;
            }
            default:
                break;
        }
        if (c.path.equals("/uc_server/images/noavatar.svg")) {
            c.send(200, "image/svg+xml", ForumSiteImages.DEFAULT_AVATAR_SVG.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (c.path.matches("/uc_server/images/noavatar_(big|middle|small)\\.gif")) {
            c.send(200, "image/gif", ForumSiteImages.defaultAvatarGif(c.path.contains("big") ? 200 : c.path.contains("middle") ? 120 : 48));
            return true;
        }
        Matcher avatar = Pattern.compile("/uc_server/data/avatar/(\\d{3})/(\\d{2})/(\\d{2})/(\\d{2})_avatar_(big|middle|small)\\.jpg").matcher(c.path);
        if (avatar.matches()) {
            byte[] data = files.get(Integer.parseInt(avatar.group(1) + avatar.group(2) + avatar.group(3) + avatar.group(4)) + "/" + avatar.group(5));
            if (data == null) return false;
            c.send(200, "image/jpeg", data);
            return true;
        }
        if (c.path.startsWith("/data/attachment/forum/")) {
            byte[] data = files.get(c.path.substring("/data/attachment/forum/".length()));
            if (data == null) return false;
            Map<String, Object> a = Store.find(s.list("forum", "attachments"), "attachment", c.path.substring("/data/attachment/forum/".length()));
            c.send(200, Store.str(a, "filetype").isEmpty() ? "application/octet-stream" : Store.str(a, "filetype"), data);
            return true;
        }
        return false;
    }

    // ---- answers ----

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\" />\n<title>" + title + " - 本地论坛 - 手机版</title>\n</head>\n<body>\n"
                + body + "\n</body>\n</html>\n";
    }

    private static String js(String s) { return s.replace("\\", "\\\\").replace("'", "\\'"); }

    /** Discuz's inajax answer: the message and the page's errorhandle_/succeedhandle_ call. */
    private static String ajax(String handlekey, boolean ok, String msg, String url, String extra) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><![CDATA[" + (ok ? "" : msg) + handleScript(handlekey, ok, msg, url, extra) + "]]></root>";
    }

    /** The page's errorhandle_/succeedhandle_ call, with the answer's values in extra. */
    private static String handleScript(String handlekey, boolean ok, String msg, String url, String extra) {
        String fn = (ok ? "succeedhandle_" : "errorhandle_") + handlekey;
        String call = ok ? fn + "('" + js(url) + "', '" + js(msg) + "', {" + extra + "});" : fn + "('" + js(msg) + "', {" + extra + "});";
        return "<script type=\"text/javascript\" reload=\"1\">if(typeof " + fn + "=='function') {" + call + "}</script>";
    }

    private static void fail(Call c, String msg) throws IOException {
        c.html(ajax(c.param("handlekey"), false, msg, "", ""));
    }

    /** A message page (GET) or, for form posts and inajax requests, the errorhandle answer. */
    private static void message(Call c, String msg) throws IOException {
        if (c.isPost() || c.param("inajax").equals("1")) { fail(c, msg); return; }
        c.html(page("提示信息", "<div id=\"messagetext\" class=\"alert_error\">\n<p>" + msg + "</p>\n"
                + "<p class=\"alert_btnleft\"><a href=\"javascript:history.back();\">[ 点击这里返回上一页 ]</a></p>\n</div>"));
    }

    /** Discuz's login-needed answer for guests. */
    private static void toLogin(Call c) throws IOException {
        if (c.isPost() || c.param("inajax").equals("1")) { fail(c, ForumSite.TO_LOGIN); return; }
        c.html(page("提示信息", "<div id=\"messagetext\" class=\"alert_error\">\n<p>" + ForumSite.TO_LOGIN + "</p>\n"
                + "<p class=\"alert_btnleft\"><a href=\"member.php?mod=logging&amp;action=login&amp;mobile=2\">登录</a> "
                + "<a href=\"member.php?mod=register&amp;mobile=2\">注册</a></p>\n</div>"));
    }

    private static String hidden(String name, Object value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\" />";
    }

    // ---- login ----

    /**
     * The captcha code of a seccodehash, computable by a test: take the hex SHA-256 of
     * "seccode:" + seccodehash; its first four hex digits, each taken modulo 10, are the code
     * (e.g. hex "3fa0…" gives 3, 15 % 10 = 5, 10 % 10 = 0, 0 → "3500").
     */
    static String seccode(String hash) {
        // The code here is a fixed function of the hash, so a test can work it out. Discuz instead
        // draws each captcha code at random and keeps it on the server.
        String hex = Store.hash("seccode:" + hash);
        StringBuilder code = new StringBuilder();
        for (int k = 0; k < 4; k++) code.append(Character.digit(hex.charAt(k), 16) % 10);
        return code.toString();
    }

    /** The username whose mobile login failed last in this browser, when it now needs the captcha. */
    private static String failedUser(Call c, Store s) {
        String name = URLDecoder.decode(c.cookies.getOrDefault(FAILED_USER_COOKIE, ""), StandardCharsets.UTF_8);
        return s.failedLogins.getOrDefault(name, 0) > 0 ? name : null;
    }

    private void loginPage(Call c, Store s) throws IOException {
        String loginhash = "L" + UUID.randomUUID().toString().replace("-", "").substring(0, 5);
        boolean mobile = c.param("mobile").equals("2");
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"loginbox\">\n<form id=\"loginform\" method=\"post\" action=\"member.php?mod=logging&amp;action=login&amp;loginsubmit=yes&amp;loginhash=")
                .append(loginhash).append(mobile ? "&amp;mobile=2" : "").append("\" autocomplete=\"off\">\n")
                .append("<input type=\"hidden\" name=\"formhash\" id=\"formhash\" value=\"").append(s.formhash(c)).append("\" />\n")
                .append(hidden("referer", ForumSite.BASE + "/./")).append('\n')
                .append(mobile ? hidden("fastloginfield", "username") : hidden("loginfield", "username")).append('\n')
                .append(hidden("cookietime", "31104000")).append('\n')
                .append("<ul>\n<li><input type=\"text\" value=\"\" name=\"username\" placeholder=\"用户名\" /></li>\n")
                .append("<li><input type=\"password\" value=\"\" name=\"password\" placeholder=\"密码\" /></li>\n</ul>\n");
        // Only the mobile form has the captcha; it shows once this browser's last login failed.
        if (mobile && failedUser(c, s) != null) {
            String idhash = "cS" + UUID.randomUUID().toString().replace("-", "").substring(0, 6);
            seccodes.add(idhash);
            b.append("<div class=\"sec_code vm\"><input name=\"seccodehash\" type=\"hidden\" value=\"").append(idhash).append("\" class=\"sechash\" />")
                    .append(hidden("seccodemodid", "member::logging"))
                    .append("<input type=\"text\" class=\"txt px vm\" autocomplete=\"off\" value=\"\" name=\"seccodeverify\" placeholder=\"验证码\" />")
                    .append("<img src=\"misc.php?mod=seccode&amp;update=").append(10000 + (int) (Math.random() * 90000))
                    .append("&amp;idhash=").append(idhash).append("\" class=\"seccodeimg\" /></div>\n");
        }
        b.append("<button type=\"submit\" name=\"loginsubmit\" value=\"true\" class=\"formdialog pn\">登录</button>\n</form>\n</div>");
        c.html(page("登录", b.toString()));
    }

    /**
     * Both login posts. The mobile one (inajax) answers errorhandle_login/succeedhandle_login; a
     * wrong password there counts against the username, which then needs the captcha (shown to
     * this browser by a cookie) until it logs in, and after five is locked for 15 minutes. The web
     * form has no captcha, so its failures are not counted.
     */
    private void loginPost(Call c, Store s) throws IOException {
        boolean ajax = c.param("inajax").equals("1");
        String name = c.param("username").trim();
        String key = c.param("handlekey").isEmpty() ? "login" : c.param("handlekey");
        if (!s.formhashOk(c)) { loginError(c, ajax, key, ForumSite.BAD_FORMHASH, ""); return; }
        if (ajax) {
            if (lockedUntil.getOrDefault(name, 0L) > Store.now()) { loginError(c, true, key, "密码错误次数过多，请 15 分钟后重新登录", ""); return; }
            if (s.failedLogins.getOrDefault(name, 0) > 0) {
                String hash = c.param("seccodehash"), code = c.param("seccodeverify").trim();
                if (code.isEmpty()) { failedLoginCookie(c, name); loginError(c, true, key, "请输入验证码", ""); return; }
                if (!seccodes.contains(hash) || !seccode(hash).equalsIgnoreCase(code)) { failedLoginCookie(c, name); loginError(c, true, key, "抱歉，验证码填写错误", ""); return; }
            }
        }
        Map<String, Object> user = s.userByName(name);
        // The stored password is compared with the typed one as plain strings. UCenter stores and
        // compares a salted MD5 hash of the password instead.
        if (user == null || !Store.str(user, "password").equals(c.param("password"))) {
            if (!ajax) { loginError(c, false, key, "登录失败，用户名或密码错误", ""); return; }
            int failed = s.failedLogins.merge(name, 1, Integer::sum);
            failedLoginCookie(c, name);
            int left = LOGIN_TRIES - failed;
            if (left <= 0) {
                lockedUntil.put(name, Store.now() + 15 * 60);
                s.failedLogins.put(name, 1);
                loginError(c, true, key, "密码错误次数过多，请 15 分钟后重新登录", "");
            } else {
                loginError(c, true, key, "登录失败，您还可以尝试 " + left + " 次", "'loginperm':'" + left + "'");
            }
            return;
        }
        seccodes.remove(c.param("seccodehash"));
        lockedUntil.remove(name);
        s.login(c, user);
        c.setCookie(FAILED_USER_COOKIE, "deleted", 0);
        String msg = "欢迎您回来，" + Store.str(user, "grouptitle") + " " + name + "，现在将转入登录前页面";
        String referer = c.param("referer").isEmpty() ? ForumSite.BASE + "/./" : c.param("referer");
        String values = "'username':'" + js(name) + "','usergroup':'" + js(Store.str(user, "grouptitle")) + "','uid':'" + Store.num(user, "uid")
                + "','groupid':'" + Store.num(user, "groupid") + "','syn':'0'";
        if (ajax) {
            c.html(ajax(key, true, msg, referer, values));
        } else {
            // The message page carries the same values in its succeedhandle_ call.
            c.html(page("提示信息", "<div id=\"messagetext\" class=\"alert_right\">\n<p>" + msg + "</p>\n" + handleScript(key, true, msg, referer, values) + "\n</div>"));
        }
    }

    private static void failedLoginCookie(Call c, String name) {
        c.setCookie(FAILED_USER_COOKIE, URLEncoder.encode(name, StandardCharsets.UTF_8), 3600);
    }

    private static void loginError(Call c, boolean ajax, String key, String msg, String extra) throws IOException {
        if (ajax) c.html(ajax(key, false, msg, "", extra));
        else c.html(page("提示信息", "<div id=\"messagetext\" class=\"alert_error\">\n<p>" + msg + "</p>\n</div>"));
    }

    // ---- posting ----

    private void newThreadPost(Call c, Store s, Map<String, Object> u) throws IOException {
        String error = ForumSite.checkNewThread(c, s, u);
        if (error != null) { fail(c, error); return; }
        Map<String, Object> f = Store.find(s.list("forum", "forums"), "fid", c.param("fid"));
        Map<String, Object> p = ForumSite.createThread(s, u, f, c.param("subject"), c.param("message"), c.intParam("typeid"));
        c.html(ajax(c.param("handlekey"), true, "非常感谢，您的帖子已经发布，现在将转入主题页",
                "forum.php?mod=viewthread&tid=" + Store.num(p, "tid") + "&extra=",
                "'fid':'" + Store.num(f, "fid") + "','tid':'" + Store.num(p, "tid") + "','pid':'" + Store.num(p, "pid") + "'"));
    }

    private void replyPost(Call c, Store s, Map<String, Object> u, Map<String, Object> t) throws IOException {
        if (u == null) { fail(c, "抱歉，您尚未登录，没有权限在该版块回复"); return; }
        if (!s.formhashOk(c)) { fail(c, ForumSite.BAD_FORMHASH); return; }
        if (t == null || Store.num(t, "displayorder") < 0) { fail(c, "抱歉，指定的主题不存在或已被删除或正在被审核"); return; }
        if (c.param("message").trim().isEmpty()) { fail(c, "抱歉，您尚未输入标题或内容"); return; }
        Map<String, Object> p = ForumSite.addPost(s, u, t, c.param("message"), false);
        ForumSite.award(u, "发表回复", "回复主题：" + Store.str(t, "subject"), 1);
        if (Store.num(t, "authorid") != Store.num(u, "uid")) {
            AppApi.addNotice(s, Store.num(t, "authorid"), "post", Store.str(u, "username") + " 回复了您的主题",
                    Store.str(u, "username") + " 回复了您的主题 " + Store.str(t, "subject"), AppApi.threadUrl(c, Store.num(t, "tid")));
        }
        int floors = ForumSite.postsOf(s, Store.num(t, "tid")).size(), ppp = ForumSite.setting(s, "ppp", 10);
        c.html(ajax(c.param("handlekey"), true, "非常感谢，回复发布成功，现在将转入主题页，请稍候……",
                "forum.php?mod=viewthread&tid=" + Store.num(t, "tid") + "&pid=" + Store.num(p, "pid") + "&page=" + ((floors + ppp - 1) / ppp) + "&extra=#pid" + Store.num(p, "pid"),
                "'fid':'" + Store.num(t, "fid") + "','tid':'" + Store.num(t, "tid") + "','pid':'" + Store.num(p, "pid") + "'"));
    }

    /** The upload signature of a uid (Discuz: md5(substr(md5(authkey), 8).uid)). */
    private static String uploadHash(int uid) { return Store.hash("upload:" + uid).substring(0, 32); }

    /** The mobile post form (new thread or reply) with the attachment form's uid and hash. */
    private void postPage(Call c, Store s, Map<String, Object> u, Map<String, Object> t) throws IOException {
        if (u == null) { toLogin(c); return; }
        Map<String, Object> f = Store.find(s.list("forum", "forums"), "fid", t != null ? Store.num(t, "fid") : c.param("fid"));
        if (f == null) { message(c, "抱歉，指定的版块不存在"); return; }
        int uid = Store.num(u, "uid");
        String action = t == null ? "newthread&amp;fid=" + Store.num(f, "fid") + "&amp;topicsubmit=yes"
                : "reply&amp;fid=" + Store.num(f, "fid") + "&amp;tid=" + Store.num(t, "tid") + "&amp;replysubmit=yes";
        String body = "<form method=\"post\" id=\"postform\" action=\"forum.php?mod=post&amp;action=" + action + "&amp;mobile=2\">\n"
                + hidden("formhash", s.formhash(c)) + "\n"
                + (t == null ? "<input type=\"text\" name=\"subject\" id=\"needsubject\" value=\"\" placeholder=\"标题\" />\n" : "")
                + "<textarea name=\"message\" id=\"needmessage\" placeholder=\"内容\"></textarea>\n"
                + "<button type=\"submit\" id=\"postsubmit\" class=\"pn\">" + (t == null ? "发表帖子" : "回复") + "</button>\n</form>\n"
                + "<form id=\"imgattachform\" method=\"post\" enctype=\"multipart/form-data\" action=\"misc.php?mod=swfupload&amp;operation=upload&amp;simple=1&amp;type=image\">"
                + hidden("uid", uid) + hidden("hash", uploadHash(uid)) + "<input type=\"file\" name=\"Filedata\" accept=\"image/*\" /></form>";
        c.html(page(t == null ? "发表帖子" : "参与/回复主题", body));
    }

    /** misc.php?mod=swfupload: DISCUZUPLOAD|status|aid|isimage (status 0 = stored). */
    private void upload(Call c, Store s) throws IOException {
        int uid = c.intParam("uid");
        Call.Part file = c.files.get("Filedata");
        if (s.userById(uid) == null || !uploadHash(uid).equals(c.param("hash"))) { c.text("DISCUZUPLOAD|10|0|0"); return; }
        if (file == null || file.data.length == 0) { c.text("DISCUZUPLOAD|9|0|0"); return; }
        String type = imageType(file.data);
        if (c.param("type").equals("image") && type == null) { c.text("DISCUZUPLOAD|7|0|0"); return; }
        long aid = s.nextId("forum", "attachments", "aid");
        String name = file.filename == null || file.filename.isEmpty() ? "upload" : file.filename;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase().replaceAll("[^a-z0-9]", "") : "";
        LocalDate day = LocalDate.now(ForumSite.ZONE);
        String path = String.format("%04d%02d/%02d/", day.getYear(), day.getMonthValue(), day.getDayOfMonth())
                + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + (ext.isEmpty() ? ".attach" : "." + ext);
        // The upload is kept only in this object's in-memory map under its dated path, and the
        // attachment files are served from there. Discuz writes uploads to disk under
        // data/attachment/forum/.
        files.put(path, file.data);
        s.list("forum", "attachments").add(Json.obj("aid", aid, "uid", (long) uid, "tid", 0L, "pid", 0L, "filename", ForumSite.escape(name),
                "filesize", (long) file.data.length, "filetype", type != null ? type : (file.contentType.isEmpty() ? "application/octet-stream" : file.contentType),
                "isimage", type != null ? 1L : 0L, "attachment", path, "dateline", Store.now()));
        c.text("DISCUZUPLOAD|0|" + aid + "|" + (type != null ? 1 : 0));
    }

    /** The picture type the bytes start with, or null when they are not a picture. */
    private static String imageType(byte[] d) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) return "image/jpeg";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        if (d.length > 2 && d[0] == 'B' && d[1] == 'M') return "image/bmp";
        return null;
    }

    // ---- credits ----

    @SuppressWarnings("unchecked")
    private void creditBase(Call c, Map<String, Object> u) throws IOException {
        StringBuilder b = new StringBuilder("<div class=\"cre_list\">\n<ul>\n<li class=\"bg_f b_b\">积分: <span>")
                .append(Store.num(u, "credits")).append("</span></li>\n");
        Map<String, Object> ext = (Map<String, Object>) u.getOrDefault("extcredits", Map.of());
        for (Map.Entry<String, Object> e : ext.entrySet())
            b.append("<li class=\"bg_f b_b\"><span>").append(e.getKey()).append(": </span>").append(Store.num(ext, e.getKey())).append(" </li>\n");
        b.append("</ul>\n</div>");
        c.html(page("我的积分", b.toString()));
    }

    @SuppressWarnings("unchecked")
    private void creditLog(Call c, Store s, Map<String, Object> u) throws IOException {
        List<Object> log = (List<Object>) u.getOrDefault("creditlog", new ArrayList<>());
        int perpage = 20, page = Math.max(1, c.intParam("page"));
        StringBuilder b = new StringBuilder("<div class=\"cre_log\">\n<ul>\n");
        for (int k = log.size() - 1 - (page - 1) * perpage; k >= 0 && k > log.size() - 1 - page * perpage; k--) {
            Map<String, Object> e = ForumSite.cast(log.get(k));
            Map<String, Object> changes = (Map<String, Object>) e.getOrDefault("changes", Map.of());
            List<String> parts = new ArrayList<>();
            boolean plus = true;
            for (String name : changes.keySet()) {
                int n = Store.num(changes, name);
                if (n < 0) plus = false;
                parts.add(name + " " + (n >= 0 ? "+" + n : String.valueOf(n)));
            }
            b.append("<li class=\"b_b\">\n<div class=\"cre_mun ").append(plus ? "xi1" : "xg1").append("\">").append(String.join("<br />", parts)).append("</div>\n")
                    .append("<h2><span class=\"f_d y\">").append(ForumSite.dateTime(Store.num(e, "dateline"))).append("</span><span class=\"f_d\">")
                    .append(Store.str(e, "op")).append("</span></h2>\n<p class=\"f_b\">").append(Store.str(e, "detail")).append("</p>\n</li>\n");
        }
        b.append("</ul>\n</div>");
        c.html(page("积分记录", b.toString()));
    }

    // ---- profile ----

    private static final String[] BLOOD = {"", "A", "B", "AB", "O", "其它"};

    private void profilePage(Call c, Store s, Map<String, Object> u) throws IOException {
        StringBuilder b = new StringBuilder("<form method=\"post\" action=\"home.php?mod=spacecp&amp;ac=profile&amp;op=base\" target=\"frame_profile\">\n")
                .append("<input type=\"hidden\" name=\"formhash\" value=\"").append(s.formhash(c)).append("\" />\n");
        // The chosen option comes first, as the page the app reads has it.
        b.append("<select name=\"gender\" id=\"gender\" class=\"ps\">");
        String[] genders = {"保密", "男", "女"};
        int g = Store.num(u, "gender");
        b.append("<option value=\"").append(g).append("\" selected=\"selected\">").append(genders[Math.max(0, Math.min(2, g))]).append("</option>");
        for (int k = 0; k < 3; k++) if (k != g) b.append("<option value=\"").append(k).append("\">").append(genders[k]).append("</option>");
        b.append("</select>\n");
        for (String field : new String[] {"birthyear", "birthmonth", "birthday"})
            b.append("<input type=\"text\" name=\"").append(field).append("\" id=\"").append(field).append("\" class=\"px\" value=\"").append(Store.num(u, field)).append("\" />\n");
        for (String field : new String[] {"realname", "lookingfor", "affectivestatus"})
            b.append("<input type=\"text\" name=\"").append(field).append("\" id=\"").append(field).append("\" class=\"px\" value=\"").append(ForumSite.escape(Store.str(u, field))).append("\" />\n");
        String blood = Store.str(u, "bloodtype");
        b.append("<select name=\"bloodtype\" id=\"bloodtype\" class=\"ps\"><option value=\"").append(blood).append("\" selected=\"selected\">").append(blood.isEmpty() ? "-" : blood).append("</option>");
        for (String k : BLOOD) if (!k.equals(blood)) b.append("<option value=\"").append(k).append("\">").append(k.isEmpty() ? "-" : k).append("</option>");
        b.append("</select>\n<button type=\"submit\" name=\"profilesubmitbtn\" id=\"profilesubmitbtn\" value=\"true\" class=\"pn\">保存</button>\n</form>");
        c.html(page("个人资料", b.toString()));
    }

    /** Field checks answer parent.show_error('field', 'text') as Discuz's profile frame does. */
    private void profilePost(Call c, Store s, Map<String, Object> u) throws IOException {
        if (u == null) { toLogin(c); return; }
        if (!s.formhashOk(c)) { fail(c, ForumSite.BAD_FORMHASH); return; }
        int year = c.intParam("birthyear"), month = c.intParam("birthmonth"), day = c.intParam("birthday"), gender = c.intParam("gender");
        String bad = null;
        if (gender < 0 || gender > 2) bad = "gender";
        else if (year != 0 && (year < 1900 || year > LocalDate.now(ForumSite.ZONE).getYear())) bad = "birthyear";
        else if (month < 0 || month > 12) bad = "birthmonth";
        else if (day < 0 || day > 31) bad = "birthday";
        else if (!List.of(BLOOD).contains(c.param("bloodtype"))) bad = "bloodtype";
        else if (c.param("realname").length() > 20) bad = "realname";
        if (bad != null) {
            c.html("<script type=\"text/javascript\">parent.show_error('" + bad + "', '资料项填写不正确');</script>");
            return;
        }
        u.put("gender", (long) gender);
        u.put("birthyear", (long) year);
        u.put("birthmonth", (long) month);
        u.put("birthday", (long) day);
        for (String field : new String[] {"realname", "bloodtype", "lookingfor", "affectivestatus"}) u.put(field, c.param(field).trim());
        Map<String, Object> privacy = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> e : c.form.entrySet())
            if (e.getKey().startsWith("privacy[")) privacy.put(e.getKey().substring(8, e.getKey().length() - 1), (long) Integer.parseInt(e.getValue().matches("\\d+") ? e.getValue() : "0"));
        u.put("privacy", privacy);
        c.html("<script type=\"text/javascript\">parent.show_success('资料更新成功');</script>");
    }

    // ---- avatar ----

    private static String avatarPath(int uid, String size) {
        String n = String.format("%09d", uid);
        return "/uc_server/data/avatar/" + n.substring(0, 3) + "/" + n.substring(3, 5) + "/" + n.substring(5, 7) + "/" + n.substring(7, 9) + "_avatar_" + size + ".jpg";
    }

    private void avatarPage(Call c, Store s, Map<String, Object> u) throws IOException {
        String input = UUID.randomUUID().toString().replace("-", "");
        avatarInputs.put(input, Store.num(u, "uid"));
        String upload = ForumSite.BASE + "/uc_server/index.php?m=user&amp;inajax=1&amp;a=rectavatar&amp;appid=1&amp;input=" + input + "&amp;avatartype=virtual";
        c.html(page("修改头像", "<div id=\"avatardesigner\"></div>\n<script type=\"text/javascript\">\nvar data = \"width,450,height,253,scale,exactfit,src,"
                + ForumSite.BASE + "/uc_server/images/camera.swf?inajax=1&amp;appid=1&amp;input=" + input + "&amp;avatartype=virtual,stl_src," + upload
                + ",id,mycamera,name,mycamera,quality,high\".split(',');\n</script>\n"
                + "<img src=\"" + ForumSite.BASE + "/uc_server/avatar.php?uid=" + Store.num(u, "uid") + "&amp;size=middle\" />"));
    }

    /** The avatar upload: avatar1/2/3 base64 JPEGs (big 200×250, middle 120, small 48). */
    private void avatarUpload(Call c, Store s) throws IOException {
        Integer uid = avatarInputs.get(c.param("input"));
        if (uid == null || s.userById(uid) == null) { c.html("<?xml version=\"1.0\" ?><root><message type=\"error\" value=\"-1\" /></root>"); return; }
        String[] sizes = {"big", "middle", "small"};
        byte[][] data = new byte[3][];
        for (int k = 0; k < 3; k++) {
            try { data[k] = Base64.getDecoder().decode(c.param("avatar" + (k + 1)).trim()); } catch (IllegalArgumentException e) { data[k] = new byte[0]; }
            if (!"image/jpeg".equals(imageType(data[k]))) { c.html("<?xml version=\"1.0\" ?><root><message type=\"error\" value=\"-2\" /></root>"); return; }
        }
        // All three avatar sizes are held in the in-memory map, keyed "uid/size", not written to
        // disk. Discuz's UCenter saves them as files under uc_server/data/avatar/.
        for (int k = 0; k < 3; k++) files.put(uid + "/" + sizes[k], data[k]);
        s.userById(uid).put("avatar", ForumSite.BASE + avatarPath(uid, "middle"));
        c.html("<?xml version=\"1.0\" ?><root><face success=\"1\"/></root>");
    }

    // ---- password ----

    private void passwordPage(Call c, Store s, Map<String, Object> u) throws IOException {
        if (u == null) { toLogin(c); return; }
        c.html(page("修改密码", "<form method=\"post\" action=\"member.php?mod=member&amp;mod=password&amp;passwordsubmit=yes\">\n"
                + "<input type=\"hidden\" name=\"formhash\" value=\"" + s.formhash(c) + "\" />\n"
                + "<input type=\"password\" name=\"oldpassword\" placeholder=\"原密码\" />\n<input type=\"password\" name=\"newpassword\" placeholder=\"新密码\" />\n"
                + "<input type=\"password\" name=\"password2\" placeholder=\"确认新密码\" />\n<button type=\"submit\" name=\"passwordsubmit\" value=\"true\">提交</button>\n</form>"));
    }

    /** The new password replaces the old and every session of the account ends. */
    private void passwordPost(Call c, Store s, Map<String, Object> u) throws IOException {
        if (u == null) { toLogin(c); return; }
        if (!s.formhashOk(c)) { fail(c, ForumSite.BAD_FORMHASH); return; }
        if (!Store.str(u, "password").equals(c.param("oldpassword"))) { fail(c, "原密码不正确，您不能修改密码或 Email 或安全提问"); return; }
        String pw = c.param("newpassword");
        if (pw.isEmpty() || pw.contains(" ")) { fail(c, "抱歉，密码空或包含非法字符"); return; }
        if (!pw.equals(c.param("password2"))) { fail(c, "两次输入的密码不一致，请检查后重试"); return; }
        if (pw.length() < 6) { fail(c, "密码太短了，至少要 6 个字符"); return; }
        // The new password is stored as typed. UCenter stores a salted MD5 hash of it instead.
        u.put("password", pw);
        s.endSessions(Store.num(u, "uid"));
        s.logout(c);
        c.html(ajax(c.param("handlekey"), true, "密码已修改，请使用新密码重新登录", "member.php?mod=logging&action=login", ""));
    }
}
