/*
 * Turns one flat list of BannerItem markers, ForumSection headers and Forum rows into a single
 * mixed RecyclerView, picking each row's view type from the entry's runtime class. Forum rows show
 * thread and post counts, a badge when the app config marks the forum as featured, and either a
 * Glide-loaded icon or a themed default; taps go to the OnForumClickListener. The banner row fills
 * a ViewPager2 from the config's enabled banners, and a runnable on the shared main-thread handler
 * turns its pages. Every bind and every recycle of a banner row clears that handler first, so
 * repeated binds do not start extra loops that would each advance the page.
 */
package app.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ForumSection;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import app.config.ConfigLoader;
import com.pelnevo.forum.R;
import app.util.ThemeColors;

/**
 * 论坛列表适配器
 * 显示分区标题、论坛条目和轮播横幅
 */
public class ForumListAdapter extends RecyclerView.Adapter {

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder; any entry that
     * is neither a BannerItem nor a ForumSection is treated as a forum row.
     */
    private static final int TYPE_BANNER = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_FORUM = 2;
    /**
     * Used both as the wait before the first page turn after a bind and as the gap between later
     * turns.
     */
    private static final int BANNER_AUTO_SCROLL_DELAY_MS = 3500;

    /**
     * Holds BannerItem, ForumSection and Forum objects in display order, so an index here is also
     * the adapter position.
     */
    public final List items = new ArrayList<>();
    public final OnForumClickListener listener;
    /**
     * Replaced by a new ImageAdapter on every bind that finds enabled banners; the auto-scroll
     * runnable reads its item count to wrap the pages.
     */
    public ImageAdapter bannerAdapter;
    /**
     * Within this adapter only the banner runnable is posted here, so
     * removeCallbacksAndMessages(null) stops the carousel without touching anything else.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnForumClickListener {
        void onForumSelected(Forum forum);
    }

    public ForumListAdapter(OnForumClickListener listener) {
        this.listener = listener;
    }

    /**
     * 将 items 列表替换为新数据
     * @param data 新数据列表，支持 BannerItem/ForumSection/Forum
     */
    public void setItems(List data) {
        // Clearing first means a null argument leaves an empty list; the full refresh rebinds
        // every row, which also restarts the banner loop when a banner entry is present.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * 返回列表总条目数
     * @return 条目数
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 根据条目类型返回对应的视图类型常量
     * @param position 列表位置
     * @return BANNER/SECTION/FORUM
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof BannerItem) return TYPE_BANNER;
        if (item instanceof ForumSection) return TYPE_SECTION;
        return TYPE_FORUM;
    }

    /**
     * 创建对应视图类型的 ViewHolder
     * @param parent 父容器
     * @param viewType 视图类型
     * @return 对应的 ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_BANNER) {
            View view = inflater.inflate(R.layout.item_forum_banner, parent, false);
            return new BannerViewHolder(view);
        } else if (viewType == TYPE_SECTION) {
            View view = inflater.inflate(R.layout.item_forum_section, parent, false);
            return new SectionViewHolder(view);
        }
        View view = inflater.inflate(R.layout.item_forum, parent, false);
        return new ForumViewHolder(view);
    }

    /**
     * 绑定条目数据到 ViewHolder
     * @param holder 视图持有者
     * @param position 列表位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Dispatches on the holder's class; the holder was created for this position's view type,
        // so the casts of item below match it.
        if (holder instanceof BannerViewHolder) {
            bindBanner((BannerViewHolder) holder);
        } else if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            ForumSection section = (ForumSection) item;
            sectionViewHolder.sectionTitle.setText(section.name);
        } else if (holder instanceof ForumViewHolder) {
            ForumViewHolder forumViewHolder = (ForumViewHolder) holder;
            Forum forum = (Forum) item;
            forumViewHolder.name.setText(forum.name);
            forumViewHolder.description.setText(forum.description);
            // Example: threads 120, posts 3400, todayPosts 0 gives "主题 120 · 帖数 3400"; with
            // todayPosts 5 the text gains " · 今日 5".
            forumViewHolder.stats.setText("主题 " + forum.threads + " · 帖数 " + forum.posts +
                    (forum.todayPosts > 0 ? " · 今日 " + forum.todayPosts : ""));
            // Hidden first so that a reused row that showed another forum's badge does not keep it
            // when this forum is not featured.
            forumViewHolder.tagBadge.setVisibility(View.GONE);
            // The config is loaded on every forum bind; featured entries are matched by fid, and
            // the break below makes the first enabled match win.
            AppConfig config = ConfigLoader.load(forumViewHolder.itemView.getContext());
            if (config != null && config.featuredForums != null) {
                for (AppConfig.FeaturedForum featured : config.featuredForums) {
                    if (featured.enabled && featured.fid.equals(forum.fid)) {
                        // A missing or empty tag falls back to the default label.
                        forumViewHolder.tagBadge.setText(featured.tag != null && !featured.tag.isEmpty() ? featured.tag : "🔥推荐");
                        forumViewHolder.tagBadge.setVisibility(View.VISIBLE);
                        // If the colour string cannot be parsed, Color.parseColor throws
                        // IllegalArgumentException and the badge keeps its new text and visibility
                        // but its earlier background and text colour.
                        try {
                            int tagColor = Color.parseColor(featured.tagColor != null && !featured.tagColor.isEmpty() ? featured.tagColor : "#3B82F6");
                            GradientDrawable badgeBg = new GradientDrawable();
                            badgeBg.setShape(GradientDrawable.RECTANGLE);
                            // 6 dp corner radius; at density 2.0, dpToPx gives 12 px.
                            badgeBg.setCornerRadius(dpToPx(forumViewHolder.itemView, 6));
                            badgeBg.setColor(tagColor);
                            badgeBg.setStroke(0, 0);
                            forumViewHolder.tagBadge.setBackground(badgeBg);
                            forumViewHolder.tagBadge.setTextColor(Color.WHITE);
                            forumViewHolder.tagBadge.setAllCaps(false);
                        } catch (Exception ignored) {}
                        break;
                    }
                }
            }
            if (forum.icon != null && !forum.icon.isEmpty()) {
                // The tint is cleared so the loaded picture shows in its own colours; otherwise
                // the theme tint from the default branch would carry over to a reused row.
                forumViewHolder.icon.setImageTintList(null);
                Glide.with(forumViewHolder.icon)
                        .load(forum.icon)
                        .into(forumViewHolder.icon);
            } else {
                // A load still pending from the row's previous forum would land over the default.
                Glide.with(forumViewHolder.icon).clear(forumViewHolder.icon);
                forumViewHolder.icon.setImageTintList(ColorStateList.valueOf(ThemeColors.getPrimaryColor()));
                forumViewHolder.icon.setImageResource(R.drawable.ic_forum_default);
                forumViewHolder.icon.setBackground(
                        ThemeColors.createRoundedDrawable(ThemeColors.getPrimaryLightColor(), dpToPx(forumViewHolder.itemView, 8)));
            }
            // The listener is set again on every bind so the click captures this position's forum,
            // not one from an earlier use of the view.
            forumViewHolder.itemView.setOnClickListener(v -> onForumClick(forum, v));
        }
    }

    /**
     * With no enabled banners the pager is hidden and the method returns before the handler is
     * touched.
     */
    public final void bindBanner(BannerViewHolder holder) {
        AppConfig cfg = ConfigLoader.load(holder.itemView.getContext());
        List banners = cfg.getEnabledBanners();
        if (banners.isEmpty()) {
            holder.pager.setVisibility(View.GONE);
            return;
        }
        holder.pager.setVisibility(View.VISIBLE);
        // Tapping any banner only shows a toast.
        bannerAdapter = new ImageAdapter(banner -> showUnsupportedBannerToast(holder, banner));
        bannerAdapter.setItems(banners);
        holder.pager.setAdapter(bannerAdapter);
        // Any earlier loop is removed before the new one is posted, so rebinding never stacks
        // several runnables on the handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bannerAdapter == null || bannerAdapter.getItemCount() == 0) return;
                // Wraps back to the first page: with 3 banners, from page 2 next is (2 + 1) % 3 =
                // 0.
                int next = (holder.pager.getCurrentItem() + 1) % bannerAdapter.getItemCount();
                holder.pager.setCurrentItem(next, true);
                // The runnable re-posts itself, so pages turn every 3500 ms until the next
                // bindBanner, onViewRecycled or the screen's onDestroyView clears the handler.
                handler.postDelayed(this, BANNER_AUTO_SCROLL_DELAY_MS);
            }
        }, BANNER_AUTO_SCROLL_DELAY_MS);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A recycled banner row stops turning; binding it again starts a new loop.
        if (holder instanceof BannerViewHolder) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Uses only the holder's context; the banner argument is not read.
     */
    public static void showUnsupportedBannerToast(BannerViewHolder holder, AppConfig.Banner banner) {
        android.widget.Toast.makeText(holder.itemView.getContext(), "Banner 暂不支持原生跳转", android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * With a null listener, forum taps do nothing.
     */
    private void onForumClick(Forum forum, View view) {
        if (listener != null) {
            listener.onForumSelected(forum);
        }
    }

    /**
     * Truncates rather than rounds: 6 dp at density 2.75 is 16.5, which becomes 16 px.
     */
    private static int dpToPx(View view, int dp) {
        return (int) (dp * view.getResources().getDisplayMetrics().density);
    }

    /** 标记类，区分 RecyclerView 中的横幅条目 */
    public static final class BannerItem {}

    /**
     * Looks up each child view once when the holder is created, so binding does not search the
     * layout again.
     */
    public static class ForumViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;
        public final TextView description;
        public final TextView stats;
        public final View divider;
        public final TextView tagBadge;

        public ForumViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.forum_icon);
            name = itemView.findViewById(R.id.forum_name);
            description = itemView.findViewById(R.id.description);
            stats = itemView.findViewById(R.id.forum_stats);
            divider = itemView.findViewById(R.id.divider);
            tagBadge = itemView.findViewById(R.id.tag_badge);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView sectionTitle;

        public SectionViewHolder(View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.section_title);
        }
    }

    /**
     * bindBanner gives the pager a new adapter each time this holder is bound.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        public final ViewPager2 pager;

        public BannerViewHolder(View itemView) {
            super(itemView);
            pager = itemView.findViewById(R.id.banner_pager);
        }
    }
}
