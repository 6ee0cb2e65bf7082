/*
 * Shows the signed-in user's tasks under four tab filters and opens a detail screen for a tapped
 * task. onCreate checks login, binds the views, then builds the tab strip and starts the first
 * fetch. A tab tap updates currentTab, rebuilds every tab so only the chosen one is highlighted,
 * and fetches again. Fetch results come back through a callback that switches to the UI thread
 * and, through small static forwarders, switches between the loading, list and error layouts.
 * currentTab is the shared state: it styles the tabs and lets a late reply for a tab the user has
 * left be discarded.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;
import app.res.DrawableRes;
import app.res.LayoutRes;

import app.bus.ResultCallback;
import app.bus.TaskScraper;

import app.ui.adapter.TaskListAdapter;

import app.util.ReportDialogs;
import app.util.PrefsStore;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.TaskItem;

import java.util.List;

public class TaskCenterActivity extends AppCompatActivity implements TaskListAdapter.OnTaskClickListener {

	/**
	 * Key of the selected tab; it starts at "new", so the first highlighted tab and the first
	 * fetch match, and loadTasks captures it to detect stale replies.
	 */
	private String currentTab = "new";

	private RecyclerView taskList;
	private LinearLayout loadingLayout;
	private LinearLayout errorLayout;
	private TextView errorText;
	private TaskListAdapter taskAdapter;

	private LinearLayout tabContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a login, no layout is set and nothing is fetched; the prompt's action opens the
		// login screen and closes this one.
		if (!PrefsStore.isLoggedIn(this)) {
			ReportDialogs.showLoginPrompt(this, "任务中心", () -> goToLogin());
			return;
		}
		// Any failure while inflating or binding ends the screen with a toast; buildTabs and
		// loadTasks rely on the views assigned in this block.
		try {
			setContentView(LayoutRes.layout_D);
			findViewById(DrawableRes.drawable_r).setOnClickListener(v -> onBackClick(v));
			taskList = findViewById(DrawableRes.drawable_J3);
			taskList.setLayoutManager(new LinearLayoutManager(this));
			taskAdapter = new TaskListAdapter(this);
			taskList.setAdapter(taskAdapter);
			loadingLayout = findViewById(DrawableRes.drawable_K2);
			errorLayout = findViewById(DrawableRes.drawable_O0);
			errorText = findViewById(DrawableRes.drawable_h5);
			buildTabs();
			loadTasks();
		} catch (Throwable t) {
			android.widget.Toast.makeText(this, "任务中心加载失败：" + t.getMessage(), android.widget.Toast.LENGTH_LONG).show();
			try { finish(); } catch (Throwable ignored) {}
		}
	}
	/**
	 * Rebuilds the whole tab strip on each call, and removeAllViews keeps tabs from piling up when
	 * it runs again after a tab change. Each entry pairs a display label with the key sent to the
	 * fetch.
	 */
	private void buildTabs() {
		String[][] tabs = {
			{"新任务","new"},{"进行中","doing"},{"已完成","done"},{"失败任务","failed"}
		};
		tabContainer = findViewById(DrawableRes.drawable_m4);
		tabContainer.removeAllViews();
		for (String[] t : tabs) {
			TextView tv = new TextView(this);
			tv.setText(t[0]);
			tv.setTextSize(13f);
			// Padding and margins are given in dp and converted to pixels; for example, 12 dp at
			// density 2.0 becomes 24 px.
			int pad = dp(12);
			tv.setPadding(pad, dp(6), pad, dp(6));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMarginEnd(dp(6));
			tv.setLayoutParams(lp);
			tv.setGravity(android.view.Gravity.CENTER);
			// The key, not the label, is compared with currentTab, so exactly the tab whose key
			// matches gets the active style.
			boolean active = t[1].equals(currentTab);
			if (active) {
				tv.setTextColor(Color.WHITE);
				tv.setTypeface(null, android.graphics.Typeface.BOLD);
				tv.setBackgroundResource(R.drawable.bg_task_tab);
				tv.setBackgroundColor(Color.parseColor("#3b82f6"));
			} else {
				tv.setTextColor(Color.parseColor("#555555"));
				tv.setBackgroundResource(R.drawable.bg_task_tab);
				tv.setBackgroundColor(Color.parseColor("#f0f0f0"));
			}
			// The lambda captures this entry's key, so each tab view selects its own filter.
			tv.setOnClickListener(v -> onTabSelected(t[1], v));
			tabContainer.addView(tv);
		}
	}

	private void loadTasks() {
		setLoading(true);
		// The callback may arrive off the main thread, so both outcomes are posted with
		// runOnUiThread before any view is touched. A reply for a tab the user has since left
		// is dropped.
		final String tab = currentTab;
		TaskScraper.fetchTaskListAsync(tab, new ResultCallback() {
			@Override public void onSuccess(Object data) { postTasks((List<TaskItem>) data); }
			@Override public void onFailure(String msg) {
				runOnUiThread(() -> handleError(msg));
			}
			private void postTasks(List<TaskItem> tasks) {
				runOnUiThread(() -> handleTasks(tasks));
			}
			private void handleError(String msg) {
				if (!tab.equals(currentTab)) return;
				setLoadingFor(TaskCenterActivity.this, false);
				// An error whose message mentions login is treated as an expired session and gets
				// the login prompt instead of the inline error text.
				if (msg != null && (msg.contains("登录") || msg.contains("need login"))) {
					android.widget.Toast.makeText(TaskCenterActivity.this, "登录状态已失效，请重新登录", android.widget.Toast.LENGTH_LONG).show();
					ReportDialogs.showLoginPrompt(TaskCenterActivity.this, "任务中心",
							() -> openLogin());
				} else {
					showErrorText(TaskCenterActivity.this, msg != null ? msg : "加载失败");
				}
			}
			private void openLogin() {
				startActivity(new Intent(TaskCenterActivity.this, LoginActivity.class));
			}
			private void handleTasks(List<TaskItem> tasks) {
				if (!tab.equals(currentTab)) return;
				try {
					setLoadingFor(TaskCenterActivity.this, false);
					// A null or empty list is reported through the error layout with a no-tasks
					// message, not as an empty list.
					if (tasks == null || tasks.isEmpty()) {
						showErrorText(TaskCenterActivity.this, "当前分类暂无任务");
					} else {
						showTaskItems(TaskCenterActivity.this, tasks);
					}
				} catch (Throwable t) {
					android.widget.Toast.makeText(TaskCenterActivity.this, "渲染任务列表失败：" + t.getMessage(), android.widget.Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Hides the loading panel and the list, then shows the error panel; a null message falls back
	 * to a generic failure text.
	 */
	private void showError(String msg) {
		loadingLayout.setVisibility(View.GONE);
		taskList.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorText.setText(msg != null ? msg : "加载失败");
	}
	@Override public void onTaskSelected(TaskItem task) {
		// A null task or an id of zero or less is stopped here, because TaskDetailActivity
		// finishes at once on such an id.
		if (task == null || task.taskId <= 0) {
			android.widget.Toast.makeText(this, "任务 ID 无效", android.widget.Toast.LENGTH_SHORT).show();
			return;
		}
		Intent it = new Intent(this, TaskDetailActivity.class);
		it.putExtra("task_id", task.taskId);
		if (task.title != null) it.putExtra("title", task.title);
		startActivity(it);
	}

	/**
	 * The loadTasks callback renders only through these three forwarders, each passing the
	 * activity explicitly to the matching instance method.
	 */
	private static void showTaskItems(TaskCenterActivity activity, List<TaskItem> tasks) {
		activity.showTaskList(tasks);
	}

	private static void setLoadingFor(TaskCenterActivity activity, boolean loading) {
		activity.setLoading(loading);
	}

	private static void showErrorText(TaskCenterActivity activity, String message) {
		activity.showError(message);
	}

	private void showTaskList(List<TaskItem> tasks) {
		loadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		taskList.setVisibility(View.VISIBLE);
		taskAdapter.setTasks(tasks);
	}

	/**
	 * Showing the loading panel hides the list, and hiding it shows the list again; the error
	 * panel is hidden in both cases, so a new load clears an earlier error.
	 */
	private void setLoading(boolean loading) {
		loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		taskList.setVisibility(loading ? View.GONE : View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
	}

	private void onBackClick(View v) { finish(); }

	/**
	 * Multiplies by the screen density and truncates toward zero; for example, 6 dp at density
	 * 2.75 gives 16.5, which becomes 16 px.
	 */
	private int dp(int value) {
		float density = getResources().getDisplayMetrics().density;
		return (int)(value * density);
	}

	/**
	 * Finishing here matters because onCreate returned before any layout was set for a user who is
	 * not logged in.
	 */
	private void goToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * Order matters: currentTab must change before buildTabs so the right tab is highlighted, and
	 * before loadTasks so the request and its stale-reply check use the new key.
	 */
	private void onTabSelected(String type, View v) {
		currentTab = type;
		buildTabs();
		loadTasks();
	}
}
