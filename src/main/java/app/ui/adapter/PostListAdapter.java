/*
 * Shows a thread's replies as post rows and, when related threads exist, one extra footer row
 * after the last post that lists them. The footer is not stored in posts: hasFooter adds one to
 * the count, and getItemViewType treats position posts.size() as the footer, so each post index
 * maps straight into the posts list. Post rows show the author, a floor label, a date, the reply
 * as HTML after TextFilter, and one Glide-loaded ImageView per extracted image URL. Tapping a
 * footer entry opens ThreadDetailActivity with that thread's tid and subject.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.pelnevo.forum.model.Post;
import com.pelnevo.forum.model.ThreadItem;
import com.pelnevo.forum.ui.ThreadDetailActivity;

import java.util.ArrayList;
import java.util.List;

import com.pelnevo.forum.R;
import app.res.LayoutRes;
import androidx.core.text.HtmlCompat;
import app.util.DateFormatter;
import app.util.TextFilter;

/**
 * 帖子列表适配器
 * 显示楼层回复和相关主题入口
 */
public class PostListAdapter extends RecyclerView.Adapter {

    private static final int TYPE_POST = 0;
    private static final int TYPE_RELATED = 1;

    public final List posts = new ArrayList<>();
    public final List relatedThreads = new ArrayList<>();
    /**
     * Set only by setRelatedThreads, true exactly when relatedThreads is non-empty; kept as a flag
     * so that method can compare the old state with the new one.
     */
    public boolean hasFooter;

    /**
     * 设置帖子列表，替换原有数据
     * @param data 新帖子数据
     */
    public void setPosts(List data) {
        // Full refresh; the footer, if any, rebinds too.
        posts.clear();
        if (data != null) posts.addAll(data);
        notifyDataSetChanged();
    }
    /**
     * 追加帖子列表到末尾
     * @param data 待追加的帖子数据
     */
    public void addPosts(List data) {
        // Null or empty input is ignored, so no zero-length insert is reported.
        if (data == null || data.isEmpty()) return;
        // New posts go in before the footer: with 20 posts and a footer, they take positions from
        // 20 on, and the footer moves from 20 to 20 + data.size().
        int start = posts.size();
        posts.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * 设置相关主题列表
     * @param data 相关主题数据
     */
    public void setRelatedThreads(List data) {
        // The old flag is saved first so the right change can be reported: footer gone means
        // remove, footer new means insert, footer kept means change so its list rebinds, and no
        // footer before or after means nothing.
        boolean hadFooter = hasFooter;
        relatedThreads.clear();
        if (data != null && !data.isEmpty()) {
            relatedThreads.addAll(data);
            hasFooter = true;
        } else {
            hasFooter = false;
        }
        if (hadFooter && !hasFooter) {
            // Position posts.size() is where the footer sits.
            notifyItemRemoved(posts.size());
        } else if (!hadFooter && hasFooter) {
            notifyItemInserted(posts.size());
        } else if (hasFooter) {
            notifyItemChanged(posts.size());
        }
    }

    @Override
    public int getItemCount() {
        return posts.size() + (hasFooter ? 1 : 0);
    }

    /**
     * 根据位置返回视图类型：RELATED 或 POST
     * @param position 列表位置
     * @return TYPE_RELATED 或 TYPE_POST
     */
    @Override
    public int getItemViewType(int position) {
        // With 10 posts and a footer the count is 11, and only position 10 is the footer.
        if (hasFooter && position == posts.size()) return TYPE_RELATED;
        return TYPE_POST;
    }

    /**
     * 创建对应视图类型的 ViewHolder
     * @param parent 父容器
     * @param viewType 视图类型
     * @return 对应的 ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_RELATED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_related_threads, parent, false);
            return new RelatedViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(view);
    }

    /**
     * 绑定数据到 ViewHolder，支持帖子和相关主题两种类型
     * @param holder 视图持有者
     * @param position 列表位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RelatedViewHolder) {
            bindRelated((RelatedViewHolder) holder);
            return;
        }
        PostViewHolder postHolder = (PostViewHolder) holder;
        // The holder is not a footer, so position is below posts.size() and indexes posts
        // directly.
        Post post = (Post) posts.get(position);

        postHolder.author.setText(post.author);
        postHolder.authorBadge.setVisibility(post.first ? View.VISIBLE : View.GONE);
        // Position 0 or below gives no label, the first post gives 楼主, and otherwise position 5
        // gives "5楼".
        String floorLabel = post.position > 0 ? (post.first ? "楼主" : post.position + "楼") : "";
        postHolder.floor.setText(floorLabel);
        postHolder.date.setText(DateFormatter.format(post.dateline));

        // 加载头像
        String avatarUrl = post.avatarUrl();
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            Glide.with(postHolder.avatar)
                    .load(avatarUrl)
                    .apply(new RequestOptions().circleCrop())
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(postHolder.avatar);
        } else {
            // A load still pending from the row's previous post would land over the default.
            Glide.with(postHolder.avatar).clear(postHolder.avatar);
            postHolder.avatar.setImageResource(R.drawable.avatar_default);
        }

        // 渲染帖子内容
        String cleanText = TextFilter.toPlainText(post.message);
        // An empty result hides the content view rather than leaving a blank text area.
        if (cleanText.isEmpty()) {
            postHolder.content.setVisibility(View.GONE);
        } else {
            postHolder.content.setVisibility(View.VISIBLE);
            // The text is still parsed as HTML in legacy mode, so markup that TextFilter leaves in
            // is rendered rather than shown as tags.
            CharSequence rendered = HtmlCompat.fromHtml(cleanText, HtmlCompat.FROM_HTML_MODE_LEGACY);
            postHolder.content.setText(rendered);
        }

        // 解析并加载图片，每张图片一个动态 ImageView
        postHolder.imageContainer.removeAllViews();
        // URLs are read from the raw message, not the filtered text; the container was emptied
        // just above so a reused row drops the previous post's pictures.
        List<String> imageUrls = TextFilter.extractImageUrls(post.message);
        for (String imgUrl : imageUrls) {
            ImageView imgView = new ImageView(postHolder.itemView.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // An 8 dp gap above each picture.
            lp.topMargin = dpToPx(postHolder.itemView, 8);
            imgView.setLayoutParams(lp);
            // Full width with wrap-content height and adjusted bounds lets each picture keep its
            // own aspect ratio.
            imgView.setAdjustViewBounds(true);
            // Each picture is fitted inside its view, then given 8 dp rounded corners.
            Glide.with(postHolder.itemView.getContext()).load(imgUrl)
                    .apply(new RequestOptions().fitCenter().transform(new RoundedCorners(dpToPx(postHolder.itemView, 8))))
                    .into(imgView);
            postHolder.imageContainer.addView(imgView);
        }
    }

    /**
     * Rounds to the nearest pixel: 8 dp at density 1.33 gives 10.64 + 0.5 = 11.14, so 11 px.
     */
    private static int dpToPx(View v, int dp) {
        return (int) (dp * v.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rebuilds the footer list from relatedThreads on every bind; removing old children first
     * stops duplicates when notifyItemChanged rebinds it.
     */
    public final void bindRelated(RelatedViewHolder holder) {
        holder.relatedContainer.removeAllViews();
        // Example: 3 threads gives "3 条相关".
        holder.relatedCount.setText(relatedThreads.size() + " 条相关");

        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        for (ThreadItem thread : (List<ThreadItem>) relatedThreads) {
            View item = inflater.inflate(R.layout.item_related_thread, holder.relatedContainer, false);
            TextView subject = item.findViewById(R.id.related_subject);
            TextView author = item.findViewById(R.id.related_author);
            TextView stats = item.findViewById(R.id.related_stats);

            subject.setText(thread.subject);
            author.setText(thread.author);
            stats.setText(thread.views + " 阅 · " + thread.replies + " 回");

            // Each child's listener captures its own thread.
            item.setOnClickListener(v -> openThread(holder, thread, v));
            holder.relatedContainer.addView(item);
        }
    }

    /**
     * Starts the detail screen from the holder's context, passing the thread's tid and subject as
     * extras.
     */
    public static void openThread(RelatedViewHolder holder, ThreadItem thread, View view) {
        android.content.Intent intent = new android.content.Intent(holder.itemView.getContext(),
                ThreadDetailActivity.class);
        intent.putExtra("tid", thread.tid);
        intent.putExtra("subject", thread.subject);
        holder.itemView.getContext().startActivity(intent);
    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatar;
        public final TextView author;
        public final TextView authorBadge;
        public final TextView floor;
        public final TextView date;
        public final TextView content;
        public final LinearLayout imageContainer;

        public PostViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.post_avatar);
            author = itemView.findViewById(R.id.post_author);
            authorBadge = itemView.findViewById(R.id.post_author_badge);
            floor = itemView.findViewById(R.id.post_floor);
            date = itemView.findViewById(R.id.post_date);
            content = itemView.findViewById(R.id.post_content);
            imageContainer = itemView.findViewById(R.id.post_images);
        }
    }

    public static class RelatedViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout relatedContainer;
        public final TextView relatedCount;

        public RelatedViewHolder(View itemView) {
            super(itemView);
            relatedContainer = itemView.findViewById(R.id.related_container);
            relatedCount = itemView.findViewById(R.id.related_count);
        }
    }
}
