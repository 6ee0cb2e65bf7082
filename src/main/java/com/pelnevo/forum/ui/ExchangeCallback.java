/*
 * Reports the outcome of an exchange request as a long toast on the activity's UI thread, and
 * counts a server page that carries a message but no success marker as a failure.
 */
package com.pelnevo.forum.ui;

import app.bus.ResultCallback;
import app.bus.TaskScraper;

import android.widget.Toast;

/**
 * 兑换结果回调，在主线程提示兑换结果。
 */
public class ExchangeCallback implements ResultCallback {
    public final IntegralDetailActivity activity;

    public ExchangeCallback(IntegralDetailActivity activity) {
        this.activity = activity;
    }

    private void showFailure(String error) {
        Toast.makeText(activity, error == null ? "兑换失败" : error, Toast.LENGTH_LONG).show();
    }

    private void showSuccess() {
        Toast.makeText(activity, "兑换成功！", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(String error) {
        activity.runOnUiThread(() -> showFailure(error));
    }

    @Override
    public void onSuccess(Object response) {
        // The response must be a String: the page the server answered the exchange with.
        onExchangeSuccess((String) response);
    }

    public void onExchangeSuccess(String response) {
        // 服务器以提示页拒绝兑换（积分不足、库存不足等）时也是 HTTP 200，显示其中的提示文字
        String message = TaskScraper.extractMessage(response != null ? response : "");
        // A page that has a message and also contains the alert_right marker counts as success, so
        // it falls through to the success toast.
        if (message != null && !response.contains("alert_right")) {
            onFailure(message);
            return;
        }
        activity.runOnUiThread(this::showSuccess);
    }
}
