/*
 * Shows the forum's notices in a paged list, fetching 30 per page from ForumClient as the user
 * scrolls near the end, then merging each page with the notices archived through PrefsStore and
 * sorting newest first. Tapping a row marks it read, archives it and switches it between summary
 * and full text, while the link button opens thread links natively or copies the text. The notices
 * list, expandedPositions, page, total and loading are shared by the scroll listener, the load
 * callbacks and the adapter, and list changes end in an adapter notify so bound positions stay
 * current. A static initializer installs a process-wide crash handler that toasts the stack trace
 * and then passes the crash on to the handler installed before it.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import androidx.core.content.ContextCompat;

import app.util.PrefsStore;
import app.util.ThemeColors;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知中心 NoticeActivity
 *
 *  - 类型图标：按通知类型显示图标与标签
 *  - 未读标记（左侧条 + 圆点）
 *  - 已读/未读阅读状态
 *  - 展开/收起正文
 *  - 全部标已读功能
 */
public class NoticeActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayout loadingLayout;
    private LinearLayout emptyLayout;
    private TextView errorTitle;
    private TextView errorHint;
    private TextView retryButton;
    private TextView countText;
    private TextView markAllButton;
    private ItemAdapter adapter;
    private final List<JSONObject> notices = new ArrayList<>();
    /**
     * 1-based number of the last requested server page; advanced before a scroll load and stepped
     * back again when that load fails.
     */
    private int page = 1;
    /**
     * Count reported by the server. Paging stops once page*30 reaches it, and it is 0 at start,
     * after a reset and while the list is empty.
     */
    private int total = 0;
    /**
     * Set by the scroll listener before a paged request and cleared by both callbacks; a reset
     * load does not set it.
     */
    private boolean loading = false;
    /**
     * Raised by toggleRead for each notice it marks read.
     */
    private int readCount = 0;

    /**
     * Adapter positions of rows showing full content; handleResponse remaps them after re-sorting
     * and a reset clears them.
     */
    private final Set<Integer> expandedPositions = new HashSet<>();

    // ── 类型映射缓存 ───────────────────────────────────
    private final Map<String, NoticeStyle> styleCache = new HashMap<>();

    /**
     * Look of one notice type: icon background and text colours as ARGB ints, plus the emoji icon
     * and the label for the type tag.
     */
    static final class NoticeStyle {
        final int bgColor;
        final int textColor;
        final String icon;
        final String label;

        NoticeStyle(int bgColor, int textColor, String icon, String label) {
            this.bgColor = bgColor;
            this.textColor = textColor;
            this.icon = icon;
            this.label = label;
        }
    }

    // ═══════════════════════════════════════════════════
    //  崩溃处理
    // ═══════════════════════════════════════════════════

    private static final Thread.UncaughtExceptionHandler crashHandler;
    static {
        // Taken before installing, so the existing default handler still runs after the toast.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Runs on whichever thread died; any error while toasting is swallowed so the previous
        // handler is still reached.
        crashHandler = (t, e) -> {
            String stack = stackTraceToString(e);
            try {
                Context app = currentApplication();
                Toast.makeText(app, "💥 通知页崩溃:\n" + stack, Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        };
        // Runs once when the class is first initialised and then covers every thread in the
        // process, not only this screen.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * The static handler has no Context, so the Application is fetched by reflection on
     * android.app.ActivityThread; any failure returns null.
     */
    private static Context currentApplication() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            return (Context) at.getMethod("currentApplication").invoke(null);
        } catch (Throwable ignored) { return null; }
    }

    // ═══════════════════════════════════════════════════
    //  生命周期
    // ═══════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, while the system-bar and header calls come after it
        // because they work on the window and the inflated layout.
        ThemeColors.applySavedTheme(this);
        setContentView(R.layout.activity_notice);
        ThemeColors.applyThemeSystemBars(this);
        ThemeColors.applyHeaderBackground(getWindow().getDecorView());

        recyclerView = findViewById(R.id.notice_recycler);
        loadingLayout = findViewById(R.id.notice_loading);
        emptyLayout = findViewById(R.id.notice_empty);
        errorTitle = findViewById(R.id.notice_error_title);
        errorHint = findViewById(R.id.notice_error_hint);
        retryButton = findViewById(R.id.notice_retry);
        countText = findViewById(R.id.notice_count);
        markAllButton = findViewById(R.id.notice_mark_all);

        findViewById(R.id.back_button).setOnClickListener(v -> onCloseClick(v));
        markAllButton.setOnClickListener(v -> onMarkAllClick(v));
        retryButton.setOnClickListener(v -> onRetryClick(v));

        adapter = new ItemAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Skip while a request is in flight, or once the server pages of 30 cover "total"
                // (merged archive entries are not counted). A total of 0 stops all further paging.
                if (loading) return;
                if (page * 30 >= total) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                // Loads the next page once the last visible row is within the final two; with 30
                // notices that is row 28.
                if (lm != null && lm.findLastVisibleItemPosition() >= notices.size() - 2) {
                    // loading is set and page advanced before the request so further scroll events
                    // cannot send the same page again.
                    loading = true;
                    page++;
                    loadNotices(false);
                }
            }
        });

        // The first load runs in reset mode, showing the spinner and starting at page 1.
        loadNotices(true);
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onMarkAllClick(View v) {
        markAllRead();
    }

    private void onRetryClick(View v) {
        loadNotices(true);
    }

    // ═══════════════════════════════════════════════════
    //  加载通知
    // ═══════════════════════════════════════════════════

    private void loadNotices(boolean reset) {
        // A reset (first load or retry) drops all rows and expanded state and shows the spinner;
        // total is zeroed so scrolling cannot page until a response arrives.
        if (reset) {
            page = 1;
            notices.clear();
            expandedPositions.clear();
            total = 0;
            loadingLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        // Always asks for 30 per page, the same size the scroll listener's page*30 check assumes.
        ForumClient.getInstance(this).getNoticeListAsync(page, 30, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((JSONObject) result, reset);
            }

            @Override
            public void onFailure(String error) {
                // Cleared so a later scroll can try again.
                loading = false;
                // The failed page is asked for again on the next scroll.
                if (!reset) page--;
                loadingLayout.setVisibility(View.GONE);
                // The error panel appears only for a failed first page; a failed later page leaves
                // the loaded rows in place.
                if (reset && notices.isEmpty()) {
                    showLoadError();
                }
            }
        });
    }

    /**
     * Appends one server page, merges the archive and refreshes counts. A response without an ok
     * field counts as success, while ok=false or a null result is handled like a network failure.
     */
    private void handleResponse(JSONObject json, boolean reset) {
        loading = false;
        loadingLayout.setVisibility(View.GONE);
        if (json == null || !json.optBoolean("ok", true)) {
            // As in onFailure, the failed page is asked for again on the next scroll.
            if (!reset) page--;
            if (reset && notices.isEmpty()) showLoadError();
            return;
        }

        // A missing list adds nothing, but the archive merge below still runs.
        JSONArray list = json.optJSONArray("list");

        // Re-read from every response; a missing field gives 0, which stops paging.
        total = json.optInt("total");

        if (list != null) {
            // A notice the archive merge of an earlier page already added is not added again.
            Set<String> shownKeys = new HashSet<>();
            for (JSONObject n : notices) shownKeys.add(noticeKey(n));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null && !shownKeys.contains(noticeKey(item))) {
                    notices.add(item);
                }
            }
        }

        // ── 归档合并：本地已缓存该通知的最新内容（含已读标记）──
        JSONArray archive = PrefsStore.getNoticeArchive(this);
        // With an empty archive the server order is kept and no re-sort happens.
        if (archive != null && archive.length() > 0) {
            Set<String> existingKeys = new HashSet<>();
            for (JSONObject n : notices) {
                existingKeys.add(noticeKey(n));
            }
            for (int i = 0; i < archive.length(); i++) {
                try {
                    JSONObject arch = archive.getJSONObject(i);
                    String key = noticeKey(arch);
                    // Server items were checked only against earlier pages. Archive entries with
                    // neither field all share the key "|0", so only the first of them is kept.
                    if (!existingKeys.contains(key)) {
                        // Runs for every page, so archive entries already added by an earlier page
                        // are skipped by existingKeys.
                        notices.add(arch);
                        existingKeys.add(key);
                    } else if (arch.optBoolean("isRead")) {
                        // The server's copy takes the archived read mark.
                        for (JSONObject n : notices) {
                            if (key.equals(noticeKey(n))) n.put("isRead", true);
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Expanded rows are remembered by notice, so they stay expanded where the sort moves them.
            List<JSONObject> expanded = new ArrayList<>();
            for (int p : expandedPositions) expanded.add(notices.get(p));
            // 重新排序（按 dateline 降序）
            notices.sort((a, b) -> {
                // A missing dateline sorts as 0, placing such notices last.
                long ta = a.optLong("dateline", 0);
                long tb = b.optLong("dateline", 0);
                return Long.compare(tb, ta);
            });
            expandedPositions.clear();
            // JSONObject does not override equals, so indexOf finds the same object instance at
            // its new index.
            for (JSONObject n : expanded) expandedPositions.add(notices.indexOf(n));
        }

        // Both paths end here, which refreshes the adapter, the unread count and the empty view.
        updateEmptyState();
    }

    /** A notice's identity in the list and the archive: url "a", dateline 100 gives "a|100". */
    private static String noticeKey(JSONObject n) {
        return n.optString("url", "") + "|" + n.optLong("dateline", 0);
    }

    // ═══════════════════════════════════════════════════
    //  辅助方法
    // ═══════════════════════════════════════════════════

    private static String formatRelativeTime(long timestamp) {
        // Takes Unix seconds. A value of 0 or below gives an empty string, and a time in the
        // future counts as just now.
        if (timestamp <= 0) return "";
        long now = System.currentTimeMillis() / 1000;
        long diff = now - timestamp;
        if (diff < 0) diff = 0;

        // E.g. diff 150 gives 2 minutes, 7200 gives 2 hours, 259200 gives 3 days; 604800 seconds
        // (a week) or more falls through to an absolute date.
        if (diff < 60) return "刚刚";
        if (diff < 3600) return (diff / 60) + " 分钟前";
        if (diff < 86400) return (diff / 3600) + " 小时前";
        if (diff < 604800) return (diff / 86400) + " 天前";

        try {
            // Month, day and time without a year, in the device's default time zone; Locale.US
            // keeps the digits ASCII.
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
            return fmt.format(new Date(timestamp * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds the crash toast text: the exception and its frames, then one level of cause with its
     * frames; deeper causes are not followed.
     */
    private static String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder(600);
        sb.append(e.toString()).append("\n");
        for (StackTraceElement el : e.getStackTrace()) {
            sb.append("  ").append(el.toString()).append("\n");
        }
        Throwable cause = e.getCause();
        if (cause != null) {
            sb.append("Caused by: ").append(cause).append("\n");
            for (StackTraceElement el : cause.getStackTrace()) {
                sb.append("  ").append(el.toString()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Oval fill behind the type icon.
     */
    private GradientDrawable createBackground(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color);
        return bg;
    }

    // 按类型首字母映射图标、颜色与标签，结果缓存
    private NoticeStyle getStyle(String type) {
        // containsKey is checked instead of testing get for null, so a null type, which HashMap
        // accepts as a key, is cached too.
        if (styleCache.containsKey(type)) {
            return styleCache.get(type);
        }
        NoticeStyle style;
        if (type != null && !type.isEmpty()) {
            // Only the first character decides, so every type starting with p or r gets the reply
            // style and any unlisted letter gets the bell style.
            switch (type.charAt(0)) {
                case 'a':
                case 'b':
                case 'n':
                    style = new NoticeStyle(-5905, -45715, "⚠️", "管理");
                    break;
                case 'c':
                    style = new NoticeStyle(-1816, -680437, "💰", "积分");
                    break;
                case 'f':
                case 'g':
                    style = new NoticeStyle(-792321, -5796870, "👤", "好友");
                    break;
                case 'k':
                case 'l':
                    style = new NoticeStyle(-1816, -680437, "🏆", "签到");
                    break;
                case 'p':
                case 'r':
                    style = new NoticeStyle(-1510145, -12877066, "💬", "回复");
                    break;
                case 's':
                    style = new NoticeStyle(-1507341, -16337196, "📢", "系统");
                    break;
                case 't':
                    style = new NoticeStyle(-1507341, -15681151, "📝", "主题");
                    break;
                case 'v':
                    style = new NoticeStyle(-1507341, -15681151, "✅", "审核");
                    break;
                default:
                    style = new NoticeStyle(-5905, -45715, "🔔", "通知");
                    break;
            }
        } else {
            style = new NoticeStyle(-5905, -45715, "🔔", "通知");
        }
        styleCache.put(type, style);
        return style;
    }

    // ═══════════════════════════════════════════════════
    //  操作方法
    // ═══════════════════════════════════════════════════

    private void markAllRead() {
        // Each loaded notice is marked and archived locally first, so the list updates at once
        // whatever the server call below returns.
        for (JSONObject notice : notices) {
            try { notice.put("isRead", true); } catch (Exception ignored) {}
            // 归档每条通知内容到本地
            try { PrefsStore.archiveNotice(this, notice); } catch (Exception ignored) {}
        }
        adapter.notifyDataSetChanged();

        // Counted from the objects rather than assumed to be zero.
        int unreadCount = 0;
        for (JSONObject n : notices) {
            if (!n.optBoolean("isRead")) unreadCount++;
        }
        countText.setText(String.format("共 %d 条 · %d 条未读", notices.size(), unreadCount));
        // Shown again by updateEmptyState or toggleRead once unread notices appear.
        markAllButton.setVisibility(View.GONE);

        Toast.makeText(this, "✓ 已全部标记为已读", Toast.LENGTH_SHORT).show();

        // 同步到服务端（异步）
        ForumClient.getInstance(this).markNoticesReadAsync(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
            }
            @Override
            public void onFailure(String error) {
            }
        });
    }

    private void syncReadStatus() {
        // notice_read marks every notice read on the server, so it is sent only once none is
        // left unread here.
        for (JSONObject n : notices) {
            if (!n.optBoolean("isRead")) return;
        }
        ForumClient.getInstance(this).markNoticesReadAsync(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
            }
            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Handles a row tap: the first tap on an unread notice marks it read, archives it and may sync
     * the server, and every tap flips the row between summary and full content.
     */
    private void toggleRead(int position) {
        JSONObject notice = notices.get(position);
        boolean isRead = notice.optBoolean("isRead");

        if (!isRead) {
            try { notice.put("isRead", true); } catch (Exception ignored) {}
            // 归档通知内容到本地
            try { PrefsStore.archiveNotice(this, notice); } catch (Exception ignored) {}
            readCount++;
            // Only reaches the server once this was the last unread notice.
            syncReadStatus();
        }

        // 切换展开/收起
        if (expandedPositions.contains(position)) {
            expandedPositions.remove(position);
        } else {
            expandedPositions.add(position);
        }
        // Only this row rebinds; the count below is recomputed over the whole list.
        adapter.notifyItemChanged(position);

        // 更新未读计数
        int unread = 0;
        for (JSONObject n : notices) {
            if (!n.optBoolean("isRead")) unread++;
        }
        countText.setText(String.format("共 %d 条 · %d 条未读", notices.size(), unread));
        markAllButton.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A url containing viewthread with a tid=digits parameter opens ThreadDetailActivity; e.g.
     * "viewthread&tid=123" passes tid "123" and the title as subject. Any other non-empty url
     * shows a toast, and then the content is copied.
     */
    private void openNotice(int position) {
        JSONObject notice = notices.get(position);
        String url = notice.optString("url", "").trim();
        // Title falls back to summary, then to a fixed label.
        String title = notice.optString("title", notice.optString("summary", "通知详情"));
        if (!TextUtils.isEmpty(url) && url.contains("viewthread")) {
            try {
                Matcher matcher = Pattern.compile("tid=(\\d+)").matcher(url);
                if (matcher.find()) {
                    Intent intent = new Intent(this, ThreadDetailActivity.class);
                    intent.putExtra("tid", matcher.group(1));
                    if (!TextUtils.isEmpty(title)) {
                        intent.putExtra("subject", title);
                    }
                    startActivity(intent);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(url)) {
            Toast.makeText(this, "公告链接暂不支持原生查看", Toast.LENGTH_LONG).show();
        }

        // Reached for every url that is not a matched thread link, the empty one included; empty
        // content copies an empty clip.
        String content = notice.optString("content", "");
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("通知内容", content));
            Toast.makeText(this, "已复制通知内容", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    // ═══════════════════════════════════════════════════
    //  UI 状态更新
    // ═══════════════════════════════════════════════════

    private void updateEmptyState() {
        // emptyLayout is shared by the empty and error states.
        if (notices.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            // Undo what showLoadError wrote into the shared layout.
            errorTitle.setText("暂无通知");
            errorHint.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            // Zeroing total keeps the scroll listener from paging an empty list.
            total = 0;
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();

        int unread = 0;
        for (JSONObject n : notices) {
            if (!n.optBoolean("isRead")) unread++;
        }
        countText.setText(String.format("共 %d 条 · %d 条未读", notices.size(), unread));
        countText.setVisibility(View.VISIBLE);
        // The mark-all button shows only while something is unread.
        markAllButton.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the shared emptyLayout with error text and the retry button; updateEmptyState puts the
     * empty-state text back.
     */
    private void showLoadError() {
        emptyLayout.setVisibility(View.VISIBLE);
        errorTitle.setText("⚠️ 加载失败");
        errorHint.setText("下拉刷新试试，或检查登录状态");
        errorHint.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    // ═══════════════════════════════════════════════════
    //  RecyclerView 适配器
    // ═══════════════════════════════════════════════════

    private class ItemAdapter extends RecyclerView.Adapter<NoticeViewHolder> {

        @Override
        public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notice_fs, parent, false);
            return new NoticeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(NoticeViewHolder h, int position) {
            // Binds straight from notices by position, so notices must not change without an
            // adapter notify.
            JSONObject n = notices.get(position);

            try {
                boolean isRead = n.optBoolean("isRead");
                String type = n.optString("type");
                NoticeStyle style = getStyle(type);

                // ── 图标背景 + 文字 ──
                h.iconText.setBackground(createBackground(style.bgColor));
                h.iconText.setText(style.icon);

                // ── 左侧条 + 未读点 ──
                h.accentBar.setVisibility(isRead ? View.GONE : View.VISIBLE);
                h.unreadDot.setVisibility(isRead ? View.GONE : View.VISIBLE);
                h.accentBar.setBackgroundColor(ThemeColors.getPrimaryColor());
                h.unreadDot.setBackground(ThemeColors.createOvalDrawable(ThemeColors.getPrimaryColor()));

                // ── 标题 ──
                h.titleText.setText(n.optString("title", n.optString("summary", "通知")));
                h.titleText.setTextColor(ContextCompat.getColor(NoticeActivity.this,
                        isRead ? R.color.text_tertiary : R.color.text_primary));
                h.titleText.setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);

                // ── 类型标签 ──
                h.typeText.setText(style.label);
                h.typeText.setVisibility(style.label != null && !style.label.isEmpty()
                        ? View.VISIBLE : View.GONE);

                // ── 时间 ──
                long dateline = n.optLong("dateline");
                h.timeText.setText(formatRelativeTime(dateline));

                // ── 摘要 / 正文 ──
                String content = n.optString("content", "");
                String summary = n.optString("summary", "");
                // Summary falls back to content and content to summary, so both views show text
                // whenever either field has some.
                if (TextUtils.isEmpty(summary)) summary = content;

                h.summaryText.setText(summary);
                h.summaryText.setTextColor(ContextCompat.getColor(NoticeActivity.this,
                        isRead ? R.color.text_tertiary : R.color.text_secondary));

                h.contentText.setText(TextUtils.isEmpty(content) ? summary : content);

                // ── 展开/收起 ──
                boolean expanded = expandedPositions.contains(position);
                // An expanded row shows full content in place of the summary.
                h.summaryText.setVisibility(expanded ? View.GONE : View.VISIBLE);
                h.contentText.setVisibility(expanded ? View.VISIBLE : View.GONE);
                h.expandButton.setText(expanded ? "▼ 收起" : "▶ 展开");

                // ── 链接按钮 ──
                String url = n.optString("url", "");
                h.linkButton.setVisibility(!TextUtils.isEmpty(url) ? View.VISIBLE : View.GONE);

                // ── 已读背景 ──
                h.itemView.setBackgroundResource(
                        isRead ? R.drawable.bg_card_read : R.drawable.bg_card);

                // ── 点击事件 ──
                h.itemView.setOnClickListener(v -> {
                    // The position is read at click time because the one captured at bind can go
                    // stale after appends or the re-sort; -1 (NO_POSITION) is ignored.
                    int pos = h.getBindingAdapterPosition();
                    if (pos >= 0) toggleRead(pos);
                });

                h.linkButton.setOnClickListener(v -> {
                    int pos = h.getBindingAdapterPosition();
                    if (pos >= 0) openNotice(pos);
                });

                // Does the same as a row tap, so expanding also marks the notice read.
                h.expandButton.setOnClickListener(v -> {
                    int pos = h.getBindingAdapterPosition();
                    if (pos >= 0) toggleRead(pos);
                });
            } catch (Exception e) {
                // 容错：单个通知绑定失败不影响其他
            }
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }
    }

    // ═══════════════════════════════════════════════════
    //  ViewHolder
    // ═══════════════════════════════════════════════════

    static class NoticeViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView summaryText;
        TextView contentText;
        TextView timeText;
        TextView iconText;
        TextView typeText;
        TextView expandButton;
        TextView linkButton;
        View unreadDot;
        View accentBar;

        /**
         * Looks each row view up once so binding needs no further findViewById.
         */
        NoticeViewHolder(View view) {
            super(view);
            accentBar = view.findViewById(R.id.notice_fs_accent);
            unreadDot = view.findViewById(R.id.notice_fs_unread_dot);
            iconText = view.findViewById(R.id.notice_fs_icon);
            titleText = view.findViewById(R.id.title_text);
            typeText = view.findViewById(R.id.notice_fs_type);
            summaryText = view.findViewById(R.id.notice_fs_summary);
            contentText = view.findViewById(R.id.notice_fs_content);
            timeText = view.findViewById(R.id.notice_fs_time);
            expandButton = view.findViewById(R.id.notice_fs_expand);
            linkButton = view.findViewById(R.id.notice_fs_link);
        }
    }
}
