/*
 * Shows one forum thread as a paged post list and hosts its like, favorite, report, share and
 * reply actions. onCreate wires the views and starts loadPage(1, true). Each successful page
 * updates the shared page, totalPages, fid and subject fields and records browse history. A
 * first-page load also fetches related threads from the same forum and the like/favorite status.
 * Scrolling near the end appends the next page, while pull-to-refresh and a successful reply
 * reload page one. Like and favorite send the opposite of the current flag, then take the new
 * state from the server's reply.
 */
package com.pelnevo.forum.ui;

import androidx.core.content.ContextCompat;

import app.bus.ForumClient;
import app.bus.PagedResult;
import app.bus.ResultCallback;
import app.bus.ThreadPage;

import com.pelnevo.forum.R;
import app.res.DrawableRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.ui.adapter.PostListAdapter;

import app.util.PrefsStore;
import app.util.ReportDialogs;
import app.util.ThemeColors;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnevo.forum.model.ThreadItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThreadDetailActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public View loadingView;
    public PostListAdapter adapter;

    /**
     * Thread id from the launching intent, used for every request, for leaving the current thread
     * out of the related list and as the browse-history key.
     */
    public String tid;
    /**
     * Starts empty so related threads are cleared until a loaded page supplies a non-empty forum
     * id; it is also passed to the reply editor.
     */
    public String fid = "";
    public String subject;
    /**
     * page is the page number the server last returned and totalPages its page count; starting
     * both at 1 keeps the scroll listener from appending before the first response arrives.
     */
    public int page = 1;
    public int totalPages = 1;
    /**
     * Set only while an append is in flight so further scroll events don't start a second one;
     * replace loads show loadingView instead.
     */
    public boolean loading;
    /**
     * Mirror the server's like and favorite state and decide whether the next toggle sends 1 or
     * -1.
     */
    public boolean favorited = false;
    public boolean liked = false;
    public ImageView favoriteIcon;
    public ImageView likeIcon;
    public TextView favoriteCountText;
    public TextView likeCountText;

    /**
     * Registered as a field initializer, which meets the AndroidX rule that
     * registerForActivityResult be called before the activity is started; results go to
     * onReplyResult.
     */
    public final ActivityResultLauncher<Intent> replyLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onReplyResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Called before setContentView, and the status bar and window insets are applied only
        // after the content view is set.
        ThemeColors.applyTheme(this);
        
        setContentView(R.layout.activity_thread_detail);
        
        ThemeColors.applyStatusBar(this);
        ThemeColors.applyWindowInsets(getWindow().getDecorView());

        // tid is null if the extra is absent; subject gives a provisional title until the server
        // returns its own.
        tid = getIntent().getStringExtra("tid");
        subject = getIntent().getStringExtra("subject");

        TextView title = findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(subject)) {
            title.setText(subject);
        }

        recyclerView = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.swipe_refresh);
        loadingView = findViewById(R.id.loading_view);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_share).setOnClickListener(this::onShareClicked);
        
        // 收藏、点赞按钮
        favoriteIcon = findViewById(R.id.iv_favorite);
        likeIcon = findViewById(R.id.iv_like);
        favoriteCountText = findViewById(R.id.tv_favorite_count);
        likeCountText = findViewById(R.id.tv_like_count);
        
        findViewById(R.id.btn_favorite).setOnClickListener(this::onFavoriteClicked);
        findViewById(R.id.btn_like).setOnClickListener(this::onLikeButtonClicked);
        findViewById(R.id.btn_report).setOnClickListener(this::onReportClicked);
        
        // 回复按钮
        View.OnClickListener replyListener = this::onReplyClicked;
        findViewById(R.id.btn_reply).setOnClickListener(replyListener);
        findViewById(R.id.reply_bar).setOnClickListener(replyListener);

        adapter = new PostListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this::onRefresh);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls with no append in flight can trigger a load.
                if (dy <= 0 || loading) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Prefetches when the last visible row is within three of the end: with 20 items,
                // row 17 or later requests page + 1, but only while page < totalPages.
                if (lastVisible >= adapter.getItemCount() - 3 && page < totalPages) {
                    loadPage(page + 1, false);
                }
            }
        });

        // The first load replaces the list and shows the full-screen loading view.
        loadPage(1, true);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onShareClicked(View view) {
        shareThread();
    }

    private void onFavoriteClicked(View view) {
        toggleFavorite();
    }

    private void onLikeButtonClicked(View view) {
        toggleLike();
    }

    private void onReportClicked(View view) {
        showReportDialog();
    }

    private void onReplyClicked(View view) {
        openReplyEditor();
    }

    /**
     * Pull-to-refresh reloads page one, which also refetches related threads and counts.
     */
    public final void onRefresh() {
        loadPage(1, true);
    }

    public final void onReplyResult(ActivityResult result) {
        // Only a reply that finished with RESULT_OK reloads; a cancelled editor leaves the list as
        // it is.
        if (result.getResultCode() == RESULT_OK) {
            loadPage(1, true);
        }
    }

    /**
     * Fetches one page asynchronously. replace true shows the loading view and swaps the whole
     * list, while false appends and guards with the loading flag.
     */
    private void loadPage(int targetPage, boolean replace) {
        if (replace) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loading = true;
        }

        ForumClient.getInstance(this).fetchThreadPageAsync(tid, targetPage, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handlePage((PagedResult) result);
            }

            private void handlePage(PagedResult result) {
                // The loading view, the refresh spinner and the append flag are all reset here,
                // whichever mode started the load.
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                loading = false;
                // The page number comes from the response, not from targetPage, so later appends
                // continue from what the server returned.
                page = result.page;
                totalPages = result.pageCount;
                // fid and subject are overwritten only by non-empty values, keeping the intent's
                // or earlier ones otherwise.
                if (!TextUtils.isEmpty(result.fid)) {
                    fid = result.fid;
                }
                if (!TextUtils.isEmpty(result.subject)) {
                    subject = result.subject;
                    TextView title = ThreadDetailActivity.this.findViewById(R.id.tv_title);
                    if (title != null) {
                        title.setText(subject);
                    }
                }
                // 保存浏览历史
                saveBrowseHistory(tid, subject);
                // 重新加载第一页时获取相关帖子和点赞收藏状态
                if (replace) {
                    // Runs after fid was updated above, so the related lookup uses the forum id
                    // from this response.
                    fetchRelatedThreads();
                }
                // A refresh swaps the posts and refetches like/favorite counts; an append adds the
                // new posts to the end.
                if (replace) {
                    adapter.setPosts(result.items);
                    fetchCounts();
                } else {
                    adapter.addPosts(result.items);
                }
            }

            @Override
            public void onFailure(String message) {
                // Clears the same indicators as on success so a failed load leaves neither the
                // spinner nor the append guard set; page and totalPages keep their earlier values.
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                loading = false;
                Toast.makeText(ThreadDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Loads page one of the thread's forum and keeps up to five threads other than this one for
     * the adapter's related section; an empty fid, an empty result or a failure passes null.
     */
    public final void fetchRelatedThreads() {
        if (TextUtils.isEmpty(fid)) {
            adapter.setRelatedThreads(null);
            return;
        }
        
        ForumClient.getInstance(this).fetchForumThreadsAsync(fid, 1, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleThreads((ThreadPage) result);
            }

            private void handleThreads(ThreadPage page) {
                if (page == null || page.threads == null) {
                    adapter.setRelatedThreads(null);
                    return;
                }
                List<ThreadItem> related = new ArrayList<>();
                for (ThreadItem item : page.threads) {
                    // 排除当前帖子
                    if (!item.tid.equals(tid)) {
                        related.add(item);
                    }
                    // 最多取5条
                    if (related.size() >= 5) {
                        break;
                    }
                }
                adapter.setRelatedThreads(related);
            }

            @Override
            public void onFailure(String message) {
                adapter.setRelatedThreads(null);
            }
        });
    }
    
    /**
     * Opens the editor in reply mode with this thread's forum id, id and subject; the result comes
     * back through replyLauncher.
     */
    public final void openReplyEditor() {
        final Intent intent = new Intent(this, PostEditorActivity.class);
        intent.putExtra("mode", "reply");
        intent.putExtra("fid", fid);
        intent.putExtra("tid", tid);
        intent.putExtra("subject", subject);
        replyLauncher.launch(intent);
    }

    // ==================== 收藏/点赞/举报/分享功能 ====================

    public final void fetchCounts() {
        // The status call takes a numeric id, so tid is parsed from its string form here.
        int threadId = Integer.parseInt(tid);

        ForumClient.getInstance(this).fetchThreadStatusAsync(threadId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleStatus((ForumClient.ThreadStatus) result);
            }

            private void handleStatus(ForumClient.ThreadStatus status) {
                // Both flags are replaced from the server so later toggles send the right action,
                // and icon and count colours follow the same flags.
                liked = status.rated;
                favorited = status.favorited;

                likeIcon.setColorFilter(ContextCompat.getColor(ThreadDetailActivity.this,
                        liked ? R.color.like_active : R.color.action_inactive));
                likeCountText.setTextColor(ContextCompat.getColor(ThreadDetailActivity.this,
                        liked ? R.color.like_active : R.color.action_inactive));
                likeCountText.setText(String.valueOf(status.likeCount));

                favoriteIcon.setColorFilter(ContextCompat.getColor(ThreadDetailActivity.this,
                        favorited ? R.color.favorite_active : R.color.action_inactive));
                favoriteCountText.setTextColor(ContextCompat.getColor(ThreadDetailActivity.this,
                        favorited ? R.color.favorite_active : R.color.action_inactive));
                favoriteCountText.setText(String.valueOf(status.favCount));
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    public final void toggleLike() {
        // Login is checked before any request; a logged-out user only gets a toast.
        if (!PrefsStore.isLoggedIn(this)) {
            Toast.makeText(this, "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends -1 to undo an existing like and 1 to add one, based on the flag from the last
        // status or rate reply.
        int rateAction = liked ? -1 : 1;

        ForumClient.getInstance(this).rateThreadAsync(tid, rateAction, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleRate((ForumClient.RateResult) result);
            }

            private void handleRate(ForumClient.RateResult r) {
                // The new state is read from the server's answer rather than flipped locally, so
                // the icon follows what the server recorded.
                liked = r.hasRated;
                if (liked) {
                    likeIcon.setColorFilter(ContextCompat.getColor(ThreadDetailActivity.this, R.color.like_active));
                    likeCountText.setTextColor(ContextCompat.getColor(ThreadDetailActivity.this, R.color.like_active));
                    // Grows the icon to 1.3x with an overshoot over 220 ms, then animateBump
                    // returns it to 1.0x over 160 ms; there is no animation when the like is
                    // removed.
                    likeIcon.animate().scaleX(1.3f).scaleY(1.3f)
                            .setInterpolator(new OvershootInterpolator())
                            .setDuration(220)
                            .withEndAction(() -> animateBump());
                } else {
                    likeIcon.setColorFilter(ContextCompat.getColor(ThreadDetailActivity.this, R.color.action_inactive));
                    likeCountText.setTextColor(ContextCompat.getColor(ThreadDetailActivity.this, R.color.action_inactive));
                }
                // The count shown is the server's total, not the old value plus or minus one.
                likeCountText.setText(String.valueOf(r.recommends));
                Toast.makeText(ThreadDetailActivity.this, liked ? "\u70b9\u8d5e\u6210\u529f" : "\u5df2\u53d6\u6d88\u70b9\u8d5e", Toast.LENGTH_SHORT).show();
            }

            private void animateBump() {
                likeIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ThreadDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void toggleFavorite() {
        if (!PrefsStore.isLoggedIn(this)) {
            Toast.makeText(this, "\u8bf7\u5148\u767b\u5f55", Toast.LENGTH_SHORT).show();
            return;
        }

        // Same rule as likes: -1 removes an existing favorite and 1 adds one.
        int favAction = favorited ? -1 : 1;

        ForumClient.getInstance(this).toggleFavoriteAsync(tid, favAction, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleFavorite((ForumClient.FavoriteResult) result);
            }

            private void handleFavorite(ForumClient.FavoriteResult r) {
                favorited = r.favorited;
                if (favorited) {
                    favoriteIcon.setColorFilter(ContextCompat.getColor(ThreadDetailActivity.this, R.color.favorite_active));
                    favoriteCountText.setTextColor(ContextCompat.getColor(ThreadDetailActivity.this, R.color.favorite_active));
                    favoriteIcon.animate().scaleX(1.3f).scaleY(1.3f)
                            .setInterpolator(new OvershootInterpolator())
                            .setDuration(220)
                            .withEndAction(() -> animateBump());
                } else {
                    favoriteIcon.setColorFilter(ContextCompat.getColor(ThreadDetailActivity.this, R.color.action_inactive));
                    favoriteCountText.setTextColor(ContextCompat.getColor(ThreadDetailActivity.this, R.color.action_inactive));
                }
                favoriteCountText.setText(String.valueOf(r.favCount));
                // The toast text comes from the server's reply.
                Toast.makeText(ThreadDetailActivity.this, r.message, Toast.LENGTH_SHORT).show();
            }

            private void animateBump() {
                favoriteIcon.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ThreadDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void showReportDialog() {
        // Blocks reporting when there is no usable thread id, treating an empty tid and "0" alike.
        if (TextUtils.isEmpty(tid) || "0".equals(tid)) {
            Toast.makeText(this, "\u5e16\u5b50\u4fe1\u606f\u672a\u52a0\u8f7d\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] reasons = {"\u5783\u573e\u5e7f\u544a", "\u8272\u60c5\u4f4e\u4fd7", "\u653f\u6cbb\u654f\u611f", "\u4eba\u8eab\u653b\u51fb", "\u5176\u4ed6\u8fdd\u89c4"};
        // The dialog gets a mutable copy of the fixed reason list, and its result is passed to
        // reportThread as a String array.
        ReportDialogs.showReportDialog(this, new ArrayList<>(Arrays.asList(reasons)), data -> reportThread((String[]) data));
    }

    public final void reportThread(String[] data) {
        // Expects the dialog's array to hold the chosen reason first and the description second.
        String reason = data[0];
        String description = data[1];

        // ReportCallback shows the outcome as a toast on this activity.
        ForumClient.getInstance(this).submitReportAsync(tid, reason, description, new ReportCallback(this));
    }

    public final void shareThread() {
        // Builds a web address and an in-app address from tid; the shared text is the title, the
        // web address, a blank line, then the in-app line.
        String shareUrl = "https://www.forum.example/forum.php?mod=viewthread&tid=" + tid + "&mobile=2";
        // An empty subject falls back to fixed text for both the shared title and the chooser
        // subject.
        String shareTitle = TextUtils.isEmpty(subject) ? "\u5206\u4eab\u4e00\u4e2a\u5e16\u5b50" : subject;
        String shareText = shareTitle + "\n" + shareUrl + "\n\n\u5728 App \u5185\u6253\u5f00\uff1aforumapp://thread?tid=" + tid;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(subject) ? "\u5206\u4eab" : subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // Any exception from starting the chooser is caught and turned into a toast.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
        } catch (Exception e) {
            Toast.makeText(this, "\u6ca1\u6709\u53ef\u5206\u4eab\u7684\u5e94\u7528", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps a newest-first list of up to 50 viewed threads in the browse_history preferences,
     * stored as tid|subject|millis entries joined by ||. It is called on every successful page
     * load, so reading a thread again moves it to the front.
     */
    public final void saveBrowseHistory(String tid, String subject) {
        // Nothing is stored until both an id and a title are known.
        if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(subject)) {
            return;
        }

        try {
            SharedPreferences history = getSharedPreferences("browse_history", MODE_PRIVATE);
            String recentViews = history.getString("items", "");

            String newEntry = tid + "|" + subject + "|" + System.currentTimeMillis();
            List<String> viewList;

            if (recentViews.isEmpty()) {
                viewList = new ArrayList<>();
            } else {
                // Splits on the double bar, while single bars stay as field separators inside each
                // entry.
                viewList = new ArrayList<>(Arrays.asList(recentViews.split("\\|\\|")));
            }

            // Drops any earlier entry for this tid before the new one goes to the front:
            // "12|A|100||34|B|200", viewing 34 at time 300, becomes "34|B|300||12|A|100".
            viewList.removeIf(entry -> ThreadDetailActivity.matchesHistoryEntry(tid, entry));

            viewList.add(0, newEntry);

            // Keeps only the 50 newest entries; subList gives a view that String.join below reads
            // in order.
            if (viewList.size() > 50) {
                viewList = viewList.subList(0, 50);
            }

            // apply() writes in the background, and the catch below swallows any exception from
            // this whole step so a history failure doesn't interrupt page handling.
            history.edit().putString("items", String.join("||", viewList)).apply();
        } catch (Exception e) {
            // 保存失败时忽略
        }
    }

    /**
     * Matches on tid plus the separator so tid 1 doesn't match an entry for tid 12.
     */
    public static boolean matchesHistoryEntry(String tid, String entry) {
        return entry.startsWith(tid + "|");
    }
}
