/*
 * Shows a RecyclerView list of forum threads, with an optional ad row placed after every sixth
 * thread. Threads and the ad slot share one items list, and getItemViewType picks the row kind
 * from each element's runtime type, so onBindViewHolder casts by position. setItems replaces the
 * list and appendItems adds a page. Both drop null threads and threads whose tid is already
 * listed, and both place ads by counting threads only. setAdItem rebuilds the list so ads appear,
 * move or vanish. Row clicks go to the listeners, and the share button opens the system share
 * chooser.
 */
package app.ui.adapter;

import app.bus.ForumClient;

import app.config.AppConfig;

import com.pelnevo.forum.R;

import app.util.DateFormatter;
import app.util.PrefsStore;
import app.util.ThemeColors;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnevo.forum.model.ThreadItem;

import java.util.ArrayList;
import java.util.List;

public class ThreadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ThreadClickListener {
        void onThreadSelected(ThreadItem item);
    }

    public interface AdClickListener {
        void onAdSelected(AppConfig.AdSlot slot);
    }

    /**
     * Mixes ThreadItem and AdSlot objects, and the same AdSlot instance can appear in several
     * rows.
     */
    public final List<Object> items = new ArrayList<>();
    public final ThreadClickListener threadClickListener;
    /**
     * Set later through setAdClickListener; while it is null, ad clicks do nothing.
     */
    public AdClickListener adClickListener;
    public AppConfig.AdSlot adItem;

    public ThreadListAdapter(ThreadClickListener threadClickListener) {
        this.threadClickListener = threadClickListener;
    }

    /**
     * Clears the list, rebuilds it and redraws every row. For example, 13 threads give an ad after
     * the 6th and after the 12th, for 15 rows. With exactly 12 threads, the 12th is the last
     * input, so only the ad after the 6th is placed.
     */
    public void setItems(List<ThreadItem> list) {
        items.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ThreadItem item = list.get(i);
                if (item == null) {
                    continue;
                }
                boolean duplicate = false;
                // A thread with a null tid is never treated as a duplicate. The search also covers
                // threads kept earlier in this same call.
                if (item.tid != null) {
                    for (Object obj : items) {
                        if (obj instanceof ThreadItem && item.tid.equals(((ThreadItem) obj).tid)) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                if (duplicate) {
                    continue;
                }
                items.add(item);
                // The ad slot follows every sixth entry, but never the last thread
                if (adItem != null && threadCount() % 6 == 0 && items.size() != 0 && i != list.size() - 1) {
                    // i counts positions in the input list, not kept threads. If the final input
                    // item is dropped as null or a duplicate, an ad added after an earlier thread
                    // can end up as the last row.
                    items.add(adItem);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a page below the current rows without rebinding them. threadCount includes threads
     * already shown, so ad spacing carries across pages: with 10 threads listed, appending 5 puts
     * an ad after the second new one, which is the 12th overall.
     */
    public void appendItems(List<ThreadItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        int inserted = 0;
        // First new adapter position, taken before anything is added. The notified range runs from
        // here to the new size, so it includes added ad rows.
        int start = items.size();
        for (int i = 0; i < list.size(); i++) {
            ThreadItem item = list.get(i);
            if (item == null) {
                continue;
            }
            boolean duplicate = false;
            if (item.tid != null) {
                for (Object obj : items) {
                    if (obj instanceof ThreadItem && item.tid.equals(((ThreadItem) obj).tid)) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (duplicate) {
                continue;
            }
            items.add(item);
            inserted++;
            if (adItem != null && threadCount() % 6 == 0 && items.size() != 0 && i != list.size() - 1) {
                items.add(adItem);
            }
        }
        // Ads are only added right after a kept thread, so when every thread was null or a
        // duplicate nothing changed and no notification is sent.
        if (inserted > 0) {
            notifyItemRangeInserted(start, items.size() - start);
        }
    }

    /**
     * With no threads listed, the slot is only stored and takes effect on the next setItems or
     * appendItems. Otherwise the threads are gathered in order, without the old ad rows, and
     * passed to setItems. That places the new slot, or no ads when it is null, and redraws the
     * whole list.
     */
    public void setAdItem(AppConfig.AdSlot adItem) {
        this.adItem = adItem;
        boolean hasThreads = false;
        for (Object obj : items) {
            if (obj instanceof ThreadItem) {
                hasThreads = true;
                break;
            }
        }
        if (!hasThreads) {
            return;
        }
        List<ThreadItem> threads = new ArrayList<>();
        for (Object obj : items) {
            if (obj instanceof ThreadItem) {
                threads.add((ThreadItem) obj);
            }
        }
        setItems(threads);
    }

    /**
     * Threads only, so ad rows already placed do not shift the spacing of the next ad.
     */
    private int threadCount() {
        int count = 0;
        for (Object obj : items) {
            if (obj instanceof ThreadItem) {
                count++;
            }
        }
        return count;
    }

    public void setAdClickListener(AdClickListener listener) {
        this.adClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a ThreadItem is an ad slot and is shown with the header row type.
        return items.get(position) instanceof ThreadItem ? ThreadViewHolder.VIEW_TYPE_THREAD : ThreadViewHolder.VIEW_TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows use the header layout and HeaderHolder.
        if (viewType == ThreadViewHolder.VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false);
            return new HeaderHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thread, parent, false);
        return new ThreadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so every visibility that depends on the item is set in both
        // branches, and click listeners are reassigned on each bind.
        if (holder instanceof ThreadViewHolder) {
            ThreadItem item = (ThreadItem) items.get(position);
            ThreadViewHolder vh = (ThreadViewHolder) holder;
            vh.titleView.setText(item.subject);
            vh.authorView.setText("作者：" + item.author);
            vh.dateView.setText(DateFormatter.formatDate(item.dateline));
            vh.statsView.setText("阅读 " + DateFormatter.formatCount(item.views) + " · 回复 " + DateFormatter.formatCount(item.replies));
            vh.stickyBadge.setVisibility(item.sticky ? View.VISIBLE : View.GONE);
            String author = item.author == null ? "" : item.author.trim();
            // Falls back to "?" when the author is null or blank; otherwise shows the first
            // character, upper-cased.
            vh.avatarText.setText(author.isEmpty() ? "?" : author.substring(0, 1).toUpperCase());
            vh.avatarText.setTextColor(ThemeColors.getPrimaryColor());
            vh.avatarText.setBackground(ThemeColors.createOvalDrawable(ThemeColors.getPrimaryLightColor()));
            // The initial is made visible on every bind, so it stays shown whether or not the
            // avatar image loads.
            vh.avatarText.setVisibility(View.VISIBLE);
            // findViewById returns null when the layout lacks the view, so the avatar image and
            // the share button are optional.
            if (vh.avatarImage != null) {
                // Only a positive uid gets an avatar request.
                if (item.uid > 0) {
                    vh.avatarImage.setVisibility(View.VISIBLE);
                    Glide.with(vh.avatarImage)
                            .load(PrefsStore.buildAvatarUrl(item.uid, "middle"))
                            .circleCrop()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // A failed load hides the image. Returning false in both
                                    // callbacks leaves Glide's own handling of the target
                                    // unchanged.
                                    vh.avatarImage.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(vh.avatarImage);
                } else {
                    vh.avatarImage.setVisibility(View.GONE);
                }
            }
            if (vh.shareButton != null) {
                ColorStateList tint = ColorStateList.valueOf(ThemeColors.blendColors(ThemeColors.getPrimaryColor(), Color.WHITE, 0.55f));
                vh.shareButton.setImageTintList(tint);
            }
            if (item.cover != null && !item.cover.isEmpty()) {
                vh.coverImage.setVisibility(View.VISIBLE);
                // Clears the picture left over from a recycled row before the new load starts.
                vh.coverImage.setImageDrawable(null);
                Glide.with(vh.coverImage)
                        .load(item.cover)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                vh.coverImage.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(vh.coverImage);
            } else {
                vh.coverImage.setVisibility(View.GONE);
            }
            vh.itemView.setOnClickListener(v -> onThreadClick(item, v));
            if (vh.shareButton != null) {
                vh.shareButton.setOnClickListener(v -> shareThread(item, v));
            }
        } else if (holder instanceof HeaderHolder) {
            AppConfig.AdSlot slot = (AppConfig.AdSlot) items.get(position);
            HeaderHolder vh = (HeaderHolder) holder;
            vh.titleView.setText(slot.title);
            vh.badgeView.setVisibility(View.VISIBLE);
            vh.itemView.setOnClickListener(v -> onAdClick(slot, v));
        }
    }

    private void onThreadClick(ThreadItem item, View view) {
        if (threadClickListener != null) {
            threadClickListener.onThreadSelected(item);
        }
    }

    /**
     * Static, so it can be called without an adapter. It builds a plain-text ACTION_SEND with the
     * subject and the thread URL, then opens a chooser. Any exception, for example when no
     * activity can handle the intent, shows a short failure toast instead.
     */
    public static void shareThread(ThreadItem item, View view) {
        try {
            String url = ForumClient.getInstance(view.getContext()).threadUrl(item.tid);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, item.subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.subject + " - " + url);
            view.getContext().startActivity(Intent.createChooser(shareIntent, "分享到"));
        } catch (Exception e) {
            Toast.makeText(view.getContext(), "分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no ad listener is set.
     */
    public final void onAdClick(AppConfig.AdSlot slot, View view) {
        if (adClickListener != null) {
            adClickListener.onAdSelected(slot);
        }
    }

    /**
     * The view-type constants declared here also cover ad rows, which are bound through
     * HeaderHolder.
     */
    public static class ThreadViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE_THREAD = 0;
        static final int VIEW_TYPE_HEADER = 1;
        public final TextView titleView;
        public final TextView authorView;
        public final TextView dateView;
        public final TextView statsView;
        public final TextView stickyBadge;
        public final ImageView coverImage;
        public final ImageView shareButton;
        public final TextView avatarText;
        public final ImageView avatarImage;

        public ThreadViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.thread_title);
            authorView = itemView.findViewById(R.id.thread_author);
            dateView = itemView.findViewById(R.id.thread_date);
            statsView = itemView.findViewById(R.id.thread_stats);
            stickyBadge = itemView.findViewById(R.id.thread_sticky);
            coverImage = itemView.findViewById(R.id.thread_cover);
            shareButton = itemView.findViewById(R.id.thread_share);
            avatarText = itemView.findViewById(R.id.author_initial);
            avatarImage = itemView.findViewById(R.id.author_avatar);
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView badgeView;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.header_title);
            badgeView = itemView.findViewById(R.id.header_badge);
        }
    }
}
