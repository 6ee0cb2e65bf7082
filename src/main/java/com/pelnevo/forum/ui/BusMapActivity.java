/*
 * Shows one bus line on a map. The line id from the launching intent drives three BusApi requests,
 * for line detail, stops and realtime vehicles, and each callback stores its result in fields on
 * the UI thread. Each successful line or stops load, and each direction toggle, calls refreshMap.
 * refreshMap redraws the header and, when the map is usable, clears the map and redraws route,
 * stop markers and camera before asking for vehicles again. mapEnabled gates all map work, so the
 * header still works with only a hint shown when config or map setup fails. A successful line load
 * starts a 15-second vehicle poll that onPause and onDestroy stop.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.BusApi;
import app.bus.ResultCallback;
import app.config.AppConfig;
import app.config.ConfigLoader;
import app.timeline.TagStyler;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.pelnevo.forum.App;
import com.pelnevo.forum.model.BusLine;
import com.pelnevo.forum.model.BusStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusMapActivity extends AppCompatActivity {
    public int lineId;
    public String lineNo;
    public String lineName;
    public TextureMapView mapView;
    public AMap map;
    public BusLine line;
    /**
     * Replaced wholesale when stops load, never appended to; kept in server order and reversed
     * only in a copy for the down direction.
     */
    public List<BusStop> stops = new ArrayList<>();
    /**
     * true means start station to end station; false swaps the header ends, picks polylineDown
     * first and reverses the stop order.
     */
    public boolean upDirection = true;
    /**
     * Stays false unless config selects the amap map type with a non-empty key and SDK setup
     * throws nothing; every map call checks it.
     */
    public boolean mapEnabled = false;
    
    public ProgressBar progressBar;
    public TextView routeText, lineNoView, statusText, fallbackHint;
    public TextView directionButton;
    public ImageView backButton;

    /**
     * Cleared with map.clear in refreshMap, and read by fitCameraToContent to compute the camera
     * bounds.
     */
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Marker> stopMarkers = new ArrayList<>();
    /**
     * Kept apart from stop markers because vehicles are replaced on every poll while stops are
     * only redrawn in refreshMap.
     */
    public final List<Marker> busMarkers = new ArrayList<>();
    
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while polling is scheduled; startPolling uses it to avoid a second loop and
     * stopPolling resets it.
     */
    public Runnable refreshTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig c = ConfigLoader.load(App.getInstance());
        mapEnabled = c != null && "amap".equals(c.site.mapType) && c.site.mapKey != null && !c.site.mapKey.isEmpty();
        if (mapEnabled) {
            try {
                // The privacy calls come before setApiKey, and any Throwable from the SDK turns
                // the activity into its map-less mode.
                MapsInitializer.updatePrivacyShow(this, true, true);
                MapsInitializer.updatePrivacyAgree(this, true);
                MapsInitializer.setApiKey(c.site.mapKey);
            } catch (Throwable t) { mapEnabled = false; }
        }
        setContentView(R.layout.activity_bus_map);
        lineId = getIntent().getIntExtra("lineid", -1);
        lineNo = getIntent().getStringExtra("lineno");
        lineName = getIntent().getStringExtra("name");
        // A missing extra gives -1, so an absent or non-positive id ends the activity before any
        // view or request is set up.
        if (lineId <= 0) { Toast.makeText(this, "无效的线路 ID", Toast.LENGTH_SHORT).show(); finish(); return; }
        initViews();
        progressBar.setVisibility(View.VISIBLE);
        fallbackHint.setVisibility(mapEnabled ? View.GONE : View.VISIBLE);
        if (mapEnabled) {
            try {
                // The map view must get the saved state before getMap, and the later lifecycle
                // overrides forward to it in the same way.
                mapView.onCreate(savedInstanceState);
                map = mapView.getMap();
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setScaleControlsEnabled(true);
                map.setOnMarkerClickListener(this::onMarkerClick);

                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 42; this method asks for location but does not wait for an
                    // answer, and loading goes on either way.
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 42);
                }
            } catch (Throwable t) {
                mapEnabled = false;
                fallbackHint.setVisibility(View.VISIBLE);
            }
        }
        // The two loads run at once and may finish in either order, so refreshMap has to cope with
        // line or stops still being absent.
        loadLine();
        loadStops();
    }

    public final void initViews() {
        backButton = findViewById(R.id.BACK_BUTTON);
        backButton.setOnClickListener(this::onBackClick);
        String subtitle = lineNo != null ? TagStyler.normalizeLabel(lineNo) + " 线路" : "线路详情";
        ((TextView) findViewById(R.id.TITLE)).setText(subtitle);
        mapView = findViewById(R.id.MAP_VIEW);
        progressBar = findViewById(R.id.PROGRESS);
        routeText = findViewById(R.id.ROUTE_TEXT);
        lineNoView = findViewById(R.id.LINE_NO);
        statusText = findViewById(R.id.STATUS_TEXT);
        fallbackHint = findViewById(R.id.MAP_HINT);
        directionButton = findViewById(R.id.DIRECTION_BUTTON);
        directionButton.setOnClickListener(this::onDirectionClick);
    }

    public final void onBackClick(View v) { finish(); }
    public final void onDirectionClick(View v) { upDirection = !upDirection; refreshMap(); }

    public final void loadLine() {
        BusApi.fetchLineDetail(lineId, new ResultCallback() {
            @Override public void onSuccess(Object data) { runOnUiThread(() -> { line = (BusLine) data; refreshMap(); startPolling(); }); }
            @Override public void onFailure(String error) { runOnUiThread(() -> Toast.makeText(BusMapActivity.this, "线路详情加载失败：" + error, Toast.LENGTH_SHORT).show()); }
        });
    }

    private void loadStops() {
        BusApi.fetchStopsByLine(lineId, new ResultCallback() {
            // A null payload becomes an empty list so drawStops can iterate without a null check;
            // a failed load leaves the earlier stops in place.
            @Override public void onSuccess(Object data) { runOnUiThread(() -> { stops = data == null ? new ArrayList<>() : (List<BusStop>) data; refreshMap(); }); }
            @Override public void onFailure(String error) { }
        });
    }

    public final void refreshMap() {
        // Also reached from the direction button before any load finishes, where showHeader
        // returns early because line is null.
        progressBar.setVisibility(View.GONE);
        showHeader();
        if (mapEnabled && map != null) {
            map.clear();
            stopMarkers.clear();
            polylines.clear();
            drawRoute();
            drawStops();
            fitCameraToContent();
        }
        // Runs even without a map so each refresh fetches vehicles; showBuses then only hides the
        // status text.
        loadBuses();
    }

    public final void showHeader() {
        if (line == null) return;
        String start = upDirection ? line.startStation : line.endStation;
        String end = upDirection ? line.endStation : line.startStation;
        // Prefers the server's line number over the intent extra; if both are blank the header
        // falls back to the emoji prefix with no tag.
        String ln = line.lineno != null ? line.lineno.trim() : (lineNo != null ? lineNo.trim() : "");
        if (!ln.isEmpty()) {
            lineNoView.setVisibility(View.VISIBLE);
            TagStyler.styleTag(lineNoView, ln);
            routeText.setText(start + " → " + end);
        } else {
            lineNoView.setVisibility(View.GONE);
            routeText.setText("🚌  " + start + " → " + end);
        }
        directionButton.setText(upDirection ? "⇅ 下行" : "⇅ 上行");
    }

    private void drawRoute() {
        if (!mapEnabled || map == null || line == null) return;
        // Fall back to the other direction when this one has no route geometry
        String polyline = upDirection ? line.polylineUp : line.polylineDown;
        if (polyline == null || polyline.isEmpty()) polyline = upDirection ? line.polylineDown : line.polylineUp;
        List<LatLng> points = parseCoordinates(polyline);
        // Needs at least two points to draw a line; e.g. "120.1,30.2" alone gives one point and no
        // route is drawn.
        if (points == null || points.size() < 2) return;
        PolylineOptions polylineOptions = new PolylineOptions()
                .addAll(points)
                .width(10)
                .color(Color.parseColor(upDirection ? "#FF6B8B" : "#A78BFA"))
                .zIndex(1);
        polylines.add(map.addPolyline(polylineOptions));
    }

    public final void drawStops() {
        if (!mapEnabled || map == null) return;
        List<BusStop> ordered = new ArrayList<>(stops);
        // Icons follow this list position, not seq, so reversing makes the former last stop the
        // start marker.
        if (!upDirection) Collections.reverse(ordered);
        int n = ordered.size();
        for (int i = 0; i < n; i++) {
            BusStop s = ordered.get(i);
            // A stop is skipped if either coordinate is exactly zero, yet i still counts it, so a
            // skipped first stop leaves no start icon.
            if (s.lat == 0.0 || s.lng == 0.0) continue;
            int drawableRes = i == 0 ? R.drawable.stop_start : (i == n - 1 ? R.drawable.stop_end : R.drawable.stop_middle);
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(s.lat, s.lng))
                    .icon(BitmapDescriptorFactory.fromResource(drawableRes))
                    .anchor(0.5f, 0.5f)
                    .title(s.name != null ? s.name : "")
                    .snippet("序号 #" + (s.seq > 0 ? s.seq : i + 1));
            Marker marker = map.addMarker(options);
            // The tag stored here, such as "#3  Name", is what onMarkerClick shows in a toast.
            marker.setObject("#" + (s.seq > 0 ? s.seq : i + 1) + "  " + (s.name != null ? s.name : ""));
            stopMarkers.add(marker);
        }
    }

    private void loadBuses() {
        BusApi.fetchRealtimeLine(lineId, new ResultCallback() {
            @Override public void onSuccess(Object data) { runOnUiThread(() -> showBuses((JSONObject) data)); }
            @Override public void onFailure(String error) { }
        });
    }

    private void showBuses(JSONObject json) {
        if (!mapEnabled || map == null) { statusText.setVisibility(View.GONE); return; }
        // Old vehicle markers are removed before the response is read, so an empty reply leaves no
        // stale vehicles on the map.
        for (Marker marker : busMarkers) marker.remove();
        busMarkers.clear();
        JSONArray items = json == null ? null : json.optJSONArray("items");
        if (items == null || items.length() == 0) { statusText.setVisibility(View.VISIBLE); statusText.setText("暂无实时车辆"); return; }
        int online = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // The nested defaults try each key in turn: an item with only "y" gets lat from y, and
            // one with none of the keys gets 0.0.
            double lat = item.optDouble("lat", item.optDouble("latitude", item.optDouble("y", 0.0)));
            double lng = item.optDouble("lng", item.optDouble("lon", item.optDouble("longitude", item.optDouble("x", 0.0))));
            // Only skipped when both are zero, which differs from stops, where one zero coordinate
            // is enough.
            if (lat == 0.0 && lng == 0.0) continue;
            String vehicle = item.optString("vehicle", "");
            String currentStop = item.optString("stop_name", "");
            String nextStop = item.optString("next_stop", "");
            int speed = item.optInt("speed", 0);
            // Moving vehicles get a green marker, stopped ones azure
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.defaultMarker(speed > 0 ? 120.0F : 210.0F))
                    .title(vehicle.isEmpty() ? "实时车辆 #" + (online + 1) : vehicle);
            Marker marker = map.addMarker(options);
            StringBuilder snippet = new StringBuilder();
            if (!currentStop.isEmpty()) snippet.append("当前站：").append(currentStop).append("\n");
            if (!nextStop.isEmpty()) snippet.append("下一站：").append(nextStop).append("\n");
            snippet.append("车速：").append(speed).append(" km/h");
            marker.setObject(snippet.toString());
            busMarkers.add(marker);
            online++;
        }
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("自动刷新中 · 实时在线 " + online + " 辆");
    }

    public final boolean onMarkerClick(Marker marker) {
        Object o = marker.getObject();
        if (o instanceof String) Toast.makeText(this, (String) o, Toast.LENGTH_SHORT).show();
        // Returning true marks the click as handled, so the map SDK's own marker click handling
        // does not run and only the toast appears.
        return true;
    }

    private void startPolling() {
        if (refreshTask != null) return;
        // Reloads the realtime vehicles every 15 seconds while the activity is alive
        refreshTask = new Runnable() {
            @Override public void run() {
                // Once the activity is closing the task neither fetches nor reschedules, which
                // ends the loop even without stopPolling.
                if (isFinishing() || isDestroyed()) return;
                loadBuses();
                mainHandler.postDelayed(this, 15000);
            }
        };
        // The first vehicle fetch runs right away on the next main-loop turn, and each run then
        // queues the next one itself.
        mainHandler.post(refreshTask);
    }

    private void stopPolling() {
        // Clearing the field lets a later startPolling, from onResume, create a fresh loop.
        if (refreshTask != null) { mainHandler.removeCallbacks(refreshTask); refreshTask = null; }
    }

    private void fitCameraToContent() {
        if (!mapEnabled || map == null) return;
        try {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            // Stop markers and route points both widen the bounds; with neither drawn the camera
            // is left where it was.
            boolean any = false;
            for (Marker m : stopMarkers) { builder.include(m.getPosition()); any = true; }
            for (Polyline polyline : polylines) {
                List<LatLng> points = polyline.getPoints();
                if (points != null) {
                    for (LatLng latLng : points) { builder.include(latLng); any = true; }
                }
            }
            if (!any) return;
            // 80 pixels of padding keep edge markers off the screen border; any failure while
            // fitting just leaves the camera unmoved.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 80);
            map.moveCamera(update);
        } catch (Throwable ignored) { }
    }

    // Parses "lng,lat;lng,lat;..." into points, skipping malformed pairs
    private List<LatLng> parseCoordinates(String coordinates) {
        // Returns null for a missing string but an empty list when every pair is malformed;
        // drawRoute treats both as no route.
        if (coordinates == null || coordinates.isEmpty()) return null;
        List<LatLng> points = new ArrayList<>();
        String[] pairs = coordinates.split(";");
        for (String pair : pairs) {
            String[] xy = pair.split(",");
            // Pairs must have exactly two parts, e.g. "120.1,30.2;bad;120.3,30.4" gives two
            // points, with longitude first in each pair.
            if (xy.length != 2) continue;
            try {
                double lng = Double.parseDouble(xy[0].trim());
                double lat = Double.parseDouble(xy[1].trim());
                points.add(new LatLng(lat, lng));
            } catch (NumberFormatException ignored) { }
        }
        return points;
    }

    // Polling stopped by onPause starts again here once the line is known, as loadLine starts it.
    @Override public void onResume() { super.onResume(); if (mapView != null) mapView.onResume(); if (line != null) startPolling(); }
    /**
     * Stopping here means no vehicle requests run while the screen is hidden.
     */
    @Override public void onPause() { super.onPause(); if (mapView != null) mapView.onPause(); stopPolling(); }
    @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (mapView != null) mapView.onSaveInstanceState(outState); }
    /**
     * Polling stops before the map view is destroyed, and the null field stops later lifecycle
     * calls from reaching the destroyed view.
     */
    @Override public void onDestroy() { stopPolling(); if (mapView != null) { mapView.onDestroy(); mapView = null; } super.onDestroy(); }
}
