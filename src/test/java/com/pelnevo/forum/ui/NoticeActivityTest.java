/*
 * Robolectric tests for the notice screen: counts and unread dots, tapping one notice, marking all
 * as read, paging past a failed request, and the guest error state. Notices are made by logging in
 * as one user to like and reply to another user's threads, then logging in as that other user so
 * the notices are theirs. Read state lives in two places, the server's isRead flag and a local
 * archive in PrefsStore, and the tests check that the screen merges them. A notice read on the
 * screen therefore stays read after a reload even while the server still reports it as unread.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bus.ForumClient;
import app.util.PrefsStore;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ThreadItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Blocks until the notice loading view is GONE, so callers assert against the finished first
     * page.
     */
    private NoticeActivity open() {
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        ForumStub.until(() -> activity.findViewById(R.id.notice_loading).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** bob likes one of alice's threads (unliking first) and replies to another: two fresh unread notices. */
    private List<ThreadItem> twoFreshNoticesForAlice() {
        ForumStub.login(ctx, "bob", "bob12345");
        ForumClient client = ForumClient.getInstance(ctx);
        List<ThreadItem> threads = ForumStub.await(cb -> client.getUserThreadsAsync(2, 1, cb));
        ForumStub.await(cb -> client.rateThreadAsync(threads.get(0).tid, -1, cb));
        ForumStub.await(cb -> client.rateThreadAsync(threads.get(0).tid, 1, cb));
        // The reply is the second notice; it is made after the like, so it is the newest of the
        // two.
        ForumStub.await(cb -> client.replyThreadAsync("", threads.get(1).tid, "同问", cb));
        // Logging in again last leaves the session on the receiving account for the caller's later
        // requests and screens.
        ForumStub.login(ctx, "alice", "alice123");
        // Returns the liked and the replied thread, so a caller can check that a notice link opens
        // one of them.
        return threads.subList(0, 2);
    }

    /**
     * Counts entries whose isRead is false or missing, since optBoolean returns false for an
     * absent key.
     */
    private static int unread(JSONArray list) {
        int n = 0;
        for (int i = 0; i < list.length(); i++) if (!list.optJSONObject(i).optBoolean("isRead")) n++;
        return n;
    }

    @Test
    public void tappingOneNoticeMarksOnlyItReadAndItStaysRead() throws Exception {
        twoFreshNoticesForAlice();
        ForumClient client = ForumClient.getInstance(ctx);
        // Reads the server's list before the screen opens, so its total and unread count are the
        // baseline for the screen's header text.
        JSONObject before = ForumStub.await(cb -> client.getNoticeListAsync(1, 30, cb));
        int unreadBefore = unread(before.getJSONArray("list"));
        // Uses at least two rather than exactly two, since notices from earlier activity may also
        // still be unread.
        assertTrue(unreadBefore >= 2);

        NoticeActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.notice_recycler);
        // The row count equals the server total only while all of this user's notices fit in the
        // first page of 30.
        assertEquals(before.getInt("total"), list.getAdapter().getItemCount());
        assertEquals("共 " + before.getInt("total") + " 条 · " + unreadBefore + " 条未读", text(activity.findViewById(android.R.id.content), R.id.notice_count));
        // The top row is expected to be the reply notice, the newer of the two just made.
        View first = list.getChildAt(0);
        assertEquals("bob 回复了您的主题", text(first, R.id.title_text));
        assertEquals(View.VISIBLE, first.findViewById(R.id.notice_fs_unread_dot).getVisibility());
        // The click's effects are posted to the main looper; idling it runs them before the row is
        // checked for expanded content and a hidden dot.
        first.performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notice_fs_content).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.notice_fs_unread_dot).getVisibility());
        // Exactly one archived entry shows that only the tapped notice was stored locally.
        assertEquals(1, PrefsStore.getNoticeArchive(ctx).length());

        // The server still holds the others as unread; a reload keeps the tapped one read.
        JSONObject after = ForumStub.await(cb -> client.getNoticeListAsync(1, 30, cb));
        // The server's unread count has not changed, so the lower count after the reload can only
        // come from the local archive.
        assertEquals(unreadBefore, unread(after.getJSONArray("list")));
        NoticeActivity again = open();
        // The reopened screen shows one fewer unread notice and no dot on the top row, proving the
        // archive is merged into the server's list.
        assertEquals("共 " + before.getInt("total") + " 条 · " + (unreadBefore - 1) + " 条未读", text(again.findViewById(android.R.id.content), R.id.notice_count));
        assertFalse(((RecyclerView) again.findViewById(R.id.notice_recycler)).getChildAt(0).findViewById(R.id.notice_fs_unread_dot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void markAllArchivesAndSyncsAndLinksOpenThreads() throws Exception {
        List<ThreadItem> liked = twoFreshNoticesForAlice();
        NoticeActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.notice_recycler);
        int total = list.getAdapter().getItemCount();

        // The link in the top row opens ThreadDetailActivity; either thread's tid is accepted
        // because the test does not fix which notice sits on top.
        list.getChildAt(0).findViewById(R.id.notice_fs_link).performClick();
        android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("tid").equals(liked.get(0).tid) || next.getStringExtra("tid").equals(liked.get(1).tid));

        // Marking all as read must toast, drop the unread count to 0, hide the button and archive
        // every shown notice.
        activity.findViewById(R.id.notice_mark_all).performClick();
        assertEquals("✓ 已全部标记为已读", ShadowToast.getTextOfLatestToast());
        assertEquals("共 " + total + " 条 · 0 条未读", text(activity.findViewById(android.R.id.content), R.id.notice_count));
        assertEquals(View.GONE, activity.findViewById(R.id.notice_mark_all).getVisibility());
        assertEquals(total, PrefsStore.getNoticeArchive(ctx).length());
        ForumClient client = ForumClient.getInstance(ctx);
        // The server sync runs in the background, so the test polls the notice list until no entry
        // is unread instead of checking once.
        ForumStub.until(() -> unread(ForumStub.<JSONObject>await(cb -> client.getNoticeListAsync(1, 30, cb)).optJSONArray("list")) == 0);
    }

    /** erin has 32 notices (two pages of 30); one on page 2 was read earlier and is archived. */
    @Test
    public void aFailedLaterPageIsAskedAgainAndAnArchivedNoticeShowsOnce() throws Exception {
        ForumStub.login(ctx, "erin", "erin1234");
        ForumClient client = ForumClient.getInstance(ctx);
        // Fetches page 2 directly and archives its first notice before the screen opens, as if it
        // had been read on an earlier visit.
        JSONObject second = ForumStub.await(cb -> client.getNoticeListAsync(2, 30, cb));
        PrefsStore.archiveNotice(ctx, second.getJSONArray("list").getJSONObject(0));
        NoticeActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.notice_recycler);
        // 31 rows from the full first page of 30 plus the archived page-2 notice, which shows
        // before page 2 has been loaded.
        assertEquals(31, list.getAdapter().getItemCount());

        client.clearSession(); // page 2 is asked for signed out: no answer
        // Scrolling to the bottom asks for page 2 while signed out, so that request fails.
        list.scrollBy(0, 100000);
        ForumStub.login(ctx, "erin", "erin1234");
        // Scrolling up and then down again after logging back in must ask for page 2 again; a list
        // that stopped paging after the failure would stay at 31.
        list.scrollBy(0, -500);
        list.scrollBy(0, 100000);
        ForumStub.until(() -> list.getAdapter().getItemCount() >= 32);
        // Exactly 32, not 33, shows the archived notice was not added a second time when page 2
        // arrived holding it.
        assertEquals(32, list.getAdapter().getItemCount());
    }

    @Test
    public void guestGetsTheLoadError() {
        // A guest's load fails, so the empty view shows the error title and a retry button instead
        // of rows.
        NoticeActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notice_empty).getVisibility());
        assertEquals("⚠️ 加载失败", text(activity.findViewById(android.R.id.content), R.id.notice_error_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notice_retry).getVisibility());
    }
}
