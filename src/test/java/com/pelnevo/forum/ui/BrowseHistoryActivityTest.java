/*
 * Robolectric tests for BrowseHistoryActivity, which lists threads recorded in the browse_history
 * preferences under the key items. The first test posts a thread whose subject contains '|'
 * characters, then opens ThreadDetailActivity for thread 1 and then for the new thread so each
 * writes a history entry. It checks the listed rows, the intent a row click starts, and the clear
 * button. The second test checks the empty view when there is no history.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bus.ForumClient;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ThreadItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BrowseHistoryActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Casts the view found by id to TextView, so an id that is not a TextView throws
     * ClassCastException.
     */
    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test
    public void threadsViewedInDetailAreListedEvenWithBarsInTheTitle() {
        ForumStub.login(ctx, "bob", "bob12345");
        ForumClient client = ForumClient.getInstance(ctx);
        // The nanoTime suffix makes the subject unique across runs, so the filter below finds this
        // post and not an older one with the same bars.
        String subject = "竖线|标题||测试 " + System.nanoTime();
        // After posting, page 1 of bob's own threads is read to learn the new tid; get() throws if
        // the subject is not found there.
        ForumStub.await(cb -> client.postThreadMobileAsync("3", subject, "内容", new ForumClient.PostOptions(), cb));
        List<ThreadItem> mine = ForumStub.await(cb -> client.loadMyThreadsAsync(1, cb));
        String tid = mine.stream().filter(t -> subject.equals(t.subject)).findFirst().get().tid;

        // ThreadDetailActivity writes the history once the thread page has loaded.
        for (String id : new String[] {"1", tid}) {
            Intent intent = new Intent(ctx, ThreadDetailActivity.class).putExtra("tid", id).putExtra("subject", "");
            Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup();
            // Each entry in items begins with its tid followed by '|', and the newest view comes
            // first, so each pass waits for its own id at the front.
            ForumStub.until(() -> ctx.getSharedPreferences("browse_history", Context.MODE_PRIVATE).getString("items", "").startsWith(id + "|"));
        }

        BrowseHistoryActivity activity = Robolectric.buildActivity(BrowseHistoryActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(R.id.historyContainer);
        // Two rows, newest first, so the bar-laden title must come back whole even though '|'
        // follows each tid in storage.
        assertEquals(2, rows.getChildCount());
        assertEquals(subject, text(rows.getChildAt(0), R.id.tvTitle));
        // The thread was viewed moments ago, so its time reads as the just-now text.
        assertEquals("刚刚", text(rows.getChildAt(0), R.id.tvTime));
        assertEquals(View.GONE, activity.findViewById(R.id.historyEmpty).getVisibility());
        rows.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(tid, next.getStringExtra("tid"));
        assertEquals(subject, next.getStringExtra("subject"));

        // Clearing empties the same container in place and makes the empty view visible.
        activity.findViewById(R.id.historyClear).performClick();
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyEmpty).getVisibility());
    }

    @Test
    public void emptyHistoryShowsTheEmptyView() {
        BrowseHistoryActivity activity = Robolectric.buildActivity(BrowseHistoryActivity.class).setup().get();
        // With nothing stored, no rows are built and the empty view is visible from setup.
        assertTrue(((LinearLayout) activity.findViewById(R.id.historyContainer)).getChildCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyEmpty).getVisibility());
    }
}
