/*
 * Robolectric tests for the screen that lists the user's own posted, favourited or rated threads,
 * with the list type chosen by an intent extra. Each test first sets up server state through
 * awaited ForumClient calls and then opens the activity. The open helper returns only after the
 * first load has ended. The other helpers read thread rows and view texts so the assertions can
 * compare what the screen shows with what the client returned.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.bus.ForumClient;
import app.ui.adapter.ThreadListAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ThreadItem;

import java.util.ArrayList;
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
public class MyThreadListActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity through its full lifecycle with the type extra, then blocks until the
     * loading view is GONE, so callers see the finished first load and not an empty adapter.
     */
    private MyThreadListActivity open(int type) {
        Intent intent = new Intent(ctx, MyThreadListActivity.class).putExtra(MyThreadListActivity.EXTRA_TYPE, type);
        MyThreadListActivity activity = Robolectric.buildActivity(MyThreadListActivity.class, intent).setup().get();
        ForumStub.until(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Keeps the tid of ThreadItem rows only and skips any other row objects in the adapter's
     * items, so sizes and positions count threads alone.
     */
    private static List<String> tids(ThreadListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (Object o : adapter.items) if (o instanceof ThreadItem) out.add(((ThreadItem) o).tid);
        return out;
    }

    private static String text(MyThreadListActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void myThreadsFavouritesAndRated() {
        // Logs in and sets up the data before any activity opens, so each list's first load
        // already sees the favourite and the like.
        ForumStub.login(ctx, "bob", "bob12345");
        ForumClient client = ForumClient.getInstance(ctx);
        List<ThreadItem> posted = ForumStub.await(cb -> client.loadMyThreadsAsync(1, cb));
        List<ThreadItem> alices = ForumStub.await(cb -> client.getUserThreadsAsync(2, 1, cb));
        // Takes the last thread on the other user's first page as the one to favourite and rate.
        String tid = alices.get(alices.size() - 1).tid;
        ForumStub.await(cb -> client.toggleFavoriteAsync(tid, 1, cb));
        // Unrating and then rating again leaves the thread liked, just as the notice tests do
        // before they expect a fresh like.
        ForumStub.await(cb -> client.rateThreadAsync(tid, -1, cb));
        ForumStub.await(cb -> client.rateThreadAsync(tid, 1, cb));

        MyThreadListActivity mine = open(MyThreadListActivity.TYPE_POSTED);
        assertEquals("我的帖子", text(mine, R.id.tv_title));
        assertEquals(View.GONE, mine.findViewById(R.id.btn_post).getVisibility());
        assertEquals(posted.size(), tids(mine.adapter).size());

        MyThreadListActivity favs = open(MyThreadListActivity.TYPE_FAVORITE);
        assertEquals("我的收藏", text(favs, R.id.tv_title));
        assertTrue(tids(favs.adapter).contains(tid));
        // The total the server reports ends paging once every favourite is shown.
        assertEquals(false, favs.hasMore);

        MyThreadListActivity rated = open(MyThreadListActivity.TYPE_RATED);
        assertEquals("我赞过的", text(rated, R.id.tv_title));
        // The thread rated just now must be the first thread row of the rated list.
        assertEquals(tid, tids(rated.adapter).get(0));
        // Measuring and laying out at a fixed phone-sized frame makes the RecyclerView bind view
        // holders, which findViewHolderForAdapterPosition needs; without layout it returns null.
        rated.recyclerView.measure(0, 0);
        rated.recyclerView.layout(0, 0, 1080, 1920);
        // Steps past any leading rows that are not threads to find the first clickable thread row,
        // which the previous assert showed is the rated one.
        int row = 0;
        while (!(rated.adapter.items.get(row) instanceof ThreadItem)) row++;
        rated.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The click must start ThreadDetailActivity with the rated thread's tid in the "tid"
        // extra.
        Intent next = Shadows.shadowOf(rated).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tid, next.getStringExtra("tid"));
    }

    @Test
    public void guestSeesEmptyListsOrTheError() {
        // No login happens in this test, so both lists load as a guest and must end in their empty
        // state, with the rated list showing its own empty text.
        MyThreadListActivity rated = open(MyThreadListActivity.TYPE_RATED);
        assertEquals(0, rated.adapter.getItemCount());
        assertEquals(View.VISIBLE, rated.findViewById(R.id.empty_view).getVisibility());
        assertEquals("还没有赞过的帖子", text(rated, R.id.empty_text));

        MyThreadListActivity mine = open(MyThreadListActivity.TYPE_POSTED);
        assertEquals(0, mine.adapter.getItemCount());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.empty_view).getVisibility());
    }
}
