/*
 * Tests ActivityCenterActivity's tab filters, keyword filter, empty message, row tap and guest
 * redirect against stub activity data. The tab helper clicks a tab by index in the tab container
 * and waits for the loading layout to hide before reading titles from the adapter.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ActivityItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ActivityCenterActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** Taps the tab at index and waits for the load to end; returns the titles listed. */
    private static List<String> tab(ActivityCenterActivity a, int index) {
        ((LinearLayout) a.findViewById(R.id.tabContainer)).getChildAt(index).performClick();
        ForumStub.until(() -> a.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        List<String> titles = new ArrayList<>();
        // A hidden list means the empty state is shown, so no titles are reported.
        if (a.findViewById(R.id.activityList).getVisibility() != View.VISIBLE) return titles;
        for (Object item : a.adapter.items) titles.add(((ActivityItem) item).title);
        return titles;
    }

    @Test
    public void filtersListAndATapOpensTheThread() {
        ForumStub.login(ctx, "alice", "alice123");
        ActivityCenterActivity a = Robolectric.buildActivity(ActivityCenterActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.activityList);
        // The first load starts on creation, so the test waits until it has filled the list.
        ForumStub.until(() -> list.getAdapter().getItemCount() > 0);
        // Tab 0 lists all four; tabs 1 and 2 split them two and two; tabs 3 and 4 depend on the
        // logged-in user.
        assertEquals(List.of("江滨徒步一日游", "周末摄影交流会", "新春聚餐", "骑行大学城"), tab(a, 0));
        assertEquals(List.of("江滨徒步一日游", "周末摄影交流会"), tab(a, 1));
        assertEquals(List.of("新春聚餐", "骑行大学城"), tab(a, 2));
        assertEquals(List.of("江滨徒步一日游", "新春聚餐"), tab(a, 3));   // alice takes part
        assertEquals(List.of("周末摄影交流会"), tab(a, 4));               // alice launched it

        // The keyword is read when the tab reloads, so it is set directly and tab 0 is clicked
        // again.
        a.keyword = "户外";
        assertEquals(List.of("江滨徒步一日游", "骑行大学城"), tab(a, 0));
        a.keyword = "不存在的分类";
        assertTrue(tab(a, 0).isEmpty());
        // No match shows the empty message instead of the list.
        assertEquals("暂无活动，换个分类看看？", ((TextView) a.findViewById(R.id.messageText)).getText().toString());

        a.keyword = "";
        tab(a, 1);
        // Measuring and laying out makes the RecyclerView bind rows, so a view holder exists at
        // position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("江滨徒步一日游", ((TextView) row.findViewById(R.id.activityTitle)).getText().toString());
        assertEquals("户外", ((TextView) row.findViewById(R.id.activityCategory)).getText().toString());
        row.performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tid travels as a string extra.
        assertEquals("8001", next.getStringExtra("tid"));
    }

    @Test
    public void aGuestIsSentToLogin() {
        ActivityCenterActivity a = Robolectric.buildActivity(ActivityCenterActivity.class).setup().get();
        // A guest gets a dialog; its OK button leads to login and closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
