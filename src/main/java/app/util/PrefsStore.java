/*
 * Stores app state in one private SharedPreferences file: consent, push settings and tokens, the
 * login session, user stats, drafts, theme, favourites, a notice archive and a stack of earlier
 * accounts. The archive and the account stack are JSON arrays kept as single string values, so
 * each update reads the whole array, rebuilds it and writes it back. The auth token and saved
 * passwords go through SecretCipher; readers still accept unprefixed values, and
 * getAccountPassword rewrites such a password in encrypted form on first read. Account and login
 * writes use commit, most other setters apply.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PrefsStore {
    /**
     * Uses the application context so any Activity or Service context reaches the same file.
     */
    public static SharedPreferences getPrefs(Context c) { return c.getApplicationContext().getSharedPreferences("pelnevo_prefs", Context.MODE_PRIVATE); }
    public static boolean isPrivacyAgreed(Context c) {
        try {
            // Same file as getPrefs, but opened through the given context; any exception reads as
            // not agreed.
            SharedPreferences prefs = c.getSharedPreferences("pelnevo_prefs", Context.MODE_PRIVATE);
            // Consent counts only with version 2 or higher stored, so a true flag saved with
            // version 0 or 1 reads as not agreed.
            return prefs.getBoolean("privacy_agreed", false) && prefs.getInt("privacy_version", 0) >= 2;
        } catch (Exception e) { return false; }
    }
    public static void setPrivacyAgreed(Context c, boolean agreed) {
        // Agreeing stores version 2 with the flag, revoking resets it to 0; failures are silently
        // ignored.
        try { c.getSharedPreferences("pelnevo_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", agreed).putInt("privacy_version", agreed ? 2 : 0).apply(); } catch (Exception e) {}
    }
    public static boolean isPushQuietEnabled(Context c) { return getPrefs(c).getBoolean("push_quiet_enabled", false); }
    public static void setPushQuietEnabled(Context c, boolean e) { getPrefs(c).edit().putBoolean("push_quiet_enabled", e).apply(); }
    /**
     * The default window 23 to 7 crosses midnight; stored hours are not range-checked.
     */
    public static int getPushQuietStart(Context c) { return getPrefs(c).getInt("push_quiet_start", 23); }
    public static int getPushQuietEnd(Context c) { return getPrefs(c).getInt("push_quiet_end", 7); }
    public static void setPushQuietHours(Context c, int s, int e) { getPrefs(c).edit().putInt("push_quiet_start", s).putInt("push_quiet_end", e).apply(); }
    public static String getPushUploadSig(Context c) { return getPrefs(c).getString("push_upload_sig", ""); }
    public static void setPushUploadSig(Context c, String s) { getPrefs(c).edit().putString("push_upload_sig", s == null ? "" : s).apply(); }
    /**
     * An empty channel returns "" without reading; one channel string has its own key and every
     * other non-empty channel shares the second key.
     */
    public static String getPushToken(Context c, String ch) { if (TextUtils.isEmpty(ch)) return ""; String k = "jpush".equals(ch) ? "push_token_jpush" : "push_token_getui"; return getPrefs(c).getString(k, ""); }
    public static void setPushToken(Context c, String ch, String t) {
        if (TextUtils.isEmpty(ch)) return;
        String k = "jpush".equals(ch) ? "push_token_jpush" : "push_token_getui";
        // Same key choice as getPushToken; null is stored as "" so readers never get null.
        getPrefs(c).edit().putString(k, t == null ? "" : t).apply();
    }
    public static boolean isPushPermissionAsked(Context c) { return getPrefs(c).getBoolean("push_permission_asked", false); }
    public static void markPushPermissionAsked(Context c) { getPrefs(c).edit().putBoolean("push_permission_asked", true).apply(); }
    public static int getPushLastNoticeCount(Context c) { return getPrefs(c).getInt("push_last_notice_count", 0); }
    
    public static void setPushLastNoticeCount(Context c, int count) { getPrefs(c).edit().putInt("push_last_notice_count", count).apply(); }
    public static long getPushLastNoticeTime(Context c) { return getPrefs(c).getLong("push_last_notice_time", 0L); }
    public static void setPushLastNoticeTime(Context c, long timeSec) { getPrefs(c).edit().putLong("push_last_notice_time", timeSec).apply(); }
    public static String getAppConfig(Context c) { return getPrefs(c).getString("app_config", ""); }
    public static void setAppConfig(Context c, String json) { getPrefs(c).edit().putString("app_config", json).apply(); }
    public static boolean isDarkMode(Context c) { return getPrefs(c).getBoolean("dark_mode", false); }
    public static void setDarkMode(Context c, boolean dark) { getPrefs(c).edit().putBoolean("dark_mode", dark).apply(); }
    public static String getLastSignDate(Context c) { return getPrefs(c).getString("last_sign_date", ""); }
    public static void setLastSignDate(Context c, String date) { getPrefs(c).edit().putString("last_sign_date", date == null ? "" : date).apply(); }
    public static int getIgnoredVersion(Context c) { return getPrefs(c).getInt("ignored_version", 0); }
    public static void setIgnoredVersion(Context c, int version) { getPrefs(c).edit().putInt("ignored_version", version).apply(); }
    public static void setLastUpdateCheck(Context c, long time) { getPrefs(c).edit().putLong("last_update_check", time).apply(); }
    
    // 将单个通知归档到本地列表
    public static void archiveNotice(Context c, JSONObject noticeObj) {
        if (noticeObj == null) return;
        JSONArray arr = getNoticeArchive(c);
        String url = noticeObj.optString("url", "");
        // Timestamp comes from "dateline", else "time", else 0; the sort below reads only
        // "dateline", so a notice carrying only "time" sorts as 0.
        long dateline = noticeObj.optLong("dateline", noticeObj.optLong("time", 0));
        // 去重复
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject old = arr.getJSONObject(i);
                if (old.optString("url", "").equals(url) && old.optLong("dateline", 0) == dateline) return;
            } catch (Exception e) {}
        }
        try {
            // These flags are set on the caller's own object before it is stored.
            noticeObj.put("isRead", true);
            noticeObj.put("archived", true);
            arr.put(noticeObj);
            // 按时间降序重新排序，最多保留最新200条
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
            // Newest first, the same order as compareByDateline; entries without dateline sort
            // last.
            list.sort((o1, o2) -> Long.compare(o2.optLong("dateline", 0), o1.optLong("dateline", 0)));

            JSONArray newArr = new JSONArray();
            // Example: 200 stored plus 1 new makes 201 sorted entries; only the first 200 are
            // kept, so the oldest drops, which can be the new notice itself.
            int keep = Math.min(list.size(), 200);
            for (int i = 0; i < keep; i++) newArr.put(list.get(i));

            // A JSON error anywhere above skips this write, leaving the stored archive as it was.
            getPrefs(c).edit().putString("notice_archive_json", newArr.toString()).apply();
        } catch (Exception e) {}
    }

    // 获取离线存储的消息列表
    public static JSONArray getNoticeArchive(Context c) {
        String raw = getPrefs(c).getString("notice_archive_json", "");
        // Missing or corrupt data gives an empty array, never null.
        if (TextUtils.isEmpty(raw)) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Exception e) { return new JSONArray(); }
    }
    
    // 获取所有已登录过的账号档案堆栈
    public static JSONArray getAccountStack(Context c) {
        try {
            // A missing key reads as "[]"; corrupt JSON also yields an empty array.
            String raw = getPrefs(c).getString("account_stack", "[]");
            return new JSONArray(raw);
        } catch (Exception e) { return new JSONArray(); }
    }
    
    /**
     * XORs each character with the fixed key literal, cycling it: a 12-character input uses key
     * indexes 0 to 9, then 0 and 1. Applying it twice returns the input, so one call both encodes
     * and decodes; empty input gives "".
     */
    public static String xorWithAndroidId(String input) {
        if (TextUtils.isEmpty(input)) return "";
        try {
            String key = "android_id";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                sb.append((char) (input.charAt(i) ^ key.charAt(i % key.length())));
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    public static String getAccountPassword(Context c, int uid) {
        try {
            JSONArray stack = getAccountStack(c);
            for (int i = 0; i < stack.length(); i++) {
                JSONObject o = stack.getJSONObject(i);
                if (o.optInt("uid", -1) == uid) {
                    String stored = o.optString("pwd", "");
                    // Prefixed values are decrypted and returned without rewriting; a decryption
                    // failure gives "".
                    if (SecretCipher.isEncrypted(stored)) {
                        String pwd = SecretCipher.decrypt(stored);
                        return pwd == null ? "" : pwd;
                    }
                    // Unprefixed values are decoded as the XOR form, then replaced by the
                    // encrypted form, or the pwd key is dropped when decoding gives "" or
                    // encryption fails.
                    String pwd = xorWithAndroidId(stored);
                    String reencrypted = TextUtils.isEmpty(pwd) ? null : SecretCipher.encrypt(pwd);
                    if (reencrypted != null) {
                        o.put("pwd", reencrypted);
                    } else {
                        o.remove("pwd");
                    }
                    try {
                        // Synchronous write of the whole stack; a failure is ignored and the
                        // decoded password is still returned.
                        getPrefs(c).edit().putString("account_stack", stack.toString()).commit();
                    } catch (Exception ignored) {}
                    return pwd == null ? "" : pwd;
                }
            }
        } catch (Exception e) {}
        return "";
    }
    
    // 注册并更新当前登录用户到堆栈池
    public static void saveCurrentAccount(Context c) {
        try {
            // Reads the session saveLogin wrote, so it must run after it; uid 0 or less means no
            // account is recorded.
            int uid = getUid(c);
            if (uid <= 0) return;
            String uname = getUsername(c);
            String avatar = getAvatar(c);
            
            JSONArray arr = getAccountStack(c);
            JSONArray newArr = new JSONArray();
            JSONObject target = null;
            
            // 查找当前 UID
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.optInt("uid", -1) == uid) {
                    target = o;
                    break;
                }
            }
            // Reusing the existing object keeps other fields such as an encrypted pwd; only uid,
            // username and avatar are refreshed.
            if (target == null) target = new JSONObject();
            target.put("uid", uid).put("username", uname != null ? uname : "").put("avatar", avatar != null ? avatar : "");
            newArr.put(target);
            
            // 将其他账号放到末项，总共最多留 3 个账号
            int maxKeepOthers = 2;
            // Current account first, then up to 2 others in their old order. Example: stack
            // [A,B,C] with C current becomes [C,A,B]; a new D gives [D,A,B] and C is dropped.
            int cnt=0;
            for (int i = 0; i < arr.length() && cnt < maxKeepOthers; i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.optInt("uid", -1) != uid) {
                    newArr.put(o);
                    cnt++;
                }
            }
            getPrefs(c).edit().putString("account_stack", newArr.toString()).commit();
        } catch (Exception e) {}
    }
    
    // 保存当前登录信息，auth 加密后存储
    public static void saveLogin(Context c, int uid, String username, String avatar, String formhash, String auth) {
        // If encryption fails, "" is stored instead of the plain token. Null username, avatar or
        // formhash remove their keys.
        String encryptedAuth = TextUtils.isEmpty(auth) ? "" : SecretCipher.encrypt(auth);
        encryptedAuth = encryptedAuth == null ? "" : encryptedAuth;
        // Synchronous write; isLoggedIn tests uid > 0, so saving uid 0 leaves the user logged out.
        getPrefs(c).edit()
                .putInt("uid", uid)
                .putString("username", username)
                .putString("avatar", avatar)
                .putString("formhash", formhash)
                .putString("auth", encryptedAuth)
                .commit();
    }
    
    public static void removeAccount(Context c, int uid) {
        try {
            JSONArray arr = getAccountStack(c);
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Drops every entry with that uid and keeps the others in order; session keys are
                // not touched.
                if (o.optInt("uid", -1) != uid) newArr.put(o);
            }
            getPrefs(c).edit().putString("account_stack", newArr.toString()).commit();
        } catch (Exception e) {}
    }

    public static void saveAccountPassword(Context c, String pwd) {
        try {
            int uid = getUid(c);
            // Needs a logged-in uid and a non-empty password; if encryption fails nothing is
            // written.
            if (uid <= 0 || TextUtils.isEmpty(pwd)) return;
            String encrypted = SecretCipher.encrypt(pwd);
            if (encrypted == null) return;
            JSONArray arr = getAccountStack(c);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Only the first entry with this uid is updated; with no entry the stack is
                // rewritten unchanged, so saveCurrentAccount must have recorded the account first.
                if (o.optInt("uid", -1) == uid) {
                    o.put("pwd", encrypted);
                    break;
                }
            }
            getPrefs(c).edit().putString("account_stack", arr.toString()).commit();
        } catch (Exception e) {}
    }
    
    // 按照时间特征降序排序（最新的放在最上面）
    public static int compareByDateline(JSONObject o1, JSONObject o2) {
        long t1 = o1.optLong("dateline", 0);
        long t2 = o2.optLong("dateline", 0);
        // Arguments are swapped so larger datelines come first; a missing dateline counts as 0 and
        // sorts last.
        return Long.compare(t2, t1);
    }

    public static boolean isLoggedIn(Context c) { return getUid(c) > 0; }
    public static int getUid(Context c) { return getPrefs(c).getInt("uid", 0); }
    public static String getUsername(Context c) { return getPrefs(c).getString("username", ""); }
    public static String getFormhash(Context c) { return getPrefs(c).getString("formhash", ""); }
    public static void setFormhash(Context c, String fh) { getPrefs(c).edit().putString("formhash", fh).apply(); }
    public static String getAuthToken(Context c) {
        String stored = getPrefs(c).getString("auth", "");
        // Prefixed values are decrypted, giving "" on failure; unprefixed values are returned as
        // stored.
        if (SecretCipher.isEncrypted(stored)) {
            String decrypted = SecretCipher.decrypt(stored);
            return decrypted == null ? "" : decrypted;
        }
        return stored;
    }
    public static String getAvatar(Context c) { return getPrefs(c).getString("avatar", ""); }
    /**
     * An empty or missing title falls back to a fixed label.
     */
    public static String getGroupTitle(Context c) { String t = getPrefs(c).getString("group_title", ""); return TextUtils.isEmpty(t) ? "在线用户" : t; }
    public static int getUserThreads(Context c) { return getPrefs(c).getInt("user_threads", 0); }
    public static int getUserPosts(Context c) { return getPrefs(c).getInt("user_posts", 0); }
    public static int getUserCredits(Context c) { return getPrefs(c).getInt("user_credits", 0); }

    public static void setUserStats(Context c, int t, int p, int cr) {
        getPrefs(c).edit().putInt("user_threads", t).putInt("user_posts", p).putInt("user_credits", cr).apply();
    }

    public static void setGroupTitle(Context c, String t, int g) {
        // A null title is stored as "", which makes getGroupTitle fall back to its label.
        getPrefs(c).edit().putString("group_title", t == null ? "" : t).putInt("groupid", g).apply();
    }
    
    // 获取草稿
    public static String getPostDraft(Context c, String draftKey) {
        // The key is the prefix plus draftKey, so each draftKey has its own slot; a null draftKey
        // becomes the text "null".
        return getPrefs(c).getString("post_draft_" + draftKey, "");
    }
    // 保存草稿
    public static void savePostDraft(Context c, String draftKey, String content) {
        getPrefs(c).edit().putString("post_draft_" + draftKey, content).apply();
    }
    // 删除草稿
    public static void removePostDraft(Context c, String draftKey) {
        getPrefs(c).edit().remove("post_draft_" + draftKey).apply();
    }
    
    public static String getThemeColor(Context c) {
        return getPrefs(c).getString("theme_color", "");
    }
    public static void setThemeColor(Context c, String color) {
        // Null or blank input is ignored; the value is stored trimmed.
        if (color == null || TextUtils.isEmpty(color.trim())) return;
        getPrefs(c).edit().putString("theme_color", color.trim()).apply();
    }
    public static String getAnnouncementDismissedVer(Context c) { return getPrefs(c).getString("announcement_dismissed_ver", ""); }
    public static void setAnnouncementDismissedVer(Context c, String hash) { getPrefs(c).edit().putString("announcement_dismissed_ver", hash).apply(); }

    public static void clearSession(Context c) {
        // Removes the session keys first, then the account stack and notice archive, in two
        // separate apply edits.
        clearUserData(c);
        getPrefs(c).edit().remove("account_stack").remove("notice_archive_json").apply();
    }

    public static void clearUserData(Context c) {
        // Only session and counter keys go; the account stack, drafts, theme, push settings and
        // push tokens stay.
        getPrefs(c).edit()
                .remove("cookies").remove("uid").remove("username").remove("avatar").remove("formhash")
                .remove("auth").remove("user_threads").remove("user_posts").remove("user_credits")
                .remove("push_upload_sig")
                .remove("push_last_notice_count")
                .remove("push_last_notice_time")
                .apply();
    }
    
    /**
     * Returns a new copy, since the set returned by getStringSet must not be modified; edits go on
     * the copy, which is then written back.
     */
    public static Set getBusFavLines(Context c) { return new HashSet(getPrefs(c).getStringSet("bus_fav_lines", new HashSet())); }
    /**
     * Toggles membership: an absent name is added, a present one removed.
     */
    public static void toggleBusFavLine(Context c, String lineName) { Set favs = getBusFavLines(c); if (!favs.remove(lineName)) favs.add(lineName); getPrefs(c).edit().putStringSet("bus_fav_lines", favs).apply(); }
    public static boolean isBusFavLine(Context c, String lineName) { return getBusFavLines(c).contains(lineName); }

    public static String buildAvatarUrl(int uid, String suffix) {
        if (uid <= 0) uid = 0;
        // Pads the uid to nine digits and splits it 3/2/2/2: uid 12345 gives "000012345", so
        // 000/01/23/45. A uid of 0 or less becomes 0, giving 000/00/00/00.
        String s = String.format("%09d", uid);
        String[] parts = new String[] {
                s.substring(0, 3), s.substring(3, 5), s.substring(5, 7), s.substring(7, 9)
        };
        return "https://www.forum.example/uc_server/data/avatar/"
                + parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3] + "_avatar_" + suffix + ".jpg";
    }
}
