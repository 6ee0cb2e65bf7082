/*
 * Shows the detail page of an exchangeable item. onCreate checks the stored login and the tid
 * extra, then loadDetail fetches the item off the UI thread, and renderDetail fills the views once
 * the result is posted back. The fetched IntegralDetail is held in the detail field, which
 * rendering, the exchange flow and the countdown all read. Rendering starts a background download
 * of the main picture, rebuilds the post body from cleaned HTML as alternating text views and
 * Glide-loaded images, and starts a once-a-second countdown on the main-looper handler. Clicking
 * the exchange button opens a confirmation dialog, and confirming sends the request, with
 * ExchangeCallback reporting the result.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.ForumClient;
import app.bus.IntegralDetailFetcher;
import app.bus.ResultCallback;

import app.util.LogMasker;
import app.util.PrefsStore;
import app.util.ReportDialogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnevo.forum.App;
import com.pelnevo.forum.model.IntegralDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 积分商品详情页。
 */
public class IntegralDetailActivity extends AppCompatActivity {

    public ImageView backButton;
    public ImageView goodsImage;
    public TextView titleView;
    public TextView headerTitleView;
    public TextView priceView;
    public TextView priceUnitView;
    public TextView marketPriceView;
    public TextView remainingView;
    public TextView soldView;
    public TextView popularityView;
    public TextView endTimeView;
    public TextView countdownView;
    public TextView warningView;
    public LinearLayout postContainer;
    public ProgressBar progressBar;
    public Button exchangeButton;
    public LinearLayout loadingLayout;
    public ScrollView contentScroll;
    public View loadingView;

    /**
     * Assigned only on the UI thread after a successful fetch and null until then, which
     * confirmExchange and updateCountdown check before using it.
     */
    public IntegralDetail detail;
    /**
     * Main-looper handler used only for the countdown; each removeCallbacksAndMessages(null) on it
     * drops every pending tick at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the countdown text, then reposts itself on the same handler one second later.
     */
    public final Runnable countdownTicker = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Must run after setContentView so these ids resolve against the detail layout; the rest of
     * the class assumes every field here is set.
     */
    private void bindViews() {
        backButton = findViewById(R.id.back_button);
        goodsImage = findViewById(R.id.goods_image);
        titleView = findViewById(R.id.title);
        headerTitleView = findViewById(R.id.header_title);
        priceView = findViewById(R.id.price);
        priceUnitView = findViewById(R.id.price_unit);
        marketPriceView = findViewById(R.id.market_price);
        remainingView = findViewById(R.id.remaining);
        soldView = findViewById(R.id.sold);
        popularityView = findViewById(R.id.popularity);
        endTimeView = findViewById(R.id.end_time);
        countdownView = findViewById(R.id.countdown);
        warningView = findViewById(R.id.warning);
        postContainer = findViewById(R.id.post_container);
        progressBar = findViewById(R.id.progress);
        exchangeButton = findViewById(R.id.exchange_button);
        loadingLayout = findViewById(R.id.loading_layout);
        contentScroll = findViewById(R.id.content_scroll);
        loadingView = findViewById(R.id.loading_view);
    }

    /**
     * Opens the login screen and closes this page; used when no login is stored at all.
     */
    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in, only the prompt is shown and the method returns before
        // setContentView, so no view field is bound on this path.
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "商品详情", this::goToLogin);
            return;
        }
        // Any Throwable from inflating, binding or starting the load is shown as a long toast and
        // the page is closed.
        try {
        setContentView(R.layout.activity_integral_detail);
        bindViews();
        backButton.setOnClickListener(this::onBackClicked);

        Intent intent = getIntent();
        // A missing tid extra reads as 0, which the check below rejects as an invalid item.
        int tid = intent.getIntExtra("tid", 0);
        if (tid <= 0) {
            Toast.makeText(this, "无效商品", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 先显示列表页传来的临时标题
        String initTitle = intent.getStringExtra("title");
        if (initTitle != null && titleView != null) titleView.setText(initTitle);

        loadDetail(tid);
        } catch (Throwable t) {
            Toast.makeText(this, "商品详情加载失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
            try { finish(); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending countdown ticks so none runs against this activity after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void onBackClicked(View v) {
        finish();
    }

    // ===== 加载详情 =====

    public final void loadDetail(int tid) {
        LogMasker.logError("===== IntegralDetailActivity.load CALLED tid=" + tid + " =====");
        // Shows the loading layout first; both callbacks below switch to the UI thread before
        // touching any view.
        setLoading(true);
        IntegralDetailFetcher.fetchDetailAsync(tid, new ResultCallback() {
            @Override public void onSuccess(Object data) { onDetailFetched((IntegralDetail) data); }
            // A message that mentions login (in Chinese or English) keeps the page open behind a
            // login prompt; any other failure shows the message, or a default, and closes the
            // page.
            @Override public void onFailure(String msg) {
                runOnUiThread(() -> {
                    setLoading(false);
                    if (msg != null && (msg.contains("登录") || msg.contains("need login"))) {
                        Toast.makeText(IntegralDetailActivity.this, "登录状态已失效", Toast.LENGTH_LONG).show();
                        ReportDialogs.showLoginPrompt(IntegralDetailActivity.this, "商品详情",
                                this::launchLogin);
                    } else {
                        Toast.makeText(IntegralDetailActivity.this,
                                msg != null ? msg : "加载失败", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
            // Unlike goToLogin, this leaves the detail page open under the login screen.
            private void launchLogin() {
                startActivity(new Intent(IntegralDetailActivity.this, LoginActivity.class));
            }
            /** 入口日志 + 安全渲染:吞掉渲染路径上抛出的任何异常（含 Error），避免 Throwable 径直打崩进程。 */
            public void onDetailFetched(final IntegralDetail d) {
                LogMasker.logError("fetchDetail SUCCESS title=" + (d != null ? d.title : "null")
                    + " postHtml=" + (d != null ? (d.postHtml == null ? "null(len=0)" : "len=" + d.postHtml.length()) : "null data!"));
                runOnUiThread(() -> {
                    try {
                        setLoading(false);
                        // detail is set before renderDetail, which reads only this field; a null d
                        // makes renderDetail throw, and the catch turns that into a render-failure
                        // toast.
                        detail = d;
                        renderDetail();
                    } catch (Throwable t) {
                        Toast.makeText(IntegralDetailActivity.this,
                            "渲染失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void setLoading(boolean loading) {
        // Exactly one of the loading layout and the content scroll view is visible at a time.
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        contentScroll.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    // ===== 渲染详情 =====

    public final void renderDetail() {
        // Runs on the UI thread with detail already set and all views bound, filling each view
        // from the fetched fields.
        if (detail.title != null) {
            titleView.setText(detail.title);
            headerTitleView.setText(detail.title);
        }

        if (detail.imgUrl != null && !detail.imgUrl.isEmpty()) {
            String imgUrl = detail.imgUrl;
            // Relative image paths are made absolute against the forum host: "/a.jpg" gets the
            // host prefixed directly, and "a.jpg" gets the host plus a slash.
            if (!imgUrl.startsWith("http")) {
                if (imgUrl.startsWith("/")) imgUrl = "https://www.forum.example" + imgUrl;
                else imgUrl = "https://www.forum.example/" + imgUrl;
            }
            loadGoodsImage(imgUrl);
        }

        priceView.setText(String.valueOf(detail.price));
        priceUnitView.setText(detail.priceUnit != null ? detail.priceUnit : "展币");

        if (detail.marketPrice != null && !detail.marketPrice.isEmpty()) {
            marketPriceView.setText(detail.marketPrice);
            marketPriceView.setVisibility(View.VISIBLE);
        } else {
            marketPriceView.setVisibility(View.GONE);
        }

        remainingView.setText("仅剩 " + detail.left + " 件");
        soldView.setText("已抢购 " + detail.sold + " 件");
        popularityView.setText("浏览人气 : " + detail.popularity + " 次");

        if (detail.endTime != null) {
            endTimeView.setText("活动结束时间：" + detail.endTime);
        }

        int total = detail.left + detail.sold;
        // Percentage sold, rounded down by integer division: left 3 and sold 7 give 7*100/10 = 70;
        // with no stock at all the bar shows full at 100.
        int pct = total > 0 ? (detail.sold * 100 / total) : 100;
        progressBar.setProgress(pct);

        // The click listener is attached only when the item is exchangeable and cleared otherwise;
        // in both states a server-supplied label takes precedence over the default text.
        if (detail.canExchange) {
            exchangeButton.setEnabled(true);
            exchangeButton.setText(detail.exchangeButtonText != null ? detail.exchangeButtonText : "立即兑换");
            exchangeButton.setBackgroundResource(R.drawable.bg_exchange_enabled);
            exchangeButton.setOnClickListener(this::onExchangeClicked);
        } else {
            exchangeButton.setEnabled(false);
            exchangeButton.setText(detail.exchangeButtonText != null ? detail.exchangeButtonText : "已结束");
            exchangeButton.setBackgroundResource(R.drawable.bg_exchange_disabled);
            exchangeButton.setOnClickListener(null);
        }

        if (detail.warningText != null) {
            warningView.setText(detail.warningText);
            warningView.setVisibility(View.VISIBLE);
        }

        if (detail.postHtml != null && !detail.postHtml.isEmpty()) {
            renderPostHtml(detail.postHtml);
        }

        // Clears any earlier ticker before posting a fresh one, so rendering twice doesn't leave
        // two tickers running.
        handler.removeCallbacksAndMessages(null);
        handler.post(countdownTicker);
    }

    public final void onExchangeClicked(View v) {
        // Each click asks to exchange exactly one unit.
        confirmExchange(1);
    }

    public final void confirmExchange(int quantity) {
        // Returns quietly without a detail or when the item isn't exchangeable; the dialog then
        // shows price times quantity, e.g. price 50 and quantity 1 show 50 followed by the unit,
        // and only the confirm action runs doExchange.
        if (detail == null || !detail.canExchange) return;
        int totalCost = detail.price * quantity;
        String priceUnit = detail.priceUnit != null ? detail.priceUnit : "展币";
        ReportDialogs.showConfirmDialog(this, "确认兑换",
                "确定要用 " + totalCost + " " + priceUnit + " 兑换「" + detail.title + "」吗？兑换后不可取消。",
                "🎁", "确定兑换", () -> doExchange(quantity), "取消", null);
    }

    public final void doExchange(int quantity) {
        // Sends the ids and formhash held in detail with the quantity; ExchangeCallback toasts the
        // outcome on the UI thread.
        Toast.makeText(this, "正在兑换...", Toast.LENGTH_SHORT).show();
        IntegralDetailFetcher.exchangeGoodsAsync(detail.tid, detail.fid, detail.pid,
                quantity, detail.formhash, new ExchangeCallback(this));
    }

    // ===== 图片加载(宽度充满，等比缩放，禁止裁切) =====

    public final void adjustImageHeight(ImageView target, Bitmap bitmap) {
        // Width falls back from the laid-out width to the measured width, then to screen width
        // minus 24 dp, then to 300 px. Height keeps the bitmap's ratio: an 800×1200 bitmap at
        // width 1000 gives 1200/800×1000 = 1500, capped at 3000. Any exception, such as layout
        // params that aren't LinearLayout's, leaves the view unchanged.
        try {
            if (bitmap == null || bitmap.getWidth() <= 0) return;
            int w = target.getWidth();
            if (w <= 0) w = target.getMeasuredWidth();
            if (w <= 0) {
                // 回退到屏幕宽 - 左右边距
                float density = getResources().getDisplayMetrics().density;
                w = (int)(getResources().getDisplayMetrics().widthPixels - 24 * density);
            }
            if (w <= 0) w = 300;
            int displayW = w;
            int displayH = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * displayW);
            if (displayH > 3000) displayH = 3000;
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) target.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = displayH;
            target.setLayoutParams(lp);
        } catch (Throwable ignored) {
        }
    }

    public final void loadGoodsImage(String imgUrl) {
        // A plain worker thread is needed because downloadGoodsImage makes a blocking OkHttp
        // execute call.
        new Thread(() -> downloadGoodsImage(imgUrl)).start();
    }

    /**
     * Uses the ForumClient's OkHttp client with a browser User-Agent and the forum Referer; only a
     * successful, non-empty body that decodes to a bitmap reaches the view, and every failure is
     * silently dropped.
     */
    public final void downloadGoodsImage(String imgUrl) {
        try {
            Request request = new Request.Builder()
                    .url(imgUrl)
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Referer", "https://www.forum.example/")
                    .get().build();
            // try-with-resources closes the response, releasing the connection on every path,
            // including early exits and exceptions.
            try (Response response = ForumClient.getInstance(App.getInstance()).getClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] imgBytes = response.body().bytes();
                    if (imgBytes != null && imgBytes.length != 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                        if (bitmap != null) {
                            // Views may only be touched on the UI thread, so the decoded bitmap is
                            // handed over there.
                            runOnUiThread(() -> setGoodsBitmap(bitmap));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void setGoodsBitmap(Bitmap bitmap) {
        try { goodsImage.setImageBitmap(bitmap); } catch (Throwable ignored) {}
    }

    // ===== 帖子内容渲染(图文混排) =====

    // 抽取 <img src="..."> 中的 URL。CASE_INSENSITIVE|DOTALL。
    public static final Pattern imgTagPattern = Pattern.compile(
            "<img\\b[^>]*?src=\"([^\"]+)\"[^>]*?>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * 把 class 以 guestviewthumb 开头的 <div> 块替换为块内第一张 <img>。
     */
    public static String keepFirstImageInThumbs(String html) {
        // Each match covers one thumb div, whose lazy body ends at the first following </div>; it
        // is replaced by its first img tag or by nothing, so a thumb holding two images and a
        // caption becomes just the first <img ...>.
        Pattern openTag = Pattern.compile(
                "(?is)<div\\s+class=\"guestviewthumb[^\"]*\"[^>]*>(.*?)</div>");
        Matcher m = openTag.matcher(html);
        StringBuffer sb = new StringBuffer(html.length());
        while (m.find()) {
            String block = m.group(1);
            // 只保留 block 中的第一个 <img .../>
            Pattern firstImg = Pattern.compile("(?is)<img\\b[^>]*>");
            Matcher im = firstImg.matcher(block);
            String replacement;
            if (im.find()) {
                replacement = im.group(); // 保留第一张图
            } else {
                replacement = ""; // 无图时删除整个 div
            }
            // quoteReplacement keeps any "$" or backslash inside the img tag literal instead of
            // letting them be read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 删除 class 含指定关键字的 <div> 块（含全部内容与嵌套 div）。
     */
    public static String removeDivsByClass(String html, String rmClassKeyword) {
        if (html == null || rmClassKeyword == null) return html;
        // Matches an opening div whose class attribute contains the keyword anywhere;
        // Pattern.quote makes regex characters in the keyword literal.
        Pattern openTag = Pattern.compile(
                "(?is)<div\\s+[^>]*class=\"[^\"]*" + Pattern.quote(rmClassKeyword) + "[^\"]*\"[^>]*>");
        Matcher m = openTag.matcher(html);
        StringBuffer sb = new StringBuffer();
        int cursor = 0;
        // Each search starts at the cursor, so a matching div inside a removed block is skipped
        // with it.
        while (m.find(cursor)) {
            int start = m.start();
            // 统计开标签之后的 <div> / </div>，找到配对的结束标签
            Pattern divTag = Pattern.compile("(?is)</?div\\b[^>]*>");
            Matcher mm = divTag.matcher(html);
            int depth = 1, endOfBlock = -1;
            while (mm.find()) {
                if (mm.start() < m.end()) continue;
                if (!mm.group().startsWith("</")) depth++;
                else {
                    depth--;
                    if (depth == 0) { endOfBlock = mm.end(); break; }
                }
            }
            if (endOfBlock < 0) {
                // 未闭合，保留剩余 html
                sb.append(html, cursor, html.length());
                // With the cursor at the end, the append after the loop adds nothing more, so the
                // unclosed block stays in the output verbatim.
                cursor = html.length();
                break;
            }
            // Copies the text before the block, then skips the block by moving the cursor past its
            // closing tag.
            sb.append(html, cursor, start);
            cursor = endOfBlock;
        }
        sb.append(html, cursor, html.length());
        return sb.toString();
    }

    /** 追加一段纯文本(含HTML解码) */
    public final void appendTextParagraph(LinearLayout container, String line) {
        if (line == null) return;
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        try {
            // 把块级标签换成换行再解码，避免 <p>/<br>/<div> 粘连
            String html = trimmed
                .replaceAll("(?is)<br\\s*/?>", "\n")
                .replaceAll("(?is)</?p\\b[^>]*>", "\n")
                .replaceAll("(?is)</?div\\b[^>]*>", "\n");
            // Text made only of br, p or div tags, e.g. "<p></p>", turns into newlines and is
            // dropped here without adding a view.
            if (html.trim().isEmpty()) return;
            // fromHtml folds newlines into spaces, so each run of them goes in as one <br>.
            Spanned text = Html.fromHtml(html.trim().replaceAll("\\s*\\n\\s*", "<br>"), Html.FROM_HTML_MODE_COMPACT);
            // Each paragraph becomes its own TextView in the container, with 15 sp text and raw 4
            // px line spacing and margins.
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextColor(0xFF333333);
            tv.setTextSize(15);
            tv.setLineSpacing(4, 1.0f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 4;
            lp.bottomMargin = 4;
            tv.setLayoutParams(lp);
            container.addView(tv);
        } catch (Throwable t) {
            // 跳过单段渲染失败，不中断整个内容
        }
    }

    /** 追加一张图片(用Glide异步加载) */
    public final void appendImage(LinearLayout container, String imgUrl) {
        if (imgUrl == null || imgUrl.isEmpty()) return;
        String url = imgUrl;
        // Scheme-relative "//host/x" gets https:, "/x" gets the forum host, and anything else gets
        // the host plus a slash; any value starting with http, including https, is left as is.
        if (!url.startsWith("http")) {
            if (url.startsWith("//")) url = "https:" + url;
            else if (url.startsWith("/")) url = "https://www.forum.example" + url;
            else url = "https://www.forum.example/" + url;
        }
        final ImageView iv = new ImageView(this);
        // FIT_CENTER:图片完整显示在容器内，等比缩放不裁切。空间由 adjustImageHeight 按图片原始比例计算。
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 8;
        lp.bottomMargin = 8;
        iv.setLayoutParams(lp);
        // The view is added before its load starts, so images keep their HTML order even though
        // the loads finish in any order.
        container.addView(iv);
        try {
            Glide.with(this).asBitmap().load(url).fitCenter()
                .listener(new RequestListener<Bitmap>() {
                    @Override public boolean onResourceReady(Bitmap bm, Object model,
                            Target<Bitmap> target, DataSource ds, boolean first) {
                        // Resizes the view to the bitmap's ratio; returning false still lets Glide
                        // set the bitmap into the view.
                        try { if (bm != null) adjustImageHeight(iv, bm); } catch (Throwable ignored) {}
                        return false;
                    }
                    @Override public boolean onLoadFailed(GlideException e, Object model,
                            Target<Bitmap> target, boolean first) {
                        // Returning false leaves the failure to Glide's normal handling; the view
                        // keeps its wrap-content size.
                        return false;
                    }
                })
                .into(iv);
            // 图片最终高度由 adjustImageHeight 按图片原始比例在 listener 中设置，初始不设固定值。
        } catch (Throwable ignored) {}
    }

    /**
     * 楼主回复区渲染:逐个 <img> 拆分,文本段落用 Html.fromHtml,图片用分离的 ImageView。
     */
    public final void renderPostHtml(String postHtml) {
        if (postContainer == null) return;
        // Clears views from any earlier render so that rendering again doesn't duplicate content.
        postContainer.removeAllViews();
        if (postHtml == null || postHtml.trim().isEmpty()) {
            postContainer.setVisibility(View.GONE);
            return;
        }
        postContainer.setVisibility(View.VISIBLE);

        // 0) 删除所有 <style> 块(含 CSS 文本)
        String pre = postHtml.replaceAll("(?is)<style[^>]*>.*?</style>", "");

        // 0b) 删除附件锁定提示 div(class 含 attach_nopermission)，含嵌套子 div
        pre = removeDivsByClass(pre, "attach_nopermission");

        // 0b2) 删除 class 含 aimg_tip 的 div，含嵌套子 div
        pre = removeDivsByClass(pre, "aimg_tip");

        // 0c) guestviewthumb 区块只保留第一张 <img>
        pre = keepFirstImageInThumbs(pre);

        // 0d) 删除 ignore_js_op 包裹标签(内容保留)
        pre = pre.replaceAll("(?is)<ignore_js_op>", "");
        pre = pre.replaceAll("(?is)</ignore_js_op>", "");

        // 0e) 删除剩余 div/br 标签(内容文本保留)
        pre = pre.replaceAll("(?is)</?div\\b[^>]*>", "\n");
        // Line breaks become newlines too; appendTextParagraph shows each newline as a line break.
        pre = pre.replaceAll("(?is)<br\\s*/?>", "\n");

        // 0f) 移除事件属性:onclick/onerror/onmouseover/onmouseout
        for (String attr : new String[]{"onclick", "onerror", "onmouseover", "onmouseout"}) {
            // Strips the attribute together with its leading whitespace, first for double-quoted
            // and then for single-quoted values.
            pre = pre.replaceAll("(?is)\\s" + attr + "=\"[^\"]*\"", "");
            pre = pre.replaceAll("(?is)\\s" + attr + "='[^']*'", "");
        }

        // 0g) 删除"登录/注册后可看大图"占位链接
        pre = pre.replaceAll("(?is)登录/注册后可看大图.*?</a>", "");

        // Records each img tag's span and src in document order so that the loop below can
        // alternate text and images.
        List<int[]> imgRanges = new ArrayList<>();
        List<String> srcList = new ArrayList<>();
        Matcher imgM = imgTagPattern.matcher(pre);
        int countAll = 0;
        while (imgM.find()) {
            imgRanges.add(new int[]{imgM.start(), imgM.end()});
            srcList.add(imgM.group(1));
            countAll++;
        }

        // With no image at all, the whole cleaned HTML goes in as a single text block.
        if (countAll == 0) {
            appendTextParagraph(postContainer, pre);
            return;
        }

        int lastEnd = 0;
        // Adds the text before each image, then the image, then the text after the last image;
        // e.g. a<img src="x">b gives paragraph a, image x, then paragraph b.
        for (int k = 0; k < imgRanges.size(); k++) {
            int s = imgRanges.get(k)[0];
            int e = imgRanges.get(k)[1];
            String between = pre.substring(lastEnd, s);
            if (!between.trim().isEmpty()) appendTextParagraph(postContainer, between);
            appendImage(postContainer, srcList.get(k));
            lastEnd = e;
        }
        String tail = pre.substring(lastEnd);
        if (!tail.trim().isEmpty()) appendTextParagraph(postContainer, tail);
    }

    // ===== 倒计时 =====

    public final void updateCountdown() {
        // Does nothing without a detail or an end time; endTime must parse as yyyy-MM-dd HH:mm:ss,
        // and a parse failure is swallowed, leaving the text unchanged.
        if (detail == null || detail.endTime == null) return;
        try {
            // The end time is read in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date endDate = sdf.parse(detail.endTime);
            if (endDate == null) return;
            long diffMs = endDate.getTime() - System.currentTimeMillis();
            // Once the end time is reached, the button is disabled with the ended label and
            // background regardless of canExchange.
            if (diffMs <= 0) {
                countdownView.setText("已结束");
                handler.removeCallbacksAndMessages(null);
                exchangeButton.setEnabled(false);
                exchangeButton.setText("已结束");
                exchangeButton.setBackgroundResource(R.drawable.bg_exchange_disabled);
                return;
            }
            // Splits the remaining time into days, hours, minutes and seconds: 93,784,000 ms gives
            // 1 day, 2 h, 3 min and 4 s, shown as 1天02小时03分04秒.
            long d = diffMs / (1000 * 60 * 60 * 24);
            long h = (diffMs % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long m = (diffMs % (1000 * 60 * 60)) / (1000 * 60);
            long s = (diffMs % (1000 * 60)) / 1000;
            countdownView.setText(String.format(Locale.getDefault(), "%d天%02d小时%02d分%02d秒", d, h, m, s));
        } catch (ParseException e) {
        }
    }

}
