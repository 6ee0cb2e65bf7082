/*
 * Runs keyword searches through ForumClient and lists the matching threads with ThreadListAdapter,
 * whose row clicks open ThreadDetailActivity. A search starts from the button, the keyboard action
 * or the starting extra. submitSearch trims typed text and rejects it when blank, while the extra
 * is used as given. Every path ends in search, which switches the loading and empty views around
 * one async request.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import app.ui.adapter.ThreadListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.ThreadItem;

import java.util.List;

/**
 * Searches threads for the "keyword" extra, which the home and forum-list search boxes pass when
 * it is not blank. Without it the box starts empty and nothing is searched until the user submits.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * loadingView and emptyView are switched only by search and its callbacks.
     */
    private EditText searchInput;
    private View loadingView;
    private TextView emptyView;
    private ThreadListAdapter threadAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchInput = findViewById(R.id.search_input);
        loadingView = findViewById(R.id.loading_view);
        emptyView = findViewById(R.id.empty_view);
        RecyclerView recyclerView = findViewById(R.id.search_recycler);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_search).setOnClickListener(v -> submitSearch());
        // The listener's return value tells the keyboard whether the action was handled.
        searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(actionId, event));

        threadAdapter = new ThreadListAdapter(item -> openThread(item));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(threadAdapter);

        String keyword = getIntent().getStringExtra("keyword");
        if (!TextUtils.isEmpty(keyword)) {
            searchInput.setText(keyword);
            // Puts the cursor at the end of the prefilled keyword.
            searchInput.setSelection(keyword.length());
            search(keyword);
        }
    }

    /**
     * Handles both the keyboard search action and a hardware Enter key. Only the key-down event
     * submits, so one press searches once, and returning false leaves other actions to the default
     * handling.
     */
    private boolean onSearchAction(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submitSearch();
            return true;
        }
        return false;
    }

    private void submitSearch() {
        // The trimmed text is searched, so "  cat " searches "cat" and a blank box only shows a
        // toast.
        String keyword = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
            return;
        }
        search(keyword);
    }

    /**
     * Each search replaces the rows; the empty view names the keyword when nothing matches. A failed
     * search keeps the rows already shown.
     */
    private void search(String keyword) {
        loadingView.setVisibility(View.VISIBLE);
        // The empty view is hidden while loading so an earlier "no results" text does not linger.
        emptyView.setVisibility(View.GONE);
        ForumClient.getInstance(this).searchThreadsAsync(keyword, new ResultCallback() {
            @Override
            public void onSuccess(Object value) {
                loadingView.setVisibility(View.GONE);
                @SuppressWarnings("unchecked")
                List<ThreadItem> threads = (List<ThreadItem>) value;
                threadAdapter.setItems(threads);
                // The count is read from the adapter after setItems, so it matches what is
                // displayed.
                if (threadAdapter.getItemCount() == 0) {
                    emptyView.setText("没有找到与“" + keyword + "”相关的帖子");
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String message) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                // With earlier rows still listed only the toast appears; the failure text is shown
                // only over an empty list.
                if (threadAdapter.getItemCount() == 0) {
                    emptyView.setText("搜索失败");
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void openThread(ThreadItem thread) {
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        // tid identifies the thread, and subject goes along as a second extra.
        intent.putExtra("tid", thread.tid);
        intent.putExtra("subject", thread.subject);
        startActivity(intent);
    }
}
