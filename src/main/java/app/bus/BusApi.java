/*
 * Client for a bus-query web service: each public fetch method turns its arguments into name/value
 * pairs and passes them, with a parser, to requestAsync. requestAsync queues performRequest on a
 * two-thread pool; performRequest builds a GET URL, runs the call on the shared OkHttpClient and
 * parses the JSON body. Every outcome, parsed value or error text, is posted to the main-thread
 * handler, so ResultCallback methods run on the UI thread. scrapeBusQuery takes a separate path:
 * it downloads the plugin's HTML index page and pulls the embedded config object and the city
 * dropdown out of it with regular expressions.
 */
package app.bus;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnevo.forum.model.BusLine;
import com.pelnevo.forum.model.BusStop;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Bus query requests; results are delivered on the main thread. */
public abstract class BusApi {

    /**
     * Shared by every request in this class: 15-second connect, read and write timeouts, and
     * redirects are followed, including those that switch between http and https.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Every JSON request starts from this URL, and performRequest appends "&action=..." and the
     * encoded parameters to it.
     */
    private static final String BASE_URL = "https://www.forum.example/plugin.php?id=busquery:ajax";
    /**
     * Sent as User-Agent on both the JSON requests and the HTML scrape.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 13; ForumApp) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Two worker threads, so at most two requests run at once and later calls wait in the
     * executor's queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so any runnable posted here, including every callback from
     * performRequest and scrapeBusQuery, runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /* ---- public API ---- */

    public static void fetchLineList(ResultCallback callback) {
        // The empty array means the URL carries only action=list; the callback receives a List of
        // BusLine.
        requestAsync("list", new String[]{}, BusApi::parseLineList, callback);
    }

    /**
     * Sends the same action=line request as fetchLineDetail, but hands the callback the raw
     * JSONObject instead of a BusLine.
     */
    public static void fetchLine(int lineId, ResultCallback callback) {
        requestAsync("line", new String[]{"lineid", String.valueOf(lineId)},
                BusApi::parseJsonObject, callback);
    }

    public static void fetchStopsByLine(int lineId, ResultCallback callback) {
        // Always asks for direction 0.
        fetchStops(lineId, 0, callback);
    }

    public static void fetchStops(int lineId, int direction, ResultCallback callback) {
        requestAsync("stops", new String[]{"lineid", String.valueOf(lineId),
                "direction", String.valueOf(direction)}, BusApi::parseStops, callback);
    }

    public static void fetchRealtime(int lineId, int direction, int stopSeq, ResultCallback callback) {
        // A stopSeq of 0 or less becomes null, and performRequest skips null values, so no stn
        // parameter is sent; fetchRealtime(7, 1, 0, cb) requests only lineid=7&direction=1.
        requestAsync("realtime", new String[]{"lineid", String.valueOf(lineId),
                        "direction", String.valueOf(direction),
                        "stn", stopSeq > 0 ? String.valueOf(stopSeq) : null},
                BusApi::parseRealtime, callback);
    }

    public static void fetchTimetable(int lineId, int direction, ResultCallback callback) {
        requestAsync("timetable", new String[]{"lineid", String.valueOf(lineId),
                "direction", String.valueOf(direction)}, BusApi::parseTimetable, callback);
    }

    public static void fetchNearbyArrivals(double lat, double lng, String city, ResultCallback callback) {
        // If city is null the pair is skipped, so the request goes out with only lat and lng.
        requestAsync("nearby_arrivals", new String[]{"lat", String.valueOf(lat),
                "lng", String.valueOf(lng), "city", city}, BusApi::parseNearbyArrivals, callback);
    }

    public static void searchLines(String keyword, ResultCallback callback) {
        // A null or empty keyword sends no request: onSuccess runs at once on the caller's thread
        // with an empty list instead of being posted through mainHandler.
        if (TextUtils.isEmpty(keyword)) {
            callback.onSuccess(new ArrayList<>());
            return;
        }
        requestAsync("search", new String[]{"keyword", keyword}, BusApi::parseSearchLines, callback);
    }

    public static void fetchChelaileLine(String bqLineId, String cityId, int direction,
                                         int stopSeq, ResultCallback callback) {
        // The line id goes out under the name "lineId" rather than "lineid"; a null bqLineId or
        // cityId drops that parameter, and the callback gets the raw JSONObject.
        requestAsync("chelaile_line", new String[]{"lineId", bqLineId, "cityId", cityId,
                        "direction", String.valueOf(direction),
                        "stn", stopSeq > 0 ? String.valueOf(stopSeq) : null},
                BusApi::toJsonObject, callback);
    }

    public static void fetchLineDetail(int lineId, ResultCallback callback) {
        // The server's reply is reduced to its "line" object; if that object is missing,
        // parseLineDetail throws and the callback gets onFailure.
        requestAsync("line", new String[]{"lineid", String.valueOf(lineId)},
                BusApi::parseLineDetail, callback);
    }

    public static void fetchRealtimeAtStop(int lineId, int stopSeq, ResultCallback callback) {
        // Direction is fixed at 0, so fetchRealtimeAtStop(5, 3, cb) becomes fetchRealtime(5, 0, 3,
        // cb).
        fetchRealtime(lineId, 0, stopSeq, callback);
    }

    public static void fetchRealtimeLine(int lineId, ResultCallback callback) {
        // Seq 0 passes through fetchRealtimeAtStop to fetchRealtime, which then omits stn and asks
        // about the whole line.
        fetchRealtimeAtStop(lineId, 0, callback);
    }

    /* ---- internal ---- */

    public interface Parser { Object parse(String json) throws JSONException; }

    public static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void requestAsync(final String action, final String[] params,
                                    final Parser parser, final ResultCallback callback) {
        // Returns at once; the blocking network work runs on an executor thread.
        runInBackground(() -> performRequest(action, params, callback, parser));
    }

    /**
     * Blocks on the network, so it must run off the main thread. Each path posts exactly one
     * callback: a failure for a non-2xx status, an empty body, an HTML page or any exception, and
     * a success otherwise.
     */
    public static void performRequest(final String action, final String[] params,
                                      final ResultCallback callback, final Parser parser) {
        try {
            // For action "stops" with lineid 12 and direction 1, the URL ends up as BASE_URL +
            // "&action=stops&lineid=12&direction=1".
            StringBuilder url = new StringBuilder(BASE_URL).append("&action=").append(action);
            // params holds name/value pairs; null values are skipped
            for (int i = 0; i < params.length - 1; i += 2) {
                // Only values are URL-encoded as UTF-8; names are appended as given. Because the
                // loop stops at length - 1, an unpaired last name is ignored.
                if (params[i + 1] != null) {
                    url.append('&').append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }

            Request req = new Request.Builder()
                    .url(url.toString())
                    .header("User-Agent", UA)
                    .header("Accept", "application/json, text/plain, */*")
                    .get().build();

            // try-with-resources closes the response and its body on every return path.
            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    mainHandler.post(() -> callback.onFailure("网络错误 " + resp.code()));
                    return;
                }
                String body = resp.body() != null ? resp.body().string() : "";
                if (TextUtils.isEmpty(body)) {
                    mainHandler.post(() -> callback.onFailure("服务器返回空数据"));
                    return;
                }
                // The server sometimes answers with an HTML page instead of JSON. Such a page is
                // reported as unavailable rather than being handed to the JSON parser.
                if (body.startsWith("<!DOCTYPE") || body.startsWith("<html")) {
                    mainHandler.post(() -> callback.onFailure("服务器暂时不可用"));
                    return;
                }

                // A parser's JSONException, including the server error text that parseLineDetail
                // throws, is caught below and its message becomes the failure text.
                final Object result = parser.parse(body);
                mainHandler.post(() -> callback.onSuccess(result));
            }
        } catch (Exception e) {
            // Falls back to a fixed message when the exception has no message, so onFailure never
            // gets null from this path.
            final String msg = e.getMessage() != null ? e.getMessage() : "未知错误";
            mainHandler.post(() -> callback.onFailure(msg));
        }
    }


    /* ---- parsers ---- */

    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONObject parseJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static BusLine parseLineDetail(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // When the reply has no "line" object, the server's "error" string, or a default text,
        // becomes the exception message and reaches onFailure.
        JSONObject line = obj.optJSONObject("line");
        if (line == null) {
            throw new JSONException(obj.optString("error", "线路不存在"));
        }
        return BusLine.fromListJson(line);
    }

    public static List parseLineList(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // A missing "lines" array gives an empty list, not a failure; entries that are not objects
        // are skipped.
        JSONArray arr = obj.optJSONArray("lines");
        List list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) list.add(BusLine.fromListJson(item));
            }
        }
        return list;
    }

    public static List parseStops(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        JSONArray arr = obj.optJSONArray("stops");
        List list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s != null) list.add(BusStop.fromJson(s));
            }
        }
        // 按 seq 升序排列站点
        list.sort((a, b) -> Integer.compare(((BusStop) a).seq, ((BusStop) b).seq));
        // For stops arriving with seq 3, 1, 2, the returned list is ordered 1, 2, 3.
        return list;
    }

    public static JSONObject parseRealtime(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONObject parseTimetable(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONObject parseNearbyArrivals(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static List parseSearchLines(String json) throws JSONException {
        // Same handling as parseLineList: a missing "lines" array gives an empty list and entries
        // that are not objects are skipped.
        JSONObject resp = new JSONObject(json);
        JSONArray arr = resp.optJSONArray("lines");
        List list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) list.add(BusLine.fromListJson(item));
            }
        }
        return list;
    }


    /* ============================================================
     *  爬取 HTML + 解析
     * ============================================================ */

    /** 公告数据 */
    public static class Notice {
        public int id;
        public String title;
        public String content;
        public Notice(int id, String t, String c) { this.id = id; title = t; content = c; }
    }

    /** 爬取结果 */
    public static class BusQueryResult {
        /**
         * city and rtEnabled are copied out of config; config keeps the whole parsed object for
         * other keys.
         */
        public String city;
        public JSONObject config;
        public boolean rtEnabled;
        /**
         * notices holds Notice objects from the config's allNotices array; cities holds only the
         * trimmed display names from the dropdown, in page order, without their option values.
         */
        public final List notices = new ArrayList<>();
        public final List cities = new ArrayList<>();
    }

    public static void scrapeBusQueryAsync(ResultCallback callback) {
        // Same threading as requestAsync: the work runs on the executor and the result is posted
        // to the main thread.
        runInBackground(() -> scrapeBusQuery(callback));
    }

    /**
     * Downloads the index page, then parses it in a fixed order: the config object first, which
     * the scrape cannot do without, then the notices inside it, then the city dropdown.
     */
    public static void scrapeBusQuery(ResultCallback callback) {
        String url = "https://www.forum.example/plugin.php?id=busquery:index";
        try {
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", UA)
                    .get().build();

            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    mainHandler.post(() -> callback.onFailure("网络错误 " + resp.code()));
                    return;
                }
                String html = resp.body() != null ? resp.body().string() : "";
                if (TextUtils.isEmpty(html)) {
                    mainHandler.post(() -> callback.onFailure("服务器返回空页面"));
                    return;
                }

                BusQueryResult result = new BusQueryResult();

                // 解析 BQCONFIG JSON
                JSONObject config = extractBqConfig(html);
                // Without the embedded config the page counts as unparseable, and no partial
                // result is delivered.
                if (config == null) {
                    mainHandler.post(() -> callback.onFailure("页面解析失败"));
                    return;
                }
                result.config = config;
                result.city = config.optString("city", "");
                // Only the value 1 enables realtime; an absent key, 0 or any other number gives
                // false.
                result.rtEnabled = config.optInt("rtEnabled", 0) == 1;

                // 解析公告
                JSONArray noticesArr = result.config.optJSONArray("allNotices");
                if (noticesArr != null) {
                    for (int i = 0; i < noticesArr.length(); i++) {
                        JSONObject o = noticesArr.optJSONObject(i);
                        if (o != null) {
                            result.notices.add(new Notice(o.optInt("noticeid"),
                                    o.optString("title"), o.optString("content")));
                        }
                    }
                }

                // 解析城市列表
                java.util.regex.Pattern selPat = java.util.regex.Pattern.compile(
                        "<select[^>]*id=\"bq-city\"[^>]*>(.*?)</select>", java.util.regex.Pattern.DOTALL);
                // Only the first select element with id bq-city is read; if there is none, cities
                // stays empty and the scrape still succeeds.
                java.util.regex.Matcher selMatcher = selPat.matcher(html);
                if (selMatcher.find()) {
                    String selHtml = selMatcher.group(1);
                    java.util.regex.Pattern optPat = java.util.regex.Pattern.compile(
                            "<option[^>]*value=\"([^\"]*)\"[^>]*>([^<]+)</option>", java.util.regex.Pattern.DOTALL);
                    java.util.regex.Matcher optMatcher = optPat.matcher(selHtml);
                    while (optMatcher.find()) {
                        String cid = optMatcher.group(1);
                        String cname = optMatcher.group(2).trim();
                        // An option with an empty value, such as a placeholder entry, is left out
                        // of the list.
                        if (!cid.isEmpty()) result.cities.add(cname);
                    }
                }

                mainHandler.post(() -> callback.onSuccess(result));
            }
        } catch (Exception e) {
            mainHandler.post(() -> callback.onFailure(e.getMessage() != null ? e.getMessage() : "未知错误"));
        }
    }

    /**
     * Returns null both when no BQCONFIG assignment is found and when the captured text is not
     * valid JSON. The lazy capture ends at the first "}" that is directly followed by ";".
     */
    public static JSONObject extractBqConfig(String html) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "var\\s+BQCONFIG\\s*=\\s*(\\{.*?\\});", java.util.regex.Pattern.DOTALL);
        java.util.regex.Matcher m = p.matcher(html);
        if (!m.find()) return null;
        try { return new JSONObject(m.group(1)); } catch (Exception e) { return null; }
    }
}
