/*
 * Loads the user's credit summary once, when the screen is created, and renders it into fixed
 * containers. A loading view is shown before the asynchronous request to ForumClient, and both
 * callbacks hide it. On success, renderResult sets the total and appends one inflated row per
 * breakdown item and per record. On failure, the message is toasted and the empty view is shown.
 * There is no reload path, so the containers are filled by at most one render per activity
 * instance.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevo.forum.model.CreditResult;

/**
 * 积分明细页：一次加载"总积分 / 积分明细 breakdown / 积分记录 records"。
 * 加载失败时提示失败信息并显示空态。
 */
public class CreditActivity extends AppCompatActivity {

    /**
     * Receives result.total exactly as delivered, with no formatting.
     */
    private TextView totalText;
    private TextView emptyView;
    private LinearLayout breakdownContainer;
    private LinearLayout recordContainer;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);

        totalText = findViewById(R.id.credit_total);
        emptyView = findViewById(R.id.credit_empty);
        breakdownContainer = findViewById(R.id.breakdown_container);
        recordContainer = findViewById(R.id.record_container);
        loadingView = findViewById(R.id.credit_loading);

        findViewById(R.id.credit_back).setOnClickListener(this::onBackClicked);

        // The loading view is made visible before the request starts, and each callback hides it
        // first, so it disappears whether the request succeeds or fails.
        loadingView.setVisibility(View.VISIBLE);
        ForumClient.getInstance(this).fetchCreditResultAsync(new ResultCallback<CreditResult>() {
            @Override
            public void onSuccess(CreditResult result) {
                loadingView.setVisibility(View.GONE);
                renderResult(result);
            }

            @Override
            public void onFailure(String message) {
                loadingView.setVisibility(View.GONE);
                // The failure message from the client goes straight into the Toast, so its wording
                // comes from ForumClient.
                Toast.makeText(CreditActivity.this, message, Toast.LENGTH_SHORT).show();
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Both result.breakdown and result.records must be non-null, because each is iterated and then
     * checked with isEmpty. The containers are appended to without being cleared, so a second call
     * would duplicate every row; the only caller is the success callback in onCreate.
     */
    private void renderResult(CreditResult result) {
        totalText.setText(result.total);

        LayoutInflater inflater = LayoutInflater.from(this);
        // 积分明细：name + value 两列
        for (CreditResult.Item item : result.breakdown) {
            // Passing the container as parent with attachToRoot false gives the row the
            // container's layout params without attaching it, so the explicit addView below adds
            // it exactly once.
            View row = inflater.inflate(R.layout.item_credit_breakdown, breakdownContainer, false);
            ((TextView) row.findViewById(R.id.breakdown_name)).setText(item.name);
            ((TextView) row.findViewById(R.id.breakdown_value)).setText(item.value);
            breakdownContainer.addView(row);
        }
        // 积分记录：op / time / change / detail
        for (CreditResult.Record record : result.records) {
            View row = inflater.inflate(R.layout.item_credit_record, recordContainer, false);
            ((TextView) row.findViewById(R.id.record_op)).setText(record.op);
            ((TextView) row.findViewById(R.id.record_time)).setText(record.time);
            ((TextView) row.findViewById(R.id.record_change)).setText(record.change);
            ((TextView) row.findViewById(R.id.record_detail)).setText(record.detail);
            recordContainer.addView(row);
        }

        // 明细与记录均为空时才显示空态
        if (result.breakdown.isEmpty() && result.records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends this activity, returning to the previous screen.
     */
    private void onBackClicked(View view) {
        finish();
    }
}
