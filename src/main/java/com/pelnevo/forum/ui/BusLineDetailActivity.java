/*
 * Shows one bus line's stop timeline, the live arrival at a chosen stop, a direction switch, a
 * reminder and entries to the line's info and map screens. A local line id goes through
 * fetchLineDetail and then loadStops, which fetches stops and the timetable; a line with only
 * remote ids uses fetchChelaileLine, whose single response carries the line and its stops. Once
 * stops arrive, showStops picks a stop and selectStop starts queryArrivals, whose answer goes
 * through applyArrivals to the arrival panel and the timeline. direction, stops and selectedIndex
 * are shared state, and the stop, arrival and timetable callbacks capture the direction they asked
 * for, dropping answers that no longer match. While the page is resumed, a main-looper Handler
 * repeats queryArrivals every 15 seconds.
 */
package com.pelnevo.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bus.BusApi;
import app.bus.ResultCallback;
import app.ui.adapter.BusStopAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.BusLine;
import com.pelnevo.forum.model.BusStop;
import com.pelnevo.forum.ui.bus.BusArrivalService;
import com.pelnevo.forum.ui.bus.BusArrivals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 线路详情：站点时间轴、所选站的实时到站、方向切换、到站提醒，以及线路信息 / 地图入口。
 * 由 BusQueryActivity 点线路打开：本地线路带 lineid；只有车来了 ID 的线路带
 * chelaile_line_id / chelaile_city_id / direction；都带 lineno 与 name。
 */
public class BusLineDetailActivity extends AppCompatActivity {

    // 停留在本页时每 15 秒刷新一次所选站的到站信息
    private static final long REFRESH_INTERVAL_MS = 15_000L;

    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A value of 0 means only the remote ids are known. showHeader can later fill it from
     * line.lineid, which moves later stop and arrival requests onto the local endpoints.
     */
    private int lineId;
    private String chelaileLineId = "";
    private String chelaileCityId = "";
    /**
     * 0 is the forward direction and 1 the reverse; any extra value other than 1 becomes 0.
     */
    private int direction;
    private String lineNo = "";
    private String lineName = "";

    private BusLine line;
    private List<BusStop> stops = new ArrayList<>();
    /**
     * -1 means no stop is selected. queryArrivals, its callbacks and startReminder all check it
     * against the size of stops.
     */
    private int selectedIndex = -1;
    /**
     * The first timetable entry not earlier than now for the current direction. It is null until
     * found and is cleared by each loadTimetable.
     */
    private String nextDeparture;
    /**
     * Keeps the chosen stop by name across reloads, because its index changes when the direction
     * flips.
     */
    private String selectedName;

    private TextView titleText, routeText, timeText, timetableText, statusText, directionButton;
    private TextView selectedStopText, arrivalTitle, arrivalUnit, arrivalSubtitle, arrivalDetail;
    private ProgressBar progressBar;
    private BusStopAdapter adapter;

    /**
     * The runnable reposts itself after each query, so one post gives a repeating 15-second cycle
     * until it is removed.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            queryArrivals();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_line_detail);

        Intent it = getIntent();
        lineId = it.getIntExtra("lineid", 0);
        // Missing string extras keep their "" defaults, so later isEmpty checks never meet null.
        if (it.getStringExtra("chelaile_line_id") != null) chelaileLineId = it.getStringExtra("chelaile_line_id");
        if (it.getStringExtra("chelaile_city_id") != null) chelaileCityId = it.getStringExtra("chelaile_city_id");
        direction = it.getIntExtra("direction", 0) == 1 ? 1 : 0;
        if (it.getStringExtra("lineno") != null) lineNo = it.getStringExtra("lineno");
        if (it.getStringExtra("name") != null) lineName = it.getStringExtra("name");

        titleText = findViewById(R.id.titleText);
        routeText = findViewById(R.id.routeText);
        timeText = findViewById(R.id.timeText);
        timetableText = findViewById(R.id.timetableText);
        statusText = findViewById(R.id.statusText);
        directionButton = findViewById(R.id.directionButton);
        selectedStopText = findViewById(R.id.selectedStopText);
        arrivalTitle = findViewById(R.id.arrivalTitle);
        arrivalUnit = findViewById(R.id.arrivalUnit);
        arrivalSubtitle = findViewById(R.id.arrivalSubtitle);
        arrivalDetail = findViewById(R.id.arrivalDetail);
        progressBar = findViewById(R.id.progressBar);

        titleText.setText(lineNo.isEmpty() ? "线路详情" : lineNo);
        routeText.setText(lineName);

        adapter = new BusStopAdapter();
        // The tapped stop is mapped back to an index with indexOf. A stop not in the list gives
        // -1, which selectStop ignores.
        adapter.setListener((stop, isCurrent) -> selectStop(stops.indexOf(stop)));
        RecyclerView list = findViewById(R.id.stopList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        directionButton.setOnClickListener(v -> switchDirection());
        findViewById(R.id.remindButton).setOnClickListener(v -> startReminder());
        findViewById(R.id.infoButton).setOnClickListener(v -> openLineScreen(BusLineInfoActivity.class));
        findViewById(R.id.mapButton).setOnClickListener(v -> openLineScreen(BusMapActivity.class));

        // With neither id nothing loads. The reminder, info and map buttons still refuse because
        // lineId is 0 or less.
        if (lineId <= 0 && chelaileLineId.isEmpty()) {
            showStatus("线路参数无效");
            return;
        }
        loadLine();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated onResume calls from stacking two runnables. The first tick
        // comes after 15 seconds; the immediate query comes from selectStop.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /* ---- 线路与站点 ---- */

    private void loadLine() {
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        if (lineId <= 0) {
            // 车来了线路：线路、站点与车辆都在同一个应答里，先不带站序取一次
            BusApi.fetchChelaileLine(chelaileLineId, chelaileCityId, direction, 0, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    JSONObject json = (JSONObject) result;
                    // The call succeeds only if ok equals 1 and a line object is present;
                    // otherwise the server's error text, or 线路不存在, is shown.
                    if (json.optInt("ok", 0) != 1 || json.optJSONObject("line") == null) {
                        showStatus(json.optString("error", "线路不存在"));
                        return;
                    }
                    line = BusLine.fromListJson(json.optJSONObject("line"));
                    List<BusStop> list = new ArrayList<>();
                    JSONArray arr = json.optJSONArray("stops");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        if (arr.optJSONObject(i) != null) list.add(BusStop.fromJson(arr.optJSONObject(i)));
                    }
                    // Sorting by seq keeps the timeline in stop order whatever order the response
                    // used.
                    list.sort((a, b) -> Integer.compare(a.seq, b.seq));
                    showHeader();
                    showStops(list);
                }

                @Override
                public void onFailure(String message) {
                    showStatus("加载失败：" + message);
                }
            });
            return;
        }
        BusApi.fetchLineDetail(lineId, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                line = (BusLine) result;
                showHeader();
                loadStops();
            }

            @Override
            public void onFailure(String message) {
                showStatus("加载失败：" + message);
            }
        });
    }

    private void loadStops() {
        // Remote-only lines have no separate stop request, so a direction switch reloads the whole
        // line with the new direction.
        if (lineId <= 0) {
            loadLine();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        final int dir = direction;
        BusApi.fetchStops(lineId, dir, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // 期间又换了方向的旧应答丢弃
                if (dir != direction) return;
                List<BusStop> list = new ArrayList<>();
                for (Object o : (List) result) list.add((BusStop) o);
                showStops(list);
            }

            @Override
            public void onFailure(String message) {
                showStatus("站点加载失败：" + message);
            }
        });
        // The timetable is requested alongside the stops, without waiting for them.
        loadTimetable();
    }

    private void loadTimetable() {
        final int dir = direction;
        // Cleared before the request so applyArrivals never uses the other direction's next
        // departure while this one is loading.
        nextDeparture = null;
        timetableText.setText("");
        BusApi.fetchTimetable(lineId, dir, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (dir != direction) return;
                JSONObject json = (JSONObject) result;
                JSONArray times = json.optJSONArray("times");
                int now = BusArrivals.currentMinutesOfDay();
                for (int i = 0; times != null && i < times.length(); i++) {
                    // Takes the first entry in list order whose parsed minutes are at least now.
                    // For example, if now is 380 and the entries parse to 360, 390 and 420, the
                    // second entry is chosen.
                    if (BusArrivals.parseMinutesOfDay(times.optString(i)) >= now) {
                        nextDeparture = times.optString(i);
                        break;
                    }
                }
                StringBuilder text = new StringBuilder();
                // For example, an interval of 10 gives "约 10 分钟一班". A next departure adds " · 下一班
                // …", and when neither is present the text stays empty.
                if (json.optInt("interval", 0) > 0) text.append("约 ").append(json.optInt("interval")).append(" 分钟一班");
                if (nextDeparture != null) {
                    if (text.length() > 0) text.append(" · ");
                    text.append("下一班 ").append(BusArrivals.normalizeTime(nextDeparture));
                }
                timetableText.setText(text);
            }

            @Override
            public void onFailure(String message) {
                // 时刻表只是补充信息，取不到就不显示
            }
        });
    }

    private void showHeader() {
        if (line == null) return;
        // Adopts the line's own id when the page was opened with remote ids only. From then on
        // lineId is above 0.
        if (lineId <= 0 && line.lineid > 0) lineId = line.lineid;
        if (lineNo.isEmpty()) lineNo = line.lineno;
        if (lineName.isEmpty()) lineName = line.name;
        titleText.setText(lineNo.isEmpty() ? "线路详情" : lineNo);
        boolean forward = direction == 0;
        // The forward direction uses line.directionText(); the reverse builds "end → start" here.
        routeText.setText(forward ? line.directionText() : line.endStation + " → " + line.startStation);
        String hours = line.firstLastText(forward);
        timeText.setText(hours.isEmpty() ? "" : "首末班 " + hours);
        directionButton.setText(forward ? "⇅ 上行" : "⇅ 下行");
    }

    private void showStops(List<BusStop> list) {
        progressBar.setVisibility(View.GONE);
        stops = list;
        // The adapter still receives the empty list so old stops vanish. The queries' range checks
        // then fail against the empty list, so no arrival request is made.
        if (stops.isEmpty()) {
            showStatus("暂无站点数据");
            adapter.setStops(stops);
            return;
        }
        statusText.setVisibility(View.GONE);
        // Clears the vehicle marker left over from the previous list.
        adapter.setCurrentIndex(-1);
        adapter.setStops(stops);
        // 换向后站序反过来，默认选中中间一站，之前选过的站按站名找回
        int index = stops.size() / 2;
        for (int i = 0; i < stops.size(); i++) {
            // The default is the middle stop; for example, 11 stops give index 5. Any stop whose
            // name matches the earlier choice replaces it, and a later match wins.
            if (selectedName != null && selectedName.equals(stops.get(i).name)) index = i;
        }
        selectStop(index);
    }

    private void selectStop(int index) {
        if (index < 0 || index >= stops.size()) return;
        selectedIndex = index;
        selectedName = stops.get(index).name;
        adapter.setSelectedIndex(index);
        selectedStopText.setText("上车站：" + selectedName + "（第 " + stops.get(index).seq + " 站）");
        // The LOADING placeholder shows at once, before the live answer arrives.
        showArrival(BusArrivals.toDisplay(new BusArrivals.Arrival(BusArrivals.ArrivalStatus.LOADING)), "");
        queryArrivals();
    }

    private void switchDirection() {
        if (line == null) return;
        // Toggles between 0 and 1. selectedName is kept so showStops can find the same stop in the
        // reversed list.
        direction = direction == 0 ? 1 : 0;
        showHeader();
        loadStops();
    }

    /* ---- 实时到站 ---- */

    private void queryArrivals() {
        if (selectedIndex < 0 || selectedIndex >= stops.size()) return;
        final BusStop stop = stops.get(selectedIndex);
        final int dir = direction;
        // The stop and direction are captured, and results apply only if that same stop object is
        // still selected in the same direction.
        ResultCallback cb = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // 应答回来时已换站或换向的丢弃
                if (dir != direction || selectedIndex < 0 || selectedIndex >= stops.size()
                        || stops.get(selectedIndex) != stop) return;
                applyArrivals(stop, (JSONObject) result);
            }

            @Override
            public void onFailure(String message) {
                if (dir != direction || selectedIndex < 0 || selectedIndex >= stops.size()
                        || stops.get(selectedIndex) != stop) return;
                arrivalTitle.setText("—");
                arrivalUnit.setText("");
                arrivalSubtitle.setText("实时查询失败：" + message);
                arrivalDetail.setText("");
            }
        };
        // A local id uses the realtime endpoint; otherwise the remote line call is repeated with
        // the stop's seq.
        if (lineId > 0) {
            BusApi.fetchRealtime(lineId, dir, stop.seq, cb);
        } else {
            BusApi.fetchChelaileLine(chelaileLineId, chelaileCityId, dir, stop.seq, cb);
        }
    }

    private void applyArrivals(BusStop stop, JSONObject json) {
        // A missing ok counts as success here (default 1), unlike in loadLine, where a missing ok
        // means failure.
        if (json.optInt("ok", 1) != 1) {
            arrivalTitle.setText("—");
            arrivalUnit.setText("");
            arrivalSubtitle.setText(json.optString("error", "实时不可用"));
            arrivalDetail.setText("");
            return;
        }
        List vehicles = BusArrivals.parseVehicleList(json.optJSONArray("items"), stop.seq);
        BusArrivals.updateSegmentProgress(vehicles, stops);
        boolean forward = direction == 0;
        // The reverse direction uses firstTime2 and lastTime2 when they are set and otherwise
        // falls back to the forward times. Without a line, both values are "".
        String first = line == null ? "" : (forward || line.firstTime2.isEmpty() ? line.firstTime : line.firstTime2);
        String last = line == null ? "" : (forward || line.lastTime2.isEmpty() ? line.lastTime : line.lastTime2);
        int now = BusArrivals.currentMinutesOfDay();
        // A missing realtime_available flag counts as available, and a missing degraded flag
        // counts as not degraded.
        BusArrivals.ServiceStatus status = BusArrivals.resolveServiceStatus(first, last,
                json.optInt("realtime_available", 1) == 1, json.optInt("degraded", 0) == 1, now);
        // The departure stop is the first stop in the current list.
        String departure = stops.isEmpty() ? "" : stops.get(0).name;
        BusArrivals.DisplayText display = BusArrivals.buildDisplay(stop.seq, vehicles, status, departure,
                first, last, nextDeparture, json.optString("depDesc", ""), now);

        // 时间轴上标出最近一辆车所在的站
        BusArrivals.Vehicle nearest = BusArrivals.findCurrentVehicle(stop.seq, vehicles);
        // Marks the stop whose seq equals the nearest vehicle's stopOrder, or clears the marker
        // when no vehicle or no matching seq is found.
        adapter.setCurrentIndex(nearest == null ? -1 : indexOfSeq(nearest.stopOrder));
        // Results are written onto the BusStop object itself. etaMinutes becomes -1 when there is
        // no nearest vehicle or toMinutes returns null.
        stop.busCount = vehicles.size();
        stop.etaText = display.titleWithUnit();
        Integer minutes = nearest == null ? null : BusArrivals.toMinutes(nearest.etaSeconds);
        stop.etaMinutes = minutes == null ? -1 : minutes;

        StringBuilder extra = new StringBuilder();
        if (nearest != null) {
            String distance = BusArrivals.formatDistance(BusArrivals.vehicleDistanceToStop(nearest, stop));
            if (!nearest.licence.isEmpty()) extra.append(nearest.licence);
            // The licence and distance are joined with " · 距本站 ", and the service hours are added
            // after another " · ". Empty parts are skipped.
            if (!distance.isEmpty()) extra.append(extra.length() > 0 ? " · 距本站 " : "距本站 ").append(distance);
        }
        String hours = BusArrivals.formatServiceHours(first, last);
        if (!hours.isEmpty()) extra.append(extra.length() > 0 ? " · " : "").append(hours);
        showArrival(display, extra.toString());
    }

    private int indexOfSeq(int seq) {
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).seq == seq) return i;
        }
        return -1;
    }

    private void showArrival(BusArrivals.DisplayText display, String extra) {
        arrivalTitle.setText(display.title);
        arrivalUnit.setText(display.unit == null ? "" : display.unit);
        arrivalSubtitle.setText(display.subtitle == null ? "" : display.subtitle);
        // A non-empty extra goes on a new line below the detail.
        arrivalDetail.setText(extra.isEmpty() ? display.detail : display.detail + "\n" + extra);
        int color;
        // The tone decides the title color; any tone other than GO, WARN or MUTE gets the blue
        // default.
        switch (display.tone) {
            case GO: color = 0xFF0E9F6E; break;
            case WARN: color = 0xFFD97706; break;
            case MUTE: color = 0xFF9AA3B2; break;
            default: color = 0xFF3B82F6; break;
        }
        arrivalTitle.setTextColor(color);
    }

    /* ---- 提醒与跳转 ---- */

    private void startReminder() {
        if (selectedIndex < 0 || selectedIndex >= stops.size()) {
            Toast.makeText(this, "请先选择上车站", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reminders need a local line id; remote-only lines are refused.
        if (lineId <= 0) {
            Toast.makeText(this, "该线路暂不支持到站提醒", Toast.LENGTH_SHORT).show();
            return;
        }
        BusStop stop = stops.get(selectedIndex);
        BusArrivalService.startTracking(this, lineId, lineNo, stop.seq, stop.name, direction);
        Toast.makeText(this, "已开启到站提醒：" + stop.name, Toast.LENGTH_SHORT).show();
    }

    private void openLineScreen(Class<?> screen) {
        // Both target screens receive lineid, so a remote-only line cannot open them.
        if (lineId <= 0) {
            Toast.makeText(this, "线路参数无效", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra("lineid", lineId);
        intent.putExtra("lineno", lineNo);
        intent.putExtra("name", lineName);
        // BusLineInfoActivity 按 dir 显示方向；BusMapActivity 不读它
        intent.putExtra("dir", direction);
        startActivity(intent);
    }

    /**
     * The status text shows over the list without clearing it, and the spinner hides.
     */
    private void showStatus(String text) {
        progressBar.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(text);
    }
}
