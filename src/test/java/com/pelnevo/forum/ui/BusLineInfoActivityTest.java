package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevo.forum.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BusLineInfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    private BusLineInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(BusLineInfoActivity.class, intent).setup().get();
    }

    private Intent line(int lineid, int dir) {
        // dir 0 is the up direction and 1 the down one, as the current-direction rows asserted
        // below show.
        return new Intent(app, BusLineInfoActivity.class).putExtra("lineid", lineid)
                .putExtra("lineno", "1路").putExtra("name", "1路（火车站—临江码头）").putExtra("dir", dir);
    }

    private static void texts(View v, List<String> out) {
        // Pre-order walk: a label is added before the value that follows it in the same layout,
        // which the label-plus-one reads rely on.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<String> shown(BusLineInfoActivity a) {
        List<String> out = new ArrayList<>();
        texts(a.layoutContainer, out);
        return out;
    }

    @Test
    public void showsLineFactsAndRealtime() {
        BusLineInfoActivity a = open(line(1, 0));
        // Both the line facts and the realtime count must have arrived before the rows are final.
        ForumStub.until(() -> a.realtimeLoaded && a.lineInfo != null);
        assertEquals("1路 详情", a.titleText.getText().toString());
        assertEquals(View.GONE, a.loadingBar.getVisibility());
        List<String> t = shown(a);
        assertTrue(t.toString(), t.contains("火车站 → 临江码头"));
        assertTrue(t.contains("票价 2元"));
        // Each value is read as t.get(t.indexOf(label) + 1). A missing label gives index -1, so
        // t.get(0) is read and the assert fails on a wrong value.
        assertEquals("上行", t.get(t.indexOf("当前方向") + 1));
        assertEquals("06:00 — 22:30", t.get(t.indexOf("首末班") + 1));
        assertEquals("9 站", t.get(t.indexOf("站点数量") + 1));
        assertEquals("刷卡 9折 · 扫码 9.5折", t.get(t.indexOf("支付方式") + 1));
        // The vehicle count changes with the clock, so it is compared with the activity's own
        // vehicleCount rather than a fixed number.
        assertEquals(a.vehicleCount + " 辆在途", t.get(t.indexOf("实时车辆") + 1));
        // The querying placeholder must be gone once realtime has loaded.
        assertFalse(t.contains("查询中…"));

        // the down direction runs the other way with its own times
        BusLineInfoActivity down = open(line(1, 1));
        // The down direction must also load both parts before its rows are read.
        ForumStub.until(() -> down.realtimeLoaded && down.lineInfo != null);
        List<String> d = shown(down);
        assertTrue(d.contains("临江码头 → 火车站"));
        assertEquals("下行", d.get(d.indexOf("当前方向") + 1));
        assertEquals("06:20 — 22:50", d.get(d.indexOf("首末班") + 1));
    }

    @Test
    public void unknownOrMissingLineIsReported() {
        BusLineInfoActivity a = open(line(9999, 0));
        // For the unknown id 9999 the status becomes visible once the server answers, and no fact
        // rows are added.
        ForumStub.until(() -> a.statusText.getVisibility() == View.VISIBLE);
        assertEquals("线路不存在或已被移除", a.statusText.getText().toString());
        assertEquals(0, a.layoutContainer.getChildCount());

        BusLineInfoActivity none = open(new Intent(app, BusLineInfoActivity.class));
        // With no extras at all, the status text is set and loadingBar hidden during setup, with
        // nothing to wait for.
        assertEquals("线路参数无效", none.statusText.getText().toString());
        assertEquals(View.GONE, none.loadingBar.getVisibility());
    }
}
