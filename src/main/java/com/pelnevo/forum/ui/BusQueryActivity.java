/*
 * Shows a bus line list with live arrival summaries on one tab and city notices on the other, all
 * fed by BusApi. onCreate starts both the line-list load and the notice load. Every loaded list,
 * search result or cleared search box goes through showLines, which records the lines on screen
 * and starts a realtime round. A round first tries one nearby-arrivals request using the last
 * known location and matches its entries to lines by id or line number. It then queries the
 * leftover lines one by one on a three-thread pool, counting callbacks down to finishRefresh. The
 * refreshing flag keeps rounds from overlapping, and a main-thread handler repeats rounds every 30
 * seconds while the activity is resumed.
 */
package com.pelnevo.forum.ui;

import androidx.core.content.ContextCompat;

import analytics.AnalyticsManager;

import app.bus.BusApi;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import app.ui.adapter.BusLineAdapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.BusLine;
import com.pelnevo.forum.ui.bus.BusArrivals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公交线路查询：线路列表与实时到站、公告两页
 */
public class BusQueryActivity extends AppCompatActivity {

    /**
     * Tab indices passed to switchTab; any value other than TAB_REALTIME shows the notices page.
     */
    private static final int TAB_REALTIME = 0;
    private static final int TAB_SCHEDULE = 1;

    private BusLineAdapter  adapter;
    private RecyclerView    resultList;
    private EditText        searchInput;
    private TextView        searchButton;
    private LinearLayout    loadingPanel;
    private LinearLayout    emptyPanel;
    private TextView        loadingText;
    private TextView        emptyText;

    private LinearLayout    noticeContainer;
    private TextView        noticeLoadingText;
    private TextView        noticeEmptyText;
    private TextView        updateTimeText;
    private ScrollView      contentScroll;

    private View            tabRealtime;
    private View            tabSchedule;

    /**
     * Full list from the last successful fetchLineList. It is the source for local filtering and
     * for restoring the list when the search box is emptied, and it is replaced, never appended
     * to.
     */
    private List<BusLine>   allLines      = new ArrayList<>();
    /**
     * Result of scrapeBusQueryAsync. It supplies the notices and the city, which is also sent as
     * the city id for nearby-arrival requests and given to extra lines. It stays null until that
     * call succeeds.
     */
    private BusApi.BusQueryResult cityInfo;

    /**
     * Set once the first list arrives; until then searches and the empty-box watcher do nothing,
     * so they can't replace the loading panel with an empty list.
     */
    private boolean loaded = false;

    // ── 实时到站刷新 ──
    private List<BusLine>         shownLines   = new ArrayList<>();
    /**
     * Lines that appear only in a nearby-arrivals response. They are shown after shownLines (the
     * list last given to showLines, which is what rounds query), are rebuilt by each such
     * response, and are cleared by showLines.
     */
    private final List<BusLine>   extraLines   = new ArrayList<>();
    /**
     * Runs the per-line realtime queries from queryEachLine, at most three at a time; shut down in
     * onDestroy.
     */
    private final ExecutorService executor     = Executors.newFixedThreadPool(3);
    /**
     * Main-thread handler carrying both the repeating refresh task and the delayed retry from
     * showLines, so onDestroy can cancel both at once.
     */
    private final Handler         handler      = new Handler(Looper.getMainLooper());
    private Runnable              refreshTask;
    /**
     * True while a realtime round is in flight; refreshRealtime returns at once while it is set.
     * Only finishRefresh and the step just before the fallback per-line queries clear it.
     */
    private boolean               refreshing   = false;
    private static final long     REFRESH_MS   = 30_000;
    private static final int      MAX_QUERY    = 12;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_bus_query);
        // Views must be bound first because showLoading and loadNotices touch them immediately.
        initViews();
        loadLines();
        loadNotices();
    }

    private void initViews() {
        findViewById(R.id.btnBack).setOnClickListener(this::onBackClicked);

        tabRealtime = findViewById(R.id.tabRealtime);
        tabSchedule = findViewById(R.id.tabSchedule);
        tabRealtime.setOnClickListener(this::onRealtimeTabClicked);
        tabSchedule.setOnClickListener(this::onScheduleTabClicked);

        resultList = findViewById(R.id.resultList);
        resultList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BusLineAdapter(line -> openLineDetail(line));
        resultList.setAdapter(adapter);


        loadingPanel  = findViewById(R.id.loadingPanel);
        emptyPanel    = findViewById(R.id.emptyPanel);
        loadingText   = findViewById(R.id.loadingText);
        emptyText     = findViewById(R.id.emptyText);

        searchInput   = findViewById(R.id.searchInput);
        searchButton  = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this::onSearchClicked);
        searchInput.setOnEditorActionListener(this::onEditorAction);

        // 清空搜索框时恢复完整线路列表
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty box restores the full list; other edits wait for an explicit
                // search from the button or the IME action.
                if (s.length() == 0 && loaded) {
                    showLines(allLines);
                }
            }
        });

        // Notices
        contentScroll     = findViewById(R.id.contentScroll);
        noticeContainer   = findViewById(R.id.noticeContainer);
        noticeLoadingText = findViewById(R.id.noticeLoadingText);
        noticeEmptyText   = findViewById(R.id.noticeEmptyText);
        updateTimeText    = findViewById(R.id.updateTimeText);

        View btnRefresh = findViewById(R.id.btnRefresh);
        // The refresh button may be absent from the layout. A tap reloads the whole list, which
        // then starts a new round through showLines.
        if (btnRefresh != null) btnRefresh.setOnClickListener(this::onRefreshClicked);

        // Starts on the realtime page and applies the matching tab backgrounds and colours.
        switchTab(TAB_REALTIME);
    }

    private void onBackClicked(View v) { finish(); }

    private void onRealtimeTabClicked(View v) { switchTab(TAB_REALTIME); }

    private void onScheduleTabClicked(View v) { switchTab(TAB_SCHEDULE); }

    private void onSearchClicked(View v) { performSearch(); }

    private void onRefreshClicked(View v) {
        // Replaced by the update time when a round finishes, or by the plain title on failure.
        if (updateTimeText != null) updateTimeText.setText("正在刷新实时到站…");
        loadLines();
    }

    private boolean onEditorAction(TextView v, int id, KeyEvent e) {
        // Only the IME search action is consumed; returning false leaves other actions to their
        // default handling.
        if (id == EditorInfo.IME_ACTION_SEARCH) {
            performSearch();
            return true;
        }
        return false;
    }

    private void switchTab(int idx) {
        View realtimePage = findViewById(R.id.pageRealtime);
        View schedulePage = findViewById(R.id.pageSchedule);

        if (idx == TAB_REALTIME) {
            realtimePage.setVisibility(View.VISIBLE);
            schedulePage.setVisibility(View.GONE);
            tabRealtime.setBackgroundResource(R.drawable.bg_bus_tab_active);
            tabSchedule.setBackgroundResource(R.drawable.bg_bus_tab_inactive);
            ((TextView) tabRealtime).setTextColor(getColor(R.color.bg_dark));
            ((TextView) tabSchedule).setTextColor(getColor(R.color.text_secondary));
        } else {
            realtimePage.setVisibility(View.GONE);
            schedulePage.setVisibility(View.VISIBLE);
            tabSchedule.setBackgroundResource(R.drawable.bg_bus_tab_active);
            tabRealtime.setBackgroundResource(R.drawable.bg_bus_tab_inactive);
            ((TextView) tabSchedule).setTextColor(getColor(R.color.bg_dark));
            ((TextView) tabRealtime).setTextColor(getColor(R.color.text_secondary));
            // Re-render notices if available
            if (cityInfo != null && cityInfo.notices != null) {
                showNotices();
            }
        }
    }

    private void loadLines() {
        showLoading("加载线路列表…");
        BusApi.fetchLineList(new ResultCallback() {
            @Override public void onSuccess(final Object t) {
                runOnUiThread(() -> {
                    // Unchecked cast of the callback value; a null list becomes an empty one,
                    // which showLines renders as the empty panel.
                    List<BusLine> lines = (List<BusLine>) t;
                    allLines = lines != null ? lines : new ArrayList<>();
                    loaded = true;
                    showLines(allLines);
                });
            }
            @Override public void onFailure(final String err) {
                runOnUiThread(() -> {
                    showError("加载失败：" + err);
                    // A refresh tap's "正在刷新" label goes back to the plain title.
                    if (updateTimeText != null) updateTimeText.setText("实时到站");
                });
            }
        });
    }

    private void loadNotices() {
        // Resets the notices page to its loading state; showNotices or the failure branch below
        // replaces it.
        noticeLoadingText.setVisibility(View.VISIBLE);
        noticeEmptyText.setVisibility(View.GONE);
        noticeContainer.removeAllViews();

        BusApi.scrapeBusQueryAsync(new ResultCallback() {
            @Override public void onSuccess(final Object t) {
                runOnUiThread(() -> {
                    // Cached so switchTab and refreshRealtime can reuse it later.
                    cityInfo = (BusApi.BusQueryResult) t;
                    showNotices();
                });
            }
            @Override public void onFailure(final String err) {
                runOnUiThread(() -> {
                    noticeLoadingText.setVisibility(View.GONE);
                    noticeEmptyText.setVisibility(View.VISIBLE);
                    noticeEmptyText.setText("公告加载失败：" + err);
                });
            }
        });
    }

    private void showNotices() {
        noticeLoadingText.setVisibility(View.GONE);
        // Missing or empty notices show a placeholder, and the city header is skipped as well.
        if (cityInfo == null || cityInfo.notices == null || cityInfo.notices.isEmpty()) {
            noticeEmptyText.setVisibility(View.VISIBLE);
            noticeEmptyText.setText("暂无公告");
            return;
        }

        noticeEmptyText.setVisibility(View.GONE);
        // Clears earlier cards so repeated calls from switchTab don't stack duplicates.
        noticeContainer.removeAllViews();

        // Current city info header
        if (cityInfo.city != null && !cityInfo.city.isEmpty()) {
            TextView cityTv = new TextView(this);
            String cityText = "🏙️ 当前城市：" + cityInfo.city;
            // The suffix is added only when more than one city is listed; a single city gives just
            // its name.
            if (cityInfo.cities != null && cityInfo.cities.size() > 1) {
                cityText += " （更多城市待开放）";
            }
            cityTv.setText(cityText);
            cityTv.setTextColor(getColor(R.color.text_muted));
            cityTv.setTextSize(12f);
            // Padding values are raw pixels, not dp.
            cityTv.setPadding(32, 16, 32, 8);
            noticeContainer.addView(cityTv);
        }

        // Notice cards
        for (BusApi.Notice n : (List<BusApi.Notice>) cityInfo.notices) {
            View card = getLayoutInflater()
                    .inflate(R.layout.item_bus_notice, noticeContainer, false);
            TextView title = card.findViewById(R.id.noticeTitle);
            TextView text  = card.findViewById(R.id.noticeText);

            title.setText(n.title != null ? n.title : "公告");
            text.setText(n.content != null ? n.content : "");
            noticeContainer.addView(card);
        }
    }

    private void showLines(List<BusLine> lines) {
        loadingPanel.setVisibility(View.GONE);
        // An empty result picks its message from the search box: an empty query means no data at
        // all, otherwise no match.
        if (lines == null || lines.isEmpty()) {
            resultList.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.VISIBLE);
            String q = searchInput.getText().toString().trim();
            emptyText.setText(q.isEmpty() ? "暂无线路数据" : "未找到匹配的线路");
        } else {
            emptyPanel.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            // Remembered as the source for realtime rounds; extras from an earlier nearby response
            // belonged to the previous list and are dropped.
            shownLines = lines;
            extraLines.clear();
            adapter.setItems(lines);
            // 正在刷新时稍后再查实时到站
            if (refreshing) {
                // A round is in flight, so retry after 2.5 s. If that round still hasn't finished,
                // the retry hits refreshRealtime's guard, and the new list waits for the next 30 s
                // tick.
                handler.postDelayed(this::refreshRealtime, 2500);
            } else {
                refreshRealtime();
            }
        }
    }

    private void performSearch() {
        // Before the first list arrives there is nothing to filter locally, so searches are
        // ignored.
        if (!loaded) return;
        final String query = searchInput.getText().toString().trim();
        if (query.isEmpty()) {
            showLines(allLines);
            return;
        }
        // Remote search; if it fails, the callback falls back to filtering allLines locally.
        BusApi.searchLines(query, new ResultCallback() {
            @Override public void onSuccess(final Object t) {
                List<BusLine> lines = (List<BusLine>) t;
                postSearchResults(lines);
            }
            @Override public void onFailure(final String err) {
                runOnUiThread(() -> applySearchFilter(query));
            }

            private void applySearchFilter(String query) {
                // Drops the result if the box changed meanwhile: after searching "1" and then
                // typing "12", a late result for "1" no longer matches and is discarded.
                if (!query.equals(searchInput.getText().toString().trim())) return;
                showLines(filterLines(query));
            }

            private void applySearchResults(String query, List<BusLine> lines) {
                if (!query.equals(searchInput.getText().toString().trim())) return;
                // A null remote result shows the empty panel.
                showLines(lines != null ? lines : new ArrayList<>());
            }

            void postSearchResults(final List<BusLine> lines) {
                // Applied on the UI thread because showLines touches views.
                runOnUiThread(() -> applySearchResults(query, lines));
            }
        });
    }

    private List<BusLine> filterLines(String query) {
        List<BusLine> filtered = new ArrayList<>();
        // Line number and name match case-insensitively, but stations are matched against the raw
        // query, so "abc" won't find a station containing "ABC".
        String q = query.toLowerCase();
        for (BusLine line : allLines) {
            if ((line.lineno != null && line.lineno.toLowerCase().contains(q))
                    || (line.name != null && line.name.toLowerCase().contains(q))
                    || (line.startStation != null && line.startStation.contains(query))
                    || (line.endStation != null && line.endStation.contains(query))) {
                filtered.add(line);
            }
        }
        return filtered;
    }

    private void openLineDetail(BusLine line) {
        Intent intent = new Intent(this, BusLineDetailActivity.class);
        // 没有本地 lineid 的车来了线路改传车来了线路与城市
        if (line.lineid > 0 || line.chelaileLineId == null || line.chelaileLineId.isEmpty()) {
            intent.putExtra("lineid", line.lineid);
        } else {
            intent.putExtra("chelaile_line_id", line.chelaileLineId);
            intent.putExtra("chelaile_city_id", line.chelaileCityId == null ? "" : line.chelaileCityId);
            intent.putExtra("direction", line.direction);
        }
        intent.putExtra("lineno", line.lineno);
        intent.putExtra("name", line.name);
        startActivity(intent);
    }

    private void showError(String msg) {
        loadingPanel.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        emptyPanel.setVisibility(View.VISIBLE);
        emptyText.setText(msg);
        // The message appears both in the empty panel and as a long toast.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showLoading(String msg) {
        resultList.setVisibility(View.GONE);
        emptyPanel.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        loadingText.setText(msg != null ? msg : "加载中…");
    }

    // ── 实时到站表 ────────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.pageStart("bus_query");
        // Also runs after onCreate. That first tick finds shownLines empty and returns, so the
        // initial round comes from showLines once the list loads.
        startAutoRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.pageEnd("bus_query");
        // No automatic rounds run while paused; a round already in flight still completes.
        stopAutoRefresh();
    }

    @Override
    protected void onDestroy() {
        // Stops the repeating task and a refresh that showLines delayed before shutting the
        // executor, so no refresh submits work to a shut-down pool.
        stopAutoRefresh();
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    private void startAutoRefresh() {
        // Prevents a second repeating task if onResume runs again without stopAutoRefresh in
        // between.
        if (refreshTask != null) return;
        refreshTask = new Runnable() {
            @Override public void run() {
                // Returns without rescheduling once the activity is finishing or destroyed, which
                // ends the loop.
                if (isFinishing() || isDestroyed()) return;
                refreshRealtime();
                // Reschedules even when refreshRealtime skipped because a round was still running.
                handler.postDelayed(this, REFRESH_MS);
            }
        };
        // The first round runs right away, then one every REFRESH_MS.
        handler.post(refreshTask);
    }

    private void stopAutoRefresh() {
        // removeCallbacks drops only this repeating task; a delayed retry posted by showLines
        // stays queued.
        if (refreshTask != null) { handler.removeCallbacks(refreshTask); refreshTask = null; }
    }

    /** 每条线路查询实时到站，更新 rtText/rtState */
    private void refreshRealtime() {
        // Single-flight guard: while a round runs, timer ticks and showLines retries are ignored.
        if (refreshing || shownLines == null || shownLines.isEmpty()) return;
        refreshing = true;

        List<BusLine> targets = new ArrayList<>();
        int n = Math.min(shownLines.size(), MAX_QUERY);
        for (int i = 0; i < n; i++) {
            BusLine line = shownLines.get(i);
            if (line == null) continue;
            // A line needs a local id or a chelaile id to be queried at all; other lines keep
            // their previous state.
            boolean hasTrustedId = line.lineid > 0 || (line.chelaileLineId != null && !line.chelaileLineId.isEmpty());
            if (!hasTrustedId) continue;
            // Targets are marked loading before any request, and applyLinesResponse later treats
            // lines still in this state as not covered.
            line.rtState = "loading";
            line.rtText  = "…";
            line.rtSub   = "查询中";
            targets.add(line);
        }
        adapter.refresh();

        if (targets.isEmpty()) {
            // Nothing to query, but the flag is still cleared and the update time stamped.
            finishRefresh();
            return;
        }

        double[] pos = getCurrentLocation();
        if (pos == null) {
            // Without a position (no permission or no last-known location), skips the nearby
            // request and queries each line directly.
            queryEachLine(targets);
            return;
        }

        // The city from the notices scrape is sent as the city id; it is null if notices haven't
        // loaded or have no city.
        String cityId = (cityInfo != null && cityInfo.city != null && !cityInfo.city.isEmpty())
                ? cityInfo.city : null;
        BusApi.fetchNearbyArrivals(pos[0], pos[1], cityId, new ResultCallback() {
            @Override public void onSuccess(Object t) {
                JSONObject response = (JSONObject) t;
                List<BusLine> missing = applyLinesResponse(response, targets);
                if (missing.isEmpty()) finishRefresh();
                else {
                    refreshing = false;
                    // Only the lines that the nearby response left in the loading state are
                    // queried individually.
                    queryEachLine(missing);
                }
            }

            @Override public void onFailure(String error) {
                // A failed nearby request falls back to querying every target individually.
                queryEachLine(targets);
            }
        });
    }

    private double[] getCurrentLocation() {
        try {
            boolean fine = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            // With neither permission granted, getLastKnownLocation is never called.
            if (!fine && !coarse) return null;
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager == null) return null;
            Location best = null;
            // Picks the newer of the GPS and network last-known positions: one from 10 s ago beats
            // one from 5 minutes ago. No new position is requested.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            // Latitude first, then longitude, matching pos[0] and pos[1] in refreshRealtime.
            return best == null ? null : new double[]{best.getLatitude(), best.getLongitude()};
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void queryEachLine(List<BusLine> targets) {
        refreshing = true;
        // A one-element array so every callback of this round shares one counter; whichever call
        // brings it to zero runs finishRefresh.
        final int[] pending = { targets.size() };
        for (BusLine line : targets) {
            // Chelaile-only lines get no per-line query and are settled at once as "none"; if
            // every target is such a line, finishRefresh runs inside this loop.
            if (line.lineid <= 0) {
                line.rtState = "none";
                line.rtText  = "—";
                line.rtSub   = "车来了线路";
                decrementPending(pending);
                continue;
            }
            // The request starts on a pool thread; its RealtimeLineCallback applies the result and
            // decrements the counter.
            executor.execute(() -> queryRealtime(line, pending));
        }
    }

    private void queryRealtime(BusLine line, int[] pending) {
        BusApi.fetchRealtimeLine(line.lineid, new RealtimeLineCallback(this, line, pending));
    }

    void applyRealtime(BusLine line, JSONObject d) {
        // A missing or non-ok response marks the line unavailable.
        if (d == null || d.optInt("ok", 0) != 1) {
            line.rtState = "error"; line.rtText = "不可用"; line.rtSub = "";
            return;
        }
        JSONArray arr = d.optJSONArray("items");
        // No vehicles: the status message is built from the line's first and last times, the
        // realtime_available and degraded flags (defaulting to 1 and 0), and the current minute of
        // the day.
        if (arr == null || arr.length() == 0) {
            line.rtState = "none";
            boolean realtimeAvailable = d.optInt("realtime_available", 1) == 1;
            boolean degraded = d.optInt("degraded", 0) == 1;
            String firstTime = line.firstTime != null ? line.firstTime : "";
            String lastTime = line.lastTime != null ? line.lastTime : "";
            BusArrivals.ServiceStatus status = BusArrivals.resolveServiceStatus(
                    firstTime,
                    lastTime,
                    realtimeAvailable,
                    degraded,
                    BusArrivals.currentMinutesOfDay());
            BusArrivals.DisplayText display = BusArrivals.buildDisplay(
                    0,
                    new ArrayList<>(),
                    status,
                    line.startStation != null ? line.startStation : "",
                    firstTime,
                    lastTime,
                    null,
                    d.optString("depDesc", ""),
                    BusArrivals.currentMinutesOfDay());
            line.rtText = display.title;
            line.rtSub = display.subtitle.isEmpty() ? "稍后刷新" : display.subtitle;
            return;
        }
        applyRealtimeArrivals(line, arr);
    }

    private void applyRealtimeArrivals(BusLine line, JSONArray arr) {
        List<BusArrivals.Vehicle> vehicles = BusArrivals.parseVehicles(arr);
        if (vehicles.isEmpty()) {
            line.rtState = "none";
            line.rtText = "暂无车";
            line.rtSub = "稍后刷新";
            return;
        }
        BusArrivals.Vehicle best = null;
        int bestAt = Integer.MAX_VALUE;
        for (BusArrivals.Vehicle v : vehicles) {
            // Ranking key, where smaller is sooner: the ETA in seconds when positive, else 600
            // plus 60 per remaining stop, else 100000. An ETA of 420 s beats 2 stops (720), but 1
            // stop (660) beats an ETA of 900 s.
            int at = v.etaSeconds > 0 ? v.etaSeconds : (v.stopsRemaining >= 0 ? 600 + v.stopsRemaining * 60 : 100000);
            if (at < bestAt) {
                bestAt = at;
                best = v;
            }
        }
        if (best == null) best = vehicles.get(0);
        // Shows minutes via toMinutes, else the stops left, else "在途" when neither is known.
        String next = best.etaSeconds > 0
                ? BusArrivals.toMinutes(best.etaSeconds) + " 分钟"
                : (best.stopsRemaining >= 0 ? "还有 " + best.stopsRemaining + " 站" : "在途");
        line.rtState = "ok";
        line.rtText = next;
        // The subtitle counts all parsed vehicles, not just the one shown.
        line.rtSub = vehicles.size() + " 辆在途";
    }

    /**
     * 按 lines 或 items 数组把实时到站写入请求的线路，返回仍未拿到实时数据的线路。
     */
    private List<BusLine> applyLinesResponse(JSONObject d, List<BusLine> requested) {
        List<BusLine> missing = new ArrayList<>();
        // A missing or failed response reports every requested line as missing, so all of them go
        // to per-line queries.
        if (d == null || d.optInt("ok", 0) != 1) return requested;
        JSONArray lines = d.optJSONArray("lines");
        if (lines != null && lines.length() > 0) {
            List<BusLine> newLines = new ArrayList<>();
            for (int i = 0; i < lines.length(); i++) {
                JSONObject item = lines.optJSONObject(i);
                if (item == null) continue;
                // The id comes from line_id, else lineid, else an empty string.
                String chelaileId = item.optString("line_id", item.optString("lineid", ""));
                String lineno = item.optString("lineno", "");
                JSONArray arr = extractArrivals(item);
                BusLine target = null;
                for (BusLine line : requested) {
                    if (line == null) continue;
                    // An entry matches a requested line by local id as text, by chelaile id, or by
                    // line number ignoring case; the first match in request order wins.
                    boolean sameTrustedId = !chelaileId.isEmpty() && chelaileId.equals(String.valueOf(line.lineid));
                    boolean sameNativeId = !chelaileId.isEmpty() && chelaileId.equals(line.chelaileLineId);
                    boolean sameNo = !lineno.isEmpty() && line.lineno != null && lineno.equalsIgnoreCase(line.lineno);
                    if (sameTrustedId || sameNativeId || sameNo) {
                        target = line;
                        break;
                    }
                }
                if (target != null) {
                    // A matched entry without arrivals leaves the line loading, so it is reported
                    // as missing below.
                    if (arr.length() > 0) applyRealtimeArrivals(target, arr);
                } else if (arr.length() != 0 && !chelaileId.isEmpty()) {
                    // 不在当前列表中的线路作为新线路追加显示
                    BusLine found = new BusLine();
                    // lineid 0 sends this line down the chelaile branch in openLineDetail and the
                    // "none" branch in queryEachLine.
                    found.lineid = 0;
                    found.lineno = lineno;
                    found.name = item.optString("name", lineno);
                    found.startStation = item.optString("start_station");
                    found.endStation = item.optString("end_station");
                    found.direction = item.optInt("direction", 0);
                    found.chelaileLineId = chelaileId;
                    // City id comes from city_id, else chelaile_city_id, else the scraped city,
                    // else empty.
                    found.chelaileCityId = item.optString("city_id",
                            item.optString("chelaile_city_id",
                                    cityInfo != null && cityInfo.city != null ? cityInfo.city : ""));
                    applyRealtimeArrivals(found, arr);
                    newLines.add(found);
                }
            }
            // Each lines-shaped response replaces the extras. shownLines is unchanged, so later
            // rounds never query the extras.
            extraLines.clear();
            extraLines.addAll(newLines);
            List<BusLine> merged = new ArrayList<>(shownLines);
            merged.addAll(extraLines);
            // The adapter shows shownLines followed by the extras.
            adapter.setItems(merged);
            for (BusLine line : requested) {
                if ("loading".equals(line.rtState)) missing.add(line);
            }
            return missing;
        }

        // 没有 lines 时按 items 数组逐条匹配
        JSONArray items = d.optJSONArray("items");
        // Fallback shape: a flat arrival list, grouped here per requested line; with no items
        // array at all, every line is missing.
        if (items == null) return requested;
        for (BusLine line : requested) {
            JSONArray matched = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String chelaileId = item.optString("line_id", item.optString("lineid", ""));
                String lineno = item.optString("lineno", "");
                // This path matches by local id or line number only, not by chelaile id.
                if ((!chelaileId.isEmpty() && chelaileId.equals(String.valueOf(line.lineid)))
                        || (!lineno.isEmpty() && line.lineno != null && lineno.equalsIgnoreCase(line.lineno))) {
                    matched.put(item);
                }
            }
            if (matched.length() == 0) {
                missing.add(line);
                continue;
            }
            applyRealtimeArrivals(line, matched);
        }
        adapter.refresh();
        return missing;
    }

    private JSONArray extractArrivals(JSONObject item) {
        JSONArray arr = item.optJSONArray("items");
        if (arr == null) arr = item.optJSONArray("arrivals");
        if (arr == null) {
            arr = new JSONArray();
            if (item.has("eta_seconds") || item.has("order")) arr.put(item);
        }
        return arr;
    }

    void decrementPending(int[] pending) {
        // Pre-decrement: with 3 targets, the calls leave 2, 1 and then 0, and only that last call
        // finishes the round.
        if (--pending[0] > 0) return;
        finishRefresh();
    }

    private void finishRefresh() {
        // Clears the guard so the next tick or showLines retry can start a round.
        refreshing = false;
        adapter.refresh();
        if (updateTimeText != null) {
            // Stamps the device's local HH:mm at the moment the round ended.
            updateTimeText.setText("实时到站 · 更新 " + new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date()));
        }
    }

}
