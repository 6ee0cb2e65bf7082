/*
 * Builds a home screen fragment: it inflates its layout, binds the views into fields in
 * onViewCreated, and then starts several asynchronous ForumClient requests. Their callbacks fill
 * the hot tags, the thread list, the two ranking lists and the site statistics line. Each success
 * callback checks isAdded before touching views, so a response that arrives after the fragment has
 * left its host is dropped. A grid of shortcut cells, taken from ConfigLoader or from a built-in
 * list, sends clicks to native activities, to the sign-in flow, or to a toast saying the page
 * cannot be shown natively. The greeting is rebuilt on view creation and on every onResume, and
 * the signingIn flag ties a click to its network callbacks.
 */
package app.home;

import com.pelnevo.forum.R;

import app.config.AppConfig;
import app.config.ConfigLoader;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import app.util.ReportDialogs;
import app.util.PrefsStore;
import app.util.ThemeColors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnevo.forum.model.SignStatus;
import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.model.ThreadItem;
import com.pelnevo.forum.ui.ActivityCenterActivity;
import com.pelnevo.forum.ui.BusQueryActivity;
import com.pelnevo.forum.ui.IntegralMallActivity;
import com.pelnevo.forum.ui.LoginActivity;
import com.pelnevo.forum.ui.TaskCenterActivity;
import com.pelnevo.forum.ui.ThreadDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 首页。
 */
public class HomeFragment2 extends Fragment {

    // 快捷入口的交替背景
    public static final int[] CELL_BG = {
            R.drawable.bg_nav_cell_blue,
            R.drawable.bg_nav_cell_orange,
            R.drawable.bg_nav_cell_teal,
            R.drawable.bg_nav_cell_pink,
            R.drawable.bg_nav_cell_green,
            R.drawable.bg_nav_cell_purple
    };

    /**
     * These view fields stay null until onViewCreated assigns them; several load methods and
     * callbacks test them for null before using them.
     */
    public LinearLayout shortcutContainer;
    public TextView greetingText;
    public TextView statsText;
    public LinearLayout threadListLayout;
    public LinearLayout postRankLayout;
    public LinearLayout pointsRankLayout;
    public LinearLayout postRankButton;
    public LinearLayout pointsRankButton;
    public LinearLayout tagsLayout;
    public View loadingView;
    public View emptyView;

    /**
     * Set while a sign-in request is in flight, so repeated taps start only one request. Both
     * doSignInAsync callbacks clear it before their isAdded check, so it is reset even when the
     * fragment has been detached.
     */
    public boolean signingIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ThemeColors.applyHeaderBackground(view);

        // All lookups must finish before the load calls below, because those calls read these
        // fields (loadTags returns early when tagsLayout is null) and their callbacks render into
        // them.
        shortcutContainer = view.findViewById(R.id.shortcut_container);
        greetingText = view.findViewById(R.id.greeting_text);
        statsText = view.findViewById(R.id.stats_text);
        threadListLayout = view.findViewById(R.id.thread_list_layout);
        postRankLayout = view.findViewById(R.id.post_rank_layout);
        pointsRankLayout = view.findViewById(R.id.points_rank_layout);
        postRankButton = view.findViewById(R.id.btn_post_rank);
        pointsRankButton = view.findViewById(R.id.btn_points_rank);
        tagsLayout = view.findViewById(R.id.tags_layout);
        loadingView = view.findViewById(R.id.loading_layout);
        emptyView = view.findViewById(R.id.empty_layout);

        // The requests run concurrently and their callbacks may arrive in any order, which is
        // harmless because each one writes only to its own views.
        updateGreeting();
        loadTags();
        loadThreads();
        loadRankings();
        loadSiteStats();
        buildShortcuts();

        // The search box and both ranking buttons are wired through method references that
        // currently end in showNativeUnsupported.
        view.findViewById(R.id.search_box).setOnClickListener(this::openSiteHome);
        postRankButton.setOnClickListener(this::openPostRanking);
        pointsRankButton.setOnClickListener(this::openPointsRanking);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the greeting on return, for example from LoginActivity, so the username appears
        // once the user has logged in.
        updateGreeting();
    }

    // ── 快捷入口 ──

    /**
     * 构建小方格论坛快捷入口区域。
     *
     * 默认内置入口：
     * 每日签到 / 公交查询 / 积分商城 / 任务中心 / 活动中心 /
     * 发帖榜 / 积分榜 / 心情墙 / 访问推广 / 论坛首页
     */
    public final void buildShortcuts() {
        // removeAllViews makes a repeated call replace the grid instead of appending a second copy
        // of it.
        if (shortcutContainer == null) return;
        shortcutContainer.removeAllViews();

        // When the loaded config has a null or empty list, ten built-in entries are used for this
        // build only; the fallback is not stored back into the config.
        List<AppConfig.Shortcut> shortcuts = ConfigLoader.load(requireContext()).shortcuts;

        if (shortcuts == null || shortcuts.isEmpty()) {
            shortcuts = new ArrayList<>();
            shortcuts.add(createShortcut("每日签到", "ic_sign", "https://www.forum.example/plugin.php?id=k_misign:sign"));
            shortcuts.add(createShortcut("公交查询", "ic_home", "native://busquery"));
            shortcuts.add(createShortcut("积分商城", "ic_credit", "native://integralmall"));
            shortcuts.add(createShortcut("任务中心", "ic_edit", "native://taskcenter"));
            shortcuts.add(createShortcut("活动中心", "ic_favorite", "native://activitycenter"));
            shortcuts.add(createShortcut("发帖榜", "ic_forum", "https://www.forum.example/misc.php?mod=ranklist&type=member&view=post"));
            shortcuts.add(createShortcut("积分榜", "ic_credit", "https://www.forum.example/misc.php?mod=ranklist&type=member"));
            shortcuts.add(createShortcut("心情墙", "ic_share", "https://www.forum.example/home.php?mod=space&do=friend&quick=1"));
            shortcuts.add(createShortcut("访问推广", "ic_download", "https://www.forum.example/home.php?mod=spacecp&ac=promotion"));
            shortcuts.add(createShortcut("论坛首页", "ic_home", "https://www.forum.example/forum.php"));
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        LinearLayout currentRow = null;

        // Cells are packed four per row, and a new horizontal row starts whenever i is a multiple
        // of 4. Ten shortcuts give rows of 4, 4 and 2 cells, and i = 0 always creates the first
        // row before currentRow is used.
        for (int i = 0; i < shortcuts.size(); i++) {
            if (i % 4 == 0) {
                currentRow = new LinearLayout(requireContext());
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                shortcutContainer.addView(currentRow);
            }

            AppConfig.Shortcut item = shortcuts.get(i);
            View cell = inflater.inflate(R.layout.item_nav_cell, currentRow, false);

            ImageView iconView = cell.findViewById(R.id.nav_icon);
            TextView labelView = cell.findViewById(R.id.nav_label);

            // resolveIcon returns a placeholder instead of 0 when a name cannot be resolved, so
            // every cell normally gets an image.
            int iconId = resolveIcon(item.icon);
            if (iconId > 0) iconView.setImageResource(iconId);
            // Backgrounds cycle through the six drawables by position: the seventh cell (i = 6)
            // reuses the first colour.
            iconView.setBackgroundResource(CELL_BG[i % CELL_BG.length]);

            labelView.setText(item.title);

            final String targetUrl = item.url;
            // The URL is copied into a final local so each lambda keeps its own cell's target.
            cell.setOnClickListener(v -> onShortcutClick(targetUrl, v));

            // Zero width with weight 1 shares the row equally among its cells, so in a last row of
            // two cells each one takes half the width, wider than cells in full rows.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(6, 6, 6, 6);
            cell.setLayoutParams(lp);

            currentRow.addView(cell);
        }
    }

    /**
     * Looks up a drawable by name in the app package with getIdentifier. A null or empty name, a
     * missing activity, or a name with no match all yield the system placeholder image.
     */
    private int resolveIcon(String iconName) {
        if (iconName == null || iconName.isEmpty()) return android.R.drawable.ic_menu_report_image;
        Context ctx = getActivity();
        if (ctx == null) return android.R.drawable.ic_menu_report_image;
        int resId = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
        return resId != 0 ? resId : android.R.drawable.ic_menu_report_image;
    }

    /**
     * Fills a Shortcut with the given fields and marks it enabled; the fallback list is built from
     * these.
     */
    public final AppConfig.Shortcut createShortcut(String title, String icon, String url) {
        AppConfig.Shortcut s = new AppConfig.Shortcut();
        s.title = title;
        s.icon = icon;
        s.url = url;
        s.enabled = true;
        return s;
    }

    /**
     * 快捷入口点击：原生页面、签到，其余链接提示暂不支持。
     */
    public final void onShortcutClick(String url, View anchor) {
        // Order matters: the native scheme is checked first, then the sign-in marker substring, so
        // a link containing that marker runs signIn instead of showing a toast.
        if (url != null && url.startsWith("native://")) {
            openNativeLink(url);
            return;
        }
        if (url != null && url.contains("k_misign:sign")) {
            signIn();
            return;
        }
        // A relative path is prefixed with the site root before it is passed on, so
        // showNativeUnsupported always receives an absolute address.
        String finalUrl = url;
        if (!finalUrl.startsWith("http")) {
            finalUrl = "https://www.forum.example/" + finalUrl;
        }
        showNativeUnsupported(finalUrl);
    }

    /**
     * native:// 协议链接分发。
     */
    public final void openNativeLink(String link) {
        // Dispatch matches the whole link exactly, so any unknown native link falls to the default
        // toast. Bus query opens for everyone; the other three cases open their activity only when
        // logged in, and otherwise show a login prompt whose action opens LoginActivity.
        switch (link) {
            case "native://busquery":
                startActivity(new Intent(requireContext(), BusQueryActivity.class));
                break;
            case "native://integralmall":
                if (!PrefsStore.isLoggedIn(requireContext())) {
                    ReportDialogs.showLoginPrompt(requireContext(), "积分商城",
                            () -> HomeFragment2.this.promptLoginForMall());
                } else {
                    startActivity(new Intent(requireContext(), IntegralMallActivity.class));
                }
                break;
            case "native://taskcenter":
                if (!PrefsStore.isLoggedIn(requireContext())) {
                    ReportDialogs.showLoginPrompt(requireContext(), "任务中心",
                            () -> HomeFragment2.this.promptLoginForTasks());
                } else {
                    startActivity(new Intent(requireContext(), TaskCenterActivity.class));
                }
                break;
            case "native://activitycenter":
                if (!PrefsStore.isLoggedIn(requireContext())) {
                    ReportDialogs.showLoginPrompt(requireContext(), "活动中心",
                            () -> HomeFragment2.this.promptLoginForActivities());
                } else {
                    startActivity(new Intent(requireContext(), ActivityCenterActivity.class));
                }
                break;
            default:
                showNativeUnsupported(link);
                break;
        }
    }

    /**
     * The four promptLoginFor methods all open LoginActivity and differ only in which prompt
     * dialog calls them.
     */
    public final void promptLoginForMall() {
        startActivity(new Intent(requireContext(), LoginActivity.class));
    }

    public final void promptLoginForTasks() {
        startActivity(new Intent(requireContext(), LoginActivity.class));
    }

    public final void promptLoginForActivities() {
        startActivity(new Intent(requireContext(), LoginActivity.class));
    }

    public final void promptLoginForSignIn() {
        startActivity(new Intent(requireContext(), LoginActivity.class));
    }

    // ── 搜索区与排行榜点击 ──

    public final void openSiteHome(View v) {
        showNativeUnsupported("https://www.forum.example");
    }

    public final void openPostRanking(View v) {
        showNativeUnsupported("https://www.forum.example/misc.php?mod=ranklist&type=member&view=post");
    }

    public final void openPointsRanking(View v) {
        showNativeUnsupported("https://www.forum.example/misc.php?mod=ranklist&type=member");
    }

    /**
     * Passes the thread id and subject as extras under the keys "tid" and "subject".
     */
    public final void openThread(ThreadItem thread, View v) {
        Intent intent = new Intent(requireContext(), ThreadDetailActivity.class);
        intent.putExtra("tid", thread.tid);
        intent.putExtra("subject", thread.subject);
        startActivity(intent);
    }

    /**
     * The login check comes before the signingIn guard, so a logged-out tap only shows the prompt
     * and never sets the flag.
     */
    public final void signIn() {
        if (!PrefsStore.isLoggedIn(requireContext())) {
            ReportDialogs.showLoginPrompt(requireContext(), "签到",
                    () -> HomeFragment2.this.promptLoginForSignIn());
            return;
        }
        if (signingIn) return;
        signingIn = true;

        // On success a second request fetches the sign status to show the streak; if that status
        // is null or the request fails, the message from the sign-in call is shown instead.
        ForumClient.getInstance(requireContext()).doSignInAsync(new ResultCallback<String>() {
            @Override
            public void onSuccess(String signMessage) {
                // Cleared before the isAdded check so a later tap can sign in again even if this
                // fragment was detached meanwhile.
                signingIn = false;
                if (!isAdded()) return;
                ForumClient.getInstance(requireContext()).fetchSignStatusAsync(new ResultCallback<SignStatus>() {
                    @Override
                    public void onSuccess(SignStatus status) {
                        if (!isAdded()) return;
                        String msg;
                        // For example, days 5 and totalDays 40 give "今日已签到 · 连续 5 天 · 累计 40 天".
                        if (status != null) {
                            msg = "今日已签到 · 连续 " + status.days + " 天 · 累计 " + status.totalDays + " 天";
                        } else {
                            msg = signMessage;
                        }
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String error) {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), signMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                signingIn = false;
                if (!isAdded()) return;
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the same fixed toast whatever address is passed in.
     */
    public final void showNativeUnsupported(String url) {
        Toast.makeText(requireContext(), "该站点暂不支持原生查看", Toast.LENGTH_SHORT).show();
    }

    // ── 数据加载 ──

    public final void loadThreads() {
        // The loading view is shown before the request; both callbacks hide it again when the
        // fragment is still added.
        if (loadingView != null) loadingView.setVisibility(View.VISIBLE);

        // Requests page 1 of the home threads; renderThreads shows at most eight of them.
        ForumClient.getInstance(requireContext()).fetchHomeThreadsAsync(1, new ResultCallback<List<ThreadItem>>() {
            @Override
            public void onSuccess(List<ThreadItem> threads) {
                if (!isAdded()) return;
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                // A null or empty result shows the empty view and clears any rows from an earlier
                // load.
                if (threads == null || threads.isEmpty()) {
                    if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                    if (threadListLayout != null) threadListLayout.removeAllViews();
                    return;
                }
                renderThreads(threads);
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                if (loadingView != null) loadingView.setVisibility(View.GONE);
            }
        });
    }

    public final void loadTags() {
        if (tagsLayout == null) return;

        ForumClient.getInstance(requireContext()).fetchHotTagsAsync(new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> tags) {
                // A null list leaves the current tags in place, and a failure likewise leaves
                // whatever tags were rendered before.
                if (!isAdded() || tagsLayout == null || tags == null) return;
                renderTags(tags);
            }

            @Override
            public void onFailure(String error) {
                // 静默失败
            }
        });
    }

    public final void loadRankings() {
        // Two independent requests, keyed "post" and "member", each render into their own layout
        // with their own unit label, so either list can appear without the other.
        ForumClient.getInstance(requireContext()).fetchRankListAsync("post", new ResultCallback<List<ForumClient.RankItem>>() {
            @Override
            public void onSuccess(List<ForumClient.RankItem> entries) {
                if (!isAdded()) return;
                renderRankEntries(postRankLayout, entries, "发帖");
            }

            @Override
            public void onFailure(String error) {
                // 静默失败
            }
        });

        ForumClient.getInstance(requireContext()).fetchRankListAsync("member", new ResultCallback<List<ForumClient.RankItem>>() {
            @Override
            public void onSuccess(List<ForumClient.RankItem> entries) {
                if (!isAdded()) return;
                renderRankEntries(pointsRankLayout, entries, "积分");
            }

            @Override
            public void onFailure(String error) {
                // 静默失败
            }
        });
    }

    public final void loadSiteStats() {
        ForumClient.getInstance(requireContext()).fetchSiteStatsAsync(new ResultCallback<SiteStats>() {
            @Override
            public void onSuccess(SiteStats stats) {
                if (!isAdded() || statsText == null) return;
                StringBuilder sb = new StringBuilder();
                // For example, todayThreads 12 with onlineMembers 0 gives just "📅 今日 12 新帖". The
                // online part is added only when the count is positive and is formatted by
                // SiteStats.formatCount.
                sb.append("📅 今日 ").append(stats.todayThreads).append(" 新帖");
                if (stats.onlineMembers > 0) {
                    sb.append(" · 🟢 ").append(SiteStats.formatCount(stats.onlineMembers)).append(" 在线");
                }
                statsText.setText(sb.toString());
            }

            @Override
            public void onFailure(String error) {
                // 静默失败
            }
        });
    }

    // ── 渲染 ──

    /**
     * 渲染标签。
     */
    public final void renderTags(List<String> tags) {
        if (tagsLayout == null) return;
        // Clearing first means a repeated load replaces the tags rather than adding to them.
        tagsLayout.removeAllViews();

        // Six text colours, picked by tag position modulo 6, so the seventh tag reuses the first
        // colour.
        int[] tagColors = {
                0xFFFF6B8B, 0xFFFFB300, 0xFF5B9BD5, 0xFF9673A6, 0xFF70AD47, 0xFFFF8C00
        };

        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            TextView tagView = new TextView(requireContext());
            tagView.setText("#" + tag);
            tagView.setTextColor(tagColors[i % tagColors.length]);
            tagView.setTextSize(12);
            // Padding and margins are given in dp and converted with dpToPx so the spacing scales
            // with screen density.
            tagView.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
            tagView.setBackgroundResource(R.drawable.bg_tag_item);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, dpToPx(8), 0);
            tagView.setLayoutParams(lp);

            // tag is a fresh local on each iteration, so each click handler searches for its own
            // tag.
            tagView.setOnClickListener(v -> onTagClick(tag, v));
            tagsLayout.addView(tagView);
        }
    }

    /**
     * 渲染帖子列表（前 8 条）。
     */
    public final void renderThreads(List<ThreadItem> threads) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        threadListLayout.removeAllViews();

        // Caps the list at eight rows: 20 threads show the first 8, and 3 threads show 3.
        int count = Math.min(threads.size(), 8);
        for (int i = 0; i < count; i++) {
            ThreadItem t = threads.get(i);
            View row = inflater.inflate(R.layout.item_recommend, threadListLayout, false);

            TextView rankText = row.findViewById(R.id.item_rank);
            TextView subjectText = row.findViewById(R.id.item_subject);
            TextView authorText = row.findViewById(R.id.item_author);
            TextView statsText = row.findViewById(R.id.item_stats);

            rankText.setText("#" + (i + 1));

            // Index 0 holds a zero placeholder so that rankColors[i + 1] lines up with the 1-based
            // rank; only ranks 1 to 3 are recoloured, and later rows keep the layout's colour.
            int[] rankColors = {0, R.color.rank_first, R.color.rank_second, R.color.rank_third};
            if (i + 1 <= 3 && rankColors[i + 1] != 0) {
                rankText.setTextColor(getResources().getColor(rankColors[i + 1]));
            }

            subjectText.setText(t.subject);
            authorText.setText(t.author);
            statsText.setText(t.views + " 阅 · " + t.replies + " 回");

            row.setOnClickListener(v -> openThread(t, v));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every row except the first gets a left margin of 10, and all rows get a bottom
            // margin of 10, both in raw pixels.
            lp.setMargins(i == 0 ? 0 : 10, 0, 0, 10);
            row.setLayoutParams(lp);

            threadListLayout.addView(row);
        }
    }

    /**
     * 渲染排行榜条目。
     */
    public final void renderRankEntries(LinearLayout container, List<ForumClient.RankItem> entries, String label) {
        if (container == null) return;
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Rows follow list order, but the displayed number comes from each entry's own rank field,
        // not from its position in the list.
        for (ForumClient.RankItem entry : entries) {
            View row = inflater.inflate(R.layout.item_rank, container, false);
            TextView rankText = row.findViewById(R.id.rank_number);
            TextView nameText = row.findViewById(R.id.rank_name);
            TextView countText = row.findViewById(R.id.rank_count);

            rankText.setText("#" + entry.rank);
            nameText.setText(entry.username);
            countText.setText(entry.value + " " + label);

            int[] rankColors = {0, R.color.rank_first, R.color.rank_second, R.color.rank_third};
            // The rank value indexes the colour table directly, so ranks 1, 2 and 3 get the first,
            // second and third colours.
            if (entry.rank <= 3 && rankColors[entry.rank] != 0) {
                rankText.setTextColor(getResources().getColor(rankColors[entry.rank]));
            }

            container.addView(row);
        }
    }

    public final void onTagClick(String tag, View v) {
        // Builds a search address for the tag and hands it to showNativeUnsupported, which shows
        // the fixed toast.
        String url = "https://www.forum.example/search.php?q=" + tag;
        showNativeUnsupported(url);
    }

    public void updateGreeting() {
        if (greetingText == null) return;
        // The 24-hour HH:mm format with Locale.US keeps the first two characters as ASCII digits,
        // so the substring below parses. For example, "07:45" gives hour 7.
        String timeStr = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        String greeting;
        // Logged-in users see their stored name with the time; everyone else gets a greeting
        // chosen by the hour.
        if (PrefsStore.isLoggedIn(requireContext())) {
            String username = PrefsStore.getUsername(requireContext());
            greeting = "👋 " + username + "，现在 " + timeStr;
        } else {
            // The hour picks the greeting, in the same bands as the home tab.
            int hour = Integer.parseInt(timeStr.substring(0, 2));
            // For example, hour 13 gives 中午好, hour 20 gives 晚上好, and both 23 and 3 give 夜深了.
            String part = hour < 5 ? "夜深了" : hour < 9 ? "早上好" : hour < 12 ? "上午好" : hour < 14 ? "中午好"
                    : hour < 18 ? "下午好" : hour < 22 ? "晚上好" : "夜深了";
            greeting = "👋 " + part + "！现在 " + timeStr;
        }
        greetingText.setText(greeting);
    }

    private int dpToPx(int dp) {
        // Multiplies by the display density and truncates: 12 dp at density 2.75 gives 33 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
