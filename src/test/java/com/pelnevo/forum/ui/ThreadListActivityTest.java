/*
 * Robolectric tests that drive ThreadListActivity against the forum server that ForumStub.start
 * brings up: paging by scrolling to the bottom, the sticky badge and tapping a row, and the
 * new-thread button for a logged-in user and for a guest. Each test opens the activity through
 * open(), which waits until the first page has been applied, so the assertions see a filled
 * adapter. The helpers read the live adapter's items list directly, and they read the activity's
 * private loading flag through reflection.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bus.ForumClient;
import app.bus.ThreadPage;
import app.ui.adapter.ThreadListAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ThreadItem;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ThreadListActivityTest {
    /**
     * Application context, used to build intents and to reach the ForumClient singleton that the
     * activity also uses.
     */
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Runs before every test. It clears ForumClient.instance and the cookie prefix, so each
        // test starts as a guest with a fresh client. The server process is started only when
        // nothing is already listening.
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Opened as HomeFragment/ForumListFragment open it; waits for page 1. */
    private ThreadListActivity open(String fid, String name) {
        // The activity reads "fid" to pick the forum; pagesUntilTheLastPage shows that "name"
        // becomes the title text.
        Intent intent = new Intent(ctx, ThreadListActivity.class).putExtra("fid", fid).putExtra("name", name);
        // setup() runs create, start and resume, so the request for page 1 is already under way
        // when this returns.
        ThreadListActivity activity = Robolectric.buildActivity(ThreadListActivity.class, intent).setup().get();
        // The loading view going GONE marks page 1 as applied; until() keeps idling the main
        // looper so that the posted callback can run, and it fails after 30 s.
        ForumStub.until(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Returns the live adapter, so later calls see pages appended after this one. The cast fails
     * if the recycler holds another adapter type.
     */
    private static ThreadListAdapter adapter(Activity activity) {
        return (ThreadListAdapter) ((RecyclerView) activity.findViewById(R.id.thread_recycler)).getAdapter();
    }

    /**
     * Linear search by tid; returns -1 when no item matches.
     */
    private static int position(ThreadListAdapter adapter, String tid) {
        for (int i = 0; i < adapter.items.size(); i++) {
            if (tid.equals(((ThreadItem) adapter.items.get(i)).tid)) return i;
        }
        return -1;
    }

    /**
     * RecyclerView binds only rows near the viewport, so the test scrolls first.
     * findViewHolderForAdapterPosition is null until a layout pass has bound that row.
     */
    private static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.thread_recycler);
        recycler.scrollToPosition(position);
        ForumStub.until(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reflection on the private field "loading"; this throws NoSuchFieldException if the field is
     * renamed.
     */
    private static boolean loading(ThreadListActivity activity) throws Exception {
        Field f = ThreadListActivity.class.getDeclaredField("loading");
        f.setAccessible(true);
        return f.getBoolean(activity);
    }

    @Test
    public void pagesUntilTheLastPage() throws Exception {
        // Page 1 is fetched directly from the client to learn the expected size and first subject;
        // await throws if the request fails.
        ThreadPage first = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchForumThreadsAsync("2", 1, cb));
        // The forum's total thread count; the paging loop below ends once the adapter holds this
        // many rows.
        int total = first.forum.threads;
        // At least two pages are needed, or scrolling would have nothing to append.
        assertTrue(first.pageCount >= 2);

        ThreadListActivity activity = open("2", "生活闲聊");
        assertEquals("生活闲聊", ((TextView) activity.findViewById(R.id.forum_title)).getText().toString());
        ThreadListAdapter adapter = adapter(activity);
        assertEquals(first.threads.size(), adapter.getItemCount());
        assertEquals(first.threads.get(0).subject, ((ThreadItem) adapter.items.get(0)).subject);

        RecyclerView recycler = activity.findViewById(R.id.thread_recycler);
        int shown = adapter.getItemCount();
        // A scroll far larger than the content reaches the bottom, which triggers loading of the
        // next page.
        recycler.scrollBy(0, 100000);
        ForumStub.until(() -> adapter.getItemCount() > shown);   // page 2 appended below page 1
        // The first row is unchanged, which shows that page 2 was appended and did not replace
        // page 1.
        assertEquals(first.threads.get(0).subject, ((ThreadItem) adapter.items.get(0)).subject);
        // Capped at 10 more pages so the loop cannot run forever. For example, with 45 threads and
        // 20 per page, page 2 brings 40 rows and one pass here reaches 45. `now` is a fresh local
        // on each pass because the lambda needs an effectively final value.
        for (int i = 0; i < 10 && adapter.getItemCount() < total; i++) {
            int now = adapter.getItemCount();
            recycler.scrollBy(0, 100000);
            ForumStub.until(() -> adapter.getItemCount() > now);
        }
        assertEquals(total, adapter.getItemCount());

        // On the last page, scrolling asks for nothing more.
        recycler.scrollBy(0, -500);
        // Scrolling up and back down fires the bottom-reached check again; the flag staying false
        // and the count staying the same show that no further page was requested.
        recycler.scrollBy(0, 100000);
        assertFalse(loading(activity));
        assertEquals(total, adapter.getItemCount());
        // The empty view stays hidden because the list has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void stickyBadgeAndTapOpensTheThread() {
        ThreadListActivity activity = open("4", "站务公告");
        ThreadListAdapter adapter = adapter(activity);
        // The row is found by tid because its index depends on the server's ordering; a -1 here
        // would make row() fail.
        int sticky = position(adapter, "1");   // seeded sticky thread of 站务公告
        View stickyRow = row(activity, sticky);
        assertEquals("欢迎来到本站", ((TextView) stickyRow.findViewById(R.id.thread_title)).getText().toString());
        assertEquals(View.VISIBLE, stickyRow.findViewById(R.id.thread_sticky).getVisibility());
        // Picks another row, index 1 when the sticky thread is first and 0 otherwise, and expects
        // that row to have no badge.
        int plain = sticky == 0 ? 1 : 0;
        assertEquals(View.GONE, row(activity, plain).findViewById(R.id.thread_sticky).getVisibility());

        // The shadow records the started intent instead of launching the detail screen.
        stickyRow.performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("tid"));
        assertEquals("欢迎来到本站", next.getStringExtra("subject"));
    }

    @Test
    public void newThreadOpensTheEditorAndOkReloadsPageOne() {
        // Logs in on the shared client before opening the list, so the activity sees a logged-in
        // session.
        ForumStub.login(ctx, "alice", "alice123");
        ThreadListActivity activity = open("3", "二手市场");
        activity.findViewById(R.id.new_post_button).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The editor is started for a result; the recorded entry keeps the intent so that a result
        // can be delivered back later.
        ShadowActivity.IntentForResult editor = shadow.getNextStartedActivityForResult();
        assertEquals(PostEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals("new", editor.intent.getStringExtra("mode"));
        assertEquals("3", editor.intent.getStringExtra("fid"));

        // The editor posts the thread, then answers RESULT_OK.
        String subject = "列表刷新 " + System.nanoTime();
        // Posts the thread as the editor would. nanoTime makes the subject unique, so it cannot
        // match a thread from an earlier run on the same server.
        ForumStub.await(cb -> ForumClient.getInstance(ctx).postThreadMobileAsync("3", subject, "内容", new ForumClient.PostOptions(), cb));
        ThreadListAdapter adapter = adapter(activity);
        // The list does not refresh by itself; the new thread is absent until the result arrives.
        assertEquals(-1, subjectPosition(adapter, subject));
        // Delivering RESULT_OK for the editor intent makes the activity reload page 1, where the
        // new thread then shows up.
        shadow.receiveResult(editor.intent, Activity.RESULT_OK, null);
        ForumStub.until(() -> subjectPosition(adapter, subject) >= 0);
    }

    /**
     * Same search as position(), but by subject.
     */
    private static int subjectPosition(ThreadListAdapter adapter, String subject) {
        for (int i = 0; i < adapter.items.size(); i++) {
            if (subject.equals(((ThreadItem) adapter.items.get(i)).subject)) return i;
        }
        return -1;
    }

    @Test
    public void guestIsSentToLogin() {
        // setUp left the client logged out, so this is a guest.
        ThreadListActivity activity = open("3", "二手市场");
        activity.findViewById(R.id.new_post_button).performClick();
        assertEquals("请先登录后再发帖", ShadowToast.getTextOfLatestToast());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Only the login screen is started; a null here shows the editor was not opened as well.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
