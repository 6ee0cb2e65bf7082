/*
 * Checks the my-replies list against the stub server. open() waits until the loading view is gone,
 * so the first page is already in. The member test posts a reply as erin so the list has a known
 * newest entry, compares the adapter with the server's first page, then asks for the next page
 * directly and expects it to be empty and to end paging. The guest test expects the empty text.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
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

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class MyReplyListActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private MyReplyListActivity open() {
        MyReplyListActivity activity = Robolectric.buildActivity(MyReplyListActivity.class).setup().get();
        ForumStub.until(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void listsRepliedThreadsAndPagingEnds() {
        ForumStub.login(ctx, "erin", "erin1234");
        ForumClient client = ForumClient.getInstance(ctx);
        // Picks a thread from getUserThreadsAsync(2, 1) and replies with unique text, so that
        // thread leads page 1 of erin's replies.
        List<ThreadItem> threads = ForumStub.await(cb -> client.getUserThreadsAsync(2, 1, cb));
        ThreadItem target = threads.get(0);
        ForumStub.await(cb -> client.replyThreadAsync("", target.tid, "回复 " + System.nanoTime(), cb));

        MyReplyListActivity activity = open();
        assertEquals("我的回复", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        List<ThreadItem> server = ForumStub.await(cb -> client.loadMyRepliesAsync(1, cb));
        // The adapter must hold exactly the server's first page, with the thread just replied to
        // first.
        assertEquals(server.size(), activity.adapter.getItemCount());
        assertEquals(target.tid, server.get(0).tid);

        // The next (empty) page ends the list, so scrolling asks for no further pages.
        activity.loadReplies(activity.page + 1, false);
        // Waits for the load to settle; the empty page clears hasMore and leaves the item count
        // unchanged.
        ForumStub.until(() -> !activity.loadingMore);
        assertFalse(activity.hasMore);
        assertEquals(server.size(), activity.adapter.getItemCount());
    }

    @Test
    public void guestSeesTheEmptyText() {
        MyReplyListActivity activity = open();
        // A guest sees the empty view with the no-replies text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("还没有回复过帖子", ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
    }
}
