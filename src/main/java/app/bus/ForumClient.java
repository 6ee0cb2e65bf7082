/*
 * Connects the app to one forum site over HTTP through a single shared OkHttpClient whose
 * persistent cookie jar carries the login session. Callers mostly use the ...Async wrappers:
 * runAsync hands a blocking method to a four-thread pool, and executeTask checks the session
 * cookies before running it and posts the outcome to the main thread. Mobile API calls go through
 * fetchApiJson, which unwraps the Variables object, falls back to an offline cache, updates the
 * static cookiePrefix and saves formhash and login data to PrefsStore. Other calls read plain JSON
 * from APP or PLUGIN with appendAuthParams, or scrape HTML pages by regex.
 */
package app.bus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnevo.forum.model.CreditResult;
import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ForumSection;
import com.pelnevo.forum.model.Post;
import com.pelnevo.forum.model.ProfileForm;
import com.pelnevo.forum.model.SignStatus;
import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.model.ThreadItem;
import com.pelnevo.forum.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsManager;
import app.push.PushRegistrar;
import app.util.LogMasker;
import app.util.PrefsStore;

import lombok.SneakyThrows;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

public class ForumClient {
    /**
     * MOBILE_API answers wrap their payload in a Variables object and are read through
     * fetchApiJson. APP and PLUGIN answer plain JSON, in ok/list/data or code/msg/data shapes.
     * Most calls add appendAuthParams, which appends with '&' and so expects a URL that already
     * has a query string.
     */
    private static final String APP = "https://www.forum-site.example/app-api.php";
    private static final String MOBILE_API = "https://www.forum-site.example/api/mobile/index.php";
    private static final String PLUGIN = "https://www.forum-site.example/plugin.php";
    private static final String UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    public static final String BASE_URL = "https://www.forum-site.example";
    /**
     * Used by syncLoginCookies and syncLogin when neither a forum answer nor the cookie-less probe
     * has supplied a prefix. Session cookie names are checked as this prefix followed by sid, auth
     * or ulastactivity.
     */
    private static final String DEFAULT_COOKIE_PRE = "3MCh_510a_";
    /** The member's group title in a login answer's succeedhandle_ values. */
    private static final String USERGROUP_PATTERN = "'usergroup':'([^']*)'";

    /**
     * Created only by getInstance when it is still null. Later calls return the same object, so
     * every part of the app shares one cookie jar and one thread pool.
     */
    public static ForumClient instance;

    public static synchronized ForumClient getInstance(Context context) {
        // The application context is kept, not the caller's context, so the singleton does not
        // hold on to whichever screen created it first. Synchronization makes two threads arriving
        // together build a single client.
        if (instance == null) instance = new ForumClient(context.getApplicationContext());
        return instance;
    }

    public final Context appContext;
    public final OkHttpClient httpClient;
    public final PersistentCookieJar cookieJar;
    /**
     * Static and shared by every instance. Empty until fetchApiJson sees a non-empty cookiepre or
     * the probe in syncLoginCookies learns one. It is read and written from worker threads without
     * a lock.
     */
    public static String cookiePrefix = "";

    /**
     * Four workers, so at most four request tasks run at once. Further runAsync calls wait in the
     * pool queue, including their session check in executeTask.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Results and errors are posted through this handler, so ResultCallback methods run on the UI
     * thread and may touch views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ForumClient(Context context) {
        appContext = context;
        cookieJar = new PersistentCookieJar(context);
        // Every response's cookies go into cookieJar and every request sends them back, which is
        // how login state survives between calls. Redirects are followed, including switches
        // between http and https, so fetchText and postBody return the final page's body. Timeouts
        // are 20 seconds to connect and 25 seconds to read or write.
        httpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .followRedirects(true).followSslRedirects(true)
                .connectTimeout(20L, TimeUnit.SECONDS).readTimeout(25L, TimeUnit.SECONDS).writeTimeout(25L, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getClient() { return httpClient; }

    /**
     * Drops the cookies and the stored user data, but unlike logout it leaves the push
     * registration and the analytics account in place.
     */
    public void clearSession() { cookieJar.clear(); PrefsStore.clearUserData(appContext); }

    /**
     * Push is unregistered before the cookies and the stored uid are cleared, and the analytics
     * account is cleared last. clearSession differs only in skipping the push and analytics steps.
     */
    public void logout() {
        PushRegistrar.unregister(appContext);
        cookieJar.clear();
        PrefsStore.clearUserData(appContext);
        AnalyticsManager.clearAccount();
    }

    /**
     * A blocking unit of work run on a pool thread. Its return value, which may be null, reaches
     * onSuccess; anything it throws reaches onFailure as a message.
     */
    public interface RequestTask { Object execute() throws IOException, JSONException; }

    /**
     * Returns at once. The task, the session check before it and the callback posting all happen
     * later on a pool thread.
     */
    public final void runAsync(RequestTask task, ResultCallback callback) {
        executor.execute(() -> executeTask(task, callback));
    }

    // Runs on a worker thread: restores the login session first, then posts the result to the main thread.
    public final void executeTask(RequestTask task, ResultCallback callback) {
        // syncLoginCookies returns true only when both a sid cookie and an auth or ulastactivity
        // cookie exist. Otherwise syncLogin, which may perform a full re-login, runs first. Its
        // result is only logged: the task runs either way and may then be answered as a guest.
        if (!syncLoginCookies()) {
            LogMasker.logInfo("Z-LOGIN", "run(): syncLoginCookies returned false → call syncLogin()"); boolean sl = syncLogin(); LogMasker.logInfo("Z-LOGIN", "run(): syncLogin() result=" + sl);
        }
        try {
            Object result = task.execute();
            // The result is posted even when null, so tasks that return nothing still reach
            // onSuccess.
            mainHandler.post(() -> deliverSuccess(callback, result));
        } catch (Exception e) {
            // An exception with a null or empty message is replaced by a fixed network-error text,
            // so onFailure receives a non-empty string.
            String message = TextUtils.isEmpty(e.getMessage()) ? "网络异常，请稍后重试" : e.getMessage();
            mainHandler.post(() -> deliverError(callback, message));
        }
    }

    /**
     * If onSuccess itself throws, the throwable's message, or a fixed fallback when it is null,
     * goes to onFailure instead. A second throw there is swallowed, so a callback that fails does
     * not escape into the main looper.
     */
    public static void deliverSuccess(ResultCallback cb, Object r) { try { cb.onSuccess(r); } catch (Throwable t) { try { cb.onFailure(t.getMessage() == null ? "内部错误" : t.getMessage()); } catch (Throwable ignored) {} } }
    /**
     * Anything thrown by onFailure is swallowed for the same reason as in deliverSuccess.
     */
    public static void deliverError(ResultCallback cb, String msg) { try { cb.onFailure(msg); } catch (Throwable ignored) {} }

    @SneakyThrows
    public final JSONObject fetchApiJson(HttpUrl url) {
        // The cookie jar is logged before and after the call through LogMasker, so the effect of
        // each API call on the session can be followed in the log.
        LogMasker.logInfo("Z-JAR", "[BEFORE " + url.encodedPath() + "] " + LogMasker.describeDomains(cookieJar.getCookies()));
        String raw;
        try {
            // Only a network failure reaches the cache here. If no cached copy exists for this URL
            // the original exception is rethrown unchanged.
            raw = fetchText(url.toString());
        } catch (Exception e) {
            // Offline: fall back to the last cached response for this URL.
            String cached = OfflineApiCache.readCached(appContext, url);
            if (cached == null) throw e;
            raw = cached;
        }
        // A body that is not JSON at all throws here. The cache is consulted only for a failed
        // request or for JSON that lacks a Variables object.
        JSONObject root = new JSONObject(raw);
        JSONObject vars = root.optJSONObject("Variables");
        // JSON without Variables is retried from a cached copy if that copy differs from what was
        // just read. Only an answer that has Variables is written to the cache, so the cache does
        // not store such error answers.
        if (vars == null) {
            String cached = OfflineApiCache.readCached(appContext, url);
            if (cached != null && !cached.equals(raw)) {
                raw = cached;
                vars = new JSONObject(raw).optJSONObject("Variables");
            }
            if (vars == null) throw new IOException("接口返回异常");
        } else {
            OfflineApiCache.writeCached(appContext, url, raw);
        }
        // Each answer that names a cookiepre updates the shared prefix that syncLoginCookies and
        // syncLogin use to find session cookies.
        String cookiePre = vars.optString("cookiepre");
        if (!TextUtils.isEmpty(cookiePre)) cookiePrefix = cookiePre;
        // Every mobile API answer refreshes the stored formhash and, for a member, the stored
        // login, so any call can renew them.
        storeSessionFromJson(vars);
        LogMasker.logInfo("Z-JAR", "[AFTER " + url.encodedPath() + "] " + LogMasker.describeDomains(cookieJar.getCookies()) + " → member_uid=" + vars.optInt("member_uid", -1) + " member_username=" + vars.optString("member_username", ""));
        return vars;
    }

    /**
     * The formhash is saved whenever present, even for a guest. Login data and counts are saved
     * only when parseUserInfo finds a logged-in member. fetchForumThreads and fetchThreadPage call
     * this again on vars that fetchApiJson already stored, which repeats the same save.
     */
    public final void storeSessionFromJson(JSONObject vars) {
        if (vars == null) return;
        String formhash = vars.optString("formhash");
        if (!TextUtils.isEmpty(formhash)) PrefsStore.setFormhash(appContext, formhash);
        UserInfo user = new UserInfo();
        parseUserInfo(vars, user);
        if (user.isLoggedIn()) {
            // The formhash and auth saved here are the ones from this answer, and they feed
            // appendAuthParams, syncLoginCookies and the form posts that read PrefsStore later.
            PrefsStore.saveLogin(appContext, user.uid, user.username, user.avatar, user.formhash, user.auth);
            PrefsStore.setUserStats(appContext, user.threads, user.posts, user.credits);
        }
    }

    /**
     * The HTTP status is not checked, so the body of an error page comes back as text. The charset
     * comes from Content-Type, for example "text/html; charset=gbk" decodes as GBK, and defaults
     * to UTF-8 when none is given.
     */
    public final String fetchText(String url) throws IOException {
        Request request = newRequestBuilder(url).build();
        // try-with-resources closes the response after the body is read, returning the connection
        // to the pool.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) throw new IOException("空响应");
            byte[] bytes = body.bytes();
            Charset charset = (body.contentType() != null && body.contentType().charset() != null) ? body.contentType().charset() : Charset.forName("UTF-8");
            return new String(bytes, charset);
        }
    }

    /**
     * Accepts only bodies that begin with '{' or '[' after trimming, and returns the untrimmed
     * text. Otherwise the error hint is a fixed HTML label when '<' occurs in the first 300
     * characters, or else the first 80 characters, so a body of "Access denied" becomes the hint
     * "Access denied".
     */
    @SneakyThrows
    public final String fetchJsonString(String url) {
        String raw = fetchText(url);
        if (raw == null) throw new IOException("响应为空");
        String value = raw.trim();
        if (value.isEmpty()) throw new IOException("响应为空");
        char first = value.charAt(0);
        if (first == '{' || first == '[') return raw;
        if (value.length() > 300) value = value.substring(0, 300);
        String hint = value.contains("<") ? "HTML错误页" : value.substring(0, Math.min(80, value.length()));
        throw new IOException("后端返回异常（可能未部署v5）：" + hint);
    }

    /**
     * Relative URLs resolve against BASE_URL: null or empty gives the site root, "/forum.php" and
     * "forum.php" both give BASE_URL + "/forum.php". Each request carries a desktop browser
     * User-Agent, the site root as Referer and the XMLHttpRequest marker.
     */
    public final Request.Builder newRequestBuilder(String url) {
        if (url == null || url.isEmpty()) url = BASE_URL + "/";
        else if (!url.startsWith("http://") && !url.startsWith("https://")) url = url.startsWith("/") ? BASE_URL + url : BASE_URL + "/" + url;
        return new Request.Builder().url(url).header("User-Agent", UA).header("Referer", BASE_URL + "/").header("X-Requested-With", "XMLHttpRequest");
    }

    /**
     * Appends with '&' only, so the URL must already contain '?'. The uid is added only when a
     * member is stored and "uid=" appears nowhere in the URL. For uid 5 and auth "a/b" the suffix
     * is "&uid=5&auth=a%2Fb". If Uri.encode throws, the token is appended unencoded.
     */
    public String appendAuthParams(String url) {
        int uid = PrefsStore.getUid(appContext);
        StringBuilder sb = new StringBuilder(url);
        boolean hasUidParam = url.contains("uid=");
        if (uid > 0 && !hasUidParam) sb.append("&uid=").append(uid);
        String auth = PrefsStore.getAuthToken(appContext);
        if (!TextUtils.isEmpty(auth)) {
            try {
                sb.append("&auth=").append(Uri.encode(auth));
            } catch (Throwable ignored) {
                sb.append("&auth=").append(auth);
            }
        }
        return sb.toString();
    }

    /**
     * The tid is appended as given, without URL encoding.
     */
    public String threadUrl(String tid) {
        return "https://www.forum-site.example/forum.php?mod=viewthread&tid=" + tid;
    }

    /**
     * Compiles the pattern on every call and returns group 1 of the first match. Null text or no
     * match gives "", so callers test the result with TextUtils.isEmpty. The pattern must define
     * at least one group.
     */
    public static String extractFirstGroup(String text, String pattern) {
        if (text == null) return "";
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns the first CDATA section's content, matched lazily and across lines.
     * "<root><![CDATA[ok]]></root>" gives "ok". Text without CDATA comes back unchanged, and null
     * gives "".
     */
    public static String unwrapCdata(String text) {
        if (text == null) return "";
        Matcher m = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : text;
    }

    /**
     * Hidden blocks and whole tag-wrapped blocks are removed with their contents before the
     * generic tag strip, because stripping tags first would leave their text behind. Braced names
     * of 2 to 31 characters go next, so "{smile}" is removed but "{x}" stays. Then runs of three
     * or more whitespace characters collapse to a blank line, so "a<br>\n \n b" becomes "a\n\nb".
     */
    public static String stripMarkup(String html) {
        if (html == null) return "";
        return html
                .replaceAll("(?is)<font +class=\"jammer\"[^>]*>.*?</font>", "")
                .replaceAll("(?is)<span[^>]*style=\"[^\"]*display\\s*:\\s*none[^\"]*\"[^>]*>.*?</span>", "")
                .replaceAll("(?is)<span[^>]*class=\"jammer\"[^>]*>.*?</span>", "")
                .replaceAll("(?is)<div[^>]*class=\"jammer\"[^>]*>.*?</div>", "")
                .replaceAll("(?is)\\[encrypt\\].*?\\[/encrypt\\]", "")
                .replaceAll("(?is)\\[hidden\\].*?\\[/hidden\\]", "")
                .replaceAll("(?is)\\[nocode\\].*?\\[/nocode\\]", "")
                .replaceAll("\\{[a-zA-Z_][a-zA-Z0-9_]{1,30}(?:\\s[^}]*)?\\}", "")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ")
                .replaceAll(" +", " ")
                .replaceAll("\\s{3,}", "\n\n")
                .trim();
    }

    /**
     * Kept as a second name for stripMarkup; the list parsers and doSignIn call this one.
     */
    public static String cleanText(String text) { return stripMarkup(text); }

    /**
     * Only the pattern strings are used, through extractFirstGroup, which compiles them again. The
     * two forms cover single-quoted and double-quoted arguments.
     */
    public static final Pattern errorHandlePatternSingle = Pattern.compile("errorhandle\\w*\\('([^']*)'");
    public static final Pattern errorHandlePatternDouble = Pattern.compile("errorhandle\\w*\\(\"([^\"]*)\"");

    /**
     * Finds the first argument of any errorhandle call: "errorhandle_login('Wrong password', {})"
     * gives "Wrong password". Tags inside the message are stripped and the text trimmed. An empty
     * result means no error was found, and the posting and login methods treat that as success.
     */
    public static String extractErrorMessage(String xml) {
        if (TextUtils.isEmpty(xml)) return "";
        String message = extractFirstGroup(xml, errorHandlePatternSingle.pattern());
        if (TextUtils.isEmpty(message)) message = extractFirstGroup(xml, errorHandlePatternDouble.pattern());
        return TextUtils.isEmpty(message) ? message : message.replaceAll("<[^>]+>", "").trim();
    }

    /**
     * Trims before parsing. "12 " gives 12, while "1.5", null and values beyond int range give 0.
     */
    public static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * org.json's optInt already turns numeric strings into ints and missing or unreadable values
     * into 0, so "12" and "12.7" give 12. The fallback parse runs only if optInt throws, and a
     * null json ends at 0 through both catches.
     */
    public static int optIntLenient(JSONObject json, String key) {
        try {
            return json.optInt(key);
        } catch (Exception e) {
            try {
                return Integer.parseInt(json.optString(key, "0").trim());
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    /**
     * Numbers are taken as long, with fractions truncated. Strings are parsed after trimming, so
     * "1700000000" gives 1700000000, and anything unparsable gives 0.
     */
    public static long optLongLenient(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(json.optString(key, "0").trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    // Timestamps above 1e11 are taken as milliseconds and converted to seconds.
    public static long normalizeEpochSeconds(long time) {
        // 1700000000123 becomes 1700000000, while a seconds value such as 1700000000 stays below
        // the threshold and is returned unchanged.
        return time > 100000000000L ? time / 1000L : time;
    }

    /**
     * Only digit values count, with the value attribute either directly before the name or later
     * in the same tag. When both patterns miss, the fallback is returned; fetchProfileForm passes
     * "0".
     */
    public static String extractBirthField(String html, String name, String fallback) {
        String value = extractFirstGroup(html, "value=\"(\\d+)\"\\s*name=\"" + name + "\"");
        if (TextUtils.isEmpty(value)) value = extractFirstGroup(html, "name=\"" + name + "\"[^>]*value=\"(\\d+)\"");
        return !TextUtils.isEmpty(value) ? value : fallback;
    }

    /**
     * The device's local date in yyyy-MM-dd. Locale.US keeps the digits ASCII so the value
     * compares exactly with the stored last sign date.
     */
    public static String todayDateString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * loginWeb returns a non-null message on failure. That message is passed on to onFailure, and
     * success arrives through onSuccess as null.
     */
    public void loginWebAsync(String username, String password, ResultCallback cb) { runAsync(() -> { String error = loginWeb(username, password); if (error != null) throw new IOException(error); return null; }, cb); }
    /**
     * loginMobile takes the form before the password, so the wrapper reorders its arguments.
     */
    public void loginMobileAsync(String username, String password, LoginForm form, String seccode, ResultCallback cb) { runAsync(() -> loginMobile(username, form, password, seccode), cb); }
    public void fetchLoginFormAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchLoginForm, cb); }
    /**
     * executeTask may already have run syncLogin before this task starts. Because syncLogin is
     * synchronized, the second call begins only after the first returns and finds the cookies it
     * left.
     */
    public void syncLoginAsync(ResultCallback cb) { runAsync(ForumClient.this::syncLoginResult, cb); }
    public void fetchSignStatusAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchSignStatus, cb); }
    public void doSignInAsync(ResultCallback cb) { runAsync(ForumClient.this::doSignIn, cb); }
    public void fetchCategoriesAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchCategories, cb); }
    public void fetchHotTagsAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchHotTags, cb); }
    public void fetchForumsOrderAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchForumsOrder, cb); }
    public void fetchForumIndexAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchForumIndex, cb); }
    public void fetchSiteStatsAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchSiteStats, cb); }
    public void fetchHomeThreadsAsync(int page, ResultCallback cb) { runAsync(() -> fetchHomeThreads(page), cb); }
    public void fetchForumThreadsAsync(String fid, int page, ResultCallback cb) { runAsync(() -> fetchForumThreads(fid, page), cb); }
    public void fetchThreadPageAsync(String threadId, int page, ResultCallback cb) { runAsync(() -> fetchThreadPage(threadId, page), cb); }
    public void fetchUserInfoAsync(int uid, ResultCallback cb) { runAsync(() -> fetchUserInfo(uid), cb); }
    public void getUserProfileAsync(int uid, ResultCallback cb) { runAsync(() -> getUserProfile(uid), cb); }
    public void getUserRepliesAsync(int uid, int page, ResultCallback cb) { runAsync(() -> getUserReplies(uid, page), cb); }
    public void getUserThreadsAsync(int uid, int page, ResultCallback cb) { runAsync(() -> getUserThreads(uid, page), cb); }
    public void fetchRankListAsync(String type, ResultCallback cb) { runAsync(() -> fetchRankList(type), cb); }
    public void fetchCreditResultAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchCreditResult, cb); }
    public void fetchProfileAsync(ResultCallback cb) {
        runAsync(() -> fetchProfile(), cb);
    }
    public void fetchProfileFormAsync(ResultCallback cb) { runAsync(ForumClient.this::fetchProfileForm, cb); }
    public void saveProfileAsync(ProfileForm form, ResultCallback cb) { runAsync(() -> saveProfile(form), cb); }
    public void changePasswordAsync(String oldPassword, String newPassword, String confirmPassword, ResultCallback cb) { runAsync(() -> changePassword(oldPassword, newPassword, confirmPassword), cb); }
    public void fetchThreadStatusAsync(int tid, ResultCallback cb) { runAsync(() -> fetchThreadStatus(tid), cb); }
    public void toggleFavoriteAsync(String tid, int favAction, ResultCallback cb) { runAsync(() -> toggleFavorite(tid, favAction), cb); }
    public void rateThreadAsync(String tid, int rateAction, ResultCallback cb) { runAsync(() -> rateThread(tid, rateAction), cb); }
    public void getNoticeCountAsync(ResultCallback cb) { runAsync(ForumClient.this::getNoticeCount, cb); }
    public void getNoticeListAsync(int page, int size, ResultCallback cb) { runAsync(() -> getNoticeList(page, size), cb); }
    public void markNoticesReadAsync(ResultCallback cb) { runAsync(ForumClient.this::markNoticesRead, cb); }
    public void getProfileCardAsync(ResultCallback cb) { runAsync(ForumClient.this::getProfileCard, cb); }
    public void getComiisStatusAsync(ResultCallback cb) { runAsync(ForumClient.this::getComiisStatus, cb); }
    public void loadMyFeedbackAsync(int page, ResultCallback cb) { runAsync(() -> loadMyFeedback(page), cb); }
    public void loadFavoritesAsync(int page, ResultCallback cb) { runAsync(() -> loadFavorites(page), cb); }
    public void loadMyThreadsAsync(int page, ResultCallback cb) { runAsync(() -> loadMyThreads(page), cb); }
    public void loadMyRepliesAsync(int page, ResultCallback cb) { runAsync(() -> loadMyReplies(page), cb); }
    public void loadMyRatedAsync(int page, ResultCallback cb) { runAsync(() -> loadMyRated(page), cb); }
    public void getAuthCenterAsync(ResultCallback cb) { runAsync(ForumClient.this::getAuthCenter, cb); }
    public void submitAuthApplicationAsync(int typeId, JSONObject fieldValues, List<String> images, ResultCallback cb) { runAsync(() -> submitAuthApplication(typeId, fieldValues, images), cb); }
    public void submitFeedbackAsync(String category, String content, String contact, List<String> images, ResultCallback cb) { runAsync(() -> submitFeedback(category, content, contact, images), cb); }
    public void uploadFeedbackImageAsync(Uri uri, ResultCallback cb) { runAsync(() -> uploadFeedbackImage(uri), cb); }
    /**
     * sendMobileCode and bindMobileCode also report errors as a string through onSuccess. A sent
     * code arrives as an Integer, and a bind as null.
     */
    public void sendMobileCodeAsync(String codeType, String mobile, ResultCallback cb) { runAsync(() -> sendMobileCode(codeType, mobile), cb); }
    /**
     * bindMobileCode takes the formhash before the mobile number, so the wrapper reorders its
     * arguments.
     */
    public void bindMobileCodeAsync(String codeType, String mobile, String code, String formhash, ResultCallback cb) { runAsync(() -> bindMobileCode(codeType, formhash, mobile, code), cb); }
    public void submitReportAsync(String tid, String reason, String content, ResultCallback cb) { runAsync(() -> reportThread(tid, reason, content), cb); }
    public void uploadAvatarAsync(Bitmap bitmap, ResultCallback cb) { runAsync(() -> uploadAvatar(bitmap), cb); }
    public void replyThreadAsync(String fid, String threadId, String message, ResultCallback cb) { runAsync(() -> replyThread(fid, threadId, message), cb); }
    public void uploadAuthImageAsync(Uri imageUri, ResultCallback cb) { runAsync(() -> uploadAuthImage(imageUri), cb); }
    public void searchThreadsAsync(String keyword, ResultCallback cb) { runAsync(() -> searchThreads(keyword), cb); }
    public void downloadBytesAsync(String url, ResultCallback cb) { runAsync(() -> downloadBytes(url), cb); }

    public void postThreadWebAsync(String fid, String subject, String message, PostOptions opts, ResultCallback cb) { runAsync(() -> postThreadWeb(fid, subject, message, opts), cb); }
    public void postThreadMobileAsync(String fid, String subject, String message, PostOptions opts, ResultCallback cb) { runAsync(() -> postThreadMobile(fid, subject, message, opts), cb); }
    /**
     * uploadAttachment takes fid, tid, uri, mimeType and fileName in that order, so the wrapper
     * reorders its arguments.
     */
    public void uploadAttachmentAsync(Uri uri, String fileName, String mimeType, String fid, String tid, ResultCallback cb) { runAsync(() -> uploadAttachment(fid, tid, uri, mimeType, fileName), cb); }
    public void fetchThreadTypesAsync(String fid, ResultCallback cb) { runAsync(() -> fetchThreadTypes(fid), cb); }
    public void fetchForumPermsAsync(String fid, ResultCallback cb) { runAsync(() -> fetchForumPerms(fid), cb); }

    /**
     * Scrapes the mobile login page for the values loginMobile must send back. Each hash is tried
     * with its name before and after its value. When the page yields no formhash, the forumindex
     * API supplies one; failure there is ignored and leaves the formhash empty. Call this before
     * loginMobile, since its loginHash and seccodeHash come only from this page.
     */
    public final LoginForm fetchLoginForm() throws IOException {
        String html = fetchText("https://www.forum-site.example/member.php?mod=logging&action=login&mobile=2");
        LoginForm form = new LoginForm();
        form.formHash = extractFirstGroup(html, "name=\"formhash\"[^>]*value=['\"]([0-9a-fA-F]+)['\"]");
        if (TextUtils.isEmpty(form.formHash)) form.formHash = extractFirstGroup(html, "value=['\"]([0-9a-fA-F]+)['\"][^>]*name=\"formhash\"");
        form.loginHash = extractFirstGroup(html, "loginhash=([A-Za-z0-9]+)");
        form.seccodeHash = extractFirstGroup(html, "name=\"seccodehash\"[^>]*value=['\"]([A-Za-z0-9]+)['\"]");
        if (TextUtils.isEmpty(form.seccodeHash)) form.seccodeHash = extractFirstGroup(html, "value=['\"]([A-Za-z0-9]+)['\"][^>]*class=\"sechash\"");
        String seccodeUrl = extractFirstGroup(html, "src=[\"'](misc\\.php\\?mod=seccode[^\"']+)[\"']");
        if (!TextUtils.isEmpty(seccodeUrl)) {
            // The page HTML-escapes '&'. It is unescaped, then a leading "./" or "/" is resolved
            // against BASE_URL, so "misc.php?mod=seccode&amp;x=1" becomes BASE_URL +
            // "/misc.php?mod=seccode&x=1".
            String normalized = seccodeUrl.replace("&amp;", "&");
            if (normalized.startsWith("./")) normalized = normalized.substring(2);
            if (normalized.startsWith("/")) normalized = BASE_URL + normalized;
            else if (!normalized.startsWith("http")) normalized = BASE_URL + "/" + normalized;
            form.seccodeUrl = form.captchaUrl = normalized;
            // The update value is read with the escaped "&amp;" first and the raw '&' second, so
            // either form of the page matches.
            form.seccodeUpdate = extractFirstGroup(html, "update=(\\d+)&amp;idhash");
            if (TextUtils.isEmpty(form.seccodeUpdate)) form.seccodeUpdate = extractFirstGroup(html, "update=(\\d+)&idhash");
        }
        if (TextUtils.isEmpty(form.formHash)) {
            try {
                // Besides returning the formhash, this call stores it and any logged-in user
                // through storeSessionFromJson.
                JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                        .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
                form.formHash = apiVars.optString("formhash");
            } catch (Exception ignored) {}
        }
        return form;
    }

    @SneakyThrows
    public final String loginMobile(String username, LoginForm form, String password, String seccode) {
        LogMasker.logInfo("Z-LOGIN", "===== login(username=" + username + ") START =====");
        LogMasker.logInfo("Z-LOGIN", "  jar_before: " + LogMasker.describeDomains(cookieJar.getCookies()));
        HttpUrl loginUrl = HttpUrl.get("https://www.forum-site.example/member.php?mod=logging&action=login&loginsubmit=yes&handlekey=login")
                .newBuilder().addQueryParameter("loginhash", form.loginHash).addQueryParameter("inajax", "1").build();
        FormBody.Builder body = new FormBody.Builder()
                .add("formhash", form.formHash)
                .add("referer", "https://www.forum-site.example/./")
                .add("fastloginfield", "username")
                .add("username", username)
                .add("password", password)
                .add("questionid", "0")
                .add("answer", "")
                .add("cookietime", "31104000");
        // Captcha fields are sent only when form.needsSeccode() asks for them. A null seccode is
        // sent as an empty answer.
        if (form.needsSeccode()) {
            body.add("seccodehash", form.seccodeHash);
            body.add("seccodeverify", seccode == null ? "" : seccode);
            body.add("seccodemodid", "member::logging");
        }
        // The cookies set by this answer land in the jar, so the forumindex call that follows is
        // sent with them and shows whether the login took hold.
        String html = postBody(loginUrl.toString(), body.build());
        LogMasker.logInfo("Z-LOGIN", "  jar_after_post_login: " + LogMasker.describeDomains(cookieJar.getCookies()));
        String errorMessage = extractErrorMessage(html);
        JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
        LogMasker.logInfo("Z-LOGIN", "  jar_after_forumindex: " + LogMasker.describeDomains(cookieJar.getCookies()));
        LogMasker.logInfo("Z-LOGIN", "  forumindex member_uid=" + apiVars.optInt("member_uid") + " member_username=" + apiVars.optString("member_username")
                 + " formhash=" + LogMasker.maskSecret(apiVars.optString("formhash"))
                 + " auth=" + LogMasker.maskSecret(apiVars.optString("auth"))
                 + " space=" + apiVars.opt("space"));
        UserInfo user = new UserInfo();
        parseUserInfo(apiVars, user);
        LogMasker.logInfo("Z-LOGIN", "  parseUser uid=" + user.uid + " isLoggedIn=" + user.isLoggedIn() + " threads=" + user.threads + " credits=" + user.credits);
        // When forumindex reports a guest, the server's own error message is preferred and a fixed
        // failure text is used only when it gave none.
        if (!user.isLoggedIn()) throw new IOException(TextUtils.isEmpty(errorMessage) ? "登录失败，请检查账号密码" : errorMessage);
        PrefsStore.saveLogin(appContext, user.uid, user.username, user.avatar, user.formhash, user.auth);
        // The login answer names the member's group ('usergroup'), which the Me card shows.
        PrefsStore.setGroupTitle(appContext, extractFirstGroup(html, USERGROUP_PATTERN), optIntLenient(apiVars, "groupid"));
        // Push tokens and the analytics account are updated only after the login is confirmed and
        // saved.
        PushRegistrar.refreshTokens(appContext);
        AnalyticsManager.setAccount(String.valueOf(user.uid), user.username);
        LogMasker.logInfo("Z-LOGIN", "===== login SUCCESS Prefs.getUid=" + PrefsStore.getUid(appContext) + " =====");
        return "";
    }

    /**
     * Clears the jar first; otherwise cookies from an earlier account would let forumindex report
     * that account and hide a failed login. Returns null on success and a message on failure, and
     * does not throw, because every later step sits inside the try.
     */
    public final String loginWeb(String username, String password) {
        cookieJar.clear();
        // The page is loaded here with errors ignored, then loaded again below to read its
        // formhash.
        try { touchLoginPage(); } catch (Exception ignored) {}
        try {
            String loginPageHtml = fetchText("https://www.forum-site.example/member.php?mod=logging&action=login");
            String formhash = extractFirstGroup(loginPageHtml, "name=\"formhash\"[^>]*value=\"([0-9a-fA-F]+)\"");
            if (TextUtils.isEmpty(formhash)) return "无法获取表单令牌";
            FormBody body = new FormBody.Builder()
                    .add("formhash", formhash)
                    .add("username", username)
                    .add("password", password)
                    .add("cookietime", "31104000")
                    .add("loginsubmit", "yes")
                    .add("loginfield", "username")
                    .add("referer", "https://www.forum-site.example/")
                    .build();
            Request request = newRequestBuilder("https://www.forum-site.example/member.php?mod=logging&action=login&loginsubmit=yes&loginfield=username")
                    .post(body).build();
            String loginHtml = "";
            // The login response is read whatever its status, and any failure of this request
            // falls into the outer catch and becomes a message.
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody loginBody = response.body();
                // The response body is read for the member's group ('usergroup'). Success is
                // judged afterwards from forumindex.
                if (loginBody != null) loginHtml = loginBody.string();
            }
            JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder().addQueryParameter("version", "4").addQueryParameter("module", "forumindex").build());
            // Success is judged by member_uid from forumindex. The username saved is the one
            // typed, not member_username from the server.
            if (apiVars == null || apiVars.optInt("member_uid", 0) <= 0) return "密码错误或账号不存在";
            PrefsStore.saveLogin(appContext, apiVars.optInt("member_uid"), username, apiVars.optString("member_avatar"), apiVars.optString("formhash"), apiVars.optString("auth"));
            PrefsStore.setGroupTitle(appContext, extractFirstGroup(loginHtml, USERGROUP_PATTERN), optIntLenient(apiVars, "groupid"));
            return null;
        } catch (Exception e) {
            return "登录失败：" + e.getMessage();
        }
    }

    /**
     * Reads the forum's list page only for the group id, moderator flag and forum name. Any
     * failure is logged and leaves 0, 0 and "", which isAdminOrModerator reads as false.
     */
    public final ForumPerms fetchForumPerms(String fid) {
        ForumPerms perms = new ForumPerms();
        HttpUrl url = HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumdisplay")
                .addQueryParameter("fid", fid).addQueryParameter("page", "1").addQueryParameter("mobiletype", "android").build();
        try {
            JSONObject apiVars = fetchApiJson(url);
            perms.groupId = apiVars != null ? optIntLenient(apiVars, "groupid") : 0;
            perms.isModerator = apiVars != null ? optIntLenient(apiVars, "ismoderator") : 0;
            perms.forumName = apiVars != null && apiVars.optJSONObject("forum") != null ? apiVars.optJSONObject("forum").optString("name") : "";
        } catch (Exception e) {
            LogMasker.logInfo("Z-PERMS", "fetchSelfForumPerms failed: " + e.getMessage());
        }
        return perms;
    }

    /**
     * A fresh formhash comes from forumindex, falling back to the stored one if that call fails.
     * The subject, message and every option then travel as query parameters of the GET request
     * made by fetchText. Returns a fixed success text and throws with the server's message on
     * failure.
     */
    public final String postThreadMobile(String fid, String title, String message, PostOptions opts) throws IOException {
        String formhash;
        try {
            JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                    .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
            formhash = apiVars != null ? apiVars.optString("formhash", "") : "";
        } catch (Exception e) {
            formhash = PrefsStore.getFormhash(appContext);
        }
        if (TextUtils.isEmpty(formhash)) throw new IOException("无法获取安全令牌，请稍后重试");
        HttpUrl.Builder request = HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "newthread")
                .addQueryParameter("mobiletype", "android").addQueryParameter("fid", fid)
                .addQueryParameter("subject", title).addQueryParameter("message", message)
                .addQueryParameter("formhash", formhash);
        // Several values are clamped before sending: reply credit times and per-user maximum
        // become at least 1, and the chance is held between 0 and 100, so 150 is sent as 100 and
        // -5 as 0. Boolean options are sent as "1" or "0", while others are added only when set.
        if (opts != null) {
            if (opts.readPerm > 0) request.addQueryParameter("readperm", String.valueOf(opts.readPerm));
            if (!TextUtils.isEmpty(opts.price)) request.addQueryParameter("price", opts.price);
            request.addQueryParameter("checkbox", opts.checkbox ? "1" : "0");
            request.addQueryParameter("replycredit_times", String.valueOf(Math.max(1, opts.replyCreditTimes)));
            request.addQueryParameter("replycredit_extcredits", String.valueOf(opts.replyCreditExtcredits));
            request.addQueryParameter("replycredit_maxperuser", String.valueOf(Math.max(1, opts.replyCreditMaxPerUser)));
            request.addQueryParameter("replycredit_chance", String.valueOf(Math.max(0, Math.min(100, opts.replyCreditChance))));
            if (!TextUtils.isEmpty(opts.tags)) request.addQueryParameter("tags", opts.tags);
            request.addQueryParameter("rushreply", opts.rushReply ? "1" : "0");
            request.addQueryParameter("isanonymous", opts.anonymous ? "1" : "0");
            request.addQueryParameter("usesig", opts.useSignature ? "1" : "0");
            if (opts.typeId > 0) request.addQueryParameter("typeid", String.valueOf(opts.typeId));
            request.addQueryParameter("cronpublish", opts.cronPublish ? "1" : "0");
            // The publish date is sent only with cronPublish on and a non-empty date; a date
            // without the flag is dropped.
            if (opts.cronPublish && !TextUtils.isEmpty(opts.cronPublishDate)) request.addQueryParameter("cronpublishdate", opts.cronPublishDate);
            request.addQueryParameter("hiddenreplies", opts.hiddenReplies ? "1" : "0");
            if (opts.smileyOff) request.addQueryParameter("smileyoff", "1");
            if (opts.bbcodeOff) request.addQueryParameter("bbcodeoff", "1");
            if (opts.htmlOn) request.addQueryParameter("htmlon", "1");
            if (opts.displayOrder != 0) request.addQueryParameter("displayorder", String.valueOf(opts.displayOrder));
            if (opts.recommendAdd > 0) request.addQueryParameter("recommend_add", String.valueOf(opts.recommendAdd));
            if (opts.recommendSub > 0) request.addQueryParameter("recommend_sub", String.valueOf(opts.recommendSub));
            request.addQueryParameter("onlyreplyauthor", opts.onlyReplyAuthor ? "1" : "0");
            request.addQueryParameter("ordertype", opts.orderType ? "1" : "0");
            request.addQueryParameter("allownoticeauthor", opts.allowNoticeAuthor ? "1" : "0");
            request.addQueryParameter("imgcontent", opts.imgContent ? "1" : "0");
            if (opts.parseUrlOff) request.addQueryParameter("parseurloff", "1");
            if (!TextUtils.isEmpty(opts.rewardFloor)) request.addQueryParameter("rewardfloor", opts.rewardFloor);
            if (!TextUtils.isEmpty(opts.replyLimit)) request.addQueryParameter("replylimit", opts.replyLimit);
            if (!TextUtils.isEmpty(opts.stopFloor)) request.addQueryParameter("stopfloor", opts.stopFloor);
            if (!TextUtils.isEmpty(opts.creditLimit)) request.addQueryParameter("creditlimit", opts.creditLimit);
        }
        String raw = fetchText(request.build().toString());
        LogMasker.logInfo("Z-POST-MOBILE", "newthread raw=" + raw);
        JSONObject root;
        // A non-JSON answer is searched for a show_error message, then for text inside a CDATA
        // root. Whichever is found becomes the exception message, otherwise a fixed failure text
        // is used.
        try { root = new JSONObject(raw); } catch (Exception e) {
            String err = extractFirstGroup(raw, "show_error\\('([^']+)'");
            if (TextUtils.isEmpty(err)) err = extractFirstGroup(raw, "<root>\\s*<!\\[CDATA\\[([^\\]]+)\\]\\]>");
            if (!TextUtils.isEmpty(err)) throw new IOException(err);
            throw new IOException("发帖失败：服务器返回异常");
        }
        JSONObject vars = root.optJSONObject("Variables");
        if (vars == null) throw new IOException("发帖失败：返回数据异常");
        String serverMessage = vars.optString("message", "");
        // Any non-empty message inside Variables counts as a failure and becomes the exception
        // text.
        if (!TextUtils.isEmpty(serverMessage)) throw new IOException(serverMessage);
        Object tidObj = vars.opt("tid");
        Object pidObj = vars.opt("pid");
        LogMasker.logInfo("Z-POST-MOBILE", "newthread tid=" + tidObj + " pid=" + pidObj);
        // The thread counts as created only when tid is present and is neither JSON null nor 0.
        // The tid and pid are only logged, and callers receive a fixed success text.
        if (tidObj == null || "null".equals(String.valueOf(tidObj)) || "0".equals(String.valueOf(tidObj))) {
            throw new IOException("发帖接口无返回，请重试");
        }
        return "发帖成功";
    }

    /**
     * Uses the stored formhash without refreshing it, unlike postThreadMobile, and posts the
     * fields as a form body. Success means the answer holds no errorhandle message.
     */
    public final String postThreadWeb(String fid, String title, String message, PostOptions opts) throws IOException {
        String formhash = PrefsStore.getFormhash(appContext);
        HttpUrl url = HttpUrl.get("https://www.forum-site.example/forum.php?mod=post").newBuilder()
                .addQueryParameter("mod", "post").addQueryParameter("action", "newthread")
                .addQueryParameter("fid", fid).addQueryParameter("topicsubmit", "yes").addQueryParameter("inajax", "1").build();
        FormBody.Builder body = new FormBody.Builder()
                .add("formhash", formhash).add("subject", title).add("message", message)
                .add("wysiwyg", "1").add("posttime", String.valueOf(System.currentTimeMillis() / 1000L));
        if (opts != null) {
            if (opts.readPerm > 0) body.add("readperm", String.valueOf(opts.readPerm));
            if (!TextUtils.isEmpty(opts.price)) body.add("price", opts.price);
            body.add("checkbox", opts.checkbox ? "1" : "0");
            body.add("replycredit_times", String.valueOf(Math.max(1, opts.replyCreditTimes)));
            body.add("replycredit_extcredits", String.valueOf(opts.replyCreditExtcredits));
            body.add("replycredit_maxperuser", String.valueOf(Math.max(1, opts.replyCreditMaxPerUser)));
            body.add("replycredit_chance", String.valueOf(Math.max(0, Math.min(100, opts.replyCreditChance))));
            if (!TextUtils.isEmpty(opts.tags)) body.add("tags", opts.tags);
            body.add("rushreply", opts.rushReply ? "1" : "0");
            body.add("isanonymous", opts.anonymous ? "1" : "0");
            body.add("usesig", opts.useSignature ? "1" : "0");
            if (opts.typeId > 0) body.add("typeid", String.valueOf(opts.typeId));
            body.add("cronpublish", opts.cronPublish ? "1" : "0");
            if (opts.cronPublish && !TextUtils.isEmpty(opts.cronPublishDate)) body.add("cronpublishdate", opts.cronPublishDate);
            body.add("hiddenreplies", opts.hiddenReplies ? "1" : "0");
            if (opts.smileyOff) body.add("smileyoff", "1");
            if (opts.bbcodeOff) body.add("bbcodeoff", "1");
            if (opts.htmlOn) body.add("htmlon", "1");
            if (opts.displayOrder != 0) body.add("displayorder", String.valueOf(opts.displayOrder));
            if (opts.recommendAdd > 0) body.add("recommend_add", String.valueOf(opts.recommendAdd));
            if (opts.recommendSub > 0) body.add("recommend_sub", String.valueOf(opts.recommendSub));
            body.add("onlyreplyauthor", opts.onlyReplyAuthor ? "1" : "0");
            body.add("ordertype", opts.orderType ? "1" : "0");
            body.add("allownoticeauthor", opts.allowNoticeAuthor ? "1" : "0");
            body.add("imgcontent", opts.imgContent ? "1" : "0");
            if (opts.parseUrlOff) body.add("parseurloff", "1");
            if (!TextUtils.isEmpty(opts.rewardFloor)) body.add("rewardfloor", opts.rewardFloor);
            if (!TextUtils.isEmpty(opts.replyLimit)) body.add("replylimit", opts.replyLimit);
            if (!TextUtils.isEmpty(opts.stopFloor)) body.add("stopfloor", opts.stopFloor);
            if (!TextUtils.isEmpty(opts.creditLimit)) body.add("creditlimit", opts.creditLimit);
        }
        String raw = postBody(url.toString(), body.build());
        LogMasker.logInfo("Z-POST-WEB", "raw=" + raw);
        String error = extractErrorMessage(raw);
        if (!TextUtils.isEmpty(error)) throw new IOException(error);
        return "发表成功";
    }

    @SneakyThrows
    public final String postBody(String url, RequestBody body) {
        Request request = newRequestBuilder(url).post(body).build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) throw new IOException("空响应");
            byte[] bytes = responseBody.bytes();
            Charset charset = (responseBody.contentType() != null && responseBody.contentType().charset() != null) ? responseBody.contentType().charset() : Charset.forName("UTF-8");
            return new String(bytes, charset);
        }
    }

    /**
     * For a guest with no stored uid this returns false at once, so executeTask calls syncLogin
     * before every task. Otherwise the cookie prefix is learned if needed, and true is returned
     * only when the jar holds both a sid cookie and an auth or ulastactivity cookie.
     */
    public final boolean syncLoginCookies() {
        int uid = PrefsStore.getUid(appContext);
        if (uid <= 0) return false;
        String pre = cookiePrefix;
        if (TextUtils.isEmpty(pre)) {
            try {
                // Separate client without cookies, only to learn the site's cookie prefix.
                OkHttpClient noJar = new OkHttpClient.Builder().cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List c) {}

                    @Override
                    public List loadForRequest(HttpUrl url) { return Collections.emptyList(); }
                }).build();
                HttpUrl u = HttpUrl.get(MOBILE_API).newBuilder()
                        .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build();
                Request req = new Request.Builder().url(u).build();
                String raw = noJar.newCall(req).execute().body().string();
                JSONObject json = new JSONObject(raw);
                JSONObject variables = json.optJSONObject("Variables");
                // A missing Variables object makes this throw, and the catch leaves the prefix
                // empty, which leads to the default below.
                pre = variables.optString("cookiepre");
                if (!TextUtils.isEmpty(pre)) cookiePrefix = pre;
            } catch (Throwable ignored) {
                pre = "";
            }
        }
        if (TextUtils.isEmpty(pre)) pre = DEFAULT_COOKIE_PRE;
        boolean hasSid = false;
        boolean hasAuth = false;
        List<Cookie> jar = cookieJar.getCookies();
        // The same test that syncLogin repeats: a sid cookie plus an auth or ulastactivity cookie
        // under the current prefix.
        for (Cookie c : jar) {
            String n = c.name();
            if (n.equals(pre + "sid")) { hasSid = true; }
            if (n.equals(pre + "auth") || n.equals(pre + "ulastactivity")) { hasAuth = true; }
        }
        if (hasSid && hasAuth) return true;
        LogMasker.logInfo("Z-LOGIN", "syncLoginCookies uid=" + uid + " cookiepre=" + pre + " hasRealSession=false jarSize=" + jar.size() + " → putting 3 initial cookies");
        // The seeded cookies expire 30 days from now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms.
        long exp = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        try {
            // member_uid is always seeded, while auth and formhash are seeded only when stored.
            // The method still returns false after seeding, so executeTask goes on to syncLogin.
            cookieJar.addCookie(new Cookie.Builder().name(pre + "member_uid").value(String.valueOf(uid)).domain("forum-site.example").path("/").expiresAt(exp).build());
            String auth = PrefsStore.getAuthToken(appContext);
            if (!TextUtils.isEmpty(auth)) cookieJar.addCookie(new Cookie.Builder().name(pre + "auth").value(auth).domain("forum-site.example").path("/").expiresAt(exp).build());
            String fh = PrefsStore.getFormhash(appContext);
            if (!TextUtils.isEmpty(fh)) cookieJar.addCookie(new Cookie.Builder().name(pre + "formhash").value(fh).domain("forum-site.example").path("/").expiresAt(exp).build());
            LogMasker.logInfo("Z-LOGIN", "manually put 3 initial cookies (no real session yet) → MUST trigger syncLogin real login");
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Decides whether a real re-login is needed. When the session cookies exist, forumindex
     * confirms that the server still sees this member, and the method returns true without logging
     * in again. When the cookies are missing, or the server answers as a guest, it falls through
     * to doFullLogin. Any exception gives false. One login runs at a time, so a worker that waited
     * finds the session the previous one made instead of clearing it.
     */
    public synchronized boolean syncLogin() {
        try {
            // syncLogin does not probe for a prefix as syncLoginCookies does; with none known it
            // uses the default directly.
            String pre = cookiePrefix;
            if (TextUtils.isEmpty(pre)) pre = DEFAULT_COOKIE_PRE;
            List<Cookie> jar = cookieJar.getCookies();
            boolean hasSid = false, hasAuth = false;
            for (Cookie c : jar) {
                String n = c.name();
                if (n.equals(pre + "sid")) hasSid = true;
                if (n.equals(pre + "auth") || n.equals(pre + "ulastactivity")) hasAuth = true;
            }
            boolean loggedIn = hasSid && hasAuth;
            LogMasker.logInfo("Z-LOGIN", "syncLogin hasSid=" + hasSid + " hasAuthOrLast=" + hasAuth + " jarSize=" + jar.size() + " uid=" + PrefsStore.getUid(appContext));
            if (loggedIn) {
                // This request sends the existing cookies. A member_uid above 0 confirms them
                // without another login.
                JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API)
                        .newBuilder().addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
                if (apiVars != null && apiVars.optInt("member_uid", 0) > 0) {
                    LogMasker.logInfo("Z-LOGIN", "syncLogin OK already logged in as uid=" + apiVars.optInt("member_uid"));
                    return true;
                }
                LogMasker.logInfo("Z-LOGIN", "hasRealSession but forumindex guest → force clear + relogin");
            }
            // Reached both when the cookies are missing and when the server answered as a guest.
            return doFullLogin();
        } catch (Exception e) {
            LogMasker.logInfo("Z-LOGIN", "syncLogin outer err: " + e.getMessage());
            return false;
        }
    }

    /**
     * Re-logs in with the username and the password stored for the current uid, and gives up when
     * either is empty. The jar is cleared first so forumindex reflects only the new login. The
     * login POST is checked only for an HTTP error status, and forumindex then decides whether it
     * worked. On success the server's username, avatar, formhash and auth are saved.
     */
    public final boolean doFullLogin() {
        int uid = PrefsStore.getUid(appContext);
        String username = PrefsStore.getUsername(appContext);
        String password = PrefsStore.getAccountPassword(appContext, uid);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            LogMasker.logInfo("Z-LOGIN", "doFullLogin SKIP: no credentials (uid=" + uid + ")");
            return false;
        }
        LogMasker.logInfo("Z-LOGIN", "doFullLogin CLEAR + relogin as " + username + " (uid=" + uid + ")");
        cookieJar.clear();
        try {
            String loginPageHtml = fetchText("https://www.forum-site.example/member.php?mod=logging&action=login");
            String formhash = extractFirstGroup(loginPageHtml, "name=\"formhash\"[^>]*value=\"([0-9a-fA-F]+)\"");
            if (TextUtils.isEmpty(formhash)) { LogMasker.logInfo("Z-LOGIN", "no formhash"); return false; }
            FormBody form = new FormBody.Builder()
                    .add("formhash", formhash).add("username", username).add("password", password)
                    .add("cookietime", "31104000").add("loginsubmit", "yes")
                    .add("loginfield", "username").add("referer", "https://www.forum-site.example/").build();
            Request req = newRequestBuilder("https://www.forum-site.example/member.php?mod=logging&action=login&loginsubmit=yes&loginfield=username").post(form).build();
            try (Response resp = httpClient.newCall(req).execute()) {
                // Redirects are already followed, so the status tested is that of the final page.
                if (!resp.isSuccessful()) { LogMasker.logInfo("Z-LOGIN", "HTTP " + resp.code()); return false; }
            }
            JSONObject vars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                    .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
            if (vars != null && vars.optInt("member_uid", 0) > 0) {
                LogMasker.logInfo("Z-LOGIN", "doFullLogin OK uid=" + vars.optInt("member_uid"));
                PrefsStore.saveLogin(appContext, vars.optInt("member_uid"), vars.optString("member_username"),
                        vars.optString("member_avatar"), vars.optString("formhash"), vars.optString("auth"));
                return true;
            }
            LogMasker.logInfo("Z-LOGIN", "doFullLogin failed: forumindex member_uid=0");
            return false;
        } catch (Exception e) { LogMasker.logInfo("Z-LOGIN", "doFullLogin inner err: " + e.getMessage()); return false; }
    }

    /**
     * Loads the login page and discards it; any cookies the site sets along the way stay in the
     * jar.
     */
    public void touchLoginPage() throws IOException {
        fetchText("https://www.forum-site.example/member.php?mod=logging&action=login");
    }

    /**
     * Boxes syncLogin's result so it can serve as a RequestTask.
     */
    public final Boolean syncLoginResult() {
        return syncLogin();
    }

    /**
     * Does not throw: every step is caught and the status keeps its defaults. A sign button on the
     * page means unsigned, whatever else the page says. Otherwise an explicit signed text decides.
     * When neither is found and the page shows no permission text, the locally stored sign date
     * decides, so a failed page fetch leaves html "" and signed becomes whether today matches the
     * stored date.
     */
    public final SignStatus fetchSignStatus() {
        SignStatus status = new SignStatus();
        try {
            boolean loggedIn = false;
            try {
                JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                        .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
                if (apiVars != null && apiVars.optInt("member_uid", 0) != 0) loggedIn = true;
                else LogMasker.logInfo("Z-SIGN", "need relogin (forumindex returned guest)");
            } catch (Exception ignored) {}
            // Only a confirmed guest or a failed forumindex call triggers a re-login before the
            // sign page is read.
            if (!loggedIn) syncLogin();
            String html = "";
            try { html = fetchText("https://www.forum-site.example/plugin.php?id=k_misign:sign"); }
            catch (Exception e) { LogMasker.logInfo("Z-SIGN", "plugin page err: " + e.getMessage()); }
            boolean hasButton = html.contains("operation=qiandao") || html.contains("qiandao_submit");
            boolean explicitSigned = html.contains("今日已签") || html.contains("已签到") || html.contains("签到成功") || html.contains("签到已完成") || html.contains("今日签到已完成");
            status.signed = hasButton ? false : explicitSigned;
            // disabled is set from the page text on its own and does not change signed, except
            // that it blocks the local-date fallback below.
            status.disabled = html.contains("不允许使用") || html.contains("没有权限") || html.contains("无权限") || html.contains("所在用户组");
            if (!hasButton && !explicitSigned && !status.disabled) status.signed = todayDateString().equals(PrefsStore.getLastSignDate(appContext));
            LogMasker.logInfo("Z-SIGN", "html len=" + html.length() + " hasQiandaoBtn=" + hasButton + " explicitSigned=" + explicitSigned + " signed=" + status.signed + " disabled=" + status.disabled);
            // Each counter is 0 when its tagged input is missing from the page.
            status.totalDays = extractIntField(html, "lxtdays");
            status.days = extractIntField(html, "lxdays");
            status.level = extractIntField(html, "lxlevel");
            LogMasker.logInfo("Z-SIGN", "js vars total=" + status.totalDays + " days=" + status.days + " level=" + status.level);
        } catch (Exception e) {
            LogMasker.logInfo("Z-SIGN", "fetchSignStatus outer err: " + e.getMessage());
        }
        return status;
    }

    /**
     * The id must come before the value in the same tag: '<input id="lxdays" type="hidden"
     * value="12">' gives 12. Null arguments or no match give 0.
     */
    public static int extractIntField(String html, String key) {
        if (html == null || key == null) return 0;
        Matcher m = Pattern.compile("id=\"" + key + "\"[^>]*value=\"(\\d+)\"").matcher(html);
        if (m.find()) return parseIntSafe(m.group(1));
        return 0;
    }

    /**
     * The formhash comes from the sign page, needing at least six hex characters, or else from
     * PrefsStore. The answer is unwrapped from CDATA. An answer containing the already-signed
     * marker, or an empty answer, records today's date locally. Any other text is cleaned and
     * returned, so errors arrive through onSuccess rather than as exceptions.
     */
    public final String doSignIn() throws IOException {
        String html = fetchText("https://www.forum-site.example/plugin.php?id=k_misign:sign");
        String formhash = extractFirstGroup(html, "formhash=([0-9a-fA-F]{6,})");
        String url = "https://www.forum-site.example/plugin.php?id=k_misign:sign&operation=qiandao&format=text&formhash=" + (TextUtils.isEmpty(formhash) ? PrefsStore.getFormhash(appContext) : formhash);
        String result = fetchText(url);
        String cleaned = unwrapCdata(result);
        if (cleaned.contains("已签")) { PrefsStore.setLastSignDate(appContext, todayDateString()); return "今日已签到"; }
        if (TextUtils.isEmpty(cleaned)) { PrefsStore.setLastSignDate(appContext, todayDateString()); return "签到成功"; }
        return cleanText(cleaned);
    }

    /**
     * Returns null on any failure, so onSuccess can receive null and callers must check for it.
     */
    public final JSONObject getComiisStatus() {
        try {
            String url = APP + "?type=comiis_mobile_status";
            String raw = fetchJsonString(appendAuthParams(url));
            LogMasker.logInfo("COMII-MOBILE", "raw=" + raw);
            return new JSONObject(raw);
        } catch (Exception e) {
            LogMasker.logInfo("COMII-MOBILE", "ERR: " + e.getMessage());
            return null;
        }
    }

    /**
     * Non-string entries become text through optString, and blank entries are dropped. A failed
     * request or non-JSON answer throws instead of returning an empty list.
     */
    public final List<String> fetchCategories() throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(PLUGIN + "?id=forum_app:api&action=categories")));
        JSONObject data = root.optJSONObject("data");
        JSONArray categories = data == null ? null : data.optJSONArray("categories");
        if (categories != null) for (int i = 0; i < categories.length(); i++) {
            String value = categories.optString(i, "").trim();
            if (!value.isEmpty()) list.add(value);
        }
        return list;
    }

    /**
     * A failed request, a non-JSON answer or ok false all give an empty list, so callers cannot
     * tell an error from no tags.
     */
    public final List<String> fetchHotTags() {
        try {
            JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=hot_tags")));
            if (root.optBoolean("ok")) {
                JSONArray arr = root.optJSONArray("list");
                ArrayList<String> tags = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) tags.add(arr.getString(i));
                return tags;
            }
        } catch (Exception ignored) {}
        return new ArrayList<>();
    }

    /**
     * Failures in the request or JSON parse throw, but a missing data object returns a disabled
     * centre with empty lists. Defaults for color and icon match the field initialisers. Fields
     * without an id are dropped, while a type with no fields is still kept.
     */
    public final AuthCenter getAuthCenter() throws JSONException {
        AuthCenter center = new AuthCenter();
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(PLUGIN + "?id=forum_app:api&action=auth_center")));
        JSONObject data = root.optJSONObject("data");
        if (data == null) return center;
        center.enabled = data.optBoolean("enabled", false);
        JSONArray types = data.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject item = types.optJSONObject(i);
            if (item == null) continue;
            AuthType type = new AuthType();
            type.typeId = item.optInt("typeid");
            type.typeName = item.optString("typename");
            type.typeCode = item.optString("typecode");
            type.color = item.optString("color", "#1E90FF");
            type.icon = item.optString("icon", "✓");
            type.description = item.optString("description");
            JSONArray fields = item.optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                JSONObject f = fields.optJSONObject(j);
                if (f == null) continue;
                AuthField field = new AuthField();
                field.id = f.optString("id");
                field.title = f.optString("title");
                field.type = f.optString("type", "text");
                field.choices = f.optString("choices");
                field.desc = f.optString("desc");
                // Only the value 1 marks a field as required; missing, 0 or 2 leave it optional.
                field.required = f.optInt("required", 0) == 1;
                if (!TextUtils.isEmpty(field.id)) type.fields.add(field);
            }
            center.types.add(type);
        }
        JSONArray records = data.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            if (item == null) continue;
            AuthRecord record = new AuthRecord();
            record.recordId = item.optInt("recordid");
            record.typeId = item.optInt("typeid");
            // A record without a status keeps -1, matching the field default.
            record.status = item.optInt("status", -1);
            record.typeName = item.optString("typename");
            record.typeCode = item.optString("typecode");
            record.color = item.optString("color", "#1E90FF");
            record.statusText = item.optString("status_text");
            record.canReapply = item.optInt("can_reapply", 0) == 1;
            record.applyTime = item.optString("apply_time");
            record.auditTime = item.optString("audit_time");
            record.expireText = item.optString("expire_text");
            record.remark = item.optString("remark");
            JSONArray proofs = item.optJSONArray("proofs");
            for (int j = 0; proofs != null && j < proofs.length(); j++) {
                String proof = proofs.optString(j, "");
                if (!TextUtils.isEmpty(proof)) record.proofs.add(proof);
            }
            center.records.add(record);
        }
        JSONArray approved = data.optJSONArray("approved");
        for (int i = 0; approved != null && i < approved.length(); i++) {
            JSONObject item = approved.optJSONObject(i);
            if (item == null) continue;
            ApprovedType at = new ApprovedType();
            at.typeName = item.optString("typename");
            at.typeCode = item.optString("typecode");
            at.color = item.optString("color", "#1E90FF");
            at.icon = item.optString("icon", "✓");
            at.expireText = item.optString("expire_text");
            center.approved.add(at);
        }
        return center;
    }

    /**
     * Field values go as one JSON string, "{}" when null. Image URLs go as a JSON array with empty
     * entries skipped. The server's code must be 0; a missing code counts as -1 and fails with the
     * server's msg or a fixed text.
     */
    public final String submitAuthApplication(int typeId, JSONObject fieldValues, List<String> imageUrls) throws IOException, JSONException {
        FormBody.Builder body = new FormBody.Builder()
                .add("typeid", String.valueOf(typeId))
                .add("fields", fieldValues == null ? "{}" : fieldValues.toString());
        JSONArray images = new JSONArray();
        if (imageUrls != null) for (String u : imageUrls) if (!TextUtils.isEmpty(u)) images.put(u);
        body.add("images", images.toString());
        String formhash = PrefsStore.getFormhash(appContext);
        if (!TextUtils.isEmpty(formhash)) body.add("formhash", formhash);
        JSONObject json = new JSONObject(postBody(appendAuthParams(PLUGIN + "?id=forum_app:api&action=auth_submit"), body.build()));
        if (json.optInt("code", -1) != 0) throw new IOException(json.optString("msg", "提交失败"));
        return json.optString("msg", "提交成功");
    }

    /**
     * Null text fields are sent as "", and images follow the same JSON-array rule as
     * submitAuthApplication. A code other than 0 throws with the server's message.
     */
    public final String submitFeedback(String category, String content, String contact, List<String> images) throws IOException, JSONException {
        FormBody.Builder body = new FormBody.Builder()
                .add("category", category == null ? "" : category)
                .add("content", content == null ? "" : content)
                .add("contact", contact == null ? "" : contact);
        JSONArray imageUrls = new JSONArray();
        if (images != null) for (String image : images) if (!TextUtils.isEmpty(image)) imageUrls.put(image);
        body.add("images", imageUrls.toString());
        String formhash = PrefsStore.getFormhash(appContext);
        if (!TextUtils.isEmpty(formhash)) body.add("formhash", formhash);
        String raw = postBody(appendAuthParams(PLUGIN + "?id=forum_app:api&action=submit"), body.build());
        JSONObject json = new JSONObject(raw);
        if (json.optInt("code", -1) != 0) throw new IOException(json.optString("msg", "提交失败"));
        return json.optString("msg", "提交成功");
    }

    /**
     * The content type comes from the resolver, defaulting to image/jpeg. The extension is picked
     * by substring, so "image/png" gives png and "image/heic" falls through to jpg. The temporary
     * copy is deleted in finally whether or not the upload succeeds.
     */
    public final String uploadFeedbackImage(Uri imageUri) throws IOException, JSONException {
        String contentType = appContext.getContentResolver().getType(imageUri);
        if (TextUtils.isEmpty(contentType)) contentType = "image/jpeg";
        File tempFile = copyUriToTempFile(imageUri, contentType);
        try {
            String ext = contentType.contains("png") ? "png" : contentType.contains("gif") ? "gif" : contentType.contains("webp") ? "webp" : "jpg";
            RequestBody fileBody = RequestBody.create(tempFile, MediaType.get(contentType));
            MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "feedback_" + System.currentTimeMillis() + "." + ext, fileBody);
            String formhash = PrefsStore.getFormhash(appContext);
            if (!TextUtils.isEmpty(formhash)) multipartBody.addFormDataPart("formhash", formhash);
            String raw = postBody(appendAuthParams(PLUGIN + "?id=forum_app:api&action=upload_image"), multipartBody.build());
            JSONObject json = new JSONObject(raw);
            if (json.optInt("code", -1) != 0) throw new IOException(json.optString("msg", "图片上传失败"));
            JSONObject data = json.optJSONObject("data");
            String imageUrl = data == null ? "" : data.optString("url", "");
            if (TextUtils.isEmpty(imageUrl)) throw new IOException("图片上传失败");
            return imageUrl;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * A guest gets false without any request being made.
     */
    public final Boolean markNoticesRead() throws JSONException {
        int uid = PrefsStore.getUid(appContext);
        if (uid <= 0) return false;
        JSONObject json = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=notice_read&uid=" + uid)));
        return json.optBoolean("ok");
    }

    /**
     * A guest gets 0 without a request. A JSON answer yields its count. Plain text keeps only its
     * digits, so "count: 12" gives 12, but "v2: 5" gives 25 and ten or more digits beyond int
     * range make parseInt throw.
     */
    public final Integer getNoticeCount() throws IOException, JSONException {
        int uid = PrefsStore.getUid(appContext);
        if (uid <= 0) return 0;
        String raw = fetchText(appendAuthParams(APP + "?type=notice_count&uid=" + uid)).trim();
        if (raw.startsWith("{")) return new JSONObject(raw).optInt("count");
        String digits = raw.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * A guest gets null, which still arrives through onSuccess.
     */
    public final JSONObject getNoticeList(int page, int pageSize) throws JSONException {
        int uid = PrefsStore.getUid(appContext);
        if (uid <= 0) return null;
        return new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=notice_list&uid=" + uid + "&page=" + page + "&size=" + pageSize)));
    }

    /**
     * Any failure returns null instead of throwing.
     */
    public final JSONObject getProfileCard() {
        try {
            return new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=profile_card")));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The request names no uid, so the server answers for the session's member; the uid argument
     * is used only when space carries a uid of 0. Values from space replace the Variables values
     * only when they are above 0.
     */
    public final UserInfo fetchUserInfo(int uid) {
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "profile").addQueryParameter("mobiletype", "android").build());
        UserInfo info = new UserInfo();
        parseUserInfo(json, info);
        JSONObject space = json.optJSONObject("space");
        if (space != null) {
            info.uid = optIntLenient(space, "uid");
            if (info.uid == 0) info.uid = uid;
            info.username = space.optString("username", info.username);
            int spaceThreads = optIntLenient(space, "threads");
            int spacePosts = optIntLenient(space, "posts");
            int spaceCredits = optIntLenient(space, "credits");
            if (spaceThreads > 0) info.threads = spaceThreads;
            // Posts from space have thread starters taken out as in parseUserInfo, using the
            // thread count already chosen: posts 50 with threads 8 gives 42.
            if (spacePosts > 0) info.posts = info.threads > 0 && spacePosts >= info.threads ? spacePosts - info.threads : spacePosts;
            if (spaceCredits > 0) info.credits = spaceCredits;
        }
        return info;
    }

    /**
     * member_-prefixed keys are read first, and unprefixed keys are tried when a count comes back
     * 0.
     */
    public final void parseUserInfo(JSONObject json, UserInfo info) {
        info.uid = optIntLenient(json, "member_uid");
        info.username = json.optString("member_username");
        info.avatar = json.optString("member_avatar");
        info.formhash = json.optString("formhash");
        info.auth = json.optString("auth");
        info.threads = optIntLenient(json, "member_threads");
        if (info.threads == 0) info.threads = optIntLenient(json, "threads");
        int posts = optIntLenient(json, "member_posts");
        if (posts == 0) posts = optIntLenient(json, "posts");
        // Post count from the API includes thread starters; keep replies only.
        info.posts = info.threads > 0 && posts >= info.threads ? posts - info.threads : posts;
        info.credits = optIntLenient(json, "member_credits");
        if (info.credits == 0) info.credits = optIntLenient(json, "credits");
    }

    /**
     * tid falls back to id and subject to title, both cleaned of markup. The date uses dbdateline,
     * or dateline when that is 0 or less, normalised to seconds. A thread is sticky when
     * displayorder is above 0.
     */
    public final List<ThreadItem> parseThreadList(JSONObject json, String key) {
        ArrayList<ThreadItem> list = new ArrayList<>();
        JSONArray arr = json.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            ThreadItem thread = new ThreadItem();
            thread.tid = item.optString("tid");
            if (TextUtils.isEmpty(thread.tid)) thread.tid = item.optString("id");
            thread.subject = cleanText(item.optString("subject"));
            if (TextUtils.isEmpty(thread.subject)) thread.subject = cleanText(item.optString("title"));
            thread.author = item.optString("author");
            thread.uid = optIntLenient(item, "authorid");
            thread.views = optIntLenient(item, "views");
            thread.replies = optIntLenient(item, "replies");
            thread.cover = item.optString("cover");
            long dbdateline = optLongLenient(item, "dbdateline");
            if (dbdateline <= 0) dbdateline = optLongLenient(item, "dateline");
            thread.dateline = normalizeEpochSeconds(dbdateline);
            thread.sticky = optIntLenient(item, "displayorder") > 0;
            list.add(thread);
        }
        return list;
    }

    /**
     * The page number is appended without any check. Entries that are not objects are skipped, and
     * empty image strings are dropped.
     */
    public final List<Feedback> loadMyFeedback(int page) throws JSONException {
        ArrayList<Feedback> list = new ArrayList<>();
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(PLUGIN + "?id=forum_app:api&action=mine&page=" + page)));
        JSONObject data = root.optJSONObject("data");
        JSONArray arr = data == null ? null : data.optJSONArray("items");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            Feedback f = new Feedback();
            f.id = item.optInt("id");
            f.category = item.optString("category");
            f.content = item.optString("content");
            f.contact = item.optString("contact");
            f.images = new ArrayList<>();
            JSONArray images = item.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                String image = images.optString(j, "");
                if (!TextUtils.isEmpty(image)) f.images.add(image);
            }
            f.status = item.optInt("status");
            f.statusText = item.optString("status_text");
            f.reply = item.optString("reply");
            f.datelineText = item.optString("dateline_text");
            list.add(f);
        }
        return list;
    }

    /**
     * Tries the APP endpoint first and returns its total, or -1 when absent. If that answer lacks
     * ok, or anything fails, the mobile myfavthread list is read instead with total -1. A missing
     * tid becomes "0" through optIntLenient.
     */
    public final ThreadListPage loadFavorites(int page) {
        ArrayList<ThreadItem> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=my_favorites&page=" + page)));
            int total = root.optInt("total", -1);
            if (root.optBoolean("ok")) {
                JSONArray arr = root.optJSONArray("list");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item == null) continue;
                    ThreadItem thread = new ThreadItem();
                    thread.tid = String.valueOf(optIntLenient(item, "tid"));
                    thread.subject = cleanText(item.optString("subject"));
                    thread.author = item.optString("author");
                    thread.replies = optIntLenient(item, "replies");
                    thread.views = optIntLenient(item, "views");
                    long favTime = optLongLenient(item, "fav_time");
                    // fav_time becomes the item's date only when present; otherwise dateline keeps
                    // its default.
                    if (favTime > 0) thread.dateline = normalizeEpochSeconds(favTime);
                    list.add(thread);
                }
                return new ThreadListPage(list, total);
            }
        } catch (Exception ignored) {}
        // Errors in this fallback are not caught, so they reach the caller's onFailure.
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "myfavthread")
                .addQueryParameter("page", String.valueOf(page)).addQueryParameter("mobiletype", "android").build());
        return new ThreadListPage(parseThreadList(json, "list"), -1);
    }

    public final List<ThreadItem> loadMyThreads(int page) {
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "mythread")
                .addQueryParameter("page", String.valueOf(page)).addQueryParameter("mobiletype", "android").build());
        // This module keeps its list under "data", unlike the "list" key used by the other callers
        // of parseThreadList.
        return parseThreadList(json, "data");
    }

    /**
     * Any failure is printed and swallowed, so an error shows up as an empty list. The stored uid
     * is sent even when it is 0.
     */
    public final List<ThreadItem> loadMyReplies(int page) {
        ArrayList<ThreadItem> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=my_reply_list&uid=" + PrefsStore.getUid(appContext) + "&page=" + page)));
            if (root.optBoolean("ok")) {
                JSONArray arr = root.optJSONArray("list");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item == null) continue;
                    ThreadItem thread = new ThreadItem();
                    thread.tid = String.valueOf(optIntLenient(item, "tid"));
                    thread.subject = cleanText(item.optString("subject"));
                    thread.author = item.optString("author");
                    thread.replies = optIntLenient(item, "replies");
                    thread.views = optIntLenient(item, "views");
                    // last_reply_time is read as an int and not passed through
                    // normalizeEpochSeconds.
                    thread.dateline = optIntLenient(item, "last_reply_time");
                    list.add(thread);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Unlike the other lists, the subject is not cleaned of markup and no date is set.
     */
    public final List<ThreadItem> loadMyRated(int page) throws JSONException {
        ArrayList<ThreadItem> list = new ArrayList<>();
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=my_rated&page=" + page)));
        if (root.optBoolean("ok")) {
            JSONArray arr = root.optJSONArray("list");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                ThreadItem thread = new ThreadItem();
                thread.tid = String.valueOf(optIntLenient(item, "tid"));
                thread.subject = item.optString("subject");
                thread.author = item.optString("author");
                thread.replies = optIntLenient(item, "replies");
                thread.views = optIntLenient(item, "views");
                list.add(thread);
            }
        }
        return list;
    }

    public final JSONObject getUserProfile(int uid) throws JSONException {
        // Sent without appendAuthParams, so only the session cookies identify the viewer. The
        // answer is returned as raw JSON.
        return new JSONObject(fetchJsonString(APP + "?type=user_profile&uid=" + uid));
    }

    public final JSONObject getUserReplies(int uid, int page) throws JSONException {
        return new JSONObject(fetchJsonString(APP + "?type=user_reply&uid=" + uid + "&page=" + page));
    }

    public final List<ThreadItem> getUserThreads(int uid, int page) throws JSONException {
        JSONObject root = new JSONObject(fetchJsonString(APP + "?type=user_threads&uid=" + uid + "&page=" + page));
        return parseThreadList(root, "list");
    }

    public final List<RankItem> fetchRankList(String type) throws IOException, JSONException {
        ArrayList<RankItem> list = new ArrayList<>();
        // "member", "credit" and "credits" ask for the credit ranking; any other value, null
        // included, asks for the post ranking.
        String rankType = !"member".equals(type) && !"credit".equals(type) && !"credits".equals(type) ? "post" : "credit";
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(PLUGIN + "?id=forum_app:api&action=ranklist&type=" + rankType)));
        if (root.optInt("code", -1) != 0) throw new IOException(root.optString("msg", "排行榜加载失败"));
        JSONObject data = root.optJSONObject("data");
        JSONArray arr = data == null ? null : data.optJSONArray("list");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            RankItem rank = new RankItem();
            // rank defaults to the position in the array plus one, counting entries that are
            // skipped. Entries without a username are dropped, and the list stops at ten.
            rank.rank = item.optInt("rank", i + 1);
            rank.username = item.optString("username");
            rank.value = item.optString("value");
            if (!TextUtils.isEmpty(rank.username)) {
                list.add(rank);
                if (list.size() >= 10) return list;
            }
        }
        return list;
    }

    public final List<ThreadItem> searchThreads(String word) throws IOException, JSONException {
        // The keyword is URL-encoded as UTF-8. A null keyword makes the encoding throw.
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=search&srchtxt=" + URLEncoder.encode(word, "UTF-8"))));
        ArrayList<ThreadItem> list = new ArrayList<>();
        // A missing ok counts as success; only an explicit false fails with the server's message.
        if (!root.optBoolean("ok", true)) throw new IOException(root.optString("msg", "搜索失败"));
        JSONArray arr = root.optJSONArray("threadlist");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            ThreadItem thread = new ThreadItem();
            thread.tid = item.optString("tid");
            thread.subject = cleanText(item.optString("subject"));
            thread.author = item.optString("author");
            thread.uid = optIntLenient(item, "authorid");
            thread.views = optIntLenient(item, "views");
            thread.replies = optIntLenient(item, "replies");
            thread.cover = item.optString("cover");
            long dbdateline = optLongLenient(item, "dbdateline");
            if (dbdateline <= 0) dbdateline = optLongLenient(item, "dateline");
            thread.dateline = normalizeEpochSeconds(dbdateline);
            thread.sticky = optIntLenient(item, "displayorder") > 0;
            list.add(thread);
        }
        return list;
    }

    public final List<ThreadItem> fetchHomeThreads(int page) {
        ArrayList<ThreadItem> list = new ArrayList<>();
        // Asks for digest threads across all forums, and reads forum_threadlist, falling back to
        // threadlist when it is absent.
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumdisplay").addQueryParameter("fid", "all").addQueryParameter("digest", "1")
                .addQueryParameter("page", String.valueOf(page)).addQueryParameter("mobiletype", "android").build());
        JSONArray arr = json.optJSONArray("forum_threadlist");
        if (arr == null) arr = json.optJSONArray("threadlist");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            ThreadItem thread = new ThreadItem();
            thread.tid = item.optString("tid");
            thread.subject = cleanText(item.optString("subject"));
            thread.author = item.optString("author");
            thread.uid = optIntLenient(item, "authorid");
            thread.views = optIntLenient(item, "views");
            thread.replies = optIntLenient(item, "replies");
            long dbdateline = optLongLenient(item, "dbdateline");
            if (dbdateline <= 0) dbdateline = optLongLenient(item, "dateline");
            thread.dateline = normalizeEpochSeconds(dbdateline);
            thread.sticky = optIntLenient(item, "displayorder") > 0;
            list.add(thread);
        }
        return list;
    }

    /**
     * Reads the flat forum_forumlist of the forumindex answer, with plain optInt for the counts,
     * and leaves user and favorites untouched.
     */
    public ForumCatalog fetchForumList() {
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
        ForumCatalog index = new ForumCatalog();
        if (json == null) return index;
        JSONArray arr = json.optJSONArray("forum_forumlist");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            Forum forum = new Forum();
            forum.fid = item.optString("fid");
            forum.name = item.optString("name");
            forum.description = item.optString("description");
            forum.threads = item.optInt("threads");
            forum.posts = item.optInt("posts");
            forum.todayPosts = item.optInt("todayposts");
            index.forums.add(forum);
        }
        return index;
    }

    /**
     * Fills the user from the same answer. Each catlist entry becomes a section listing its forum
     * ids as strings, so a number 2 becomes "2" and a JSON null becomes "null".
     */
    public final ForumCatalog fetchForumIndex() {
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
        ForumCatalog index = new ForumCatalog();
        parseUserInfo(json, index.user);
        JSONArray catlist = json.optJSONArray("catlist");
        for (int i = 0; catlist != null && i < catlist.length(); i++) {
            JSONObject item = catlist.optJSONObject(i);
            if (item == null) continue;
            ForumSection section = new ForumSection();
            section.name = item.optString("name");
            JSONArray forums = item.optJSONArray("forums");
            for (int j = 0; forums != null && j < forums.length(); j++) {
                section.fids.add(String.valueOf(forums.opt(j)));
            }
            index.favorites.add(section);
        }
        JSONArray forumlist = json.optJSONArray("forumlist");
        for (int i = 0; forumlist != null && i < forumlist.length(); i++) {
            JSONObject item = forumlist.optJSONObject(i);
            if (item == null) continue;
            Forum forum = new Forum();
            forum.fid = item.optString("fid");
            forum.name = item.optString("name");
            forum.description = item.optString("description");
            forum.icon = item.optString("icon");
            forum.threads = optIntLenient(item, "threads");
            forum.posts = optIntLenient(item, "posts");
            forum.todayPosts = optIntLenient(item, "todayposts");
            index.forums.add(forum);
        }
        return index;
    }

    /**
     * Read through fetchText instead of fetchJsonString, so an HTML error page surfaces as a
     * JSONException. The counts use the key todayPosts, and enabled defaults to 1 when missing.
     */
    public final List<Forum> fetchForumsOrder() throws IOException, JSONException {
        ArrayList<Forum> list = new ArrayList<>();
        String raw = fetchText(appendAuthParams(APP + "?type=forums_order"));
        JSONArray arr = new JSONObject(raw).optJSONArray("forums");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            Forum forum = new Forum();
            forum.fid = item.optString("fid");
            forum.name = item.optString("name");
            forum.description = item.optString("description");
            forum.threads = optIntLenient(item, "threads");
            forum.posts = optIntLenient(item, "posts");
            forum.todayPosts = optIntLenient(item, "todayPosts");
            forum.weight = optIntLenient(item, "weight");
            forum.enabled = item.optInt("enabled", 1);
            forum.displayorder = optIntLenient(item, "displayorder");
            list.add(forum);
        }
        return list;
    }

    /**
     * Reads the stats object of the forums_order answer. site_stats is tried only when that first
     * step throws, so an answer that merely lacks stats leaves all zeros. This method does not
     * throw.
     */
    public final SiteStats fetchSiteStats() {
        SiteStats stats = new SiteStats();
        try {
            JSONObject data = new JSONObject(fetchText(appendAuthParams(APP + "?type=forums_order"))).optJSONObject("stats");
            if (data != null) {
                stats.totalThreads = optIntLenient(data, "totalThreads");
                stats.totalPosts = optIntLenient(data, "totalPosts");
                stats.totalMembers = optIntLenient(data, "totalMembers");
                stats.todayThreads = optIntLenient(data, "todayThreads");
                stats.todayPosts = optIntLenient(data, "todayPosts");
                stats.onlineMembers = optIntLenient(data, "onlineMembers");
                stats.newestMember = data.optString("newestMember");
                stats.siteTitle = data.optString("siteTitle");
            }
        } catch (Exception e) {
            try {
                JSONObject data = new JSONObject(fetchText(appendAuthParams(APP + "?type=site_stats"))).optJSONObject("stats");
                if (data != null) {
                    stats.totalThreads = optIntLenient(data, "totalThreads");
                    stats.totalPosts = optIntLenient(data, "totalPosts");
                    stats.totalMembers = optIntLenient(data, "totalMembers");
                    stats.todayThreads = optIntLenient(data, "todayThreads");
                    stats.todayPosts = optIntLenient(data, "todayPosts");
                    stats.onlineMembers = optIntLenient(data, "onlineMembers");
                    stats.newestMember = data.optString("newestMember");
                    stats.siteTitle = data.optString("siteTitle");
                }
            } catch (Exception ignored) {}
        }
        return stats;
    }

    public final ThreadPage fetchForumThreads(String fid, int page) {
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumdisplay").addQueryParameter("fid", fid)
                .addQueryParameter("page", String.valueOf(page)).addQueryParameter("mobiletype", "android").build());
        storeSessionFromJson(json);
        ThreadPage result = new ThreadPage();
        JSONObject forumInfo = json.optJSONObject("forum");
        if (forumInfo != null) {
            result.forum.fid = forumInfo.optString("fid", fid);
            result.forum.name = forumInfo.optString("name");
            result.forum.description = forumInfo.optString("description");
            result.forum.icon = forumInfo.optString("icon");
            result.forum.threads = optIntLenient(forumInfo, "threadcount");
        }
        // The page count is threads over per-page, rounded up: threadcount 45 with no tpp uses 20
        // per page and gives ceil(2.25) = 3. A forum with no threadcount gives 1.
        int tpp = optIntLenient(json, "tpp");
        int perPage = tpp <= 0 ? 20 : tpp;
        result.page = page;
        int threads = result.forum.threads;
        result.pageCount = threads > 0 ? Math.max(1, (int) Math.ceil((double) threads / perPage)) : 1;
        JSONArray arr = json.optJSONArray("forum_threadlist");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            ThreadItem thread = new ThreadItem();
            thread.tid = item.optString("tid");
            thread.subject = cleanText(item.optString("subject"));
            thread.author = item.optString("author");
            thread.uid = optIntLenient(item, "authorid");
            thread.views = optIntLenient(item, "views");
            thread.replies = optIntLenient(item, "replies");
            thread.cover = item.optString("cover");
            long dbdateline = optLongLenient(item, "dbdateline");
            if (dbdateline <= 0) dbdateline = optLongLenient(item, "dateline");
            thread.dateline = normalizeEpochSeconds(dbdateline);
            thread.sticky = optIntLenient(item, "displayorder") > 0;
            result.threads.add(thread);
        }
        return result;
    }

    /**
     * One page of a thread's posts, with the thread's subject, author, fid, views and replies, the
     * page asked for and the page count.
     */
    public final PagedResult fetchThreadPage(String threadId, int page) {
        JSONObject json = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "viewthread").addQueryParameter("tid", threadId)
                .addQueryParameter("page", String.valueOf(page)).addQueryParameter("mobiletype", "android").build());
        storeSessionFromJson(json);
        PagedResult result = new PagedResult();
        result.tid = threadId;
        JSONObject thread = json.optJSONObject("thread");
        if (thread != null) {
            result.subject = cleanText(thread.optString("subject"));
            result.author = thread.optString("author");
            result.fid = thread.optString("fid");
            result.views = optIntLenient(thread, "views");
            result.replies = optIntLenient(thread, "replies");
        }
        // The page count includes the first post: 25 replies with no ppp uses 10 per page and
        // gives ceil(26 / 10) = 3. It is at least 1.
        int ppp = optIntLenient(json, "ppp");
        int perPage = ppp <= 0 ? 10 : ppp;
        result.page = page;
        result.pageCount = Math.max(1, (int) Math.ceil((double) (result.replies + 1) / perPage));
        JSONArray arr = json.optJSONArray("postlist");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            Post post = new Post();
            post.pid = item.optString("pid");
            post.tid = item.optString("tid", threadId);
            post.author = item.optString("author");
            post.authorId = item.optString("authorid");
            post.message = item.optString("message");
            long dbdateline = optLongLenient(item, "dbdateline");
            if (dbdateline <= 0) dbdateline = optLongLenient(item, "dateline");
            post.dateline = normalizeEpochSeconds(dbdateline);
            post.position = optIntLenient(item, "position");
            // The first post is marked only when first reads as "1"; a JSON number 1 reads the
            // same way through optString.
            post.first = "1".equals(item.optString("first"));
            result.items.add(post);
        }
        return result;
    }

    /**
     * Uses the same forumdisplay request as fetchForumPerms. Types are kept only with a typeid
     * above 0 and a non-empty name. Any failure is logged and gives an empty list.
     */
    public final List<ThreadType> fetchThreadTypes(String fid) {
        HttpUrl url = HttpUrl.get(MOBILE_API).newBuilder()
                .addQueryParameter("version", "4").addQueryParameter("module", "forumdisplay")
                .addQueryParameter("fid", fid).addQueryParameter("page", "1").addQueryParameter("mobiletype", "android").build();
        ArrayList<ThreadType> list = new ArrayList<>();
        try {
            JSONObject apiVars = fetchApiJson(url);
            JSONArray types = null;
            if (apiVars != null) types = apiVars.optJSONArray("threadtypes");
            for (int i = 0; types != null && i < types.length(); i++) {
                JSONObject item = types.optJSONObject(i);
                if (item == null) continue;
                ThreadType type = new ThreadType();
                type.typeId = optIntLenient(item, "typeid");
                type.name = item.optString("name");
                if (type.typeId > 0 && !TextUtils.isEmpty(type.name)) list.add(type);
            }
        } catch (Exception e) {
            LogMasker.logInfo("Z-POST-TYPEID", "fetch threadtypes failed: " + e.getMessage());
        }
        return list;
    }

    /**
     * Scrapes two mobile pages: the base page gives the total and one item per "name: value" line,
     * and the log page gives one record per entry, matched across lines. Pages whose markup does
     * not match give an empty result rather than an error.
     */
    public final CreditResult fetchCreditResult() throws IOException {
        CreditResult result = new CreditResult();
        String html = fetchText("https://www.forum-site.example/home.php?mod=spacecp&ac=credit&op=base&mobile=2");
        String total = extractFirstGroup(html, "积分:\\s*<span>(\\d+)</span>");
        if (!TextUtils.isEmpty(total)) result.total = total;
        Matcher items = Pattern.compile("<li class=\"bg_f b_b\"><span>\\s*([^:<]+):\\s*</span>\\s*([0-9]+)", Pattern.DOTALL)
                .matcher(html);
        while (items.find()) {
            result.breakdown.add(new CreditResult.Item(items.group(1).trim(), items.group(2).trim()));
        }
        String logHtml = fetchText("https://www.forum-site.example/home.php?mod=spacecp&ac=credit&op=log&mobile=2");
        Matcher records = Pattern.compile("<li class=\"b_b\">\\s*<div class=\"cre_mun[^\"]*\">(.*?)</div>\\s*<h2>\\s*<span class=\"f_d y\">([^<]+)</span>\\s*<span class=\"f_d\">([^<]+)</span>\\s*</h2>\\s*<p class=\"f_b\">(.*?)</p>",
                Pattern.DOTALL).matcher(logHtml);
        while (records.find()) {
            CreditResult.Record record = new CreditResult.Record();
            // Line breaks in the change text become spaces before cleaning, so separate amounts
            // stay apart.
            record.change = cleanText(records.group(1).replaceAll("(?i)<br\\s*/?>", " "));
            record.time = records.group(2).trim();
            record.op = records.group(3).trim();
            record.detail = cleanText(records.group(4));
            result.records.add(record);
        }
        return result;
    }

    /**
     * Reads the profile module. When it answers as a guest, syncLogin runs and the request is
     * repeated once. The group title is taken from admingroup and falls back to group when that
     * title is empty.
     */
    public final JSONObject fetchProfile() throws JSONException {
        JSONObject out = new JSONObject();
        try {
            HttpUrl url = HttpUrl.get(MOBILE_API).newBuilder().addQueryParameter("version", "4").addQueryParameter("module", "profile")
                    .addQueryParameter("mobiletype", "android").build();
            JSONObject apiVars = fetchApiJson(url);
            int uid = apiVars != null ? apiVars.optInt("member_uid", 0) : 0;
            LogMasker.logInfo("Z-PROFILE", "first try uid=" + uid + " (no syncLogin yet)");
            if (uid == 0) {
                LogMasker.logInfo("Z-PROFILE", "guest, forcing syncLogin");
                LogMasker.logInfo("Z-PROFILE", "syncLogin result=" + syncLogin());
                apiVars = fetchApiJson(url);
                uid = apiVars != null ? apiVars.optInt("member_uid", 0) : 0;
                LogMasker.logInfo("Z-PROFILE", "after syncLogin uid=" + uid);
            }
            if (uid == 0 || apiVars == null) throw new Exception("profile API still returns guest after syncLogin");
            out.put("member_uid", uid);
            out.put("member_username", apiVars.optString("member_username"));
            out.put("formhash", apiVars.optString("formhash"));
            JSONObject space = apiVars.optJSONObject("space");
            if (space != null) {
                JSONObject group = space.optJSONObject("admingroup");
                if (group == null || TextUtils.isEmpty(group.optString("grouptitle"))) group = space.optJSONObject("group");
                out.put("group_title", group != null ? group.optString("grouptitle", "") : "");
                String lastActivity = space.optString("lastactivitydb", "0");
                try {
                    // lastactivitydb is parsed as a long; text that does not parse is stored as 0.
                    out.put("lastactivitydb", Long.parseLong(lastActivity.trim()));
                } catch (Exception e) {
                    out.put("lastactivitydb", 0L);
                }
                out.put("groupid", space.optInt("groupid", 0));
            }
            LogMasker.logInfo("Z-PROFILE", "SUCCESS out=" + out.toString());
            return out;
        } catch (Exception e) {
            // Any exception above, including a guest answer after the retry, leads to the fallback
            // below.
            LogMasker.logInfo("Z-PROFILE", "Exception: " + e.getMessage() + " → 兜底 forumindex");
        }
        // Fallback: basic data from forumindex and the locally stored account.
        try {
            JSONObject apiVars = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder().addQueryParameter("version", "4")
                    .addQueryParameter("module", "forumindex").addQueryParameter("mobiletype", "android").build());
            if (apiVars != null) {
                // Missing keys in the forumindex answer fall back to the stored uid and username.
                out.put("member_uid", apiVars.optInt("member_uid", PrefsStore.getUid(appContext)));
                out.put("member_username", apiVars.optString("member_username", PrefsStore.getUsername(appContext)));
                out.put("formhash", apiVars.optString("formhash", ""));
            }
        } catch (Exception ignored) {}
        // When forumindex fails or reports uid 0, the stored account fills in. The fallback sets
        // lastactivitydb to now in seconds and groupid to 0.
        if (!out.has("member_uid") || out.optInt("member_uid", 0) <= 0) {
            out.put("member_uid", PrefsStore.getUid(appContext));
            out.put("member_username", PrefsStore.getUsername(appContext));
        }
        out.put("group_title", PrefsStore.getGroupTitle(appContext));
        out.put("lastactivitydb", System.currentTimeMillis() / 1000L);
        out.put("groupid", 0);
        LogMasker.logInfo("Z-PROFILE", "FALLBACK out=" + out.toString());
        return out;
    }

    /**
     * Unmatched fields stay "", except gender and the birth fields, which default to "0", and the
     * formhash, which falls back to PrefsStore. A select counts only when its selected option
     * directly follows the name attribute's tag.
     */
    public final ProfileForm fetchProfileForm() throws IOException {
        String html = fetchText("https://www.forum-site.example/home.php?mod=spacecp&ac=profile&op=base&mobile=2");
        ProfileForm form = new ProfileForm();
        form.formhash = extractFirstGroup(html, "name=\"formhash\"[^>]*value=\"([0-9a-fA-F]+)\"");
        if (TextUtils.isEmpty(form.formhash)) form.formhash = PrefsStore.getFormhash(appContext);
        form.gender = extractFirstGroup(html, "name=\"gender\"[^>]*>\\s*<option value=\"(\\d+)\"[^>]*selected");
        if (TextUtils.isEmpty(form.gender)) form.gender = "0";
        form.realname = extractFirstGroup(html, "name=\"realname\"[^>]*value=\"([^\"]*)\"");
        form.bloodtype = extractFirstGroup(html, "name=\"bloodtype\"[^>]*>\\s*<option value=\"([^\"]+)\"[^>]*selected");
        form.lookingfor = extractFirstGroup(html, "name=\"lookingfor\"[^>]*value=\"([^\"]*)\"");
        form.affectivestatus = extractFirstGroup(html, "name=\"affectivestatus\"[^>]*value=\"([^\"]*)\"");
        form.birthyear = extractBirthField(html, "birthyear", "0");
        form.birthmonth = extractBirthField(html, "birthmonth", "0");
        form.birthday = extractBirthField(html, "birthday", "0");
        return form;
    }

    public final String saveProfile(ProfileForm form) throws IOException {
        // The form's formhash wins, and the stored one is used only when the form has none.
        String formhash = TextUtils.isEmpty(form.formhash) ? PrefsStore.getFormhash(appContext) : form.formhash;
        FormBody.Builder body = new FormBody.Builder()
                .add("formhash", formhash)
                .add("gender", form.gender).add("birthyear", form.birthyear)
                .add("birthmonth", form.birthmonth).add("birthday", form.birthday)
                .add("realname", form.realname).add("bloodtype", form.bloodtype)
                .add("lookingfor", form.lookingfor).add("affectivestatus", form.affectivestatus);
        String[] privacyKeys = {"gender", "birthday", "realname", "bloodtype", "lookingfor", "affectivestatus"};
        // Each listed field is sent with privacy value "0".
        for (String key : privacyKeys) body.add("privacy[" + key + "]", "0");
        body.add("profilesubmit", "true");
        body.add("profilesubmitbtn", "true");
        String result = postBody("https://www.forum-site.example/home.php?mod=spacecp&ac=profile&op=base", body.build());
        // Failure is detected by either marker in the answer. The show_error message is extracted
        // when present, otherwise a fixed text is used.
        if (result.contains("show_error") || result.contains("errorhandle")) {
            String err = extractFirstGroup(result, "show_error\\('([^']+)'");
            if (TextUtils.isEmpty(err)) err = extractFirstGroup(result, "show_error\\(\"([^\"]+)\"");
            throw new IOException(!TextUtils.isEmpty(err) ? "请检查资料项：" + err : "保存失败，请检查填写内容");
        }
        return "资料已保存";
    }

    /**
     * Returns null on success and a message on failure, and does not throw. The formhash falls
     * back to forumindex when the page has none.
     */
    public final String changePassword(String oldPassword, String newPassword, String confirmPassword) {
        try {
            String html = fetchText("https://www.forum-site.example/member.php?mod=member&mod=password");
            String formhash = extractFirstGroup(html, "name=\"formhash\"[^>]*value=\"([0-9a-fA-F]+)\"");
            if (TextUtils.isEmpty(formhash)) {
                try {
                    JSONObject indexJson = fetchApiJson(HttpUrl.get(MOBILE_API).newBuilder().addQueryParameter("version", "4").addQueryParameter("module", "forumindex").build());
                    formhash = indexJson.optString("formhash");
                } catch (Exception ignored) {}
                if (TextUtils.isEmpty(formhash)) return "无法获取表单令牌，请先登录";
            }
            FormBody body = new FormBody.Builder()
                    .add("formhash", formhash)
                    .add("oldpassword", oldPassword)
                    .add("newpassword", newPassword)
                    .add("password2", confirmPassword)
                    .add("questionid", "0").add("answer", "").add("cookietime", "31104000").build();
            Request request = newRequestBuilder("https://www.forum-site.example/member.php?mod=member&mod=password&passwordsubmit=yes").post(body).build();
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                String text = responseBody != null ? responseBody.string() : "";
                String error = extractErrorMessage(text);
                if (!TextUtils.isEmpty(error)) return error;
                return null;
            }
        } catch (Exception e) {
            return "提交失败：" + e.getMessage();
        }
    }

    /**
     * rated is true when the server reports either has_rated or liked. A false ok leaves the
     * defaults.
     */
    public final ThreadStatus fetchThreadStatus(int tid) throws JSONException {
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=status&tid=" + tid)));
        ThreadStatus status = new ThreadStatus();
        status.tid = tid;
        if (root.optBoolean("ok")) {
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                status.rated = data.optBoolean("has_rated") || data.optBoolean("liked");
                status.favorited = data.optBoolean("favorited");
                status.likeCount = optIntLenient(data, "likeCount");
                status.favCount = optIntLenient(data, "favCount");
            }
        }
        return status;
    }

    /**
     * A false ok throws with the server's message. When ok is true but data is missing, the result
     * keeps the defaults set above.
     */
    public final FavoriteResult toggleFavorite(String tid, int action) throws IOException, JSONException {
        JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=favorite&tid=" + tid + "&action=" + action)));
        FavoriteResult result = new FavoriteResult();
        result.favorited = false;
        result.favCount = 0;
        result.message = "收藏失败";
        if (!root.optBoolean("ok")) throw new IOException(root.optString("msg", "收藏失败"));
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            result.favorited = data.optBoolean("favorited");
            result.favCount = optIntLenient(data, "favCount");
            // Without a server msg, the text depends on the sign of action: above 0 gives the
            // added text, otherwise the removed text.
            result.message = data.optString("msg", action > 0 ? "收藏成功" : "已取消收藏");
        }
        return result;
    }

    public final RateResult rateThread(String tid, int rateAction) {
        // This parse sits outside the try, so a non-numeric tid throws before any request and
        // reaches onFailure. Network or JSON errors inside the try return a zeroed result that
        // keeps only the tid.
        int tidNum = Integer.parseInt(tid);
        RateResult result = new RateResult();
        result.tid = tidNum;
        try {
            JSONObject root = new JSONObject(fetchJsonString(appendAuthParams(APP + "?type=thread_rate&tid=" + tidNum + "&action=" + rateAction)));
            if (root.optBoolean("ok")) {
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    result.recommends = optIntLenient(data, "recommends");
                    result.hasRated = data.optBoolean("has_rated");
                    result.rateAction = optIntLenient(data, "rate_action");
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * codeType is put into the URL unescaped. The formhash comes from that same page. Returns an
     * Integer on success (the wait in seconds, 0 when the server names none) and a message on
     * failure, and never throws.
     */
    public final Object sendMobileCode(String codeType, String mobile) {
        try {
            // codeType forms part of both the page URL here and the submit URL below.
            String qdUrl = "https://www.forum-site.example/member.php?mod=member&mod=" + codeType;
            String qdHtml = fetchText(qdUrl);
            String formhash = extractFirstGroup(qdHtml, "name=\"formhash\"[^>]*value=\"([0-9a-fA-F]+)\"");
            if (TextUtils.isEmpty(formhash)) return "无法获取表单令牌";
            // An unusable URL makes HttpUrl.get throw, which the catch turns into a message.
            HttpUrl url = HttpUrl.get(qdUrl + "&operation=qiandao_jms");
            FormBody body = new FormBody.Builder()
                    .add("formhash", formhash)
                    .add("mobile", mobile)
                    .add("comiis_mobile_jms_sms", "1")
                    .add("cookietime", "31104000").build();
            Request request = newRequestBuilder(url.toString()).post(body).build();
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                String text = responseBody == null ? "" : responseBody.string();
                String error = extractErrorMessage(text);
                return !TextUtils.isEmpty(error) ? error : Integer.valueOf(0);
            }
        } catch (Exception e) {
            return "发送失败：" + e.getMessage();
        }
    }

    /**
     * Needs the formhash that the caller got earlier, since this method does not load the page.
     * Returns null on success and a message otherwise, and does not throw.
     */
    public final String bindMobileCode(String codeType, String formhash, String mobile, String mobileCode) {
        try {
            String submitUrl = "https://www.forum-site.example/member.php?mod=member&mod=" + codeType + "&operation=qiandao_jms";
            FormBody body = new FormBody.Builder()
                    .add("formhash", formhash)
                    .add("mobile", mobile)
                    .add("mobile_code", mobileCode)
                    .add("comiis_bindingsubmit", "1")
                    .add("cookietime", "31104000").build();
            Request request = newRequestBuilder(submitUrl).post(body).build();
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                String text = responseBody == null ? "" : responseBody.string();
                String error = extractErrorMessage(text);
                return !TextUtils.isEmpty(error) ? error : null;
            }
        } catch (Exception e) {
            return "提交失败：" + e.getMessage();
        }
    }

    public final String replyThread(String fid, String threadId, String message) throws IOException {
        // Uses the stored formhash without refreshing it. Success means the answer holds no
        // errorhandle message.
        String formhash = PrefsStore.getFormhash(appContext);
        HttpUrl url = HttpUrl.get("https://www.forum-site.example/forum.php?mod=post").newBuilder()
                .addQueryParameter("mod", "post").addQueryParameter("action", "reply")
                .addQueryParameter("fid", fid).addQueryParameter("tid", threadId)
                .addQueryParameter("replysubmit", "yes").addQueryParameter("inajax", "1").build();
        FormBody body = new FormBody.Builder()
                .add("formhash", formhash)
                .add("handlekey", "fastreply")
                .add("message", message).build();
        String raw = postBody(url.toString(), body);
        String error = extractErrorMessage(raw);
        if (!TextUtils.isEmpty(error)) throw new IOException(error);
        return "回复成功";
    }

    public final String reportThread(String tid, String reason, String content) throws IOException, JSONException {
        // The tid must be all digits before any request: "123" passes, while "", "123abc" and null
        // are rejected.
        if (tid == null || !tid.matches("\\d+")) throw new IOException("帖子参数无效，请退出帖子重新进入后重试");
        FormBody body = new FormBody.Builder()
                .add("thread_id", tid)
                .add("reason", reason == null ? "" : reason)
                .add("content", content == null ? "" : content).build();
        String raw = postBody(appendAuthParams(PLUGIN + "?id=forum_app:api&action=report"), body);
        JSONObject json = new JSONObject(raw);
        if (!json.optBoolean("ok")) throw new IOException(json.optString("msg", "举报失败"));
        return json.optString("msg", "举报已提交");
    }

    /**
     * Upload credentials are fetched first, so a failure there happens before the file is copied.
     * The upload endpoint depends on whether the MIME type counts as an image. The temporary copy
     * is deleted in finally.
     */
    public final UploadResult uploadAttachment(String fid, String tid, Uri uri, String mimeType, String fileName) throws IOException {
        UploadCredentials credentials = fetchUploadCredentials(fid, tid);
        File tempFile = copyUriToTempFile(uri, mimeType);
        try {
            boolean isImage = isImageMime(mimeType);
            boolean isVideo = isVideoMime(mimeType);
            // An empty file name becomes upload.png, upload.mp4 or upload.bin according to the
            // MIME type.
            if (TextUtils.isEmpty(fileName)) fileName = isImage ? "upload.png" : isVideo ? "upload.mp4" : "upload.bin";
            String url = isImage
                    ? "https://www.forum-site.example/misc.php?mod=swfupload&operation=upload&simple=1&type=image"
                    : "https://www.forum-site.example/misc.php?mod=swfupload&operation=upload&simple=1";
            RequestBody fileBody = RequestBody.create(tempFile, MediaType.get(TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType));
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("uid", credentials.uploadUid)
                    .addFormDataPart("hash", credentials.uploadHash)
                    .addFormDataPart("Filedata", fileName, fileBody).build();
            String raw = postBody(url, body);
            LogMasker.logInfo("Z-UPLOAD", "resp=" + raw);
            UploadResult result = new UploadResult();
            result.fileName = fileName;
            result.mimeType = mimeType;
            result.size = tempFile.length();
            // Response format: DISCUZUPLOAD|status|attachId|isImage
            if (raw != null && raw.startsWith("DISCUZUPLOAD|")) {
                // An answer ending in "|0|1234|1" gives status 0 and attachId 1234, so the tag
                // becomes "[attach]1234[/attach]". If parts[1] is missing or not a number, status
                // and attachId stay 0 and the upload fails with status=0.
                String[] parts = raw.split("\\|");
                try {
                    result.status = Integer.parseInt(parts[1]);
                    result.attachId = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    result.isImage = parts.length > 3 ? Integer.parseInt(parts[3]) : (isImage ? 1 : 0);
                } catch (Exception ignored) {}
                if (result.status == 0 && result.attachId > 0) {
                    result.attachTag = "[attach]" + result.attachId + "[/attach]";
                    return result;
                }
                result.errorMessage = "上传失败（status=" + result.status + "）";
                throw new IOException(result.errorMessage);
            }
            result.status = -1;
            result.errorMessage = "上传失败：服务器返回异常";
            throw new IOException(result.errorMessage);
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Uses the reply page when tid is non-empty, otherwise the new-thread page. Without DOTALL,
     * '.' does not cross newlines, so the form name and the uid or hash input must share a line to
     * match.
     */
    public UploadCredentials fetchUploadCredentials(String fid, String tid) throws IOException {
        String pageUrl = tid != null && !tid.isEmpty()
                ? "https://www.forum-site.example/forum.php?mod=post&action=reply&fid=" + fid + "&tid=" + tid
                : "https://www.forum-site.example/forum.php?mod=post&action=newthread&fid=" + fid;
        String html = fetchText(pageUrl);
        UploadCredentials credentials = new UploadCredentials();
        credentials.uploadUid = extractFirstGroup(html, "(?:imgattachform|attachform).*?name=\"uid\"[^>]*value=\"([0-9]+)\"");
        credentials.uploadHash = extractFirstGroup(html, "(?:imgattachform|attachform).*?name=\"hash\"[^>]*value=\"([a-fA-F0-9]+)\"");
        if (TextUtils.isEmpty(credentials.uploadUid) || TextUtils.isEmpty(credentials.uploadHash)) {
            throw new IOException("无法获取上传凭证，请稍后重试");
        }
        return credentials;
    }

    /**
     * Lowercases first, then accepts any image/ type or one of the listed suffixes: "IMAGE/HEIC"
     * and "application/png" both count as images.
     */
    public static boolean isImageMime(String mimeType) {
        if (mimeType == null) return false;
        String value = mimeType.toLowerCase();
        return value.startsWith("image/") || value.equals("image") ||
                value.endsWith("/png") || value.endsWith("/jpeg") ||
                value.endsWith("/gif") || value.endsWith("/bmp") ||
                value.endsWith("/webp") || value.endsWith("/jpg");
    }

    public static boolean isVideoMime(String mimeType) {
        if (mimeType == null) return false;
        String value = mimeType.toLowerCase();
        return value.startsWith("video/");
    }

    /**
     * Content URIs are read through the resolver and others through their file path. Reading stops
     * with an error once the total passes 256 MB (268,435,456 bytes); the check comes before each
     * write, so the file never holds more than that. On an IOException the partial file is
     * deleted. Both streams are closed in finally.
     */
    public final File copyUriToTempFile(Uri uri, String mimeType) throws IOException {
        File tempFile = File.createTempFile("app_upload_", ".tmp", appContext.getCacheDir());
        InputStream input = null;
        FileOutputStream output = null;
        try {
            if ("content".equals(uri.getScheme())) {
                input = appContext.getContentResolver().openInputStream(uri);
            } else {
                input = new FileInputStream(new File(uri.getPath()));
            }
            if (input == null) throw new IOException("无法读取文件");
            output = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int len;
            long total = 0;
            while ((len = input.read(buffer)) != -1) {
                total += len;
                if (total > 256L * 1024 * 1024) throw new IOException("文件超过 256MB，请压缩后再上传");
                output.write(buffer, 0, len);
            }
            output.flush();
            return tempFile;
        } catch (IOException error) {
            try {
                tempFile.delete();
            } catch (Exception ignored) {}
            throw error;
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {}
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * The upload URL comes from the avatar page after "stl_src,". The image is cropped to a
     * centred square, then made into three sizes. For a 1000×800 image the square is 800, the crop
     * width is round(800 × 0.8) = 640 with left offset 80, and that 640×800 strip is scaled to
     * 200×250. Success means the answer contains "success".
     */
    public final String uploadAvatar(Bitmap bitmap) throws IOException {
        if (bitmap == null) throw new IOException("请先选择图片");
        String pageHtml = fetchText("https://www.forum-site.example/home.php?mod=spacecp&ac=avatar&mobile=no");
        String uploadUrl = extractFirstGroup(pageHtml, "stl_src,([^,]+)");
        if (TextUtils.isEmpty(uploadUrl)) throw new IOException("无法获取头像上传地址，请稍后重试");
        uploadUrl = uploadUrl.replace("&amp;", "&").trim();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        Bitmap square = Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size);
        int cropWidth = Math.max(1, Math.round(size * 200f / 250f));
        int cropLeft = Math.max(0, (size - cropWidth) / 2);
        Bitmap avatar1 = resizeBitmap(Bitmap.createBitmap(square, cropLeft, 0, cropWidth, size), 200, 250);
        Bitmap avatar2 = resizeBitmap(square, 120, 120);
        Bitmap avatar3 = resizeBitmap(square, 48, 48);
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar1", encodeJpegBase64(avatar1))
                .addFormDataPart("avatar2", encodeJpegBase64(avatar2))
                .addFormDataPart("avatar3", encodeJpegBase64(avatar3)).build();
        String raw = postBody(uploadUrl, body);
        if (!raw.contains("success")) throw new IOException("头像上传失败，请稍后重试");
        return "头像已更新";
    }

    /**
     * The source is stretched to fill the target, ignoring its aspect ratio. The white background
     * shows through transparent pixels, which JPEG could not keep. The filter flag smooths the
     * scaling.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(android.graphics.Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(source, null, rect, paint);
        return output;
    }

    /**
     * JPEG at quality 90, Base64 without line breaks so the value fits a single form field.
     */
    public static String encodeJpegBase64(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Follows the same steps as uploadFeedbackImage, but success also requires a non-empty
     * filename in data, and the whole data object is returned.
     */
    public final JSONObject uploadAuthImage(Uri imageUri) throws IOException, JSONException {
        String contentType = appContext.getContentResolver().getType(imageUri);
        if (TextUtils.isEmpty(contentType)) contentType = "image/jpeg";
        File tempFile = copyUriToTempFile(imageUri, contentType);
        try {
            String ext = contentType.contains("png") ? "png" : contentType.contains("gif") ? "gif" : contentType.contains("webp") ? "webp" : "jpg";
            RequestBody fileBody = RequestBody.create(tempFile, MediaType.get(contentType));
            MultipartBody.Builder multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "auth_" + System.currentTimeMillis() + "." + ext, fileBody);
            String formhash = PrefsStore.getFormhash(appContext);
            if (!TextUtils.isEmpty(formhash)) multipartBody.addFormDataPart("formhash", formhash);
            String raw = postBody(appendAuthParams(PLUGIN + "?id=forum_app:api&action=auth_upload"), multipartBody.build());
            JSONObject json = new JSONObject(raw);
            if (json.optInt("code", -1) != 0) throw new IOException(json.optString("msg", "图片上传失败"));
            JSONObject data = json.optJSONObject("data");
            if (data == null || TextUtils.isEmpty(data.optString("filename"))) throw new IOException("图片上传失败");
            return data;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Relative URLs resolve against BASE_URL. The status is not checked, so an error page's bytes
     * are returned as well.
     */
    public final byte[] downloadBytes(String url) throws IOException {
        Request request = newRequestBuilder(url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body == null) throw new IOException("空响应");
            return body.bytes();
        }
    }

    /**
     * total is -1 when the count is unknown, as in the fallback path of loadFavorites. A null list
     * is replaced by an empty one.
     */
    public static class ThreadListPage {
        public List<ThreadItem> list = new ArrayList<>();
        public int total = -1;

        public ThreadListPage(List<ThreadItem> list, int total) {
            this.list = list == null ? new ArrayList<>() : list;
            this.total = total;
        }
    }

    /**
     * Filled by loadMyFeedback; string fields start as "" so missing keys need no null checks.
     */
    public static class Feedback {
        public int id;
        public String category = "";
        public String content = "";
        public String contact = "";
        public int status = 0;
        public String statusText = "";
        public String reply = "";
        public String datelineText = "";
        public List<String> images = new ArrayList<>();
    }

    public static class AuthField {
        public String id = "";
        public String title = "";
        public String type = "text";
        public String choices = "";
        public String desc = "";
        public boolean required = false;
    }

    public static class AuthType {
        public int typeId = 0;
        public String typeName = "";
        public String typeCode = "";
        public String color = "#1E90FF";
        public String icon = "✓";
        public String description = "";
        public List<AuthField> fields = new ArrayList<>();
    }

    /**
     * status stays -1 when the server sent none.
     */
    public static class AuthRecord {
        public int recordId = 0;
        public int typeId = 0;
        public int status = -1;
        public String typeName = "";
        public String typeCode = "";
        public String color = "#1E90FF";
        public String statusText = "";
        public boolean canReapply = false;
        public String applyTime = "";
        public String auditTime = "";
        public String expireText = "";
        public String remark = "";
        public List<String> proofs = new ArrayList<>();
    }

    public static class ApprovedType {
        public String typeName = "";
        public String typeCode = "";
        public String color = "#1E90FF";
        public String icon = "✓";
        public String expireText = "";
    }

    public static class AuthCenter {
        public boolean enabled = false;
        public List<AuthType> types = new ArrayList<>();
        public List<AuthRecord> records = new ArrayList<>();
        public List<ApprovedType> approved = new ArrayList<>();
    }

    public static class ThreadStatus {
        public int tid;
        public boolean rated;
        public boolean favorited;
        public int likeCount;
        public int favCount;
    }

    public static class RateResult {
        public int tid;
        public int recommends;
        public int rateAction;
        public boolean hasRated;
    }

    public static class FavoriteResult {
        public boolean favorited;
        public int favCount;
        public String message;
    }

    /**
     * Defaults as sent by both post methods: checkbox, rush reply, anonymous and hidden replies as
     * "0", reply credit times and max per user as 1, chance 100, usesig and allownoticeauthor as
     * "1". Empty strings and zero numbers are left out.
     */
    public static class PostOptions {
        public int readPerm = 0;
        public String price = "";
        public boolean checkbox = false;
        public int replyCreditTimes = 1;
        public int replyCreditExtcredits = 0;
        public String tags = "";
        public boolean rushReply = false;
        public boolean anonymous = false;
        public boolean useSignature = true;
        public int replyCreditMaxPerUser = 1;
        public int replyCreditChance = 100;
        public int typeId = 0;
        public boolean cronPublish = false;
        public String cronPublishDate = "";
        public boolean hiddenReplies = false;
        public boolean smileyOff = false;
        public boolean bbcodeOff = false;
        public boolean htmlOn = false;
        public String rewardFloor = "";
        public String replyLimit = "";
        public String stopFloor = "";
        public String creditLimit = "";
        public int displayOrder = 0;
        public int recommendAdd = 0;
        public int recommendSub = 0;
        public boolean onlyReplyAuthor = false;
        public boolean orderType = false;
        public boolean allowNoticeAuthor = true;
        public boolean imgContent = false;
        public boolean parseUrlOff = false;
    }

    public static class UploadCredentials {
        public String uploadUid;
        public String uploadHash;
    }

    /**
     * status is -1 when the answer had the wrong form. attachTag is set only on success, and
     * errorMessage only on failure.
     */
    public static class UploadResult {
        public int status;
        public int attachId;
        public int isImage;
        public String fileName;
        public String mimeType;
        public long size;
        public String attachTag;
        public String errorMessage;
    }

    public static class ThreadType {
        public int typeId;
        public String name;
    }

    public static class ForumPerms {
        public int groupId = 0;
        public int isModerator = 0;
        public String forumName = "";

        /**
         * True when groupId is 1 or 2, or when isModerator is exactly 1. groupId 3 with
         * isModerator 0 gives false, as do the defaults left after a failed fetchForumPerms.
         */
        public boolean isAdminOrModerator() {
            return (groupId > 0 && groupId <= 2) || isModerator == 1;
        }
    }

    /**
     * value is kept as the server's text, so credit and post rankings share one field without
     * conversion.
     */
    public static class RankItem {
        public int rank;
        public String username;
        public String value;
    }
}
