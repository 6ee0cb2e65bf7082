/*
 * Shows one of three personal thread lists (posted, favorited or rated), picked by an intent
 * extra, with pull-to-refresh and paging on scroll. onCreate wires the views and starts a page-1
 * refresh. fetchThreads calls the loader for the list type; on success it replaces or appends
 * adapter items, records the page and hands off to showThreads, which decides whether paging goes
 * on and whether the empty view shows. The scroll listener and the callbacks share page, hasMore,
 * loading, totalLimit and refreshCount, and these gate further requests.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import app.ui.adapter.ThreadListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnevo.forum.model.ThreadItem;

import java.util.List;

/**
 * 通用：我的帖子 / 我的收藏 / 我赞过的 列表页（按 intent 的 type 区分）
 */
public class MyThreadListActivity extends AppCompatActivity {

    /**
     * Read in onCreate with TYPE_POSTED as the default; any value other than the favorite or rated
     * codes also falls through to the posted list.
     */
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_POSTED = 1;
    public static final int TYPE_FAVORITE = 2;
    public static final int TYPE_RATED = 3;

    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public View loadingView;
    public View emptyView;
    public TextView emptyText;

    public ThreadListAdapter adapter;

    public int listType;
    /**
     * Last page that loaded successfully; scrolling asks for page + 1.
     */
    public int page = 1;
    public boolean hasMore = true;
    /**
     * Set only by append requests and cleared in hideLoading, so the scroll listener starts at
     * most one append at a time.
     */
    public boolean loading = false;
    /** 收藏列表接口返回的 total；未提供时为 -1 */
    public int totalLimit = -1;
    /** Counts refreshes, so a page append asked for before the latest refresh can be told apart. */
    public int refreshCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_thread_list);

        listType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_POSTED);

        String title = listType == TYPE_FAVORITE ? "我的收藏"
                : listType == TYPE_RATED ? "我赞过的" : "我的帖子";
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.btn_post).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        emptyText = findViewById(R.id.empty_text);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);

        adapter = new ThreadListAdapter(this::openThread);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this::onRefresh);
        // 滑动接近底部时加载下一页
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Fires only on downward scrolls when the last visible item is within three of the
                // end, e.g. with 20 items, last visible index 17 gives 17 >= 17 and requests the
                // next page.
                if (dy > 0 && !loading && hasMore) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                    if (layoutManager == null) return;
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = adapter.getItemCount();
                    if (lastVisiblePosition >= totalItemCount - 3) {
                        fetchThreads(page + 1, false);
                    }
                }
            }
        });

        fetchThreads(1, true);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onRefresh() {
        fetchThreads(1, true);
    }

    /**
     * Page 1 with isRefresh replaces the list. Any other call appends to it, unless a newer refresh
     * was asked for meanwhile. Favorites also report a total that can end paging.
     */
    private void fetchThreads(final int targetPage, final boolean isRefresh) {
        // A refresh bumps the counter and keeps the new value, while an append keeps the current
        // one. If an append starts at 2 and a refresh then makes it 3, the append's success sees 2
        // != 3 and drops its result. A refresh result is never dropped.
        final int refreshAtStart = isRefresh ? ++refreshCount : refreshCount;
        if (isRefresh) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // A refresh clears the end-of-list state left by earlier paging or errors, so
            // scrolling can page again.
            hasMore = true;
            totalLimit = -1;
        } else {
            loading = true;
        }

        final ForumClient client = ForumClient.getInstance(this);

        if (listType == TYPE_FAVORITE) {
            client.loadFavoritesAsync(targetPage, new ResultCallback<ForumClient.ThreadListPage>() {
                @Override
                public void onSuccess(ForumClient.ThreadListPage result) {
                    if (!isRefresh && refreshAtStart != refreshCount) return;
                    hideLoading();
                    // A null result becomes a null list, which showThreads treats as the end of
                    // paging.
                    List<ThreadItem> threads = result != null ? result.list : null;
                    if (isRefresh) adapter.setItems(threads);
                    else adapter.appendItems(threads);
                    // The page advances only on success; after a failure showError stops paging
                    // until the next refresh.
                    page = targetPage;
                    // A negative total leaves the earlier value, which after a refresh is -1,
                    // meaning no limit.
                    if (result != null && result.total >= 0) {
                        totalLimit = result.total;
                    }
                    showThreads(threads);
                }

                @Override
                public void onFailure(String errorMessage) {
                    hideLoading();
                    showError(errorMessage);
                }
            });
        } else if (listType == TYPE_RATED) {
            client.loadMyRatedAsync(targetPage, new ResultCallback<List<ThreadItem>>() {
                @Override
                public void onSuccess(List<ThreadItem> result) {
                    if (!isRefresh && refreshAtStart != refreshCount) return;
                    hideLoading();
                    if (isRefresh) adapter.setItems(result);
                    else adapter.appendItems(result);
                    page = targetPage;
                    showThreads(result);
                }

                @Override
                public void onFailure(String errorMessage) {
                    hideLoading();
                    showError(errorMessage);
                }
            });
        } else {
            client.loadMyThreadsAsync(targetPage, new ResultCallback<List<ThreadItem>>() {
                @Override
                public void onSuccess(List<ThreadItem> result) {
                    if (!isRefresh && refreshAtStart != refreshCount) return;
                    hideLoading();
                    if (isRefresh) adapter.setItems(result);
                    else adapter.appendItems(result);
                    page = targetPage;
                    showThreads(result);
                }

                @Override
                public void onFailure(String errorMessage) {
                    hideLoading();
                    showError(errorMessage);
                }
            });
        }
    }

    private void openThread(ThreadItem item) {
        // A missing item or empty tid cannot open a detail page, so a toast is shown instead.
        if (item == null || TextUtils.isEmpty(item.tid)) {
            Toast.makeText(this, "无法打开该帖子", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("tid", item.tid);
        intent.putExtra("subject", item.subject);
        startActivity(intent);
    }

    /**
     * An empty or null batch ends paging. For favorites, a positive total ends it once the adapter
     * holds that many items, e.g. total 25 after pages of 10, 10 and 5. A total of 0 is left to
     * the empty-batch check.
     */
    public final void showThreads(List<ThreadItem> threads) {
        if (threads == null || threads.isEmpty()) {
            hasMore = false;
        }
        int loaded = adapter.getItemCount();
        if (totalLimit > 0 && loaded >= totalLimit) {
            hasMore = false;
        }

        // Counts the whole adapter, so an empty appended page does not bring the empty view back
        // while earlier items remain.
        if (loaded == 0) {
            String tip;
            if (listType == TYPE_FAVORITE) {
                tip = "还没有收藏的帖子";
            } else if (listType == TYPE_RATED) {
                tip = "还没有赞过的帖子";
            } else {
                tip = "还没有发布过帖子";
            }
            emptyText.setText(tip);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both the full-screen indicator and the swipe spinner, because either kind of request
     * may have started one. It also clears the loading flag so scrolling can trigger appends
     * again.
     */
    public final void hideLoading() {
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        loading = false;
    }

    /**
     * Stops paging until a refresh resets hasMore. The empty view appears only when nothing is
     * loaded, so items already shown stay in place.
     */
    public final void showError(String msg) {
        hasMore = false;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
