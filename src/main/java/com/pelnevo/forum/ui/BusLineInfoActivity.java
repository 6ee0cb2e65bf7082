/*
 * Shows the details of one bus line, using the line id, number, name and direction passed in the
 * launching intent. It starts two BusApi requests one after the other: one for live vehicles and
 * one for line info. The shared fields lineInfo and realtimeText connect them. Whichever response
 * arrives, renderDetails rebuilds the whole content area from those fields, so the realtime row
 * updates whether that response lands before or after the line data. The section, header, row and
 * formatting helpers all read lineInfo, so they are only reached after renderDetails has checked
 * that it is non-null.
 */
package com.pelnevo.forum.ui;

import androidx.core.content.ContextCompat;
import com.pelnevo.forum.R;

import app.bus.BusApi;
import app.bus.ResultCallback;

import app.timeline.TagStyler;

import app.util.ThemeColors;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusLineInfoActivity extends AppCompatActivity {
    public int lineId;
    public String lineNo;
    public String lineName;
    /**
     * -1 means the intent gave no direction; getDirection then falls back to the line's own
     * "direction" field.
     */
    public int direction = -1;
    public boolean realtimeLoaded;
    /**
     * Placeholder shown in the realtime-vehicles row until the realtime callback replaces it, or
     * if that callback has not run when details first render.
     */
    public String realtimeText = "查询中…";
    /**
     * -1 until a realtime outcome arrives, 0 on failure or an unusable response, otherwise the
     * number of items; in this class it only feeds realtimeText.
     */
    public int vehicleCount = -1;

    public LinearLayout layoutContainer;
    public ProgressBar loadingBar;
    public TextView statusText;
    public TextView titleText;
    /**
     * Stays null until the line request returns ok == 1 with a "line" object; the realtime
     * callback checks it to decide whether it may render.
     */
    public JSONObject lineInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applySavedTheme(this);
        setContentView(R.layout.activity_bus_line_info);

        layoutContainer = findViewById(R.id.contentContainer);
        loadingBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        titleText = findViewById(R.id.titleText);
        findViewById(R.id.backButton).setOnClickListener(this::onBackClick);

        // Missing extras default to -1 for the id and direction and to null for the strings;
        // helpers later fall back to the JSON values.
        lineId = getIntent().getIntExtra("lineid", -1);
        lineNo = getIntent().getStringExtra("lineno");
        lineName = getIntent().getStringExtra("name");
        direction = getIntent().getIntExtra("dir", -1);

        // Zero or negative ids stop here with an error message, so no network request is made and
        // the progress bar is hidden.
        if (lineId <= 0) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText("线路参数无效");
            loadingBar.setVisibility(View.GONE);
            return;
        }

        loadLineData();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void loadLineData() {
        loadingBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);

        // Both requests start back to back and their completion order is not fixed, so each
        // callback has to cope with the other not having finished.
        BusApi.fetchRealtimeLine(lineId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                handleRealtime((JSONObject) data);
            }

            @Override
            public void onFailure(String message) {
                // Failure is treated like an unusable response: the row shows unavailable instead
                // of staying on the placeholder.
                realtimeLoaded = true;
                realtimeText = "实时不可用";
                vehicleCount = 0;
                if (lineInfo != null) {
                    renderDetails();
                }
            }

            public void handleRealtime(JSONObject json) {
                realtimeLoaded = true;
                // Only ok == 1 counts as success; a missing "ok" reads as 0, so a response without
                // it is also shown as unavailable.
                if (json == null || json.optInt("ok", 0) != 1) {
                    realtimeText = "实时不可用";
                    vehicleCount = 0;
                } else {
                    JSONArray items = json.optJSONArray("items");
                    // A missing "items" array counts as zero vehicles; for example three items
                    // give the text "3 辆在途".
                    vehicleCount = items == null ? 0 : items.length();
                    realtimeText = vehicleCount + " 辆在途";
                }
                // Details may not be loaded yet; they pick up the realtime text when they are.
                if (lineInfo != null) {
                    renderDetails();
                }
            }
        });

        // Only this request controls the progress bar: both of its outcomes hide it, while the
        // realtime request leaves it alone.
        BusApi.fetchLine(lineId, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                handle((JSONObject) data);
            }

            @Override
            public void onFailure(String message) {
                loadingBar.setVisibility(View.GONE);
                showMessage(TextUtils.isEmpty(message) ? "线路信息加载失败" : message);
            }

            public void handle(JSONObject json) {
                loadingBar.setVisibility(View.GONE);
                // A not-ok response or one without a "line" object replaces the content with a
                // message; lineInfo then stays null, so a later realtime result does not render.
                if (json == null || json.optInt("ok", 0) != 1) {
                    showMessage("线路不存在或已被移除");
                    return;
                }

                lineInfo = json.optJSONObject("line");
                if (lineInfo == null) {
                    showMessage("线路不存在或已被移除");
                    return;
                }

                renderDetails();
            }
        });
    }

    /**
     * This can run once per response without duplicating views, because it clears the container
     * first and rebuilds every section from the current fields.
     */
    private void renderDetails() {
        if (lineInfo == null) {
            return;
        }

        layoutContainer.removeAllViews();
        statusText.setVisibility(View.GONE);

        // The JSON "lineno" wins; the intent value is used only when the key is absent. If the
        // result is empty, the title is left as it was.
        String showNo = lineInfo.optString("lineno", lineNo == null ? "" : lineNo);
        if (!TextUtils.isEmpty(showNo)) {
            titleText.setText(TagStyler.normalizeLabel(showNo) + " 详情");
        }

        layoutContainer.addView(buildHeader());

        // The direction is read once so that the station rows, direction label, timetable and stop
        // count all use the same value.
        int dir = getDirection();
        LinearLayout basicSection = createSection("基本信息");
        addInfoRow(basicSection, "线路名称", lineInfo.optString("name", lineName == null ? "" : lineName));
        // The down direction (1) runs from the end station back to the start station.
        addInfoRow(basicSection, "起点站", dir == 1 ? lineInfo.optString("end_station", "") : lineInfo.optString("start_station", ""));
        addInfoRow(basicSection, "终点站", dir == 1 ? lineInfo.optString("start_station", "") : lineInfo.optString("end_station", ""));
        addInfoRow(basicSection, "当前方向", dir == 1 ? "下行" : "上行");
        addInfoRow(basicSection, "所属城市", lineInfo.optString("city", ""));
        addInfoRow(basicSection, "线路 ID", String.valueOf(lineId));
        layoutContainer.addView(basicSection);

        LinearLayout operateSection = createSection("运营信息");
        // The first/last departure text depends on direction; see formatDepartTimes.
        addInfoRow(operateSection, "首末班", formatDepartTimes(dir));
        addInfoRow(operateSection, "票价", lineInfo.optString("price", ""));
        addInfoRow(operateSection, "发车间隔", lineInfo.optString("depart_times", ""));
        addInfoRow(operateSection, "支付方式", buildPaymentText());
        layoutContainer.addView(operateSection);

        LinearLayout dataSection = createSection("线路数据");
        // The stop count comes from the direction's own stop array, "down_stops" for 1 and
        // "up_stops" otherwise.
        addInfoRow(dataSection, "站点数量", formatStopCount(dir == 1 ? "down_stops" : "up_stops"));
        // This shows whatever realtimeText holds at render time; a later realtime callback
        // re-renders to update it.
        addInfoRow(dataSection, "实时车辆", realtimeText);
        layoutContainer.addView(dataSection);

        // The footer note is added last, so it always sits below the three sections.
        TextView tip = new TextView(this);
        tip.setText("以上信息来自公交数据源，实际发车与到站时间可能因临时调度、道路情况变化，仅供参考。");
        tip.setTextSize(11);
        tip.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        tip.setLineSpacing(dpToPx(2), 1.0f);
        tip.setPadding(dpToPx(4), dpToPx(12), dpToPx(4), 0);
        layoutContainer.addView(tip);
    }

    /**
     * The container is cleared so detail cards from an earlier render do not stay visible under
     * the error text.
     */
    private void showMessage(String message) {
        layoutContainer.removeAllViews();
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns a card holding only the accent bar and heading; callers add rows with addInfoRow and
     * then add the card to the container. The 12dp top margin spaces consecutive cards.
     */
    public final LinearLayout createSection(String title) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.card_background);
        box.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));

        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boxParams.topMargin = dpToPx(12);
        box.setLayoutParams(boxParams);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        View bar = new View(this);
        android.graphics.drawable.GradientDrawable barDrawable = new android.graphics.drawable.GradientDrawable();
        barDrawable.setCornerRadius(dpToPx(2));
        barDrawable.setColor(ThemeColors.getPrimaryColor());
        bar.setBackground(barDrawable);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dpToPx(3), dpToPx(14));
        header.addView(bar, barParams);

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(14);
        heading.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        heading.getPaint().setFakeBoldText(true);
        // Zero width with weight 1 lets the heading take the space left after the bar and its
        // margin.
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        headingParams.setMarginStart(dpToPx(8));
        heading.setLayoutParams(headingParams);
        header.addView(heading);
        box.addView(header);
        return box;
    }

    /**
     * Builds the top card: a styled line-number badge on the left, and on the right a column with
     * the name, the route in the current direction and the price, the last two only when present.
     */
    public final View buildHeader() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.card_background);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        TextView badge = new TextView(this);
        // Falls back to the intent number, and to the generic label when both are missing or the
        // JSON value is empty.
        String no = lineInfo.optString("lineno", lineNo == null ? "线路" : lineNo);
        TagStyler.styleTag(badge, TextUtils.isEmpty(no) ? "线路" : no);
        card.addView(badge);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        infoParams.setMarginStart(dpToPx(12));
        info.setLayoutParams(infoParams);

        TextView name = new TextView(this);
        String showName = TagStyler.removeRedundantSuffix(no, lineInfo.optString("name", lineName == null ? "" : lineName));
        // An empty result after TagStyler processing shows a generic details label, so the name
        // line is never blank.
        name.setText(TextUtils.isEmpty(showName) ? "线路详情" : showName);
        name.setTextSize(14);
        name.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        name.getPaint().setFakeBoldText(true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);

        int dir = getDirection();
        String start = dir == 1 ? lineInfo.optString("end_station", "") : lineInfo.optString("start_station", "");
        String end = dir == 1 ? lineInfo.optString("start_station", "") : lineInfo.optString("end_station", "");
        // The route line is dropped only when both stations are empty; if just one is missing it
        // still shows, for example "A → ".
        if (!start.isEmpty() || !end.isEmpty()) {
            TextView route = new TextView(this);
            route.setText(start + " → " + end);
            route.setTextSize(12);
            route.setTextColor(ContextCompat.getColor(this, R.color.textTertiary));
            route.setPadding(0, dpToPx(5), 0, 0);
            info.addView(route);
        }

        String price = lineInfo.optString("price", "");
        if (!TextUtils.isEmpty(price)) {
            TextView priceView = new TextView(this);
            priceView.setText("票价 " + price);
            priceView.setTextSize(11);
            priceView.setTextColor(ContextCompat.getColor(this, R.color.accent));
            priceView.setPadding(0, dpToPx(4), 0, 0);
            info.addView(priceView);
        }

        card.addView(info);
        return card;
    }

    /**
     * Adds a label/value row to a section, or nothing when the value is null or only whitespace.
     * This is how optional fields such as price or payment disappear instead of showing empty
     * rows.
     */
    public final void addInfoRow(LinearLayout parent, String label, String value) {
        String safeValue = value == null ? "" : value.trim();
        if (safeValue.isEmpty()) {
            return;
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dpToPx(10);
        row.setLayoutParams(rowParams);

        TextView key = new TextView(this);
        key.setText(label);
        key.setTextSize(12);
        key.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        // A fixed 96dp label column keeps the values lined up across rows and sections.
        key.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(96), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(key);

        TextView val = new TextView(this);
        val.setText(safeValue);
        val.setTextSize(13);
        val.setTextColor(ContextCompat.getColor(this, R.color.textPrimary));
        val.setLineSpacing(dpToPx(2), 1.0f);
        val.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        row.addView(val);

        parent.addView(row);
    }

    /**
     * Per-direction data in "dir_times" is preferred. With an array such as
     * [{first:"06:00",last:"22:00"},{...}] and dir 1, index 1 is used; with an object, key "1" is
     * used. If that entry is missing or gives no times, the flat fields are used instead.
     */
    public final String formatDepartTimes(int dir) {
        String first = "";
        String last = "";

        // "dir_times" may be an array indexed by direction or an object keyed by it.
        Object timesObj = lineInfo.opt("dir_times");
        JSONObject dirTimes = null;
        if (timesObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) timesObj;
            // Callers in this class pass getDirection(), which is 0 or 1; this only guards against
            // a shorter array, such as one with a single entry.
            if (dir < arr.length()) {
                dirTimes = arr.optJSONObject(dir);
            }
        } else if (timesObj instanceof JSONObject) {
            dirTimes = ((JSONObject) timesObj).optJSONObject(String.valueOf(dir));
        }

        if (dirTimes != null) {
            first = dirTimes.optString("first", "");
            last = dirTimes.optString("last", "");
            String formatted = formatTimeRange(first, last);
            if (!TextUtils.isEmpty(formatted)) {
                return formatted;
            }
        }

        // Flat fallback fields: "first_time"/"last_time" for direction 0, and the "2"-suffixed
        // pair for any other direction.
        if (dir == 0) {
            first = lineInfo.optString("first_time", "");
            last = lineInfo.optString("last_time", "");
        } else {
            first = lineInfo.optString("first_time2", "");
            last = lineInfo.optString("last_time2", "");
        }
        return formatTimeRange(first, last);
    }

    /**
     * Both empty gives "", so the row is hidden. One empty gives a single labelled time, for
     * example first "06:00" and last "" give "首 06:00". Both set gives "06:00 — 22:00".
     */
    public final String formatTimeRange(String first, String last) {
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
            return "";
        }
        if (TextUtils.isEmpty(last)) {
            return "首 " + first;
        }
        if (TextUtils.isEmpty(first)) {
            return "末 " + last;
        }
        return first + " — " + last;
    }

    /**
     * A missing or empty array gives "", which hides the row instead of showing zero stops.
     */
    public final String formatStopCount(String key) {
        JSONArray stops = lineInfo.optJSONArray(key);
        if (stops == null || stops.length() == 0) {
            return "";
        }
        return stops.length() + " 站";
    }

    /**
     * Each payment method counts only when its flag is exactly 1. For example, both flags 1 with
     * no discounts give "刷卡支持 · 扫码支持"; the separator appears only when card text was already
     * added.
     */
    public final String buildPaymentText() {
        StringBuilder builder = new StringBuilder();
        if (lineInfo.optInt("card_support", 0) == 1) {
            String discount = lineInfo.optString("card_discount", "");
            builder.append(TextUtils.isEmpty(discount) ? "刷卡支持" : "刷卡 " + discount);
        }
        if (lineInfo.optInt("qr_support", 0) == 1) {
            String discount = lineInfo.optString("qr_discount", "");
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(TextUtils.isEmpty(discount) ? "扫码支持" : "扫码 " + discount);
        }
        return builder.toString();
    }

    // A valid direction from the intent wins; otherwise the line's own direction is used.
    public final int getDirection() {
        if (direction == 0 || direction == 1) {
            return direction;
        }
        // A missing "direction" or any value other than 1 means direction 0.
        if (lineInfo != null && lineInfo.optInt("direction", 0) == 1) {
            return 1;
        }
        return 0;
    }

    /**
     * Rounds to the nearest pixel; for example 3dp at density 2.75 is 8.25, which gives 8px.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
