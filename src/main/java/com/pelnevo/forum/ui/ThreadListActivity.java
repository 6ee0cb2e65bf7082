/*
 * Shows one forum's threads, chosen by the "fid" extra, as a paged list that reloads on swipe,
 * appends the next page as the user nears the end, and reloads page 1 after a post is saved. Every
 * load goes through loadPage, which asks ForumClient for a page and applies the answer in its
 * callback. That callback and the scroll listener share currentPage, totalPages, loading and
 * refreshCount. onCreate must wire every view and the adapter before its final loadPage(1, true),
 * because the callbacks touch them. Posting needs a logged-in state from PrefsStore; otherwise the
 * user is sent to the login screen.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;
import app.bus.ThreadPage;

import com.pelnevo.forum.R;

import app.ui.adapter.ThreadListAdapter;

import app.util.PrefsStore;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

public class ThreadListActivity extends AppCompatActivity {

    /**
     * Read from the "fid" extra and passed both to the thread request and to the post editor;
     * getStringExtra gives null when the extra is absent.
     */
    private String forumId;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingView;
    private View emptyView;
    private ThreadListAdapter threadAdapter;

    /**
     * Both come from the last applied response; the scroll listener stops appending once
     * currentPage reaches totalPages, and starting at 1 and 1 means no append can begin before the
     * first page arrives.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Set only by appends; a refresh leaves it untouched and shows the loader instead.
     */
    private boolean loading = false;
    /** Counts refreshes, so a page append asked for before the latest refresh can be told apart. */
    private int refreshCount = 0;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private final ActivityResultLauncher<Intent> postLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onPostResult(result));

    /**
     * Only a RESULT_OK return reloads; a cancelled editor leaves the list as it is.
     */
    private void onPostResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            loadPage(1, true);
        }
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The editor opens with mode "new" and this forum's id, and its result reaches onPostResult.
     */
    private void onNewPostClick(View v) {
        if (!PrefsStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录后再发帖", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        Intent intent = new Intent(this, PostEditorActivity.class);
        intent.putExtra("mode", "new");
        intent.putExtra("fid", forumId);
        postLauncher.launch(intent);
    }

    private void refreshList() {
        loadPage(1, true);
    }

    /**
     * refresh=true shows the full-screen loader and replaces items. refresh=false only sets the
     * loading flag, which stops the scroll listener from asking for the same page twice.
     * currentPage moves only on success, so a failed next page is requested again on a later
     * scroll. An append that answers after a newer refresh is dropped.
     */
    private void loadPage(int page, boolean refresh) {
        // Example: refreshCount is 2, so a refresh raises it to 3 and keeps 3. A later append
        // keeps 3 without raising it. If another refresh then raises the count to 4, the append's
        // 3 no longer matches and its answer is ignored.
        final int refreshAtStart = refresh ? ++refreshCount : refreshCount;
        if (refresh) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            loading = true;
        }

        ForumClient.getInstance(this).fetchForumThreadsAsync(forumId, page, new ResultCallback() {
            @Override
            public void onSuccess(Object value) {
                onPageLoaded((ThreadPage) value);
            }

            @Override
            public void onFailure(String message) {
                loadingView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                loading = false;
                Toast.makeText(ThreadListActivity.this, message, Toast.LENGTH_SHORT).show();
                // A failed append keeps the rows already shown; only a refresh that leaves the
                // list empty shows the empty view.
                if (refresh && threadAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            private void onPageLoaded(ThreadPage result) {
                // Only appends are checked, so a refresh answer is applied however late it
                // arrives.
                if (!refresh && refreshAtStart != refreshCount) return;
                loadingView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                loading = false;
                // Page numbers are taken from the response rather than from the requested page.
                currentPage = result.page;
                totalPages = result.pageCount;

                if (refresh) {
                    threadAdapter.setItems(result.threads);
                } else {
                    threadAdapter.appendItems(result.threads);
                }
                // Checked after both replace and append, so the empty view follows the adapter's
                // real count.
                emptyView.setVisibility(threadAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Passes the thread id and subject to the detail screen.
     */
    private void openThread(ThreadItem thread) {
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("tid", thread.tid);
        intent.putExtra("subject", thread.subject);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_list);

        forumId = getIntent().getStringExtra("fid");
        String forumName = getIntent().getStringExtra("name");

        TextView title = findViewById(R.id.forum_title);
        // With no name extra the title keeps its layout text.
        if (!TextUtils.isEmpty(forumName)) {
            title.setText(forumName);
        }

        recyclerView = findViewById(R.id.thread_recycler);
        swipeRefresh = findViewById(R.id.thread_refresh);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);

        findViewById(R.id.back_button).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.new_post_button).setOnClickListener(v -> onNewPostClick(v));

        threadAdapter = new ThreadListAdapter(item -> openThread(item));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(threadAdapter);

        swipeRefresh.setOnRefreshListener(() -> refreshList());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Skips upward scrolls and the zero-distance calls RecyclerView makes after a
                // layout, and waits while an append is still in flight.
                if (dy <= 0 || loading) {
                    return;
                }
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) {
                    return;
                }
                // Load the next page once the last three items come into view
                int lastVisible = lm.findLastVisibleItemPosition();
                // Example: with 20 items, position 17 gives 17 >= 20 - 3, so page currentPage + 1
                // is requested if one remains.
                if (lastVisible >= threadAdapter.getItemCount() - 3 && currentPage < totalPages) {
                    loadPage(currentPage + 1, false);
                }
            }
        });

        loadPage(1, true);
    }
}
