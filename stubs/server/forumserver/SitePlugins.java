// Part of the forum site replacement (see ForumServer): the site's plugins — the app plugin
// plugin.php?id=forum_app:api&action=… (feedback, identity verification, rank lists, reports and
// their uploaded images), the k_misign daily sign-in page, and the comiis phone-binding pages
// member.php?mod=member&mod=<binding|Unbundling> (the status JSON is in AppApi). The stand-in has
// no SMS gateway: the text a code message would carry lands in the user's notices instead.
package forumserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class SitePlugins implements ForumServer.Handler {
    static final String BIND = "binding";
    static final String UNBIND = "Unbundling";
    static final String UPLOADS = "/source/plugin/forum_app/upload/";
    private static final String[] FEEDBACK_STATUS = {"待处理", "已采纳", "已处理完毕", "暂不采纳"};
    private static final String[] AUTH_STATUS = {"审核中", "已认证", "未通过", "已过期", "已撤销"};

    @Override
    public boolean handle(Call c, Store store) throws Exception {
        if (c.path.startsWith(UPLOADS)) return upload(c, store);
        if (c.path.equals("/member.php") && (BIND.equals(c.param("mod")) || UNBIND.equals(c.param("mod")))) {
            mobileBinding(c, store);
            return true;
        }
        if (!c.path.equals("/plugin.php")) return false;
        if ("k_misign:sign".equals(c.param("id"))) {
            sign(c, store);
            return true;
        }
        if (!"forum_app:api".equals(c.param("id"))) return false;
        Map<String, Object> user = store.user(c);
        switch (c.param("action")) {
            case "categories": c.json(ok("", Json.obj("categories", categories(store)))); return true;
            case "ranklist": ranklist(c, store); return true;
            default: break;
        }
        if (user == null) { c.json(Json.obj("code", 1, "ok", false, "msg", "请先登录后再操作")); return true; }
        if (c.isPost() && !c.param("formhash").isEmpty() && !store.formhashOk(c)) {
            c.json(Json.obj("code", 2, "ok", false, "msg", "表单已过期，请刷新页面后重试"));
            return true;
        }
        switch (c.param("action")) {
            case "upload_image": saveUpload(c, store, user, "feedback"); return true;
            case "submit": submitFeedback(c, store, user); return true;
            case "mine": myFeedback(c, store, user); return true;
            case "auth_center": authCenter(c, store, user); return true;
            case "auth_upload": saveUpload(c, store, user, "auth"); return true;
            case "auth_submit": authSubmit(c, store, user); return true;
            case "report": report(c, store, user); return true;
            default: c.json(Json.obj("code", 404, "msg", "未知的操作")); return true;
        }
    }

    private static Map<String, Object> ok(String msg, Object data) { return Json.obj("code", 0, "msg", msg, "data", data); }

    private static Map<String, Object> fail(String msg) { return Json.obj("code", 1, "msg", msg); }

    @SuppressWarnings("unchecked")
    private static List<Object> categories(Store store) {
        return (List<Object>) store.area("site").computeIfAbsent("feedback_categories", k -> new ArrayList<>());
    }

    // ---- uploaded images ----

    private boolean upload(Call c, Store store) throws Exception {
        Map<String, Object> u = Store.find(store.list("site", "uploads"), "name", c.path.substring(UPLOADS.length()));
        if (u == null) return false;
        c.send(200, Store.str(u, "type"), Base64.getDecoder().decode(Store.str(u, "data")));
        return true;
    }

    private void saveUpload(Call c, Store store, Map<String, Object> user, String kind) throws Exception {
        Call.Part file = c.files.get("file");
        if (file == null || file.data.length == 0) { c.json(fail("请选择要上传的图片")); return; }
        String type = file.contentType.isEmpty() ? "application/octet-stream" : file.contentType;
        String ext = type.contains("png") ? "png" : type.contains("gif") ? "gif" : type.contains("webp") ? "webp" : "jpg";
        if (!type.startsWith("image/")) { c.json(fail("只能上传图片文件")); return; }
        if (file.data.length > 5 * 1024 * 1024) { c.json(fail("图片不能超过 5MB")); return; }
        int id = store.nextId("site", "uploads", "id");
        String name = kind + "/" + Store.num(user, "uid") + "_" + id + "." + ext;
        store.list("site", "uploads").add(Json.obj("id", id, "uid", Store.num(user, "uid"), "name", name, "type", type,
                "original", file.filename == null ? "" : file.filename, "data", Base64.getEncoder().encodeToString(file.data)));
        String url = "https://" + c.host + UPLOADS + name;
        c.json(ok("上传成功", Json.obj("url", url, "filename", name, "size", file.data.length)));
    }

    /** An uploaded file's address from its name or address; other addresses are kept as given. */
    private static String uploadUrl(Call c, String image) {
        return image.startsWith("http://") || image.startsWith("https://") ? image : "https://" + c.host + UPLOADS + image;
    }

    private static List<Object> imageList(Call c, String json) {
        List<Object> out = new ArrayList<>();
        try {
            Object v = Json.parse(json.isEmpty() ? "[]" : json);
            if (v instanceof List) for (Object o : (List<?>) v) if (o != null && !String.valueOf(o).trim().isEmpty()) out.add(uploadUrl(c, String.valueOf(o).trim()));
        } catch (RuntimeException e) {
            return null;
        }
        return out;
    }

    // ---- feedback ----

    private void submitFeedback(Call c, Store store, Map<String, Object> user) throws Exception {
        String content = c.param("content").trim();
        if (content.length() < 5) { c.json(fail("反馈内容至少 5 个字")); return; }
        if (content.length() > 500) { c.json(fail("反馈内容不能超过 500 字")); return; }
        List<Object> images = imageList(c, c.param("images"));
        if (images == null) { c.json(fail("图片参数有误")); return; }
        if (images.size() > 3) { c.json(fail("最多上传 3 张图片")); return; }
        String category = c.param("category").trim();
        if (!categories(store).contains(category)) category = "其他";
        int id = store.nextId("site", "feedback", "id");
        store.list("site", "feedback").add(Json.obj("id", id, "uid", Store.num(user, "uid"), "category", category, "content", content,
                "contact", c.param("contact").trim(), "images", images, "status", 0, "reply", "", "dateline", Store.now()));
        c.json(ok("反馈已提交，感谢您的建议！", Json.obj("id", id)));
    }

    private void myFeedback(Call c, Store store, Map<String, Object> user) throws Exception {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> f : store.list("site", "feedback")) if (Store.num(f, "uid") == Store.num(user, "uid")) mine.add(f);
        mine.sort(Comparator.comparingInt((Map<String, Object> f) -> Store.num(f, "id")).reversed());
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> f : AppApi.page(mine, c.intParam("page"), 20)) {
            int status = Store.num(f, "status");
            items.add(Json.obj("id", Store.num(f, "id"), "category", Store.str(f, "category"), "content", Store.str(f, "content"),
                    "contact", Store.str(f, "contact"), "images", f.getOrDefault("images", new ArrayList<>()), "status", status,
                    "status_text", status >= 0 && status < FEEDBACK_STATUS.length ? FEEDBACK_STATUS[status] : "",
                    "reply", Store.str(f, "reply"), "dateline_text", AppApi.timeText(Store.num(f, "dateline"))));
        }
        c.json(ok("", Json.obj("total", mine.size(), "items", items)));
    }

    // ---- identity verification ----

    private static Map<String, Object> authType(Store store, Object typeid) { return Store.find(store.list("site", "auth_types"), "typeid", typeid); }

    private void authCenter(Call c, Store store, Map<String, Object> user) throws Exception {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> r : store.list("site", "auth_records")) if (Store.num(r, "uid") == Store.num(user, "uid")) mine.add(r);
        mine.sort(Comparator.comparingInt((Map<String, Object> r) -> Store.num(r, "recordid")).reversed());
        List<Object> records = new ArrayList<>(), approved = new ArrayList<>();
        for (Map<String, Object> r : mine) {
            Map<String, Object> type = authType(store, Store.num(r, "typeid"));
            int status = Store.num(r, "status");
            long expire = Store.num(r, "expire");
            if (status == 1 && expire > 0 && expire < Store.now()) r.put("status", status = 3);
            String expireText = status != 1 && status != 3 ? "" : expire > 0 ? AppApi.timeText(expire).substring(0, 10) : "长期有效";
            List<Object> proofs = new ArrayList<>();
            for (Object p : (List<?>) r.getOrDefault("proofs", new ArrayList<>())) proofs.add(uploadUrl(c, String.valueOf(p)));
            records.add(Json.obj("recordid", Store.num(r, "recordid"), "typeid", Store.num(r, "typeid"), "status", status,
                    "typename", Store.str(type, "typename"), "typecode", Store.str(type, "typecode"), "color", Store.str(type, "color"),
                    "status_text", status >= 0 && status < AUTH_STATUS.length ? AUTH_STATUS[status] : "未认证",
                    "can_reapply", status >= 2 ? 1 : 0, "apply_time", AppApi.timeText(Store.num(r, "apply_time")),
                    "audit_time", AppApi.timeText(Store.num(r, "audit_time")), "expire_text", expireText,
                    "remark", Store.str(r, "remark"), "proofs", proofs));
            if (status == 1) {
                approved.add(Json.obj("typename", Store.str(type, "typename"), "typecode", Store.str(type, "typecode"),
                        "color", Store.str(type, "color"), "icon", Store.str(type, "icon"), "expire_text", expireText));
            }
        }
        c.json(ok("", Json.obj("enabled", true, "types", store.list("site", "auth_types"), "records", records, "approved", approved)));
    }

    @SuppressWarnings("unchecked")
    private void authSubmit(Call c, Store store, Map<String, Object> user) throws Exception {
        Map<String, Object> type = authType(store, c.intParam("typeid"));
        if (type == null) { c.json(fail("认证类型不存在")); return; }
        int uid = Store.num(user, "uid");
        for (Map<String, Object> r : store.list("site", "auth_records")) {
            if (Store.num(r, "uid") != uid || Store.num(r, "typeid") != Store.num(type, "typeid")) continue;
            if (Store.num(r, "status") == 0) { c.json(fail("您的" + Store.str(type, "typename") + "申请正在审核中，请耐心等待")); return; }
            if (Store.num(r, "status") == 1 && (Store.num(r, "expire") == 0 || Store.num(r, "expire") > Store.now())) {
                c.json(fail("您已通过" + Store.str(type, "typename"))); return;
            }
        }
        Map<String, Object> fields;
        try {
            Object v = Json.parse(c.param("fields").isEmpty() ? "{}" : c.param("fields"));
            fields = v instanceof Map ? (Map<String, Object>) v : null;
        } catch (RuntimeException e) {
            fields = null;
        }
        if (fields == null) { c.json(fail("资料格式有误")); return; }
        for (Map<String, Object> f : (List<Map<String, Object>>) type.getOrDefault("fields", new ArrayList<>())) {
            if (Store.num(f, "required") == 1 && Store.str(fields, Store.str(f, "id")).trim().isEmpty()) {
                c.json(fail("请填写" + Store.str(f, "title"))); return;
            }
        }
        List<Object> images = imageList(c, c.param("images"));
        if (images == null) { c.json(fail("图片参数有误")); return; }
        if (Store.num(type, "need_proof") == 1 && images.isEmpty()) { c.json(fail("请上传证明材料")); return; }
        int id = store.nextId("site", "auth_records", "recordid");
        store.list("site", "auth_records").add(Json.obj("recordid", id, "uid", uid, "typeid", Store.num(type, "typeid"), "status", 0,
                "fields", fields, "proofs", images, "apply_time", Store.now(), "audit_time", 0, "expire", 0, "remark", ""));
        c.json(ok("申请已提交，请等待管理员审核", Json.obj("recordid", id)));
    }

    // ---- rank lists and reports ----

    private void ranklist(Call c, Store store) throws Exception {
        boolean credit = "credit".equals(c.param("type"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : store.list("forum", "users")) {
            int value = 0;
            if (credit) {
                value = Store.num(u, "credits");
            } else {
                for (Map<String, Object> p : store.list("forum", "posts")) {
                    if (Store.num(p, "authorid") == Store.num(u, "uid") && AppApi.thread(store, Store.num(p, "tid")) != null) value++;
                }
            }
            rows.add(Json.obj("username", Store.str(u, "username"), "uid", Store.num(u, "uid"), "value", value));
        }
        rows.sort(Comparator.comparingInt((Map<String, Object> r) -> Store.num(r, "value")).reversed());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : AppApi.page(rows, 1, 20)) {
            list.add(Json.obj("rank", list.size() + 1, "uid", r.get("uid"), "username", r.get("username"), "value", String.valueOf(r.get("value"))));
        }
        c.json(ok("", Json.obj("type", credit ? "credit" : "post", "list", list)));
    }

    private void report(Call c, Store store, Map<String, Object> user) throws Exception {
        Map<String, Object> t = AppApi.thread(store, c.param("thread_id"));
        if (t == null) { c.json(Json.obj("ok", false, "msg", "主题不存在或已被删除")); return; }
        if (c.param("reason").trim().isEmpty()) { c.json(Json.obj("ok", false, "msg", "请选择举报理由")); return; }
        int uid = Store.num(user, "uid");
        for (Map<String, Object> r : store.list("site", "reports")) {
            if (Store.num(r, "uid") == uid && Store.num(r, "tid") == Store.num(t, "tid") && Store.num(r, "status") == 0) {
                c.json(Json.obj("ok", false, "msg", "您已举报过该主题，请等待处理")); return;
            }
        }
        store.list("site", "reports").add(Json.obj("id", store.nextId("site", "reports", "id"), "uid", uid, "tid", Store.num(t, "tid"),
                "reason", c.param("reason").trim(), "content", c.param("content").trim(), "status", 0, "dateline", Store.now()));
        c.json(Json.obj("ok", true, "msg", "举报已提交，感谢您的反馈"));
    }

    // ---- k_misign daily sign-in ----

    private static Map<String, Object> signOf(Store store, int uid) {
        Map<String, Object> s = Store.find(store.list("site", "signs"), "uid", uid);
        if (s == null) store.list("site", "signs").add(s = Json.obj("uid", uid, "lastday", "", "days", 0, "tdays", 0, "reward", 0));
        return s;
    }

    /** Level by total days signed: 1 below 7 days, then one more at 7, 30, 90, 180 and 365 days. */
    private static int level(int tdays) {
        int level = 1;
        for (int step : new int[] {7, 30, 90, 180, 365}) if (tdays >= step) level++;
        return level;
    }

    private void sign(Call c, Store store) throws Exception {
        Map<String, Object> user = store.user(c);
        String title = AppApi.siteName(store);
        if ("qiandao".equals(c.param("operation"))) {
            String answer;
            if (user == null) answer = "您需要先登录才能继续本操作";
            else if (!store.formhashOk(c)) answer = "非法操作，请刷新页面后重试";
            else answer = signIn(store, user);
            c.send(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><![CDATA[" + answer + "]]></root>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>每日签到 - ")
                .append(title).append("</title></head><body>\n<div id=\"qiandao\">\n");
        if (user == null) {
            b.append("<div class=\"alert_info\">您需要先登录才能继续本操作</div>\n<a href=\"member.php?mod=logging&amp;action=login\">登录</a>\n");
        } else {
            Map<String, Object> s = signOf(store, Store.num(user, "uid"));
            String fh = store.formhash(c);
            if (AppApi.today().equals(Store.str(s, "lastday"))) {
                b.append("<div class=\"qdleft\"><span class=\"btnvisted\">今日已签到</span></div>\n");
            } else {
                b.append("<a id=\"JD_sign\" href=\"plugin.php?id=k_misign:sign&amp;operation=qiandao&amp;formhash=").append(fh)
                        .append("&amp;format=empty\" class=\"btna\">点击签到</a>\n");
            }
            b.append("<input type=\"hidden\" id=\"lxdays\" value=\"").append(Store.num(s, "days")).append("\">\n")
                    .append("<input type=\"hidden\" id=\"lxtdays\" value=\"").append(Store.num(s, "tdays")).append("\">\n")
                    .append("<input type=\"hidden\" id=\"lxlevel\" value=\"").append(level(Store.num(s, "tdays"))).append("\">\n")
                    .append("<input type=\"hidden\" id=\"lxreward\" value=\"").append(Store.num(s, "reward")).append("\">\n")
                    .append("<a href=\"member.php?mod=logging&amp;action=logout&amp;formhash=").append(fh).append("\">退出</a>\n");
        }
        c.html(b.append("</div>\n</body></html>\n").toString());
    }

    /** Signs user in for today: days in a row, total days, the reward in credits. "" = signed. */
    private static String signIn(Store store, Map<String, Object> user) {
        Map<String, Object> s = signOf(store, Store.num(user, "uid"));
        String today = AppApi.today();
        if (today.equals(Store.str(s, "lastday"))) return "今日已签到，请明天再来";
        String yesterday = java.time.LocalDate.parse(today).minusDays(1).toString();
        s.put("days", yesterday.equals(Store.str(s, "lastday")) ? Store.num(s, "days") + 1 : 1);
        s.put("tdays", Store.num(s, "tdays") + 1);
        s.put("lastday", today);
        Map<String, Object> cfg = store.map("site", "sign_reward");
        int reward = Store.num(cfg, "base") + Math.min(Store.num(s, "days") - 1, Store.num(cfg, "max_bonus"));
        s.put("reward", reward);
        ForumSite.award(user, "每日签到", "每日签到：连续签到 " + Store.num(s, "days") + " 天", reward);
        return "";
    }

    // ---- comiis phone binding pages ----

    private static String ajax(String handler, String message, boolean error) {
        String fn = (error ? "errorhandle_" : "succeedhandle_") + handler;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root><![CDATA[<script type=\"text/javascript\" reload=\"1\">if(typeof " + fn
                + "=='function') {" + fn + "('" + message + "', {});}</script>]]></root>";
    }

    private void mobileBinding(Call c, Store store) throws Exception {
        Map<String, Object> user = store.user(c);
        String mod = c.param("mod");
        boolean unbind = UNBIND.equals(mod);
        if (!c.isPost() || !"qiandao_jms".equals(c.param("operation"))) {
            String title = unbind ? "解除手机绑定" : "绑定手机";
            StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body>\n");
            if (user == null) {
                // Discuz answers a guest with its login prompt, which carries a form token too.
                b.append("<div class=\"alert_error\">您需要先登录才能继续本操作</div>\n<form method=\"post\" action=\"member.php?mod=logging&amp;action=login&amp;loginsubmit=yes\">\n");
            } else {
                b.append("<form method=\"post\" action=\"member.php?mod=member&amp;mod=").append(mod).append("&amp;operation=qiandao_jms\">\n");
            }
            b.append("<input type=\"hidden\" name=\"formhash\" value=\"").append(store.formhash(c)).append("\" />\n");
            if (user != null) {
                b.append("<input type=\"tel\" name=\"mobile\" value=\"").append(unbind ? Store.str(user, "mobile") : "").append("\" />\n")
                        .append("<input type=\"text\" name=\"mobile_code\" value=\"\" />\n<button type=\"submit\" name=\"comiis_bindingsubmit\" value=\"1\">")
                        .append(title).append("</button>\n");
            }
            c.html(b.append("</form>\n</body></html>\n").toString());
            return;
        }
        String handler = "qiandao_jms";
        if (user == null) { c.send(200, "text/xml; charset=utf-8", ajax(handler, "您需要先登录才能继续本操作", true).getBytes(StandardCharsets.UTF_8)); return; }
        String error = null, done = null;
        String mobile = c.param("mobile").trim();
        String bound = Store.str(user, "mobile");
        Map<String, Object> code = Store.find(store.list("site", "mobilecodes"), "uid", Store.num(user, "uid"));
        if (!store.formhashOk(c)) error = "非法操作，请刷新页面后重试";
        else if (!mobile.matches("1\\d{10}")) error = "请输入正确的手机号码";
        else if (!unbind && !bound.isEmpty()) error = "您已绑定手机号码，请先解除绑定";
        else if (unbind && bound.isEmpty()) error = "您还没有绑定手机号码";
        else if (unbind && !bound.equals(mobile)) error = "手机号码与已绑定的号码不一致";
        else if (!unbind && Store.find(store.list("forum", "users"), "mobile", mobile) != null) error = "该手机号码已被其他账号绑定";
        else if ("1".equals(c.param("comiis_mobile_jms_sms"))) {
            long wait = code == null ? 0 : Store.num(code, "time") + 60 - Store.now();
            if (wait > 0) {
                error = "发送过于频繁，请 " + wait + " 秒后再试";
            } else {
                String digits = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
                store.list("site", "mobilecodes").remove(code);
                store.list("site", "mobilecodes").add(Json.obj("uid", Store.num(user, "uid"), "mobile", mobile, "mod", mod, "code", digits, "time", Store.now()));
                AppApi.addNotice(store, Store.num(user, "uid"), "system", "短信验证码",
                        "【" + AppApi.siteName(store) + "】您的验证码是 " + digits + "，10 分钟内有效，请勿泄露给他人。发送至 " + mobile, "");
                done = "验证码已发送，请注意查收";
            }
        } else if ("1".equals(c.param("comiis_bindingsubmit"))) {
            if (c.param("mobile_code").trim().isEmpty()) error = "请输入短信验证码";
            else if (code == null || !mobile.equals(Store.str(code, "mobile")) || !mod.equals(Store.str(code, "mod"))) error = "请先获取短信验证码";
            else if (Store.num(code, "time") + 600 < Store.now()) error = "验证码已过期，请重新获取";
            else if (!Store.str(code, "code").equals(c.param("mobile_code").trim())) error = "验证码错误，请重新输入";
            else {
                store.list("site", "mobilecodes").remove(code);
                user.put("mobile", unbind ? "" : mobile);
                done = unbind ? "手机号码已解除绑定" : "手机号码绑定成功";
            }
        } else {
            error = "请求参数有误";
        }
        c.send(200, "text/xml; charset=utf-8", (error != null ? ajax(handler, error, true) : ajax(handler, done, false)).getBytes(StandardCharsets.UTF_8));
    }
}
