/*
 * Lists threads the current user has replied to. It reuses the my-thread-list layout, retitles it
 * and hides the post button. loadReplies fetches pages from loadMyRepliesAsync and either replaces
 * the adapter contents (refresh at page 1) or appends to them. A scroll listener requests the next
 * page near the end, and pull-to-refresh starts again at page 1. The listener and callbacks share
 * page (last page loaded), loadingMore (blocks duplicate appends) and hasMore (cleared after an
 * empty page). Tapping a row opens ThreadDetailActivity with its tid and subject.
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

public class MyReplyListActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout refreshLayout;
    public View loadingView;
    public View emptyView;
    public TextView emptyText;

    public ThreadListAdapter adapter;
    public int page = 1;
    public boolean loadingMore;
    public boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_thread_list);

        ((TextView) findViewById(R.id.tv_title)).setText("我的回复");
        findViewById(R.id.btn_post).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        emptyText = findViewById(R.id.empty_text);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        adapter = new ThreadListAdapter(this::onThreadClicked);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this::onRefresh);
        // Load the next page when scrolling down near the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls start a load, and only when no append is running and the
                // list has not ended.
                if (dy <= 0 || loadingMore || !hasMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // Fires once the last visible position is within the final three items; e.g. with
                // 20 items, position 17 or later asks for page + 1.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    loadReplies(page + 1, false);
                }
            }
        });

        loadReplies(1, true);
    }

    public final void onRefresh() {
        loadReplies(1, true);
    }

    /**
     * A refresh shows the full loading view and re-enables paging; an append only sets
     * loadingMore, which the scroll listener checks.
     */
    public final void loadReplies(final int targetPage, final boolean refresh) {
        if (refresh) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            hasMore = true;
        } else {
            loadingMore = true;
        }

        ForumClient.getInstance(this).loadMyRepliesAsync(targetPage, new ResultCallback<List<ThreadItem>>() {
            @Override
            public void onSuccess(List<ThreadItem> items) {
                applyReplies(items);
            }

            private void applyReplies(List<ThreadItem> items) {
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                loadingMore = false;
                // page advances only on success, so after a failed append the next scroll asks for
                // the same page again.
                page = targetPage;
                // An empty page ends the list.
                if (items == null || items.isEmpty()) hasMore = false;

                if (refresh) {
                    adapter.setItems(items);
                } else {
                    adapter.appendItems(items);
                }

                // The empty message is shown whenever the adapter ends up with no rows, after a
                // refresh or an append.
                if (adapter.getItemCount() == 0) {
                    emptyText.setText("还没有回复过帖子");
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                loadingMore = false;
                Toast.makeText(MyReplyListActivity.this, message, Toast.LENGTH_SHORT).show();
                // A failed append keeps the rows already shown; the empty view appears only when a
                // refresh failed with nothing listed.
                if (refresh && adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void onThreadClicked(ThreadItem item) {
        // Rows without a tid cannot be opened, so the user gets a toast instead of a detail
        // screen.
        if (item == null || TextUtils.isEmpty(item.tid)) {
            Toast.makeText(this, "无法打开该帖子", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("tid", item.tid);
        intent.putExtra("subject", item.subject);
        startActivity(intent);
    }
}
