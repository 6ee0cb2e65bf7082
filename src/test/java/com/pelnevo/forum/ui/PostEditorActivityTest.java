/*
 * Robolectric tests for the post editor in new-thread and reply modes, opened with the mode, fid,
 * tid and subject extras. Tests log in through the stub, fill the text fields, press submit and
 * wait for the activity to finish, then use ForumClient to confirm the post reached the server. A
 * small content provider serves a cache-dir file as a gallery pick, so the image attachment path
 * runs end to end. Other tests cover per-forum drafts, the sticky box that only a moderator sees,
 * and input and server errors.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.bus.ForumClient;
import app.bus.PagedResult;
import app.bus.ThreadPage;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ThreadItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class PostEditorActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop and destroy
     * itself; passing a tid also adds a subject extra for reply mode.
     */
    private ActivityController<PostEditorActivity> editor(String mode, String fid, String tid) {
        Intent intent = new Intent(ctx, PostEditorActivity.class).putExtra("mode", mode).putExtra("fid", fid);
        if (tid != null) intent.putExtra("tid", tid).putExtra("subject", "主题");
        return Robolectric.buildActivity(PostEditorActivity.class, intent).setup();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Searches only page 1 of the forum and returns null when the subject is absent; callers use
     * subjects made unique with nanoTime, so a match is unambiguous.
     */
    private String threadOf(String fid, String subject) {
        ThreadPage page = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchForumThreadsAsync(fid, 1, cb));
        for (ThreadItem t : page.threads) if (t.subject.equals(subject)) return t.tid;
        return null;
    }

    /** The gallery's provider: content://test.gallery/<name> is that file in the cache dir. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Serves the cache-dir file named by the URI's last path segment, read-only; a missing
         * file throws FileNotFoundException to the reader.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile are needed for a picked image, so the other operations return
         * null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Bytes written to the cache dir as the picked gallery file.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    @Test
    public void newThreadPicksForumAndTypeAndIsListed() {
        ForumStub.login(ctx, "alice", "alice123");
        PostEditorActivity activity = editor("new", "", null).get();
        // no fid: the forum picker comes up
        ForumStub.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The picker's title and its first item are checked before the choice sets the activity's
        // fid.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择板块", Shadows.shadowOf(picker).getTitle().toString());
        Shadows.shadowOf(picker).clickOnItem(0); // 生活闲聊 (fid 2, with thread types)
        assertEquals("2", activity.fid);
        TextView typeText = activity.findViewById(R.id.tv_thread_type);
        // The type selector becomes visible only after the chosen forum's thread types load, hence
        // the wait.
        ForumStub.until(() -> typeText.getVisibility() == View.VISIBLE);
        typeText.performClick();
        // Picking item 1 of the type dialog must show its label and set typeId to 2.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("求助", typeText.getText().toString());
        assertEquals(2, activity.typeId);
        assertEquals(View.GONE, activity.findViewById(R.id.cb_sticky).getVisibility()); // alice is no moderator

        // The nanoTime suffix makes the subject unique, so threadOf finds this thread and no older
        // one.
        String subject = "新帖测试 " + System.nanoTime();
        type(activity, R.id.et_subject, subject);
        type(activity, R.id.et_message, "新帖正文");
        activity.findViewById(R.id.btn_submit).performClick();
        // Submitting runs in the background; finishing marks success, after which the result code
        // and toast are checked.
        ForumStub.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("发帖成功", ShadowToast.getTextOfLatestToast());
        assertTrue(threadOf("2", subject) != null);
    }

    @Test
    public void moderatorMayPin() {
        ForumStub.login(ctx, "admin", "admin123");
        PostEditorActivity activity = editor("new", "2", null).get();
        ForumStub.until(() -> activity.findViewById(R.id.cb_sticky).getVisibility() == View.VISIBLE);
    }

    @Test
    public void imageAttachmentGoesIntoTheReply() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        // Reply mode on thread 1 of forum 2.
        PostEditorActivity activity = editor("reply", "2", "1").get();
        activity.findViewById(R.id.btn_add_image).performClick();
        // The add-image button starts an ACTION_GET_CONTENT request for a result, which the test
        // answers itself.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Files.write(new File(ctx.getCacheDir(), "pic.png").toPath(), PNG);
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/pic.png")));
        TextView attachments = activity.findViewById(R.id.tv_attachments);
        // The upload runs in the background; the attachment label changing to one image is the
        // sign it finished.
        ForumStub.until(() -> "已添加 1 张图片".equals(attachments.getText().toString()));
        String tag = activity.attachTags.get(0);
        // Each uploaded image adds an [attach]id[/attach] tag with a numeric id to attachTags.
        assertTrue(tag, tag.matches("\\[attach\\]\\d+\\[/attach\\]"));

        String words = "带图回复 " + System.nanoTime();
        EditText message = activity.findViewById(R.id.et_message);
        // The words are inserted at position 0, ahead of any text the editor already holds in the
        // message.
        message.getText().insert(0, words);
        activity.findViewById(R.id.btn_submit).performClick();
        ForumStub.until(activity::isFinishing);

        // The new reply is the last post of the last page, so page 1 is fetched first for its
        // pageCount and then that page is fetched.
        PagedResult first = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchThreadPageAsync("1", 1, cb));
        PagedResult last = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchThreadPageAsync("1", first.pageCount, cb));
        String posted = last.items.get(last.items.size() - 1).message;
        // The stored message must hold both the words and an <img tag, showing the attachment went
        // in with the reply.
        assertTrue(posted, posted.contains(words) && posted.contains("<img"));
    }

    @Test
    public void draftIsKeptUntilPosted() {
        ForumStub.login(ctx, "alice", "alice123");
        // Forum 3's editor gets text typed into both fields without submitting.
        ActivityController<PostEditorActivity> first = editor("new", "3", null);
        type(first.get(), R.id.et_subject, "草稿标题");
        type(first.get(), R.id.et_message, "草稿正文");
        // Tearing the first editor down without posting must keep its text as a draft for forum 3.
        first.pause().stop().destroy();

        PostEditorActivity again = editor("new", "3", null).get();
        assertEquals("草稿标题", ((EditText) again.findViewById(R.id.et_subject)).getText().toString());
        assertEquals("草稿正文", ((EditText) again.findViewById(R.id.et_message)).getText().toString());
        // another forum has its own (empty) draft
        assertEquals("", ((EditText) editor("new", "4", null).get().findViewById(R.id.et_message)).getText().toString());

        // Only the subject is made unique; the message is still the draft text when it is
        // submitted.
        type(again, R.id.et_subject, "草稿标题 " + System.nanoTime());
        again.findViewById(R.id.btn_submit).performClick();
        ForumStub.until(again::isFinishing);
        // After a successful post the forum 3 draft is gone, so a fresh editor opens with an empty
        // message.
        assertEquals("", ((EditText) editor("new", "3", null).get().findViewById(R.id.et_message)).getText().toString());
    }

    @Test
    public void emptyFieldsGuestAndServerErrors() {
        // Without a login the editor toasts, starts LoginActivity and finishes during setup.
        PostEditorActivity guest = editor("reply", "2", "1").get();
        assertEquals("请先登录后再发帖", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());

        ForumStub.login(ctx, "alice", "alice123");
        PostEditorActivity activity = editor("new", "2", null).get();
        // The subject is checked before the message, each empty field giving its own toast.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_subject, "标题");
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        // the server refuses a subject over 80 characters; the editor stays open
        type(activity, R.id.et_subject, new String(new char[81]).replace('\0', '长'));
        type(activity, R.id.et_message, "正文");
        activity.findViewById(R.id.btn_submit).performClick();
        // submitting turns false once the server's answer is handled; waiting on it, not on
        // isFinishing, covers this failure path where the editor stays open.
        ForumStub.until(() -> !activity.submitting);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("80 个字符"));
        assertFalse(activity.isFinishing());
    }
}
