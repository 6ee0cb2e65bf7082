/*
 * Shows a list of forum activities filtered by a row of tabs, and only for a logged-in user;
 * without login it shows a login prompt and builds no views. onCreate wires the views, builds the
 * tabs and starts the first fetch for the selected tab. A tab click sets selectedType, rebuilds
 * the tab row and fetches again. Each fetch reply is moved to the UI thread and ignored if the
 * selection has changed since. Tapping an item opens its thread when it has a positive tid;
 * otherwise the item only shows a toast.
 */
package com.pelnevo.forum.ui;

import app.bus.ActivityScraper;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import app.ui.adapter.ActivityAdapter;

import app.util.PrefsStore;
import app.util.ReportDialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.ActivityItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityCenterActivity extends AppCompatActivity implements ActivityAdapter.OnActivityClickListener {

    /**
     * These views are assigned in onCreate and stay null if onCreate returned early at the login
     * check.
     */
    public RecyclerView recyclerView;
    public ActivityAdapter adapter;
    public LinearLayout loadingLayout;
    public LinearLayout errorLayout;
    public TextView errorText;
    public LinearLayout tabContainer;

    /**
     * selectedType holds the value of the chosen FilterTab; its initial "" equals the value of the
     * first tab, so that tab starts highlighted. keyword is passed as-is to every fetch, and
     * nothing in this class reassigns it.
     */
    public String selectedType = "";
    public String keyword = "";

    public final List<FilterTab> tabs = new ArrayList<>();
    public final List<ActivityItem> activities = new ArrayList<>();

    /**
     * Pairs the label shown on a tab with the value sent as the type filter and compared against
     * selectedType.
     */
    public static class FilterTab {
        public String label;
        public String value;

        public FilterTab(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means no view field is set; the prompt's action opens
        // login and closes this screen.
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "活动中心", () -> goToLogin());
            return;
        }

        // Any failure in view setup or the first load shows its message and closes the screen. The
        // nested try keeps a failure in finish from escaping onCreate.
        try {
            setContentView(R.layout.activity_center);
            ImageView backBtn = findViewById(R.id.backButton);
            backBtn.setOnClickListener(v -> onBackClick(v));

            recyclerView = findViewById(R.id.activityList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new ActivityAdapter(this);
            recyclerView.setAdapter(adapter);

            loadingLayout = findViewById(R.id.loadingLayout);
            errorLayout = findViewById(R.id.errorLayout);
            errorText = findViewById(R.id.messageText);
            tabContainer = findViewById(R.id.tabContainer);

            initTabs();
            loadActivities();
        } catch (Throwable e) {
            Toast.makeText(this, "活动中心加载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            try {
                finish();
            } catch (Throwable ignored) {
            }
        }
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The order added here is the display order. Clearing first keeps a repeated call from
     * duplicating tabs.
     */
    private void initTabs() {
        tabs.clear();
        tabs.add(new FilterTab("全部", ""));
        tabs.add(new FilterTab("进行中", "start"));
        tabs.add(new FilterTab("已结束", "end"));
        tabs.add(new FilterTab("我参与的", "participate"));
        tabs.add(new FilterTab("我发起的", "launched"));
        renderTabs();
    }

    public final void renderTabs() {
        // Each render rebuilds the whole row from tabs and selectedType, so the highlight always
        // follows the current selection.
        tabContainer.removeAllViews();
        for (FilterTab tab : tabs) {
            TextView tv = new TextView(this);
            tv.setText(tab.label);
            tv.setTextSize(13f);
            int padH = dpToPx(10);
            int padV = dpToPx(6);
            tv.setPadding(padH, padV, padH, padV);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.setMarginEnd(dpToPx(6));
            tv.setLayoutParams(lp);

            tv.setGravity(android.view.Gravity.CENTER);

            // Selection is by value equality: with selectedType "end", only the "已结束" tab is drawn
            // selected.
            boolean selected = tab.value.equals(selectedType);
            if (selected) {
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(13f);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setBackgroundResource(R.drawable.tab_background);
                tv.setBackgroundColor(Color.parseColor("#3b82f6"));
            } else {
                tv.setTextColor(Color.parseColor("#555555"));
                tv.setBackgroundResource(R.drawable.tab_background);
                tv.setBackgroundColor(Color.parseColor("#f0f0f0"));
            }

            tv.setOnClickListener(v -> onTabClick(tab, v));
            tabContainer.addView(tv);
        }
    }

    /**
     * Clicking the tab that is already selected still rebuilds the row and fetches again.
     */
    public final void onTabClick(FilterTab tab, View v) {
        selectedType = tab.value;
        renderTabs();
        loadActivities();
    }

    private void loadActivities() {
        setLoading(true);
        // The fetch result is handed to the views only through runOnUiThread, so both callbacks
        // can touch views whatever thread they arrive on. A reply for a tab the user has since
        // left is dropped.
        final String type = selectedType;
        ActivityScraper.fetchActivitiesAsync(keyword, type, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // The cast is unchecked: data must be a list of ActivityItem or null.
                dispatchList((List<ActivityItem>) data);
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> handleFailure(error));
            }

            private void dispatchList(List<ActivityItem> list) {
                runOnUiThread(() -> handleList(list));
            }

            private void handleFailure(String error) {
                if (!type.equals(selectedType)) return;
                setLoading(false);
                // An expired session is detected by substring in the error text. That case shows
                // the prompt instead of the error panel, and setLoading(false) has already hidden
                // the panel and shown the list area.
                if (error != null && (error.contains("登录") || error.contains("need login"))) {
                    Toast.makeText(ActivityCenterActivity.this,
                        "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show();
                    ReportDialogs.showLoginPrompt(ActivityCenterActivity.this,
                        "活动中心", () -> redirectToLogin());
                    return;
                }
                showError(error == null ? "加载失败" : error);
            }

            // Unlike goToLogin, this keeps the screen open behind the login screen.
            private void redirectToLogin() {
                startActivity(new Intent(ActivityCenterActivity.this, LoginActivity.class));
            }

            private void handleList(List<ActivityItem> list) {
                if (!type.equals(selectedType)) return;
                try {
                    setLoading(false);
                    // A null list and an empty list both show the same message in the error panel.
                    if (list == null || list.isEmpty()) {
                        showError("暂无活动，换个分类看看？");
                        return;
                    }
                    showList(list);
                } catch (Throwable e) {
                    Toast.makeText(ActivityCenterActivity.this,
                        "渲染活动列表失败：" + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * setLoading(false) shows the list area and hides the error panel; the callers then switch to
     * the list or the error panel.
     */
    private void setLoading(boolean loading) {
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showList(List<ActivityItem> list) {
        loadingLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setItems(list);
    }

    private void showError(String message) {
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        // A null message falls back to the generic failure text.
        errorText.setText(message == null ? "加载失败" : message);
    }

    @Override
    public void onActivityClick(ActivityItem item) {
        // A positive tid opens the thread detail with tid as a string and an empty fid. Otherwise
        // the toast text depends only on whether actionUrl is non-empty.
        if (item == null) return;
        if (item.tid > 0) {
            Intent intent = new Intent(this, ThreadDetailActivity.class);
            intent.putExtra("tid", String.valueOf(item.tid));
            intent.putExtra("fid", "");
            startActivity(intent);
            return;
        }
        if (item.actionUrl != null && !item.actionUrl.isEmpty()) {
            Toast.makeText(this, "该活动暂不支持原生查看，请在浏览器打开", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "活动详情暂不支持原生查看", Toast.LENGTH_SHORT).show();
    }

    private int dpToPx(int dp) {
        // The cast truncates: 10dp at density 2.75 gives 27px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
