/*
 * Drives the forum app's home screen. onViewCreated binds the views and renders the notice,
 * banners and quick entries from the config ConfigLoader.get returns right away, then renders them
 * again when ConfigLoader.load delivers a config. loadHome leads to applyForums, which fills the
 * horizontal forum strip (at most 8) and then calls fetchThreads (at most 10 non-sticky threads)
 * and binds the ad slots. A single main-looper handler runs the banner auto-scroll every 3500 ms
 * and posts worker results back to the UI thread. Each async callback checks isAdded first,
 * because it can arrive after the view is gone.
 */
package app.home;

import com.pelnevo.forum.R;

import app.config.AppConfig;
import app.config.ConfigLoader;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.bus.ResultCallback;
import app.bus.ThreadPage;

import app.ui.adapter.ImageAdapter;
import app.ui.adapter.ThreadListAdapter;

import app.util.PrefsStore;
import app.util.ReportDialogs;
import app.util.ThemeColors;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.SignStatus;
import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.model.ThreadItem;
import com.pelnevo.forum.ui.MainActivity;
import com.pelnevo.forum.ui.SearchActivity;
import com.pelnevo.forum.ui.ThreadDetailActivity;
import com.pelnevo.forum.ui.ThreadListActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends Fragment {

    private ViewPager2 bannerPager;
    private RecyclerView forumRecycler;
    private RecyclerView threadRecycler;
    private SwipeRefreshLayout refreshLayout;
    private View loadingView;
    private View emptyView;
    private ImageAdapter bannerAdapter;
    private ThreadListAdapter threadAdapter;
    private ForumAdapter forumAdapter;
    private EditText searchInput;
    private LinearLayout entryContainer;
    /**
     * True once bannerAdapter is attached to the pager; an empty banner list resets it, so the
     * next non-empty list attaches a new adapter.
     */
    private boolean bannerReady = false;
    /**
     * Bound to the main looper, so everything posted here may touch views: the banner loop and the
     * forum list computed in showCollectedForums.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int bannerPage = 0;
    private TextView siteNameText;
    private TextView greetingText;
    private TextView signText;
    private TextView statsText;
    private TextView menuButton;
    private LinearLayout noticeLayout;
    private TextView noticeText;

    // Advances the banner to the next page and reschedules itself.
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Scrolls only with two or more pages; with three pages and the current one at 2, (2 +
            // 1) % 3 = 0 wraps back to the first page.
            if (bannerPager != null && bannerAdapter != null && bannerAdapter.getItemCount() > 1) {
                int next = (bannerPager.getCurrentItem() + 1) % bannerAdapter.getItemCount();
                bannerPager.setCurrentItem(next, true);
            }
            bannerPage++;
            // Reschedules unconditionally, so the loop ends only through removeCallbacks in
            // showBanners or onDestroyView.
            handler.postDelayed(this, 3500);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeColors.applyHeaderBackground(view);
        bannerPager = view.findViewById(R.id.banner_pager);
        forumRecycler = view.findViewById(R.id.forum_recycler);
        threadRecycler = view.findViewById(R.id.thread_recycler);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        loadingView = view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.empty_view);
        searchInput = view.findViewById(R.id.search_input);
        entryContainer = view.findViewById(R.id.entry_container);
        siteNameText = view.findViewById(R.id.site_name_text);
        greetingText = view.findViewById(R.id.greeting_text);
        signText = view.findViewById(R.id.sign_text);
        statsText = view.findViewById(R.id.stats_text);
        menuButton = view.findViewById(R.id.menu_button);
        noticeLayout = view.findViewById(R.id.notice_layout);
        noticeText = view.findViewById(R.id.notice_text);

        // The immediately available config is rendered first so the header is not blank while
        // ConfigLoader.load runs; the callback below repeats the same three render calls with the
        // loaded config.
        AppConfig cfg = ConfigLoader.get(requireContext());
        if (!TextUtils.isEmpty(cfg.site.appName)) {
            siteNameText.setText(cfg.site.appName);
        }
        showNotice(cfg);
        showBanners(cfg);
        showEntries(cfg.home);
        ConfigLoader.load(requireContext(), new ConfigLoader.HomeCallback() {
            @Override
            public void onSuccess(AppConfig config) {
                // Guards against a result that arrives after the fragment is detached or its view
                // destroyed, when requireContext would throw and the bound views are stale.
                if (!isAdded() || getView() == null) return;
                if (!TextUtils.isEmpty(config.site.appName)) {
                    siteNameText.setText(config.site.appName);
                }
                showNotice(config);
                showBanners(config);
                showEntries(config.home);
            }
            @Override
            public void onFailure(String error) {}
        });

        searchInput.setOnEditorActionListener(this::onSearchAction);

        forumRecycler.setLayoutManager(new LinearLayoutManager(
                requireContext(), LinearLayoutManager.HORIZONTAL, false));
        // Both adapters must exist before loadHome runs, because its callbacks write into
        // forumAdapter and threadAdapter.
        forumAdapter = new ForumAdapter(this::openForum);
        forumRecycler.setAdapter(forumAdapter);

        threadRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        threadAdapter = new ThreadListAdapter(this::openThread);
        threadAdapter.setAdClickListener(this::onSectionAdClick);
        threadRecycler.setAdapter(threadAdapter);

        updateGreeting();
        menuButton.setOnClickListener(this::onMenuClick);
        // Pull-to-refresh reruns loadHome; the spinner is stopped only in the fetchThreads
        // callbacks.
        refreshLayout.setOnRefreshListener(this::loadHome);

        loadHome();
        loadStats();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler outlives the view, so without this the banner task would keep rescheduling
        // itself after the view is destroyed.
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The greeting depends on the hour and the login state, and the stats change over time, so
        // both are refreshed each time the fragment resumes.
        updateGreeting();
        loadStats();
    }

    private void loadHome() {
        // The loading view is hidden only in the fetchThreads callbacks, so every path through
        // applyForums has to reach fetchThreads.
        loadingView.setVisibility(View.VISIBLE);
        ConfigLoader.load(requireContext(), new ConfigLoader.HomeCallback() {
            @Override
            public void onSuccess(AppConfig config) {
                if (!isAdded() || getView() == null) return;
                // Keyed by fid; if two featured entries share a fid, the later one wins.
                Map<String, AppConfig.FeaturedForum> featuredMap = new HashMap<>();
                for (AppConfig.FeaturedForum item : config.featuredForums) {
                    featuredMap.put(item.fid, item);
                }
                forumAdapter.setEntries(featuredMap);
                applyForums(config);
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded() || getView() == null) return;
                // On failure the forums are built from the immediately available config instead.
                applyForums(ConfigLoader.get(requireContext()));
            }
        });
    }

    private void loadStats() {
        ForumClient.getInstance(requireContext()).fetchSiteStatsAsync(new ResultCallback<SiteStats>() {
            @Override
            public void onSuccess(SiteStats stats) {
                if (!isAdded() || statsText == null) return;
                StringBuilder sb = new StringBuilder();
                sb.append("📅 今日 ").append(stats.todayThreads).append(" 新帖");
                // The reply count is shown only when positive; todayPosts = 0 leaves just the
                // thread count.
                if (stats.todayPosts > 0) sb.append(" · ").append(stats.todayPosts).append(" 回复");
                statsText.setText(sb.toString());
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    private void showNotice(AppConfig config) {
        AppConfig.Announcement announcement = config.announcement;
        // Hidden when disabled or empty, and the click listener is cleared so the hidden bar no
        // longer holds the previous announcement.
        if (!announcement.enabled || TextUtils.isEmpty(announcement.content)) {
            noticeLayout.setVisibility(View.GONE);
            noticeLayout.setOnClickListener(null);
            return;
        }
        // Line breaks are flattened so the content fits on one line; setSelected(true) is what
        // lets a marquee-ellipsized TextView scroll.
        String flat = announcement.content.replace("\n", " ");
        noticeText.setText(flat);
        noticeText.setSelected(true);
        noticeLayout.setVisibility(View.VISIBLE);
        // The lambda captures this announcement, so the dialog shows its full text with the
        // original line breaks.
        noticeLayout.setOnClickListener(v -> onNoticeClick(announcement, v));
    }

    private void showBanners(AppConfig config) {
        List<AppConfig.Banner> banners = config.getEnabledBanners();
        // No enabled banners: the pager is hidden, the loop is stopped and bannerReady is cleared
        // so a later refresh rebuilds the adapter.
        if (banners.isEmpty()) {
            bannerPager.setVisibility(View.GONE);
            bannerReady = false;
            handler.removeCallbacks(autoScrollTask);
            bannerPage++;
            return;
        }
        // Across config refreshes the existing adapter is reused and only its items are replaced.
        if (!bannerReady || bannerAdapter == null) {
            bannerAdapter = new ImageAdapter(this::onBannerClick);
            bannerPager.setAdapter(bannerAdapter);
            bannerReady = true;
        }
        bannerAdapter.setItems(banners);
        bannerPager.setVisibility(View.VISIBLE);
        // Removing before posting keeps one loop alive when showBanners runs twice (immediate
        // config, then loaded config); two loops would scroll twice as often.
        handler.removeCallbacks(autoScrollTask);
        handler.postDelayed(autoScrollTask, 3500);
    }

    private void showEntries(AppConfig.HomeConfig home) {
        // Cleared first so a second call with the refreshed config does not stack duplicate
        // entries.
        entryContainer.removeAllViews();
        addEntry(home.quickTitle1, home.quickLink1);
        addEntry(home.quickTitle2, home.quickLink2);
        addEntry(home.quickTitle3, home.quickLink3);
        // The container is hidden when none of the three pairs had both a title and a link.
        entryContainer.setVisibility(entryContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addEntry(String title, String link) {
        // A pair with an empty title or link adds nothing, so zero to three entries are shown.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(link)) return;
        View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_home_entry, entryContainer, false);
        TextView textView = item.findViewById(R.id.entry_title);
        textView.setText(title);
        item.setOnClickListener(this::onEntryClick);
        entryContainer.addView(item);
    }

    /**
     * Rebuilds the featured map from the given config, which may be the immediately available one
     * when loading failed.
     */
    private void applyForums(AppConfig config) {
        Map<String, AppConfig.FeaturedForum> featuredMap = new HashMap<>();
        for (AppConfig.FeaturedForum item : config.featuredForums) {
            featuredMap.put(item.fid, item);
        }
        forumAdapter.setEntries(featuredMap);

        ForumClient.getInstance(requireContext()).fetchForumsOrderAsync(new ResultCallback<List<Forum>>() {
            @Override
            public void onSuccess(List<Forum> forums) {
                if (!isAdded()) return;
                List<Forum> arranged = new ArrayList<>();
                for (Forum item : forums) {
                    // Only forums with enabled == 1 are kept, in the order the server returned
                    // them.
                    if (item.enabled == 1) arranged.add(item);
                }
                // With no enabled forums, the worker fills the strip from the full catalog; the
                // setForums call just below first shows the empty list, and the worker's result
                // replaces it once it arrives.
                if (arranged.isEmpty()) {
                    showCollectedForums(config, featuredMap);
                }
                // Caps the strip at 8: twelve enabled forums show the first eight, five show all
                // five.
                forumAdapter.setForums(arranged.subList(0, Math.min(8, arranged.size())));
                fetchThreads();
                // fetchThreads can run after the fragment detaches, so isAdded is checked again
                // before the view is looked up.
                if (isAdded()) bindSectionsBelowBanner(config);
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                // When the ordered list cannot be fetched, the strip comes from the full catalog
                // sorted by compareForums.
                showCollectedForums(config, featuredMap);
                fetchThreads();
                if (isAdded()) bindSectionsBelowBanner(config);
            }
        });
    }

    // collectForums blocks on the network, so it runs on a worker thread and the strip is filled
    // back on the main thread.
    private void showCollectedForums(AppConfig config, Map<String, AppConfig.FeaturedForum> featuredMap) {
        // A new thread per call; the result is handed back through the main-looper handler so the
        // adapter is touched only on the UI thread.
        new Thread(() -> {
            List<Forum> arranged = collectForums(config, featuredMap);
            handler.post(() -> {
                // The worker may finish after the fragment is detached, hence the isAdded check
                // before updating the adapter.
                if (isAdded()) forumAdapter.setForums(arranged.subList(0, Math.min(8, arranged.size())));
            });
        }).start();
    }

    /**
     * Runs fetchForumList synchronously, so it must not be called on the main thread. Any
     * exception leaves the list empty, and the strip then shows no forums.
     */
    private List<Forum> collectForums(AppConfig config, Map<String, AppConfig.FeaturedForum> featuredMap) {
        List<Forum> merged = new ArrayList<>();
        try {
            ForumCatalog catalog = ForumClient.getInstance(requireContext()).fetchForumList();
            if (catalog != null && catalog.forums != null) {
                merged.addAll(catalog.forums);
            }
        } catch (Exception ignored) {
        }
        Set<String> featuredFids = featuredMap.keySet();
        // Example: featured fids {"2"} and forums A(fid 1, 50 threads), B(fid 2, 10), C(fid 3, 80)
        // sort to B, C, A.
        merged.sort((a, b) -> compareForums(featuredFids, a, b));
        return merged;
    }

    // Featured forums first, then by thread count, highest first.
    private static int compareForums(Set<String> featuredFids, Forum a, Forum b) {
        boolean aFeatured = featuredFids.contains(a.fid);
        boolean bFeatured = featuredFids.contains(b.fid);
        if (aFeatured != bFeatured) {
            return aFeatured ? -1 : 1;
        }
        // Arguments are swapped to sort descending; forums with equal counts keep their catalog
        // order because List.sort is stable.
        return Integer.compare(b.threads, a.threads);
    }

    private void bindSectionsBelowBanner(AppConfig config) {
        // The section may be absent from the layout, or the view already gone, in which case only
        // the thread-list slot is bound.
        View below = getView() != null ? getView().findViewById(R.id.below_banner_section) : null;
        if (below != null) {
            AppConfig.AdSlot slot = null;
            // Only the first slot with position "home_below_banner" is used; later ones with the
            // same position are ignored.
            for (AppConfig.AdSlot item : config.adSlots) {
                if ("home_below_banner".equals(item.position)) { slot = item; break; }
            }
            if (slot != null) bindSection(below, slot);
            else below.setVisibility(View.GONE);
        }

        AppConfig.AdSlot threadSlot = null;
        // The thread-list adapter receives the first "thread_list" slot, or null when none is
        // configured.
        for (AppConfig.AdSlot item : config.adSlots) {
            if ("thread_list".equals(item.position)) { threadSlot = item; break; }
        }
        threadAdapter.setAdItem(threadSlot);
    }

    /**
     * The title and "more" views are optional in the section layout; a click on the section shows
     * the same toast as the other ad clicks.
     */
    private void bindSection(View section, AppConfig.AdSlot slot) {
        TextView title = section.findViewById(R.id.section_title);
        TextView more = section.findViewById(R.id.section_more);
        if (title != null) title.setText(slot.title);
        if (more != null) more.setVisibility(View.VISIBLE);
        section.setVisibility(View.VISIBLE);
        section.setOnClickListener(this::onAdClick);
    }

    private void fetchThreads() {
        // Reads the latest-forum id from ConfigLoader.get, not from the config passed to
        // applyForums.
        String fid = ConfigLoader.get(requireContext()).home.latestForumId;
        // Falls back to forum 13 when no latest-forum id is configured.
        if (TextUtils.isEmpty(fid)) fid = "13";
        // Always requests page 1 of the chosen forum.
        ForumClient.getInstance(requireContext()).fetchForumThreadsAsync(fid, 1, new ResultCallback<ThreadPage>() {
            @Override
            public void onSuccess(ThreadPage data) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                List<ThreadItem> items = new ArrayList<>();
                // Sticky threads are skipped, and the loop stops at 10 kept items; if three of the
                // first 13 threads are sticky, the list holds the other 10.
                for (ThreadItem item : data.threads) {
                    if (!item.sticky) items.add(item);
                    if (items.size() >= 10) break;
                }
                threadAdapter.setItems(items);
                // The empty view appears when no non-sticky thread came back, even if sticky ones
                // did.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // On failure the adapter's existing items are left in place while the empty view
                // is shown.
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Quick entries have no in-app destination; a click only shows a toast.
     */
    private void onEntryClick(View v) {
        Toast.makeText(requireContext(), "该入口暂不支持原生查看", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clicks on the below-banner section only show a toast.
     */
    private void onAdClick(View v) {
        Toast.makeText(requireContext(), "广告暂不支持原生跳转", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clicks on the ad row in the thread list show the same toast as onAdClick.
     */
    private void onSectionAdClick(AppConfig.AdSlot slot) {
        Toast.makeText(requireContext(), "广告暂不支持原生跳转", Toast.LENGTH_SHORT).show();
    }

    /**
     * A banner click only shows a toast.
     */
    private void onBannerClick(AppConfig.Banner banner) {
        Toast.makeText(requireContext(), "Banner 暂不支持原生跳转", Toast.LENGTH_SHORT).show();
    }

    private void onNoticeClick(AppConfig.Announcement ann, View v) {
        showNoticeDialog(ann);
    }

    private void onMenuClick(View v) {
        // Casts the host to MainActivity to switch to its forum tab; a different host activity
        // would throw ClassCastException.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showForumTab();
        }
    }

    private void openThread(ThreadItem item) {
        // Passes the thread id and subject as the "tid" and "subject" extras.
        Intent intent = new Intent(requireContext(), ThreadDetailActivity.class);
        intent.putExtra("tid", item.tid);
        intent.putExtra("subject", item.subject);
        startActivity(intent);
    }

    private void openForum(Forum forum) {
        // Passes the forum id and name as the "fid" and "name" extras.
        Intent intent = new Intent(requireContext(), ThreadListActivity.class);
        intent.putExtra("fid", forum.fid);
        intent.putExtra("name", forum.name);
        startActivity(intent);
    }

    private void showNoticeDialog(AppConfig.Announcement ann) {
        // A fallback title is used when the announcement has none; the content keeps its line
        // breaks here.
        ReportDialogs.showSimpleDialog(requireContext(),
                TextUtils.isEmpty(ann.title) ? "公告" : ann.title,
                ann.content,
                "📢",
                "我知道了");
    }

    /**
     * Public so it can also be called from outside the fragment; it returns early when detached or
     * before the views are bound.
     */
    public void updateGreeting() {
        if (!isAdded() || greetingText == null) return;
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String greeting;
        String icon;
        // Hours 0–4 and 22–23 share the night greeting; for example, hour 13 falls in the 12–14
        // branch.
        if (hour >= 0 && hour < 5) { greeting = "夜深了"; icon = "🌙"; }
        else if (hour >= 5 && hour < 9) { greeting = "早上好"; icon = "🌅"; }
        else if (hour >= 9 && hour < 12) { greeting = "上午好"; icon = "\u2600\ufe0f"; }
        else if (hour >= 12 && hour < 14) { greeting = "中午好"; icon = "🍱"; }
        else if (hour >= 14 && hour < 18) { greeting = "下午好"; icon = "🫶"; }
        else if (hour >= 18 && hour < 22) { greeting = "晚上好"; icon = "🌆"; }
        else { greeting = "夜深了"; icon = "🌙"; }

        // Logged-in users are greeted by username, guests with a generic welcome.
        if (PrefsStore.isLoggedIn(requireContext())) {
            greetingText.setText(icon + " " + greeting + "，" + PrefsStore.getUsername(requireContext()));
        } else {
            greetingText.setText(icon + " " + greeting + "，欢迎来到社区");
        }

        // Sign-in status is requested only for logged-in users; guests get a static prompt.
        if (!PrefsStore.isLoggedIn(requireContext())) {
            signText.setText("🔑 登录后解锁更多");
        } else {
            ForumClient.getInstance(requireContext()).fetchSignStatusAsync(new ResultCallback<SignStatus>() {
                @Override
                public void onSuccess(SignStatus status) {
                    if (!isAdded() || signText == null) return;
                    if (status.signed) {
                        // Signed users see their level; unsigned users get a prompt to sign in.
                        signText.setText("✅ 已签到 · Lv." + status.level);
                    } else {
                        signText.setText("📅 点我去签到");
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (!isAdded() || signText == null) return;
                    // Any failure shows a plain sign-in label.
                    signText.setText("📅 签到");
                }
            });
        }
    }

    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        // Fires on the IME search action or on an Enter key-down from a hardware key; event is
        // null for IME actions, hence the check.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submitSearch();
            // Returning true consumes the action, so the default IME handling does not run.
            return true;
        }
        return false;
    }

    private void submitSearch() {
        // Trimmed; a blank keyword still opens SearchActivity, just without the "keyword" extra.
        String keyword = searchInput.getText().toString().trim();
        Intent intent = new Intent(requireContext(), SearchActivity.class);
        if (!TextUtils.isEmpty(keyword)) {
            intent.putExtra("keyword", keyword);
        }
        startActivity(intent);
    }

    /**
     * Holds the forum list and a per-fid map of featured entries; setEntries does not notify, so
     * applyForums sets the entries before setForums, whose notifyDataSetChanged redraws the rows
     * with their tags.
     */
    private static class ForumAdapter extends RecyclerView.Adapter<ForumAdapter.ForumViewHolder> {
        interface OnForumClickListener { void onForumClick(Forum forum); }
        private final OnForumClickListener mListener;
        private final List<Forum> forums = new ArrayList<>();
        private final Map<String, AppConfig.FeaturedForum> entriesByFid = new HashMap<>();

        ForumAdapter(OnForumClickListener listener) { mListener = listener; }

        /**
         * Copies into the adapter's own list; null clears the strip.
         */
        void setForums(List<Forum> newForums) {
            forums.clear();
            if (newForums != null) forums.addAll(newForums);
            notifyDataSetChanged();
        }

        /**
         * Replaces the tag lookup without a redraw; the rows already shown pick up new tags only
         * on their next bind.
         */
        void setEntries(Map<String, AppConfig.FeaturedForum> entries) {
            entriesByFid.clear();
            if (entries != null) entriesByFid.putAll(entries);
        }

        @NonNull
        @Override
        public ForumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_home_forum, parent, false);
            return new ForumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ForumViewHolder holder, int position) {
            Forum forum = forums.get(position);
            holder.nameText.setText(forum.name);
            holder.descText.setText(TextUtils.isEmpty(forum.description) ? "暂无介绍" : forum.description);
            holder.countText.setText(forum.threads + " 主题");
            // A forum gets a tag only if its fid has a featured entry with a non-empty tag;
            // otherwise the tag view is hidden.
            AppConfig.FeaturedForum entry = entriesByFid.get(forum.fid);
            if (entry != null && !TextUtils.isEmpty(entry.tag)) {
                holder.tagText.setText(entry.tag);
                holder.tagText.setVisibility(View.VISIBLE);
                try {
                    // An empty tag color falls back to a default; Color.parseColor throws on a
                    // malformed string, and the catch then leaves the tag text shown without the
                    // colored background.
                    String colorStr = (entry.tagColor != null && !entry.tagColor.isEmpty())
                            ? entry.tagColor : "#FF6B8B";
                    int bgColor = Color.parseColor(colorStr);
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.RECTANGLE);
                    // A 6 dp corner radius; at density 3.0 this is 18 px.
                    bg.setCornerRadius(dpToPx(holder.tagText, 6));
                    bg.setColor(bgColor);
                    holder.tagText.setBackground(bg);
                    holder.tagText.setTextColor(Color.WHITE);
                    holder.tagText.setAllCaps(false);
                } catch (Exception ignored) {
                }
            } else {
                holder.tagText.setVisibility(View.GONE);
            }
            // The lambda captures the bound forum, so a recycled row always reports the forum it
            // currently shows.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) mListener.onForumClick(forum);
            });
        }

        @Override
        public int getItemCount() { return forums.size(); }

        private static int dpToPx(View view, int dp) {
            // The cast truncates; 6 dp at density 2.625 gives 15.75, stored as 15.
            return (int) (dp * view.getResources().getDisplayMetrics().density);
        }

        /**
         * Caches the four row views so binding does not repeat findViewById.
         */
        static class ForumViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView descText;
            final TextView countText;
            final TextView tagText;

            ForumViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.forum_name);
                descText = itemView.findViewById(R.id.forum_desc);
                countText = itemView.findViewById(R.id.forum_count);
                tagText = itemView.findViewById(R.id.forum_tag);
            }
        }
    }
}
