package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import app.config.AppConfig;
import app.config.ConfigLoader;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelnevo.forum.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BusMapActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        // Clearing the cache stops a config fetched in an earlier test from turning the map on in
        // unknownLineAndMissingMapConfig.
        ConfigLoader.clearCache(app);
    }

    /** The app's own config fetch, which names the map provider and key (site.mapType/mapKey). */
    private void loadConfig() {
        // The AtomicReference carries what the callback received into the condition passed to
        // until, which waits for it to be non-null.
        AtomicReference<AppConfig> got = new AtomicReference<>();
        ConfigLoader.load(app, new ConfigLoader.HomeCallback() {
            @Override public void onLoaded(AppConfig config) { got.set(config); }
        });
        ForumStub.until(() -> got.get() != null);
    }

    private BusMapActivity open(int lineid) {
        Intent i = new Intent(app, BusMapActivity.class).putExtra("lineid", lineid).putExtra("lineno", "1路")
                .putExtra("name", "1路（火车站—临江码头）");
        return Robolectric.buildActivity(BusMapActivity.class, i).setup().get();
    }

    @Test
    public void drawsRouteStopsVehiclesAndFitsTheCamera() {
        loadConfig();
        BusMapActivity a = open(1);
        // The loaded config named a map type and key, so the map is enabled, the key reaches
        // MapsInitializer and the fallback hint stays hidden.
        assertTrue(a.mapEnabled);
        assertEquals("amap-key-forum", MapsInitializer.apiKey);
        assertEquals(View.GONE, a.fallbackHint.getVisibility());
        // Waits until the map holds exactly the stop and bus markers; for example, 9 stops and 3
        // buses give 12 markers.
        ForumStub.until(() -> a.line != null && a.stopMarkers.size() == 9 && a.statusText.getVisibility() == View.VISIBLE
                && a.map.markers.size() == 9 + a.busMarkers.size());

        // route: the up polyline, longitude-first pairs read as lat/lng
        assertEquals(1, a.map.polylines.size());
        assertEquals(9, a.map.polylines.get(0).getPoints().size());
        LatLng first = a.map.polylines.get(0).getPoints().get(0);
        assertEquals(30.2741, first.latitude, 1e-9);
        assertEquals(120.1551, first.longitude, 1e-9);
        // The up route is drawn in #FF6B8B; the down route checked later uses #A78BFA.
        assertEquals(Color.parseColor("#FF6B8B"), a.map.polylines.get(0).options.color);

        // stop markers with their start/middle/end icons, held by the map
        Marker start = a.stopMarkers.get(0);
        // The first stop marker is titled with the first stop and uses the start icon.
        assertEquals("火车站", start.options.title);
        assertEquals(R.drawable.stop_start, start.options.icon.resourceId);
        // Index 4 of the nine stops is a middle one and index 8 the last, each with its own
        // drawable.
        assertEquals(R.drawable.stop_middle, a.stopMarkers.get(4).options.icon.resourceId);
        assertEquals(R.drawable.stop_end, a.stopMarkers.get(8).options.icon.resourceId);
        assertTrue(a.map.markers.containsAll(a.stopMarkers));

        // camera fits the route with padding 80
        assertNotNull(a.map.camera);
        // The camera bounds span the route: southwest at the lowest latitude 30.2452 and longitude
        // 120.1551, northeast at latitude 30.2741, with padding 80.
        assertEquals(80, a.map.camera.padding);
        assertEquals(30.2452, a.map.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(120.1551, a.map.camera.bounds.southwest.longitude, 1e-9);
        assertEquals(30.2741, a.map.camera.bounds.northeast.latitude, 1e-9);

        // vehicles (in service hours) or the no-vehicle line
        String status = a.statusText.getText().toString();
        // With no bus markers the status shows the no-vehicle text; otherwise it counts the bus
        // markers, which the map must also hold.
        if (a.busMarkers.isEmpty()) assertEquals("暂无实时车辆", status);
        else {
            assertEquals("自动刷新中 · 实时在线 " + a.busMarkers.size() + " 辆", status);
            assertTrue(a.map.markers.containsAll(a.busMarkers));
            float hue = a.busMarkers.get(0).options.icon.hue;
            // Bus markers use hue 120 or 210, and either is accepted.
            assertTrue(hue == 120f || hue == 210f);
        }

        // a marker tap toasts its text
        assertTrue(a.map.markerClickListener.onMarkerClick(start));
        // The toast is '#', the 1-based stop number, two spaces and the title; onMarkerClick
        // returned true, so the tap was consumed.
        assertEquals("#1  火车站", ShadowToast.getTextOfLatestToast());

        // the direction switch redraws the down route
        a.directionButton.performClick();
        // After the switch the button offers the up direction. The route is redrawn as a single
        // polyline starting at latitude 30.2452, and the stop markers now begin at the other
        // terminus.
        assertEquals("⇅ 上行", a.directionButton.getText().toString());
        assertEquals("临江码头 → 火车站", a.routeText.getText().toString());
        assertEquals(1, a.map.polylines.size());
        assertEquals(Color.parseColor("#A78BFA"), a.map.polylines.get(0).options.color);
        assertEquals(30.2452, a.map.polylines.get(0).getPoints().get(0).latitude, 1e-9);
        assertEquals("临江码头", a.stopMarkers.get(0).options.title);
    }

    @Test
    public void unknownLineAndMissingMapConfig() {
        // without site.mapType/mapKey the map is off and the hint shows
        BusMapActivity a = open(9999);
        // Without loadConfig the cache is empty, so the map stays off and the hint shows. The line
        // load still runs, and its failure is toasted.
        assertFalse(a.mapEnabled);
        assertEquals(View.VISIBLE, a.fallbackHint.getVisibility());
        ForumStub.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("线路详情加载失败：线路不存在", ShadowToast.getTextOfLatestToast());
        // line stays null when the load fails.
        assertNull(a.line);

        BusMapActivity none = open(-1);
        // A negative id is refused at once: the activity finishes during setup and toasts the
        // invalid-id text.
        assertTrue(none.isFinishing());
        assertEquals("无效的线路 ID", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pollingStartsAgainWhenTheScreenComesBack() {
        // Only lineid 1 is given, with no lineno or name, because only refreshTask matters here.
        ActivityController<BusMapActivity> c = Robolectric.buildActivity(BusMapActivity.class,
                new Intent(app, BusMapActivity.class).putExtra("lineid", 1)).setup();
        BusMapActivity a = c.get();
        // refreshTask is set once polling has started.
        ForumStub.until(() -> a.refreshTask != null);
        // the user switches apps and comes back
        c.pause().stop();
        // Pause and stop clear refreshTask, and restart through resume sets it again.
        assertNull(a.refreshTask);
        c.restart().start().resume();
        assertNotNull(a.refreshTask);
    }
}
