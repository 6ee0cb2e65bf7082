/*
 * Loads the points-mall page through the shared ForumClient connection and turns its HTML into a
 * list of IntegralGoods by regular-expression matching on each product block. Unlike BusApi,
 * nothing here posts to the main thread: fetchGoods calls its callback on whichever thread runs
 * it, which is a new thread for fetchGoodsAsync. A login prompt on the page becomes a failure,
 * while a parsing error gives an empty list.
 */
package app.bus;

import com.pelnevo.forum.App;
import com.pelnevo.forum.model.IntegralGoods;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

public abstract class IntegralMall {

    public static OkHttpClient getHttpClient() {
        // Uses the client held by ForumClient for the App instance, so requests go through that
        // shared connection setup rather than BusApi's client.
        return ForumClient.getInstance(App.getInstance()).getClient();
    }

    public static void fetchGoodsAsync(ResultCallback callback) {
        // Starts a fresh thread on every call; the callback then runs on that thread, not the UI
        // thread.
        new Thread(() -> fetchGoods(callback)).start();
    }

    public static void fetchGoods(ResultCallback callback) {
        try {
            Request req = new Request.Builder()
                    .url(ForumClient.BASE_URL + "/plugin.php?id=keke_integralmall")
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Accept", "text/html")
                    .build();

            try (Response resp = getHttpClient().newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    callback.onFailure("HTTP " + resp.code());
                    return;
                }

                String html = resp.body() != null ? resp.body().string() : "";

                // 未登录检测
                if (html.contains("您需要先登录") || html.contains("message_login")) {
                    callback.onFailure("需要登录后才能查看积分商城");
                    return;
                }

                List goods;

                // Any Throwable from parsing is swallowed and the callback still gets onSuccess,
                // with an empty list.
                try {
                    goods = parseGoods(html);
                } catch (Throwable t) {
                    goods = new java.util.ArrayList();
                }

                callback.onSuccess(goods);
            }
        } catch (Exception e) {
            // onFailure may receive null here when the exception has no message.
            callback.onFailure(e.getMessage());
        }
    }

    public static List parseGoods(String html) {
        List goods = new ArrayList();
        // "&amp;" is decoded first so the tid link patterns below can match a literal "&".
        String normalized = html.replace("&amp;", "&");

        // Each product is expected in an li element whose class attribute is exactly col-xs-12;
        // the lazy group ends at the first closing li tag.
        String liBlockRe = "<li\\b[^>]*class=\"col-xs-12\"[^>]*>(.*?)</li>";
        java.util.regex.Matcher blockM = java.util.regex.Pattern.compile(liBlockRe, java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(normalized);

        while (blockM.find()) {
            String block = blockM.group(1);
            // Blocks without "mall-pro-main" are other list items and are skipped.
            if (!java.util.regex.Pattern.compile("mall-pro-main").matcher(block).find()) continue;

            IntegralGoods g = new IntegralGoods();

            // 标题
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<h4>.*?</i>\\s*(.*?)\\s*</h4>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(block);
            // The title is the text after the first closing i tag inside the h4, with any
            // remaining tags stripped.
            if (m.find()) g.title = m.group(1).replaceAll("<[^>]+>", "").trim();

            // 价格 & 单位
            m = java.util.regex.Pattern.compile("discount-price.*?<i>(\\d+)</i>\\s*([^<\\s]+)", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(block);
            if (m.find()) {
                // A number too large for int leaves the price at its default rather than failing
                // the item.
                try { g.price = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
                g.priceUnit = m.group(2);
            }

            // 结束时间
            m = java.util.regex.Pattern.compile("endTime=\"([^\"]+)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(block);
            if (m.find()) g.endTime = m.group(1);

            // 剩余
            m = java.util.regex.Pattern.compile("仅剩(\\d+)件").matcher(block);
            if (m.find()) {
                try { g.left = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
            }

            // 已售
            m = java.util.regex.Pattern.compile("已抢购(\\d+)件").matcher(block);
            if (m.find()) {
                try { g.sold = Integer.parseInt(m.group(1)); } catch (Exception ignored) {}
            }

            // tid
            m = java.util.regex.Pattern.compile("href=\"(forum\\.php\\?mod=viewthread&tid=(\\d+))\"", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(block);
            // The viewthread link is tried first, and it gives both the URL and the tid.
            if (m.find()) {
                g.threadUrl = m.group(1);
                try { g.tid = Integer.parseInt(m.group(2)); } catch (Exception ignored) {}
            } else {
                // Fallback link forms: for a thread-a-b-c.html link, group 2 is null, so threadUrl
                // is set but tid keeps its default.
                m = java.util.regex.Pattern.compile("href=\"([^\"]*?(?:thread-\\d+-\\d+-\\d+\\.html|[?&]tid=(\\d+))[^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(block);
                if (m.find()) {
                    g.threadUrl = m.group(1);
                    if (m.group(2) != null) {
                        try { g.tid = Integer.parseInt(m.group(2)); } catch (Exception ignored) {}
                    }
                }
            }

            // 图片
            m = java.util.regex.Pattern.compile("<img[^>]*src=\"([^\"]*forum\\.php[^\"\\s]+)\"", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE).matcher(block);
            // Only an image whose src contains "forum.php" is taken.
            if (m.find()) g.imgUrl = m.group(1);

            // Items without a title are dropped, whatever other fields were found.
            if (g.title != null && !g.title.isEmpty()) {
                goods.add(g);
            }
        }
        return goods;
    }
}
