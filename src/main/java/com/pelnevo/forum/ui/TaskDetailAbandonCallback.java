/*
 * Handles the result of abandoning a task from TaskDetailActivity and moves each outcome onto the
 * activity's UI thread. On success it shows the returned message and reloads the detail. On
 * failure it shows the error and re-enables the abandon button that was disabled before the
 * request.
 */
package com.pelnevo.forum.ui;

import app.bus.ResultCallback;

/**
 * 放弃任务回调：成功则刷新详情，失败则提示并恢复按钮。
 */
public class TaskDetailAbandonCallback implements ResultCallback {

	private final TaskDetailActivity activity;

	public TaskDetailAbandonCallback(TaskDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(Object data) {
		postAbandonSuccess((String) data);
	}

	@Override
	public void onFailure(String msg) {
		activity.runOnUiThread(() -> showAbandonError(msg));
	}

	private void showAbandonError(String msg) {
		android.widget.Toast.makeText(activity, "放弃失败：" + msg, android.widget.Toast.LENGTH_LONG).show();
		TaskDetailActivity.getSecondaryButton(activity).setEnabled(true);
	}

	private void postAbandonSuccess(String msg) {
		activity.runOnUiThread(() -> onAbandonSuccess(msg));
	}

	private void onAbandonSuccess(String msg) {
		android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show();
		TaskDetailActivity.loadDetailFor(activity);
	}
}
