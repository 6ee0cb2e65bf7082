/*
 * Shows the signed-in user's feedback entries as cards built in code, paging through
 * loadMyFeedbackAsync. onCreate wires the back, new-feedback and load-more controls, and a
 * signed-out user gets a login prompt and the empty view instead of a request. loadFeedbacks
 * shares page, loading and itemCount with its callbacks: a refresh resets them and clears the
 * container, and each success appends one card per entry. buildItemView stacks an accent bar, a
 * header with category and status chips, an id/date line, the content, an optional image strip and
 * an optional reply box. statusColor, statusBgColor and statusLabel all switch on the same status
 * values.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;
import com.pelnevo.forum.R;
import androidx.core.content.ContextCompat;
import app.util.PrefsStore;
import app.util.ReportDialogs;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own feedback as hand-built cards. Pages of up to 20 entries come from
 * loadMyFeedbackAsync.
 */
public class MyFeedbackActivity extends AppCompatActivity {

    public LinearLayout listContainer;
    public ProgressBar loadingBar;
    public TextView emptyView;
    public Button loadMoreButton;

    /**
     * Number of the next page to request; it starts at 1 and only moves forward in onSuccess after
     * a full page.
     */
    public int page = 1;
    /**
     * Blocks overlapping requests; set before the call and cleared in both callbacks.
     */
    public boolean loading = false;
    /**
     * Cards added since the last refresh, used to decide whether to show the empty view after a
     * success or a failure.
     */
    public int itemCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feedback);

        listContainer = findViewById(R.id.feedback_container);
        loadingBar = findViewById(R.id.progress_loading);
        emptyView = findViewById(R.id.tv_empty);
        loadMoreButton = findViewById(R.id.btn_load_more);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_new_feedback).setOnClickListener(v ->
                startActivity(new Intent(this, FeedbackActivity.class))
        );

        loadMoreButton.setOnClickListener(v -> loadFeedbacks(false));
        // The empty view also acts as a shortcut to the new-feedback screen.
        emptyView.setOnClickListener(v ->
                startActivity(new Intent(this, FeedbackActivity.class))
        );

        // Signed-out users get no request; the empty view stays visible behind the login prompt.
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(
                    this,
                    "查看反馈",
                    this::openLogin
            );
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        loadFeedbacks(true);
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private int getTintColor(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    /**
     * Converts dp to pixels by multiplying by display density and rounding; e.g. 18 dp at density
     * 2.75 gives 49.5, rounded to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void loadFeedbacks(boolean isRefresh) {
        if (loading) return;

        loading = true;
        // The spinner appears only on refresh; a load-more just disables its button until the
        // callback runs.
        loadingBar.setVisibility(isRefresh ? View.VISIBLE : View.GONE);
        loadMoreButton.setEnabled(false);

        // A refresh restarts from page 1 with an empty container, so cards from earlier pages are
        // not duplicated.
        if (isRefresh) {
            page = 1;
            itemCount = 0;
            listContainer.removeAllViews();
            emptyView.setVisibility(View.GONE);
        }

        ForumClient.getInstance(this).loadMyFeedbackAsync(page, new ResultCallback<List<ForumClient.Feedback>>() {
            @Override
            public void onSuccess(List<ForumClient.Feedback> result) {
                loading = false;
                loadingBar.setVisibility(View.GONE);
                loadMoreButton.setEnabled(true);
                // A null result is treated as an empty page.
                List<ForumClient.Feedback> feedbacks = result != null ? result : new ArrayList<>();

                itemCount += feedbacks.size();
                for (ForumClient.Feedback feedback : feedbacks) {
                    listContainer.addView(buildItemView(feedback));
                }
                if (itemCount == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // A page with fewer than 20 entries is taken as the last one: the button is hidden
                // and page stays put. E.g. 20 then 7 entries gives itemCount 27, page 2 and a
                // hidden button; an exact 20 advances page and keeps the button.
                loadMoreButton.setVisibility(feedbacks.size() < 20 ? View.GONE : View.VISIBLE);
                if (feedbacks.size() >= 20) {
                    page++;
                }
            }

            @Override
            public void onFailure(String error) {
                loading = false;
                loadingBar.setVisibility(View.GONE);
                loadMoreButton.setEnabled(true);
                // A null or empty error falls back to a generic message. page is unchanged, so a
                // retry requests the same page.
                Toast.makeText(MyFeedbackActivity.this, TextUtils.isEmpty(error) ? "加载失败，请稍后再试" : error, Toast.LENGTH_SHORT).show();
                if (itemCount == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns a detached card; the caller adds it to listContainer. Colors for the accent bar and
     * status chip come from the entry's status.
     */
    public final View buildItemView(ForumClient.Feedback feedback) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        // Clips children to the outline from the bg_card background, so their content stays inside
        // its shape.
        card.setClipToOutline(true);
        card.setElevation(dp(2));
        card.setPadding(dp(18), dp(16), dp(18), dp(16));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.bottomMargin = dp(12);
        card.setLayoutParams(cardParams);

        View accent = new View(this);
        GradientDrawable accentBg = new GradientDrawable();
        accentBg.setColor(statusColor(feedback.status));
        accentBg.setCornerRadius(dp(2));
        accent.setBackground(accentBg);
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(dp(34), dp(3));
        accentParams.bottomMargin = dp(12);
        accent.setLayoutParams(accentParams);
        card.addView(accent);

        LinearLayout headRow = new LinearLayout(this);
        headRow.setOrientation(LinearLayout.HORIZONTAL);
        headRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvCat = new TextView(this);
        tvCat.setText(TextUtils.isEmpty(feedback.category) ? "反馈" : feedback.category);
        tvCat.setTextSize(12);
        tvCat.setTextColor(getTintColor(R.color.accent));
        tvCat.getPaint().setFakeBoldText(true);
        GradientDrawable chipBg = new GradientDrawable();
        // The radius is far larger than the chip height, which gives the chip fully rounded ends.
        chipBg.setCornerRadius(dp(999));
        chipBg.setColor(getTintColor(R.color.accent_soft));
        tvCat.setBackground(chipBg);
        tvCat.setPadding(dp(10), dp(4), dp(10), dp(4));
        headRow.addView(tvCat);

        View spacer = new View(this);
        // A zero-width spacer with weight 1 takes all remaining width and pushes the status chip
        // to the right edge.
        headRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        TextView tvStatus = new TextView(this);
        // The server-supplied statusText wins; statusLabel is only a fallback when it is empty.
        tvStatus.setText(TextUtils.isEmpty(feedback.statusText) ? statusLabel(feedback.status) : feedback.statusText);
        tvStatus.setTextSize(12);
        tvStatus.setPadding(dp(9), dp(3), dp(9), dp(3));
        tvStatus.setTextColor(statusColor(feedback.status));
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setCornerRadius(dp(10));
        statusBg.setColor(statusBgColor(feedback.status));
        tvStatus.setBackground(statusBg);
        headRow.addView(tvStatus);

        card.addView(headRow);

        TextView meta = new TextView(this);
        meta.setText("#" + feedback.id + " · " + feedback.datelineText);
        meta.setTextSize(11);
        meta.setTextColor(getTintColor(R.color.text_secondary));
        meta.setPadding(0, dp(8), 0, dp(10));
        card.addView(meta);

        LinearLayout contentWrap = new LinearLayout(this);
        contentWrap.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable contentBg = new GradientDrawable();
        contentBg.setCornerRadius(dp(12));
        contentBg.setColor(getTintColor(R.color.surface_soft));
        contentWrap.setBackground(contentBg);
        contentWrap.setPadding(dp(13), dp(11), dp(13), dp(11));

        TextView content = new TextView(this);
        content.setText(feedback.content);
        content.setTextSize(14);
        content.setLineSpacing(dp(3), 1.0f);
        content.setTextColor(getTintColor(R.color.text_primary));
        contentWrap.addView(content);
        card.addView(contentWrap);

        // The image strip is added only for a non-null, non-empty list: 72dp squares in a
        // horizontal scroller, with an 8dp gap before every image but the first.
        if (feedback.images != null && !feedback.images.isEmpty()) {
            HorizontalScrollView sv = new HorizontalScrollView(this);
            sv.setHorizontalScrollBarEnabled(false);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < feedback.images.size(); i++) {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundResource(R.drawable.bg_image_placeholder);

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(72), dp(72));
                if (i > 0) p.setMarginStart(dp(8));
                iv.setLayoutParams(p);

                // Glide is tied to this activity, so each load follows the activity's lifecycle.
                Glide.with(this)
                        .load(feedback.images.get(i))
                        .into(iv);

                row.addView(iv);
            }

            sv.addView(row);
            LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            svParams.topMargin = dp(10);
            sv.setLayoutParams(svParams);
            card.addView(sv);
        }

        // The reply box is built only when the reply text is non-empty.
        if (!TextUtils.isEmpty(feedback.reply)) {
            LinearLayout replyWrap = new LinearLayout(this);
            replyWrap.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable replyBg = new GradientDrawable();
            replyBg.setCornerRadius(dp(12));
            replyBg.setColor(getTintColor(R.color.accent_soft));
            // The stroke uses a hard-coded ARGB value rather than a color resource.
            replyBg.setStroke(dp(1), 0x223B82F6);
            replyWrap.setBackground(replyBg);
            replyWrap.setPadding(dp(13), dp(10), dp(13), dp(10));

            LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            replyParams.topMargin = dp(10);
            replyWrap.setLayoutParams(replyParams);

            TextView replyTitle = new TextView(this);
            replyTitle.setText("官方回复");
            replyTitle.setTextSize(11);
            replyTitle.setTextColor(getTintColor(R.color.accent));
            replyTitle.getPaint().setFakeBoldText(true);
            replyWrap.addView(replyTitle);

            TextView replyText = new TextView(this);
            replyText.setText(feedback.reply);
            replyText.setTextSize(13);
            replyText.setTextColor(getTintColor(R.color.text_primary));
            replyText.setPadding(0, dp(3), 0, 0);
            replyWrap.addView(replyText);

            card.addView(replyWrap);
        }

        return card;
    }

    /**
     * Statuses 1, 2 and 3 get fixed opaque colors; every other value, including 0 or negative
     * ones, takes the default, as in statusLabel.
     */
    private int statusColor(int status) {
        switch (status) {
            case 1:
                return 0xFF0E9F6E;
            case 2:
                return 0xFF2563EB;
            case 3:
                return 0xFF9AA3B2;
            default:
                return 0xFFD97706;
        }
    }

    /**
     * Each case has the same RGB as statusColor but an alpha byte of 0x1A instead of 0xFF, so the
     * chip background is a faint tint of its text color.
     */
    public final int statusBgColor(int status) {
        switch (status) {
            case 1:
                return 0x1A0E9F6E;
            case 2:
                return 0x1A2563EB;
            case 3:
                return 0x1A9AA3B2;
            default:
                return 0x1AD97706;
        }
    }

    /**
     * Used only when the entry has no statusText; the cases match statusColor's, so label and
     * color stay consistent.
     */
    private String statusLabel(int status) {
        switch (status) {
            case 1:
                return "已采纳";
            case 2:
                return "已处理完毕";
            case 3:
                return "暂不采纳";
            default:
                return "待处理";
        }
    }
}
