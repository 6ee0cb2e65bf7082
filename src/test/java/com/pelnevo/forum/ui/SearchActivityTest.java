/*
 * Drives SearchActivity with a keyword passed in the "keyword" intent extra, and checks both a
 * list of hits and the empty state. Each test goes through search(), which builds and sets up the
 * activity and then waits until loading_view is GONE, so assertions run only after the search
 * answer has been applied. The first test finds thread "1" in the adapter, brings its row into
 * view, taps it and reads the intent that was started. The second test uses a keyword that no post
 * can contain.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ThreadListAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ThreadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private SearchActivity search(String keyword) {
        Intent intent = new Intent(ctx, SearchActivity.class).putExtra("keyword", keyword);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // loading_view going GONE marks the end of the search; without this wait the adapter could
        // still be empty when the tests read it.
        ForumStub.until(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void hitsAreListedAndTapOpensTheThread() {
        SearchActivity activity = search("欢迎");
        assertEquals("欢迎", ((EditText) activity.findViewById(R.id.search_input)).getText().toString());
        RecyclerView recycler = activity.findViewById(R.id.search_recycler);
        ThreadListAdapter adapter = (ThreadListAdapter) recycler.getAdapter();
        // hit stays -1 when no item has tid "1", so the assertTrue below fails. If several items
        // match, the last index wins.
        int hit = -1;
        for (int i = 0; i < adapter.items.size(); i++) {
            if ("1".equals(((ThreadItem) adapter.items.get(i)).tid)) hit = i;
        }
        assertTrue(hit >= 0);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        int position = hit;
        // RecyclerView only creates holders near the viewport, so the test scrolls to the row and
        // waits for its holder before reading it.
        recycler.scrollToPosition(position);
        ForumStub.until(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        assertEquals("欢迎来到本站", ((TextView) row.findViewById(R.id.thread_title)).getText().toString());
        // Robolectric records the intent started by the click instead of launching it, and
        // getNextStartedActivity returns that intent.
        row.performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("tid"));
        assertEquals("欢迎来到本站", next.getStringExtra("subject"));
    }

    @Test
    public void noHitsShowTheEmptyText() {
        // The nanoTime suffix makes the keyword different on every run, so no stored post can
        // match it.
        String word = "无此词" + System.nanoTime();
        SearchActivity activity = search(word);
        RecyclerView recycler = activity.findViewById(R.id.search_recycler);
        assertEquals(0, recycler.getAdapter().getItemCount());
        TextView empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty text must repeat the exact keyword inside the quotes.
        assertEquals("没有找到与“" + word + "”相关的帖子", empty.getText().toString());
    }
}
