/*
 * Tests ThreadDetailActivity: loading posts page by page on scroll, the footer of related threads,
 * sharing, browse history, likes and favourites, reporting, replying through PostEditorActivity,
 * guest and server errors, and the avatar kept when a row is rebound. open() starts the activity
 * with "tid" and "subject" extras and waits until loadingView is no longer VISIBLE. Expected
 * values come from the same ForumClient the activity uses, fetched through ForumStub.await, so the
 * checks follow the data instead of fixed numbers. Tests that change likes, favourites, reports or
 * replies first create a thread of their own with freshThread, so they start from zero.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bus.ForumClient;
import app.bus.PagedResult;
import app.ui.adapter.PostListAdapter;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.pelnevo.forum.R;
import com.pelnevo.forum.model.Post;
import com.pelnevo.forum.model.ThreadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ThreadDetailActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private ThreadDetailActivity open(String tid, String subject) {
        Intent intent = new Intent(ctx, ThreadDetailActivity.class).putExtra("tid", tid).putExtra("subject", subject);
        ThreadDetailActivity activity = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        // The test only requires loadingView to stop being VISIBLE, so either GONE or INVISIBLE
        // ends the wait.
        ForumStub.until(() -> activity.loadingView.getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    /** A fresh thread by bob in forum 2, so likes, favourites and reports start from nothing. */
    private String freshThread(String subject) {
        // Logs in as bob to post the thread. Callers then log in as another user before acting on
        // it.
        ForumStub.login(ctx, "bob", "bob12345");
        ForumClient client = ForumClient.getInstance(ctx);
        ForumStub.await(cb -> client.postThreadMobileAsync("2", subject, "正文 " + subject, null, cb));
        app.bus.ThreadPage list = ForumStub.await(cb -> client.fetchForumThreadsAsync("2", 1, cb));
        // Searches only the first page of forum 2 for the exact subject. If the new thread is not
        // on that page, the AssertionError below is thrown.
        for (ThreadItem t : list.threads) if (t.subject.equals(subject)) return t.tid;
        throw new AssertionError("new thread not listed");
    }

    @Test
    public void showsPostsPageByPageAndRecordsHistory() {
        PagedResult first = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchThreadPageAsync("1", 1, cb));
        // The thread needs at least three pages so the scroll loop performs at least two page
        // fetches.
        assertTrue(first.pageCount >= 3);
        ThreadDetailActivity activity = open("1", null);
        assertEquals(first.subject, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The first page holds 10 posts, and the first of them must have its first flag set.
        assertEquals(10, activity.adapter.posts.size());
        assertEquals("楼主", ((Post) activity.adapter.posts.get(0)).first ? "楼主" : "");
        assertEquals(first.fid, activity.fid);
        // the other threads of its forum (at most 5) form the footer row
        app.bus.ThreadPage forum = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchForumThreadsAsync(first.fid, 1, cb));
        // The thread itself is excluded from its forum's list, and at most 5 others are shown. For
        // example, 8 threads in the forum give min(5, 7) = 5; a forum that holds only this thread
        // gives 0 and no footer row.
        int related = Math.min(5, forum.threads.size() - 1);
        ForumStub.until(() -> activity.adapter.relatedThreads.size() == related);
        // The footer adds one adapter item, and only when there is at least one related thread.
        assertEquals(10 + (related > 0 ? 1 : 0), activity.adapter.getItemCount());

        // scrolling down fetches the next pages until the last one, then stops
        RecyclerView list = activity.recyclerView;
        for (int p = 2; p <= first.pageCount; p++) {
            // Page p should bring the total to p*10 posts, capped at replies + 1 for the opening
            // post. With 23 replies, page 2 gives 20 and page 3 gives min(30, 24) = 24.
            final int expected = Math.min(p * 10, first.replies + 1);
            // Scrolling up slightly first ensures the big downward scroll actually moves the list
            // and reaches the end, even if the list already sits at the bottom.
            list.scrollBy(0, -50);
            list.scrollBy(0, 100000);
            ForumStub.until(() -> !activity.loading && activity.adapter.posts.size() == expected);
            assertEquals(p, activity.page);
        }
        // One more trip to the bottom after the last page must finish loading without adding any
        // posts.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        ForumStub.until(() -> !activity.loading);
        assertEquals(first.replies + 1, activity.adapter.posts.size());

        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must start with the subject and a newline and end with the app's thread
        // link for tid 1.
        assertTrue(text, text.startsWith(first.subject + "\n") && text.endsWith("forumapp://thread?tid=1"));

        String history = ctx.getSharedPreferences("browse_history", Context.MODE_PRIVATE).getString("items", "");
        // The browse history kept under "items" in the "browse_history" preferences must begin
        // with this thread's entry, in the form "1|subject|".
        assertTrue(history, history.startsWith("1|" + first.subject + "|"));
    }

    @Test
    public void likesAndFavouritesAThread() {
        String subject = "点赞收藏测试 " + System.nanoTime();
        String tid = freshThread(subject);
        // The screen reads "0" before the server's counts arrive, and counts arriving after a click
        // overwrite its result: bob's like and favourite let the wait below see the server's first.
        ForumStub.await(cb -> ForumClient.getInstance(ctx).rateThreadAsync(tid, 1, cb));
        ForumStub.await(cb -> ForumClient.getInstance(ctx).toggleFavoriteAsync(tid, 1, cb));
        ForumStub.login(ctx, "alice", "alice123");
        ThreadDetailActivity activity = open(tid, subject);
        TextView likes = activity.findViewById(R.id.tv_like_count);
        TextView favs = activity.findViewById(R.id.tv_favorite_count);
        // Each count becomes 1 only once the server's numbers arrive, so clicks happen after that
        // and cannot be overwritten by late counts.
        ForumStub.until(() -> "1".equals(likes.getText().toString()) && "1".equals(favs.getText().toString()));

        // Each click toggles the like: 1 goes to 2 with the success toast, and a second click
        // takes it back to 1 with the cancelled toast.
        activity.findViewById(R.id.btn_like).performClick();
        ForumStub.until(() -> "2".equals(likes.getText().toString()));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_like).performClick();
        ForumStub.until(() -> "1".equals(likes.getText().toString()));
        assertEquals("已取消点赞", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_favorite).performClick();
        ForumStub.until(() -> "2".equals(favs.getText().toString()));
        // The favourite must set the favorited flag and also appear in alice's favourites list
        // fetched from the server.
        assertTrue(activity.favorited);
        ForumClient.ThreadListPage mine = ForumStub.await(cb -> ForumClient.getInstance(ctx).loadFavoritesAsync(1, cb));
        boolean listed = false;
        // The |= keeps listed true once any entry matches.
        for (ThreadItem t : mine.list) listed |= t.tid.equals(tid);
        assertTrue(listed);
    }

    @Test
    public void reportsWithAReasonOnce() {
        String subject = "举报测试 " + System.nanoTime();
        String tid = freshThread(subject);
        ForumStub.login(ctx, "alice", "alice123");
        ThreadDetailActivity activity = open(tid, subject);

        activity.findViewById(R.id.btn_report).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout reasons = dialog.findViewById(R.id.ll_reason_list);
        // Submitting with no reason chosen is refused with a toast. The same happens for the
        // "other" reason when the extra description is left empty.
        dialog.findViewById(R.id.btn_report_submit).performClick();
        assertEquals("请先选择举报理由", ShadowToast.getTextOfLatestToast());
        // Child 8 is the fifth reason row, since the rows sit at indexes 0, 2, 4, 6 and 8.
        reasons.getChildAt(8).performClick(); // 其他违规 (rows and dividers alternate)
        dialog.findViewById(R.id.btn_report_submit).performClick();
        assertEquals("请填写补充描述", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_other_reason)).setText("冒充客服");
        dialog.findViewById(R.id.btn_report_submit).performClick();
        ForumStub.until(() -> "举报已提交，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));

        // the server kept it: a second report of the same thread is refused
        activity.findViewById(R.id.btn_report).performClick();
        // The dialog is looked up again because the old reference belongs to the first report.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((LinearLayout) dialog.findViewById(R.id.ll_reason_list)).getChildAt(0).performClick();
        dialog.findViewById(R.id.btn_report_submit).performClick();
        // The refusal toast is the server's message behind the "举报失败：" prefix.
        ForumStub.until(() -> "举报失败：您已举报过该主题，请等待处理".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void replyThroughTheEditorReloadsAndLandsOnTheLastPage() {
        String subject = "回复测试 " + System.nanoTime();
        String tid = freshThread(subject);
        ForumStub.login(ctx, "alice", "alice123");
        ThreadDetailActivity activity = open(tid, subject);
        // A fresh thread holds only its opening post.
        assertEquals(1, activity.adapter.posts.size());

        activity.findViewById(R.id.reply_bar).performClick();
        // Tapping the reply bar starts the editor for a result, with mode "reply", fid "2" and the
        // thread's tid.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("reply", started.intent.getStringExtra("mode"));
        assertEquals("2", started.intent.getStringExtra("fid"));
        assertEquals(tid, started.intent.getStringExtra("tid"));

        // The editor is built from the captured intent, because Robolectric records the start
        // without launching anything.
        PostEditorActivity editor = Robolectric.buildActivity(PostEditorActivity.class, started.intent).setup().get();
        String reply = "楼主说得对 " + System.nanoTime();
        ((EditText) editor.findViewById(R.id.et_message)).setText(reply);
        editor.findViewById(R.id.btn_submit).performClick();
        ForumStub.until(editor::isFinishing);
        // After posting, the editor sets RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());

        // The result is delivered by hand. The activity then reloads until it holds 2 posts, with
        // the reply second.
        Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        ForumStub.until(() -> activity.adapter.posts.size() == 2);
        assertEquals(reply, ((Post) activity.adapter.posts.get(1)).message);
    }

    @Test
    public void guestAndServerErrors() {
        // After logout, like and favourite are refused at once with a toast, without any wait.
        ForumClient.getInstance(ctx).logout();
        ThreadDetailActivity activity = open("1", "标题");
        activity.findViewById(R.id.btn_like).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_favorite).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        // a missing thread loads as an empty page; the server refuses to favourite it
        ForumStub.login(ctx, "alice", "alice123");
        // Tid 999999 loads with zero posts. The favourite request still goes to the server, which
        // refuses it, and favorited stays false.
        ThreadDetailActivity missing = open("999999", "不存在");
        assertEquals(0, missing.adapter.posts.size());
        missing.findViewById(R.id.btn_favorite).performClick();
        ForumStub.until(() -> "主题不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(missing.favorited);
    }

    @Test
    public void aRowReboundToAPostWithoutAvatarKeepsTheDefaultAvatar() {
        ThreadDetailActivity activity = open("1", null);
        Post author = (Post) activity.adapter.posts.get(0);
        // The list is replaced with the author's post and a bare new Post.
        activity.adapter.setPosts(java.util.Arrays.asList(author, new Post()));
        PostListAdapter.PostViewHolder row = (PostListAdapter.PostViewHolder)
                activity.adapter.createViewHolder(activity.recyclerView, 0);
        activity.adapter.bindViewHolder(row, 0);
        Request load = new DrawableImageViewTarget(row.avatar).getRequest();
        // The same holder is then rebound to the bare post. The drawable shown right after
        // rebinding must be the very same instance once the earlier load has stopped, so the
        // finished load did not replace it.
        activity.adapter.bindViewHolder(row, 1);
        Drawable shown = row.avatar.getDrawable();
        ForumStub.until(() -> !load.isRunning());
        assertSame(shown, row.avatar.getDrawable());
    }
}
