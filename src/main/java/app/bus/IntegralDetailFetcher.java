/*
 * Downloads the forum thread page for a points-mall item, scrapes it with regular expressions into
 * an IntegralDetail, and can place an exchange order for that item. fetchDetail fetches the page
 * with the client from ForumClient and passes the HTML to parseDetail. parseDetail isolates the
 * item's div block and reads the title, image, prices, counts, button state, order ids, dates and
 * the cleaned post body. Results go back through ResultCallback. exchangeGoods makes two calls in
 * order: a GET of the order window, which may supply a fresher formhash, then a POST that adds the
 * order with the chosen quantity. The Async variants run the same work on a new thread, so their
 * callbacks arrive off the caller's thread.
 */
package app.bus;

import app.util.LogMasker;
import com.pelnevo.forum.App;
import com.pelnevo.forum.model.IntegralDetail;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so the class is used without creating an instance.
 */
public abstract class IntegralDetailFetcher {

    private static final String BASE_URL = ForumClient.BASE_URL;
    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Returns at once. fetchDetail runs on a new thread named IntegralDetailFetch, so the callback
     * fires on that thread.
     */
    public static void fetchDetailAsync(int tid, ResultCallback callback) {
        LogMasker.logError("===== fetchDetail CALLED tid=" + tid + " =====");
        new Thread(() -> fetchDetail(tid, callback), "IntegralDetailFetch").start();
    }

    /**
     * Blocks the calling thread while the GET runs. A non-2xx status, a null parse result or any
     * thrown Throwable is reported through onFailure; otherwise onSuccess receives the parsed
     * detail.
     */
    public static void fetchDetail(int tid, ResultCallback callback) {
        try {
            OkHttpClient client = httpClient();
            String url = BASE_URL + "/forum.php?mod=viewthread&tid=" + tid;
            Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "text/html")
                    .build()).execute();
            try {
                LogMasker.logError("fetchDetail HTTP " + response.code() + " url=" + url);
                if (!response.isSuccessful()) { callback.onFailure("HTTP " + response.code()); return; }
                // A missing body becomes an empty string, which parseDetail turns into null and so
                // into a failure.
                String html = response.body() != null ? response.body().string() : "";
                LogMasker.logError("fetchDetail html len=" + html.length());
                IntegralDetail detail = parseDetail(tid, html);
                if (detail == null) { callback.onFailure("未找到商品信息"); return; }
                callback.onSuccess(detail);
                // The finally closes the response on every path, including the early returns
                // above.
                return;
            } finally { response.close(); }
        } catch (Throwable t) {
            LogMasker.logError("fetchDetail EXCEPTION: " + t.getMessage());
            // This also catches anything thrown by the callback itself. A Throwable with a null
            // message is reported with a fixed network-error text.
            callback.onFailure(t.getMessage() == null ? "网络错误" : t.getMessage());
        }
    }

    /**
     * Returns null only when html is null or blank. Otherwise it always returns a detail, and any
     * field whose pattern does not match keeps its default.
     */
    public static IntegralDetail parseDetail(int tid, String html) {
        LogMasker.logError("===== parseDetail ENTRY tid=" + tid + " htmlLen=" + (html == null ? 0 : html.length()) + " =====");
        if (html == null || html.trim().isEmpty()) {
            LogMasker.logError("parseDetail: html empty");
            return null;
        }
        // Unescapes &amp; once up front, so later patterns and extracted URLs see plain & instead
        // of the entity.
        html = html.replace("&amp;", "&");
        IntegralDetail detail = new IntegralDetail();
        detail.tid = tid;

        // title: try multiple patterns
        String title = null;
        // Three title sources are tried in order: the thread_subject span, then the first h1 with
        // inner tags stripped, then the first h4 inside the kkitem block. The first non-empty
        // result wins; if none is found, a fixed default label is used.
        Matcher mSubj = Pattern.compile(
                "(?is)<span\\s+id=\"thread_subject\"[^>]*>(.*?)</span>").matcher(html);
        if (mSubj.find()) title = mSubj.group(1).trim();
        if (title == null || title.isEmpty()) {
            Matcher mH1 = Pattern.compile("(?is)<h1[^>]*>(.*?)</h1>").matcher(html);
            if (mH1.find()) title = mH1.group(1).replaceAll("<[^>]+>", "").trim();
        }
        if (title == null || title.isEmpty()) {
            Matcher mH4 = Pattern.compile("(?is)<div[^>]*class=\"kkitem\\s+clearfixs\"[^>]*>.*?<h4>(.*?)</h4>", Pattern.DOTALL).matcher(html);
            if (mH4.find()) title = mH4.group(1).replaceAll("<[^>]+>", "").trim();
        }
        detail.title = (title != null && !title.isEmpty()) ? title : "积分商品";
        LogMasker.logError("title=" + detail.title);

        // goodsBlock: only the kkitem div (stop at its matching </div>)
        StringBuilder sb = new StringBuilder();
        // Finds the item's outer div by its class text, then walks forward counting each <div and
        // </div> to find the matching close. Example: for <div class="kkitem
        // clearfixs"><div>a</div></div>, depth goes 1→2→1→0, and pos ends just past the second
        // </div>, so the whole outer div is copied. If the text ends before depth reaches zero,
        // pos becomes -1 and the block stays empty.
        int idx = html.indexOf("kkitem clearfixs");
        if (idx > 0) {
            int divStart = html.lastIndexOf("<div", idx);
            // The 60-character peek checks that the nearest <div before the class text is the tag
            // that carries that class.
            if (divStart >= 0 && divStart + 60 <= html.length()) {
                String peek = html.substring(divStart, divStart + 60);
                if (peek.contains("kkitem clearfixs")) {
                    int gt = html.indexOf(">", divStart);
                    int depth = 1;
                    // Scanning starts after the opening tag's >, so that tag's own <div is not
                    // counted a second time.
                    int pos = (gt > 0) ? gt + 1 : divStart + 40;
                    while (true) {
                        int nextOpen = html.indexOf("<div", pos);
                        int nextClose = html.indexOf("</div>", pos);
                        if (nextOpen < 0 && nextClose < 0) { pos = -1; break; }
                        if (nextOpen >= 0 && (nextClose < 0 || nextOpen < nextClose)) {
                            depth++; pos = nextOpen + 4;
                        } else {
                            depth--; pos = nextClose + 6;
                            if (depth == 0) break;
                        }
                    }
                    if (pos > 0) sb.append(html.substring(divStart, pos));
                }
            }
        }
        String goodsBlock = sb.toString();
        LogMasker.logError("goodsBlock len=" + goodsBlock.length());

        if (!goodsBlock.isEmpty()) {
            Matcher imgM = Pattern.compile("(?is)<img[^>]*src=\"([^\"]+)\"").matcher(goodsBlock);
            // The first img in the block is taken as the item image. A root-relative src is made
            // absolute with BASE_URL.
            if (imgM.find()) { detail.imgUrl = imgM.group(1); if (detail.imgUrl.startsWith("/")) detail.imgUrl = BASE_URL + detail.imgUrl; }
        }

        // With no block, price, counts and market price are searched across the whole page, and
        // the first match found anywhere is used.
        String src = goodsBlock.isEmpty() ? html : goodsBlock;

        // price
        Matcher pmP = Pattern.compile("(?is)<span[^>]*class=\"[^\"]*price-real[^\"]*\"[^>]*>.*?<i>(\\d+)</i>").matcher(src);
        // Takes the digits in the first <i> after a price-real span. A parse failure, including a
        // digit run too long for int, is swallowed and price keeps its default.
        if (pmP.find()) try { detail.price = Integer.parseInt(pmP.group(1)); } catch (Exception ignored) {}

        // stock left, sold count and popularity
        Matcher mLeft = Pattern.compile("仅剩(\\d+)件").matcher(src);
        if (mLeft.find()) try { detail.left = Integer.parseInt(mLeft.group(1)); } catch (Exception ignored) {}
        Matcher mSold = Pattern.compile("已抢购(\\d+)件").matcher(src);
        if (mSold.find()) try { detail.sold = Integer.parseInt(mSold.group(1)); } catch (Exception ignored) {}
        Matcher mPopularity = Pattern.compile("浏览人气\\s*:.*?<b>(\\d+)</b>").matcher(src);
        if (mPopularity.find()) try { detail.popularity = Integer.parseInt(mPopularity.group(1)); } catch (Exception ignored) {}

        // market price
        Matcher mMP = Pattern.compile("(?is)<span[^>]*class=\"[^\"]*price-sell[^\"]*\"[^>]*>[^<]*?￥?\\s*([\\d\\.]+)").matcher(src);
        // marketPrice stays a string, so decimals such as 99.00 are kept as written. An optional
        // currency sign and spaces before the number are skipped.
        if (mMP.find()) detail.marketPrice = mMP.group(1);

        LogMasker.logError("price=" + detail.price + " left=" + detail.left + " sold=" + detail.sold + " pop=" + detail.popularity + " market=" + detail.marketPrice);

        // item-btn area (goods block, or whole page if there is none)
        String btnSrc = goodsBlock.isEmpty() ? html : goodsBlock;
        String btnArea = "";
        // The lazy match stops at the first </div> after the item-btn opening tag, so only content
        // before that close is inspected.
        Matcher btnM = Pattern.compile("(?is)<div\\s+class=\"item-btn\"[^>]*>(.*?)</div>").matcher(btnSrc);
        if (btnM.find()) btnArea = btnM.group(1);
        LogMasker.logError("btnArea contains buy-btn=" + btnArea.contains("buy-btn") + " hui=" + btnArea.contains("hui"));

        // A buy-btn class is checked first and marks the item exchangeable, taking its link text
        // as the label. Otherwise, the substring hui marks the item closed. With neither, or with
        // no button area at all, the item counts as exchangeable with the default buy label. Empty
        // link text falls back to the same defaults.
        if (!btnArea.isEmpty()) {
            if (btnArea.contains("buy-btn")) {
                detail.canExchange = true;
                Matcher btn = Pattern.compile("(?is)class=\"[^\"]*buy-btn[^\"]*\"[^>]*>(.*?)</a>").matcher(btnArea);
                if (btn.find()) { detail.exchangeButtonText = btn.group(1).replaceAll("<[^>]+>", "").trim(); if (detail.exchangeButtonText.isEmpty()) detail.exchangeButtonText = "立即抢购"; }
                else detail.exchangeButtonText = "立即抢购";
            } else if (btnArea.contains("hui")) {
                detail.canExchange = false;
                Matcher btn = Pattern.compile("(?is)class=\"hui\"[^>]*>(.*?)</a>").matcher(btnArea);
                if (btn.find()) { detail.exchangeButtonText = btn.group(1).replaceAll("<[^>]+>", "").trim(); if (detail.exchangeButtonText.isEmpty()) detail.exchangeButtonText = "已结束"; }
                else detail.exchangeButtonText = "已结束";
            } else {
                detail.canExchange = true;
                detail.exchangeButtonText = "立即抢购";
            }
            // The parameters must appear in the order fid, pid, formhash. Example:
            // show_win&tid=5&fid=12&pid=3&formhash=ab12 gives fid 12, pid 3 and formhash ab12.
            Matcher pm = Pattern.compile("plugin\\.php\\?id=keke_integralmall:show_win[^\"'\\s]*?fid=(\\d+)[^\"'\\s]*?pid=(\\d+)[^\"'\\s]*formhash=([a-zA-Z0-9]+)").matcher(btnArea);
            if (pm.find()) {
                try { detail.fid = Integer.parseInt(pm.group(1)); } catch (Exception ignored) {}
                try { detail.pid = Integer.parseInt(pm.group(2)); } catch (Exception ignored) {}
                detail.formhash = pm.group(3);
            }
            // If the link did not yield a formhash, any formhash= found elsewhere in the button
            // area is used.
            if (detail.formhash == null || detail.formhash.isEmpty()) {
                Matcher fhm = Pattern.compile("formhash=([a-zA-Z0-9]+)").matcher(btnArea);
                if (fhm.find()) detail.formhash = fhm.group(1);
            }
        } else {
            detail.canExchange = true; detail.exchangeButtonText = "立即抢购";
        }

        // etime / stime — search whole html
        Matcher em = Pattern.compile("(?i)\\bvar\\s+etime\\s*=\\s*new\\s+Date\\s*\\(\\s*'([^']+)'\\s*\\)").matcher(html);
        if (em.find()) { detail.endTime = normalizeDate(em.group(1)); LogMasker.logError("etime(raw)=" + em.group(1) + " norm=" + detail.endTime); }
        Matcher sm = Pattern.compile("(?i)\\bvar\\s+stime\\s*=\\s*new\\s+Date\\s*\\(\\s*'([^']+)'\\s*\\)").matcher(html);
        if (sm.find()) { detail.startTime = normalizeDate(sm.group(1)); LogMasker.logError("stime(raw)=" + sm.group(1) + " norm=" + detail.startTime); }

        // sid
        Matcher sid = Pattern.compile("(?i)\\bvar\\s+sid\\s*=\\s*'([^']+)'").matcher(html);
        // sid is kept exactly as it appears between the quotes.
        if (sid.find()) detail.sid = sid.group(1);

        // warning
        Matcher wm = Pattern.compile("(?is)<div\\s+class=\"item-warning\"[^>]*>(.*?)</div>").matcher(btnSrc);
        if (wm.find()) detail.warningText = wm.group(1).replaceAll("<[^>]+>", "").trim();

        // fallback for fid (if not found in btnArea)
        if (detail.fid == 0) {
            Matcher fm = Pattern.compile("fid=(\\d+)").matcher(html);
            if (fm.find()) try { detail.fid = Integer.parseInt(fm.group(1)); } catch (Exception ignored) {}
        }
        // fallback for formhash
        if (detail.formhash == null || detail.formhash.isEmpty()) {
            // This is the last formhash source: a hidden input named formhash anywhere on the
            // page, with name written before value.
            Matcher fm = Pattern.compile("(?is)name=\"formhash\"[^>]*value=\"([^\"]+)\"").matcher(html);
            if (fm.find()) detail.formhash = fm.group(1);
        }

        // post body: postmessage_ td, else any t_f td
        String postHtml = null;
        // Prefers the t_f cell whose id is postmessage_ followed by digits, then falls back to any
        // t_f cell. In both cases the lazy match ends at the first </td>.
        Matcher postM = Pattern.compile("(?is)<td[^>]*class=\"t_f\"[^>]*id=\"postmessage_\\d+\"[^>]*>(.*?)</td>").matcher(html);
        if (postM.find()) {
            postHtml = postM.group(1);
            LogMasker.logError("raw postHtml len=" + postHtml.length() + " none.gif=" + postHtml.contains("none.gif") + " zoomfile=" + postHtml.contains("zoomfile") + " makefile=" + postHtml.contains("makefile"));
        } else {
            LogMasker.logError("postmessage not found, fallback to class=t_f");
            Matcher fb = Pattern.compile("(?is)<td[^>]*class=\"t_f\"[^>]*>(.*?)</td>").matcher(html);
            if (fb.find()) postHtml = fb.group(1);
        }
        if (postHtml != null) {
            postHtml = Pattern.compile("(?is)<style[^>]*>.*?</style>").matcher(postHtml).replaceAll("");
            // Uses the depth-counting remover so that divs nested inside a tip do not end the
            // removal early.
            postHtml = removeDivsByClass(postHtml, "aimg_tip");
            postHtml = removeDivsByClass(postHtml, "attach_nopermission");
            // Guest thumbnail wrappers are collapsed to their first image before the placeholder
            // images are rewritten below.
            postHtml = keepThumbImages(postHtml);
            // Drops the login prompt text up to and including the link that closes it.
            postHtml = Pattern.compile("(?is)登录/注册后可看大图.*?</a>").matcher(postHtml).replaceAll("");
            // Only strip event handler attributes — NOT whole tags
            for (String attr : new String[]{"onclick", "onerror", "onmouseover", "onmouseout"}) {
                // Both double-quoted and single-quoted forms are removed. Each pattern needs
                // leading whitespace, so an attribute glued to the previous one stays.
                postHtml = Pattern.compile("(?is)\\s" + attr + "=\"[^\"]*\"").matcher(postHtml).replaceAll("");
                postHtml = Pattern.compile("(?is)\\s" + attr + "='[^']*'").matcher(postHtml).replaceAll("");
            }
            // zoomfile: replace src with zoomfile URL (full size)
            postHtml = Pattern.compile("(?is)<img\\b[^>]*src=\"([^\"]*none\\.gif[^\"]*)\"[^>]*zoomfile=\"([^\"]+)\"[^>]*>").matcher(postHtml).replaceAll("<img src=\"$2\">");
            // makefile: replace src with makefile URL (actual image)
            Matcher mm = Pattern.compile("(?is)<img\\b[^>]*src=\"([^\"]*none\\.gif[^\"]*)\"[^>]*makefile=\"([^\"]+)\"[^>]*file=\"([^\"]+)\"[^>]*>").matcher(postHtml);
            StringBuffer sbM = new StringBuffer();
            while (mm.find()) {
                String imgUrl = mm.group(2);
                if (imgUrl == null || imgUrl.isEmpty()) imgUrl = mm.group(3);
                // A value without an http prefix is made absolute. For example, data/a.jpg becomes
                // BASE_URL plus /data/a.jpg, and /data/a.jpg gets no extra slash.
                if (!imgUrl.startsWith("http")) imgUrl = BASE_URL + (imgUrl.startsWith("/") ? "" : "/") + imgUrl;
                mm.appendReplacement(sbM, "<img src=\"" + Matcher.quoteReplacement(imgUrl) + "\">");
            }
            mm.appendTail(sbM);
            postHtml = sbM.toString();
            // Fallback: use file attribute
            postHtml = Pattern.compile("(?is)<img\\b[^>]*src=\"([^\"]*none\\.gif[^\"]*)\"[^>]*file=\"([^\"]+)\"[^>]*>").matcher(postHtml).replaceAll("<img src=\"$2\">");
            // Only src values that begin exactly with forum.php are made absolute here.
            postHtml = postHtml.replace("src=\"forum.php", "src=\"" + BASE_URL + "/forum.php");
            LogMasker.logError("postHtml after strip len=" + postHtml.length() + " none.gif=" + postHtml.contains("none.gif") + " img_count=" + postHtml.split("<img").length);
        }
        detail.postHtml = postHtml;
        // Derived from the cleaned HTML; a null postHtml gives empty text.
        detail.postText = toPlainText(postHtml);

        LogMasker.logError("===== parseDetail OK canEx=" + detail.canExchange + " end=" + detail.endTime + " fid=" + detail.fid + " pid=" + detail.pid + " formhash=" + (detail.formhash != null ? detail.formhash.length() + "chars" : "null") + " =====");
        return detail;
    }

    /**
     * Replaces each guestviewthumb div with only its first img tag, or with nothing if it has
     * none. The match ends at the first </div>, and quoteReplacement keeps any $ or \ in the tag
     * literal.
     */
    public static String keepThumbImages(String html) {
        Pattern p = Pattern.compile("(?is)<div\\s+class=\"guestviewthumb[^\"]*\"[^>]*>(.*?)</div>");
        Matcher m = p.matcher(html);
        StringBuffer sb = new StringBuffer(html.length());
        while (m.find()) {
            String inner = m.group(1);
            Matcher img = Pattern.compile("(?is)<img\\b[^>]*>").matcher(inner);
            String keep = img.find() ? img.group() : "";
            m.appendReplacement(sb, Matcher.quoteReplacement(keep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Cuts every div whose class attribute contains cls, together with its nested divs, using the
     * same depth count as the goods block. After a cut, the search resumes at the cut position
     * because the following text has shifted left. If a div is never closed, the loop stops and
     * the rest of the text is kept. The class test is a substring test.
     */
    public static String removeDivsByClass(String html, String cls) {
        int searchFrom = 0;
        while (true) {
            Pattern p = Pattern.compile("(?is)<div\\s+[^>]*class=\"[^\"]*" + Pattern.quote(cls) + "[^\"]*\"[^>]*>");
            Matcher m = p.matcher(html);
            if (!m.find(searchFrom)) break;
            int start = m.start();
            int contentStart = m.end();
            int depth = 1;
            int pos = contentStart;
            while (depth > 0) {
                int nextOpen = html.indexOf("<div", pos);
                int nextClose = html.indexOf("</div>", pos);
                if (nextOpen < 0 && nextClose < 0) { pos = -1; break; }
                if (nextOpen >= 0 && (nextOpen < nextClose || nextClose < 0)) {
                    depth++; pos = nextOpen + 4;
                } else {
                    depth--; pos = nextClose + 6;
                }
            }
            if (pos < 0) break;
            html = html.substring(0, start) + html.substring(pos);
            searchFrom = start;
        }
        return html;
    }

    public static String toPlainText(String html) {
        if (html == null) return "";
        // Tags are stripped first, then only four entities are decoded; any other entity stays as
        // text.
        return Pattern.compile("<[^>]+>").matcher(html).replaceAll("")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">")
                .trim();
    }

    public static OkHttpClient httpClient() {
        // Every request in this class goes through this client, obtained from ForumClient for the
        // App instance.
        return ForumClient.getInstance(App.getInstance()).getClient();
    }

    public static void exchangeGoodsAsync(int tid, int fid, int pid, int qty,
            String formhash, ResultCallback callback) {
        // qty moves to the last argument in the exchangeGoods call, and the thread is unnamed.
        new Thread(() -> exchangeGoods(tid, fid, pid, formhash, callback, qty)).start();
    }

    public static void exchangeGoods(int tid, int fid, int pid, String formhash,
            ResultCallback callback, int qty) {
        try {
            OkHttpClient client = httpClient();

            String buyUrl = BASE_URL + "/plugin.php?id=keke_integralmall:show_win"
                    + "&tid=" + tid + "&fid=" + fid + "&pid=" + pid
                    + "&ac=xd&formhash=" + formhash;
            // The GET is sent as an XMLHttpRequest with the thread page as Referer. A non-2xx
            // status fails at once, and the second request is never sent.
            Response buyResp = client.newCall(new Request.Builder()
                    .url(buyUrl)
                    .header("User-Agent", USER_AGENT)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Referer", BASE_URL + "/forum.php?mod=viewthread&tid=" + tid)
                    .build()).execute();
            String html;
            try {
                if (!buyResp.isSuccessful()) {
                    callback.onFailure("HTTP " + buyResp.code()); return;
                }
                html = buyResp.body() != null ? buyResp.body().string() : "";
            } finally { buyResp.close(); }
            // prefer the formhash from the order page, else the one passed in
            Matcher fhm = Pattern.compile("name=\"formhash\"[^>]*value=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(html);
            String fh = fhm.find() ? fhm.group(1) : formhash;
            // The add request carries only tid, formhash and count in the query; fid and pid are
            // not sent again. The POST body is an empty form, and the order window URL is the
            // Referer.
            String addUrl = BASE_URL + "/plugin.php?id=keke_integralmall:show_win"
                    + "&tid=" + tid
                    + "&ac=actions&do=add"
                    + "&formhash=" + fh
                    + "&count=" + qty;
            Response resp = client.newCall(new Request.Builder()
                    .url(addUrl)
                    .header("User-Agent", USER_AGENT)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Referer", buyUrl)
                    .post(new FormBody.Builder().build())
                    .build()).execute();
            try {
                if (resp.isSuccessful()) {
                    // The raw response body is passed to onSuccess unparsed, so the caller must
                    // interpret the server's reply.
                    callback.onSuccess(resp.body() != null ? resp.body().string() : "");
                } else {
                    callback.onFailure("HTTP " + resp.code());
                }
            } finally { resp.close(); }
        } catch (Throwable t) {
            callback.onFailure(t.getMessage() == null ? "网络错误" : t.getMessage());
        }
    }

    /**
     * Slashes become dashes, then formats are tried from most to least specific, and the first one
     * that parses is reformatted with seconds. A value like y-M-d H:m gains :00 seconds, and a
     * bare date gains 00:00:00. Text that no format parses is returned trimmed with its slashes
     * replaced, not as null.
     */
    public static String normalizeDate(String value) {
        if (value == null) return null;
        String v = value.trim().replace('/', '-');
        for (String fmt : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                java.util.Date d = new java.text.SimpleDateFormat(fmt, java.util.Locale.getDefault()).parse(v);
                if (d != null) {
                    return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(d);
                }
            } catch (java.text.ParseException ignored) {}
        }
        return v;
    }
}
