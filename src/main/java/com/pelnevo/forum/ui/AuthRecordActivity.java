/*
 * Shows the logged-in user's authentication records as cards built in code. onCreate wires the
 * views and, without login, shows a prompt and an empty-state message. onResume fetches through
 * ForumClient whenever the user is logged in, and renderCenter turns the result into an
 * empty-state message or one card per record. Cards are built by buildRecordItem with buildInfoRow
 * and createStatusTag, and the status code drives both statusColor and statusText. The apply
 * buttons and each card's reapply button open AuthApplyActivity, and reapply also passes the
 * record's type id.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import app.util.PrefsStore;
import app.util.ReportDialogs;
import app.util.ThemeColors;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

public class AuthRecordActivity extends AppCompatActivity {

    /**
     * listContainer holds the cards; emptyLayout with emptyText shows a single message in place of
     * them.
     */
    public LinearLayout listContainer;
    public ProgressBar loadingBar;
    public LinearLayout emptyLayout;
    public TextView emptyText;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applySavedTheme(this);
        setContentView(R.layout.auth_record);
        listContainer = findViewById(R.id.recordContainer);
        loadingBar = findViewById(R.id.progressBar);
        emptyLayout = findViewById(R.id.emptyLayout);
        emptyText = findViewById(R.id.messageText);
        findViewById(R.id.recordBackButton).setOnClickListener(this::onBackClick);
        findViewById(R.id.applyButton).setOnClickListener(this::onApplyClick);
        findViewById(R.id.emptyApplyButton).setOnClickListener(this::onEmptyApplyClick);
        // Records are loaded in onResume when logged in
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "查看认证记录", () -> goToLogin());
            loadingBar.setVisibility(View.GONE);
            showEmpty("登录后可查看认证记录");
        }
    }

    @Override public void onResume() {
        super.onResume();
        // This runs on every resume, the first one included, so the list is fetched again after
        // returning from the apply or login screen.
        if (PrefsStore.isLoggedIn(this)) loadRecords();
    }

    private void onBackClick(View v) { finish(); }
    private void onApplyClick(View v) { openApply(); }
    private void onEmptyApplyClick(View v) { openApply(); }

    public final void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public final void openApply() {
        startActivity(new Intent(this, AuthApplyActivity.class));
    }

    private void loadRecords() {
        // Old cards stay in listContainer until the result arrives and renderCenter clears them.
        loadingBar.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        ForumClient.getInstance(this).getAuthCenterAsync(new ResultCallback() {
            @Override public void onSuccess(Object data) {
                // The screen may have been closed while the request ran: no cards or image loads then.
                if (isFinishing() || isDestroyed()) return;
                renderCenter((ForumClient.AuthCenter) data);
            }
            @Override public void onFailure(String error) {
                // The error text from the client is shown when non-empty; otherwise a fallback
                // message is shown.
                loadingBar.setVisibility(View.GONE);
                showEmpty(TextUtils.isEmpty(error) ? "认证记录加载失败" : error);
            }
        });
    }

    private void renderCenter(ForumClient.AuthCenter center) {
        loadingBar.setVisibility(View.GONE);
        // Clearing before the checks keeps cards from an earlier load from showing under an empty
        // message or being duplicated.
        listContainer.removeAllViews();
        if (center == null) { showEmpty("认证记录加载失败"); return; }
        // The checks run in order: a null result, then the feature disabled, then no records; only
        // the first match is shown.
        if (!center.enabled) { showEmpty("站点尚未启用用户认证插件"); return; }
        if (center.records.isEmpty()) { showEmpty("还没有认证记录"); return; }
        // Each record becomes one card, in the order given.
        for (ForumClient.AuthRecord record : center.records) listContainer.addView(buildRecordItem(record));
    }

    public final View buildRecordItem(ForumClient.AuthRecord record) {
        // The card is a horizontal row: a 4dp bar tinted by status on the left, then a vertical
        // body that takes the remaining width.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundResource(R.drawable.card_background);
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLp.bottomMargin = dpToPx(12);
        root.setLayoutParams(rootLp);

        View bar = new View(this);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(statusColor(record.status));
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the left corners are rounded by 16dp.
        barBg.setCornerRadii(new float[]{dpToPx(16), dpToPx(16), 0, 0, 0, 0, dpToPx(16), dpToPx(16)});
        bar.setBackground(barBg);
        root.addView(bar, new LinearLayout.LayoutParams(dpToPx(4), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        // Width 0 with weight 1 makes the body fill whatever the bar leaves.
        body.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(body);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = new TextView(this);
        icon.setText("✓");
        icon.setTextSize(15);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setCornerRadius(dpToPx(10));
        // The icon is tinted with the record's own color at alpha 31 of 255; a color string that
        // parseColor rejects falls back through parseColorSafe.
        iconBg.setColor(withAlpha(parseColorSafe(record.color), 31));
        icon.setBackground(iconBg);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)));
        head.addView(icon);

        TextView name = new TextView(this);
        name.setText(TextUtils.isEmpty(record.typeName) ? "认证" : record.typeName);
        name.setTextSize(15);
        name.setTextColor(ContextCompat.getColor(this, R.color.titleText));
        name.getPaint().setFakeBoldText(true);
        // The name takes the free width, which pushes the status tag to the right end of the
        // header.
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nameLp.setMarginStart(dpToPx(10));
        name.setLayoutParams(nameLp);
        head.addView(name);
        head.addView(createStatusTag(record.status));
        body.addView(head);

        // Each info row is added only when its text is non-empty, so a card can have anywhere from
        // none to all three of them.
        if (!TextUtils.isEmpty(record.applyTime)) body.addView(buildInfoRow("申请时间", record.applyTime));
        if (!TextUtils.isEmpty(record.auditTime)) body.addView(buildInfoRow("审核时间", record.auditTime));
        if (!TextUtils.isEmpty(record.expireText)) body.addView(buildInfoRow("有效期至", record.expireText));
        if (!TextUtils.isEmpty(record.remark)) {
            TextView remark = new TextView(this);
            remark.setText("审核意见：" + record.remark);
            remark.setTextSize(12);
            // The text uses the same color as status 2, and the background uses that hue at low
            // alpha.
            remark.setTextColor(0xFFDC2626);
            remark.setLineSpacing(dpToPx(2), 1);
            GradientDrawable remarkBg = new GradientDrawable();
            remarkBg.setCornerRadius(dpToPx(8));
            remarkBg.setColor(0x14DC2626);
            remark.setBackground(remarkBg);
            remark.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
            LinearLayout.LayoutParams remarkLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            remarkLp.topMargin = dpToPx(10);
            remark.setLayoutParams(remarkLp);
            body.addView(remark);
        }
        // proofs is read without a null check. Each proof becomes a 64dp square image, with an 8dp
        // gap before every image except the first.
        if (!record.proofs.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < record.proofs.size(); i++) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundResource(R.drawable.image_placeholder);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(64), dpToPx(64));
                if (i > 0) lp.setMarginStart(dpToPx(8));
                image.setLayoutParams(lp);
                // The Glide request is bound to this activity.
                Glide.with(this).load(record.proofs.get(i)).into(image);
                row.addView(image);
            }
            scroll.addView(row);
            LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollLp.topMargin = dpToPx(10);
            scroll.setLayoutParams(scrollLp);
            body.addView(scroll);
        }
        if (record.canReapply) {
            LinearLayout action = new LinearLayout(this);
            action.setOrientation(LinearLayout.HORIZONTAL);
            action.setGravity(Gravity.END);
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            actionLp.topMargin = dpToPx(12);
            action.setLayoutParams(actionLp);
            TextView reapply = new TextView(this);
            reapply.setText("重新申请");
            reapply.setTextSize(12);
            reapply.setTextColor(0xFFFFFFFF);
            reapply.setPadding(dpToPx(16), dpToPx(7), dpToPx(16), dpToPx(7));
            GradientDrawable btnBg = new GradientDrawable();
            // A radius far larger than the button's height rounds the ends fully into a pill.
            btnBg.setCornerRadius(dpToPx(999));
            btnBg.setColor(ThemeColors.getPrimaryColor());
            reapply.setBackground(btnBg);
            reapply.setOnClickListener(v -> onReapplyClick(record, v));
            action.addView(reapply);
            body.addView(action);
        }
        return root;
    }

    /**
     * The label takes weight 1, so the value sits right-aligned at its natural width.
     */
    public final View buildInfoRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(9), 0, 0);
        TextView key = new TextView(this);
        key.setText(label);
        key.setTextSize(12);
        key.setTextColor(ContextCompat.getColor(this, R.color.labelText));
        key.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(key);
        TextView val = new TextView(this);
        val.setText(value);
        val.setTextSize(12);
        val.setTextColor(ContextCompat.getColor(this, R.color.valueText));
        row.addView(val);
        return row;
    }

    /**
     * Only typeId is passed on, under the "auth_typeid" extra; the clicked view is not used.
     */
    public final void onReapplyClick(ForumClient.AuthRecord record, View v) {
        Intent it = new Intent(this, AuthApplyActivity.class);
        it.putExtra("auth_typeid", record.typeId);
        startActivity(it);
    }

    /**
     * The text color and the translucent background both come from statusColor, so a tag matches
     * its card's side bar.
     */
    private TextView createStatusTag(int status) {
        TextView tag = new TextView(this);
        tag.setText(statusText(status));
        tag.setTextSize(11);
        tag.setPadding(dpToPx(9), dpToPx(3), dpToPx(9), dpToPx(3));
        int color = statusColor(status);
        tag.setTextColor(color);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(10));
        bg.setColor(withAlpha(color, 31));
        tag.setBackground(bg);
        return tag;
    }

    private void showEmpty(String text) {
        listContainer.removeAllViews();
        emptyText.setText(text);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Codes 3 and 4 have their own text in statusText but share the default color with unknown
     * codes.
     */
    public final int statusColor(int status) {
        switch (status) {
            case 1: return 0xFF0E9F6E;
            case 2: return 0xFFDC2626;
            case 0: return 0xFFD97706;
            default: return 0xFF9AA3B2;
        }
    }

    /**
     * Any other code, for example -1 or 5, shows the default text.
     */
    private String statusText(int status) {
        switch (status) {
            case 1: return "已认证";
            case 0: return "审核中";
            case 2: return "未通过";
            case 3: return "已过期";
            case 4: return "已撤销";
            default: return "未认证";
        }
    }

    /**
     * This rounds rather than truncates: 4dp at density 2.75 gives 11px.
     */
    private int dpToPx(int dp) { return Math.round(getResources().getDisplayMetrics().density * dp); }
    /**
     * Any exception from parseColor, including one from a null or malformed string, yields the
     * fixed fallback color.
     */
    private static int parseColorSafe(String color) {
        try { return Color.parseColor(color); } catch (Exception e) { return 0xFF1E90FF; }
    }
    private static int withAlpha(int color, int alpha) {
        // This keeps the RGB bits and replaces the alpha; alpha is expected in 0..255. Example:
        // 0xFFDC2626 with alpha 31 becomes 0x1FDC2626.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
