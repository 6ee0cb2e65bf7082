/*
 * Shows one task, fetched by the id passed in the intent, and offers the action its status allows:
 * apply, claim the reward, or abandon. onCreate checks login and a positive id, binds views and
 * listeners, then calls loadDetail. A successful fetch is stored in detail; bindDetail fills the
 * fields and passes the clamped progress to updateActionButtons, which sets the status label, hint
 * and buttons. Apply and claim disable the primary button, call TaskScraper, then toast and reload
 * on either outcome. Abandon goes through a confirmation dialog and TaskDetailAbandonCallback,
 * which reloads only on success.
 */
package com.pelnevo.forum.ui;

import app.res.DrawableRes;
import app.res.LayoutRes;

import app.bus.ResultCallback;
import app.bus.TaskScraper;

import app.util.PrefsStore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevo.forum.model.TaskDetail;

/**
 * 任务详情页：加载任务详情，并按任务状态提供申请、领取奖励、放弃任务等操作。
 */
public class TaskDetailActivity extends AppCompatActivity {

	// ─── Intent extras ────────────────────────────────────────────────────────
	private int taskId;

	// ─── State ────────────────────────────────────────────────────────────────
	private TaskDetail detail;

	// ─── Views ────────────────────────────────────────────────────────────────
	private LinearLayout loadingLayout, errorLayout;
	private ScrollView contentScroll;

	private TextView titleText, statusText, periodText;
	private TextView descText;
	private TextView rewardText;
	private TextView goalText, conditionsText;
	private TextView participantsText;
	private TextView progressPercentText;
	private TextView errorText;
	private TextView hintText;
	private ProgressBar progressBar;
	private Button primaryButton;     // 领取奖励 / 申请任务
	private Button secondaryButton;   // 放弃任务
	private android.view.View backButton;
	private Button retryButton;

	/**
	 * Looks up every view once; it must run after setContentView and before bindListeners or any
	 * render, since those use these fields.
	 */
	private void bindViews() {
		loadingLayout = findViewById(DrawableRes.drawable_K2);
		errorLayout = findViewById(DrawableRes.drawable_T0);
		contentScroll = findViewById(DrawableRes.drawable_F0);

		titleText = findViewById(DrawableRes.drawable_z7);
		statusText = findViewById(DrawableRes.drawable_n7);
		periodText = findViewById(DrawableRes.drawable_u6);
		descText = findViewById(DrawableRes.drawable_X4);
		rewardText = findViewById(DrawableRes.drawable_T6);
		goalText = findViewById(DrawableRes.drawable_v5);
		conditionsText = findViewById(DrawableRes.drawable_O4);
		participantsText = findViewById(DrawableRes.drawable_t6);
		progressPercentText = findViewById(DrawableRes.drawable_D6);
		hintText = findViewById(DrawableRes.drawable_A5);
		errorText = findViewById(DrawableRes.drawable_k5);
		progressBar = findViewById(DrawableRes.drawable_c3);

		primaryButton = findViewById(DrawableRes.drawable_T);
		secondaryButton = findViewById(DrawableRes.drawable_h0);
		backButton = findViewById(DrawableRes.drawable_r);
		retryButton = findViewById(DrawableRes.drawable_b0);
	}

	private void bindListeners() {
		backButton.setOnClickListener(v -> onBackClicked(v));
		retryButton.setOnClickListener(v -> onRetryClicked(v));
	}

	// ─── Data load ────────────────────────────────────────────────────────────
	private void loadDetail() {
		// Shows the loading panel and hides content and any earlier error, so retry and the
		// reloads after each action all start from the same state.
		setLoading(true);
		TaskScraper.fetchTaskDetailAsync(taskId, new ResultCallback() {
			@Override public void onSuccess(Object data) { postDetail((TaskDetail) data); }
			@Override public void onFailure(String msg) {
				runOnUiThread(() -> handleError(msg));
			}
			private void postDetail(TaskDetail td) {
				runOnUiThread(() -> applyDetail(td));
			}
			private void handleError(String msg) {
				// A message mentioning login means the session has expired, so this screen is
				// replaced by the login screen instead of showing the error panel.
				if (msg != null && (msg.contains("登录") || msg.contains("need login"))) {
					android.widget.Toast.makeText(TaskDetailActivity.this, "登录状态已失效，请重新登录", android.widget.Toast.LENGTH_LONG).show();
					Intent li = new Intent(TaskDetailActivity.this, LoginActivity.class);
					startActivity(li); finish();
				} else {
					showErrorFor(TaskDetailActivity.this, msg != null ? msg : "加载失败");
				}
			}
			private void applyDetail(TaskDetail td) {
				// Any exception while filling the fields ends up in the error panel, whose retry
				// button calls loadDetail again.
				try {
					// The result must be stored before bindDetail, which reads the detail field;
					// the content panel is shown only after binding.
					setDetailFor(TaskDetailActivity.this, td);
					bindDetailFor(TaskDetailActivity.this);
					showContentFor(TaskDetailActivity.this);
				} catch (Throwable t) {
					showErrorFor(TaskDetailActivity.this, "渲染任务详情失败：" + t.getMessage());
				}
			}
		});
	}
	// ─── Render ───────────────────────────────────────────────────────────────
	private static void setDetailFor(TaskDetailActivity activity, TaskDetail newDetail) {
		activity.detail = newDetail;
	}

	private static void bindDetailFor(TaskDetailActivity activity) {
		activity.bindDetail();
	}

	private static void showContentFor(TaskDetailActivity activity) {
		activity.showContent();
	}

	private static void showErrorFor(TaskDetailActivity activity, String message) {
		activity.showError(message);
	}

	private void bindDetail() {
		// A null detail leaves the fields as they were, and applyDetail still reveals the content
		// panel afterwards.
		if (detail == null) return;

		try {
			titleText.setText(detail.title != null ? detail.title : "任务详情");
		} catch (Throwable ignored) {}

		// 周期
		if (detail.periodDesc != null && !detail.periodDesc.isEmpty()) {
			periodText.setVisibility(View.VISIBLE);
			periodText.setText(detail.periodDesc);
		} else {
			periodText.setVisibility(View.GONE);
		}

		// 描述
		if (detail.desc != null && !detail.desc.isEmpty()) {
			descText.setVisibility(View.VISIBLE);
			descText.setText(detail.desc);
		} else {
			descText.setVisibility(View.GONE);
		}

		// 奖励
		if (detail.rewardText != null && !detail.rewardText.isEmpty()) {
			// Reward text from the server takes priority; otherwise a positive credit is
			// formatted, so 5 shows as "+5" followed by the unit, and anything else shows a dash.
			rewardText.setText(detail.rewardText);
		} else if (detail.rewardCredit > 0) {
			rewardText.setText("+" + detail.rewardCredit + " 展币碎片");
		} else {
			rewardText.setText("—");
		}

		// 目标
		View goalSection = findViewById(DrawableRes.drawable_u3);
		// Goal and conditions toggle an enclosing section view found by id, not just the text
		// view, so the whole block is hidden when empty.
		if (detail.goal != null && !detail.goal.isEmpty()) {
			goalText.setText(detail.goal);
			goalSection.setVisibility(View.VISIBLE);
		} else {
			goalSection.setVisibility(View.GONE);
		}

		// 完成条件
		View conditionsSection = findViewById(DrawableRes.drawable_s3);
		if (detail.conditions != null && !detail.conditions.isEmpty()) {
			conditionsText.setText(detail.conditions);
			conditionsSection.setVisibility(View.VISIBLE);
		} else {
			conditionsSection.setVisibility(View.GONE);
		}

		// 参与用户
		if (detail.partterText != null && !detail.partterText.isEmpty()) {
			participantsText.setVisibility(View.VISIBLE);
			participantsText.setText("👥 " + detail.partterText);
		} else {
			participantsText.setVisibility(View.GONE);
		}

		// 进度（限制在 0-100）
		int progress = detail.progress;
		// Clamping keeps the bar and the label in agreement: -5 shows 0% and 150 shows 100%.
		if (progress < 0) progress = 0;
		if (progress > 100) progress = 100;
		progressBar.setProgress(progress);
		progressPercentText.setText(progress + "%");

		// 按钮区域
		updateActionButtons(progress);
	}

	/**
	 * 按任务状态设置状态标签、提示文字和操作按钮
	 */
	private void updateActionButtons(int progress) {
		// A missing status is treated as "open", so such a task offers the apply button.
		String status = detail.status != null ? detail.status : "open";

		// 重置隐藏按钮
		secondaryButton.setVisibility(View.GONE);

		// The secondary button has just been hidden, so only the available and doing cases with
		// hasDeleteBtn show the abandon button. An unknown status shows its raw text and a
		// disabled primary button.
		switch (status) {
			case "available": {
				// 可领取奖励
				statusText.setText("🎉 可领取");
				statusText.setBackgroundColor(Color.parseColor("#4caf50"));
				hintText.setText("🎉 进度已达 100%，立即领取奖励");

				setPrimaryButton("🎁 领取奖励", Color.parseColor("#4caf50"), true, () -> onClaimWhileAvailable());

				// 放弃任务
				if (detail.hasDeleteBtn) {
					secondaryButton.setVisibility(View.VISIBLE);
					showSecondaryButton("放弃任务", Color.parseColor("#ef5350"), () -> onAbandonWhileAvailable());
				}
				break;
			}
			case "open": {
				// 新任务，未申请
				statusText.setText("📝 待申请");
				statusText.setBackgroundColor(Color.parseColor("#3b82f6"));
				hintText.setText("📝 还未申请此任务，点击下方按钮立即申请");

				setPrimaryButton("🚀 立即申请", Color.parseColor("#3b82f6"), true, () -> onApplyClicked());
				break;
			}
			case "doing": {
				// 进行中：进度达到 100 才能领取奖励
				statusText.setText("🔄 进行中");
				statusText.setBackgroundColor(Color.parseColor("#ff9800"));
				hintText.setText("🔄 任务进行中，完成所有要求后即可领取奖励");

				// Claiming is offered only when progress reaches 100. At 80 the button is grey and
				// disabled and its listener does nothing; at 100 it is green and calls claimTask.
				String label = progress >= 100 ? "🎁 领取奖励" : "⏳ 还没完成";
				int bg = progress >= 100 ? Color.parseColor("#4caf50") : Color.parseColor("#bdbdbd");
				setPrimaryButton(label, bg, progress >= 100, () -> onClaimClicked());

				// 放弃任务
				if (detail.hasDeleteBtn) {
					secondaryButton.setVisibility(View.VISIBLE);
					showSecondaryButton("放弃任务", Color.parseColor("#ef5350"), () -> onAbandonWhileDoing());
				}
				break;
			}
			case "failed": {
				statusText.setText("❌ 已失败");
				statusText.setBackgroundColor(Color.parseColor("#ef5350"));
				hintText.setText("❌ 任务已失败，无法领取奖励");

				setPrimaryButton("已失败", Color.parseColor("#9e9e9e"), false, null);
				break;
			}
			case "done": {
				statusText.setText("✓ 已完成");
				statusText.setBackgroundColor(Color.parseColor("#9e9e9e"));
				hintText.setText("✅ 任务已完成，奖励已领取");

				setPrimaryButton("✓ 已完成", Color.parseColor("#9e9e9e"), false, null);
				break;
			}
			default: {
				statusText.setText(status);
				statusText.setBackgroundColor(Color.parseColor("#9e9e9e"));
				hintText.setText("");

				setPrimaryButton("查看详情", Color.parseColor("#3b82f6"), false, null);
				break;
			}
		}
	}

	/**
	 * The enabled flag is also captured in the listener, so a disabled button runs nothing even if
	 * it is clicked, and a null action is allowed.
	 */
	private void setPrimaryButton(String label, int color, boolean enabled, Runnable action) {
		primaryButton.setText(label);
		primaryButton.setBackgroundColor(color);
		primaryButton.setEnabled(enabled);
		primaryButton.setOnClickListener(v -> runIfEnabled(enabled, action, v));
	}

	private void showSecondaryButton(String label, int color, Runnable action) {
		secondaryButton.setVisibility(View.VISIBLE);
		secondaryButton.setText(label);
		secondaryButton.setBackgroundColor(color);
		secondaryButton.setTextColor(Color.WHITE);
		secondaryButton.setOnClickListener(v -> runOnClick(action, v));
	}

	private void showContent() {
		loadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		contentScroll.setVisibility(View.VISIBLE);
	}

	// ─── Actions ──────────────────────────────────────────────────────────────

	private void onRetryClicked(View v) {
		loadDetail();
	}

	private void onBackClicked(View v) {
		finish();
	}

	// 领取奖励，完成后重新加载详情
	private void claimTask() {
		// The button is disabled and relabelled during the request to block a second claim; the
		// reload afterwards rebuilds it from the new status.
		primaryButton.setEnabled(false);
		primaryButton.setText("领取中…");
		TaskScraper.drawTask(taskId, new ResultCallback() {
			@Override public void onSuccess(Object data) { postClaimResult((String) data); }
			@Override public void onFailure(String msg) {
				runOnUiThread(() -> handleClaimError(msg));
			}
			private void postClaimResult(String msg) {
				runOnUiThread(() -> handleClaimSuccess(msg));
			}
			private void handleClaimError(String msg) {
				android.widget.Toast.makeText(TaskDetailActivity.this, "领取失败：" + msg, android.widget.Toast.LENGTH_LONG).show();
				// The detail is reloaded even on failure, so the buttons return to the state the
				// server now reports.
				loadDetail();
			}
			private void handleClaimSuccess(String msg) {
				android.widget.Toast.makeText(TaskDetailActivity.this, msg, android.widget.Toast.LENGTH_LONG).show();
				loadDetail();
			}
		});
	}

	// 申请任务，完成后重新加载详情
	private void applyForTask() {
		// Follows the same pattern as claimTask: lock and relabel the primary button, then reload
		// on either outcome.
		primaryButton.setEnabled(false);
		primaryButton.setText("申请中…");
		TaskScraper.applyTask(taskId, new ResultCallback() {
			@Override public void onSuccess(Object data) { postApplySuccess((String) data); }
			@Override public void onFailure(String msg) {
				runOnUiThread(() -> handleApplyError(msg));
			}
			private void postApplySuccess(String msg) {
				runOnUiThread(() -> handleApplySuccess(msg));
			}
			private void handleApplyError(String msg) {
				android.widget.Toast.makeText(TaskDetailActivity.this, "申请失败：" + msg, android.widget.Toast.LENGTH_LONG).show();
				loadDetail();
			}
			private void handleApplySuccess(String msg) {
				android.widget.Toast.makeText(TaskDetailActivity.this, msg, android.widget.Toast.LENGTH_LONG).show();
				loadDetail();
			}
		});
	}

	/**
	 * Package-level entry that lets TaskDetailAbandonCallback reload the detail after a successful
	 * abandon.
	 */
	static void loadDetailFor(TaskDetailActivity activity) {
		activity.loadDetail();
	}

	private void setLoading(boolean loading) {
		loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		errorLayout.setVisibility(View.GONE);
		contentScroll.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	private void showError(String msg) {
		loadingLayout.setVisibility(View.GONE);
		contentScroll.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorText.setText(msg != null ? msg : "加载失败");
	}

	/**
	 * The negative button has no listener and only closes the dialog; the abandon request starts
	 * only from the positive button.
	 */
	private void showAbandonDialog() {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setTitle("放弃任务？")
				.setMessage("放弃后任务进度将清零，确认放弃？")
				.setPositiveButton("放弃", (dialog, which) -> onAbandonConfirmed(dialog, which))
				.setNegativeButton("取消", null)
				.show();
	}

	private void onApplyClicked() {
		applyForTask();
	}

	/**
	 * Each status case has its own claim and abandon handler, but both claim handlers call
	 * claimTask and both abandon handlers open the same dialog.
	 */
	private void onClaimWhileAvailable() {
		claimTask();
	}

	private void onAbandonWhileAvailable() {
		showAbandonDialog();
	}

	private void onClaimClicked() {
		claimTask();
	}

	private void onAbandonWhileDoing() {
		showAbandonDialog();
	}

	private void onAbandonConfirmed(DialogInterface dialog, int which) {
		// Disabled while the request runs; TaskDetailAbandonCallback re-enables it on failure.
		secondaryButton.setEnabled(false);
		TaskScraper.deleteTask(taskId, new TaskDetailAbandonCallback(this));
	}

	// ─── Lifecycle ────────────────────────────────────────────────────────────
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		// Without a login, the screen goes straight to login and closes before reading extras or
		// setting a layout.
		if (!PrefsStore.isLoggedIn(this)) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		// 0 is both the default for a missing extra and an invalid id, so a missing or
		// non-positive task_id closes the screen.
		taskId = getIntent().getIntExtra("task_id", 0);
		if (taskId <= 0) {
			Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Views must be bound before listeners are attached and before loadDetail touches the
		// loading panel; any failure here closes the screen with a toast.
		try {
			setContentView(LayoutRes.layout_E);
			bindViews();
			bindListeners();
			loadDetail();

		} catch (Throwable t) {
			Toast.makeText(this, "任务详情加载失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Runs the abandon action for the secondary button; every caller of showSecondaryButton passes
	 * a lambda, so the action is not null here.
	 */
	private static void runOnClick(Runnable action, View v) {
		action.run();
	}

	/**
	 * Package-level access that lets TaskDetailAbandonCallback re-enable the abandon button after
	 * a failed request.
	 */
	static Button getSecondaryButton(TaskDetailActivity activity) {
		return activity.secondaryButton;
	}

	private static void runIfEnabled(boolean enabled, Runnable action, View v) {
		if (enabled && action != null) {
			action.run();
		}
	}
}
