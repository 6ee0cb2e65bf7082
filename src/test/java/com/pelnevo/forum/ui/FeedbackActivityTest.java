package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.bus.ForumClient;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
public class FeedbackActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class, new Intent(ctx, FeedbackActivity.class)).setup().get();
    }

    /** Taps the "＋" slot and hands the picker's answer back, as the gallery would. */
    private void pick(FeedbackActivity activity, String name, byte[] data) throws Exception {
        LinearLayout images = activity.findViewById(R.id.image_container);
        // The "＋" slot is taken to be the last child of the container; tapping it starts the
        // picker.
        images.getChildAt(images.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The file is written under the same name the URI uses, so the provider can find it in the
        // cache dir.
        Files.write(new File(ctx.getCacheDir(), name).toPath(), data);
        // Registers the provider under the test.gallery authority so the content URI below
        // resolves; this happens again on each pick.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        Uri uri = Uri.parse("content://test.gallery/" + name);
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The gallery's provider: content://test.gallery/<name> is that file in the cache dir, typed by its name. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The MIME type comes only from the name: a .png path is image/png and anything else is
         * text/plain. The refusal of notes.txt in serverErrorTextIsShown rests on this.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is used as a file name in the cache dir and opened read-only;
            // a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Query, insert, delete and update are not served; they return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Bytes written as each picked .png file; the image/png type comes from the file name, not
     * from these bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    @Test
    public void submitsFeedbackWithCategoryAndUploadedImages() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        FeedbackActivity activity = open();
        LinearLayout tags = activity.findViewById(R.id.tag_container);
        // The server's five categories replace the four placeholder tags, so the count going to 5
        // shows that the load has finished.
        ForumStub.until(() -> tags.getChildCount() == 5); // the server's categories replace the 4 placeholders
        tags.getChildAt(3).performClick(); // 账号问题

        LinearLayout images = activity.findViewById(R.id.image_container);
        for (int i = 0; i < 3; i++) {
            pick(activity, "shot" + i + ".png", PNG);
            final int n = i;
            // A slot turns into a FrameLayout once its image has been added, and each pick waits
            // for that before the next tap on "＋".
            ForumStub.until(() -> images.getChildAt(n) instanceof FrameLayout);
        }
        // After three images the "＋" slot is gone, so three children means three thumbnails and no
        // add slot.
        assertEquals(3, images.getChildCount()); // three images, no "＋" slot left

        // A unique text, so the feedback read back below can be told apart from earlier
        // submissions.
        String content = "反馈测试内容 " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) activity.findViewById(R.id.feedback_contact)).setText("alice@forum.example");
        activity.findViewById(R.id.feedback_submit).performClick();
        // The activity finishes once the server has accepted the feedback; that is the signal the
        // submission is complete.
        ForumStub.until(activity::isFinishing);
        assertEquals("反馈已提交，感谢您的建议！", ShadowToast.getTextOfLatestToast());
        assertEquals(MyFeedbackActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Reads page 1 of the user's feedback from the server, expecting this submission to be the
        // first entry.
        List<ForumClient.Feedback> mine = ForumStub.await(cb -> ForumClient.getInstance(ctx).loadMyFeedbackAsync(1, cb));
        ForumClient.Feedback f = mine.get(0);
        assertEquals(content, f.content);
        assertEquals("账号问题", f.category);
        assertEquals("alice@forum.example", f.contact);
        assertEquals(3, f.images.size());
        assertTrue(f.images.get(2), f.images.get(2).endsWith(".png"));
    }

    @Test
    public void guestIsSentToLogin() {
        FeedbackActivity activity = open();
        activity.findViewById(R.id.feedback_submit).performClick();
        // A guest's submit opens a dialog, and its OK button leads to the login screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortContentIsRefused() {
        ForumStub.login(ctx, "bob", "bob12345");
        FeedbackActivity activity = open();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("  太短  ");
        activity.findViewById(R.id.feedback_submit).performClick();
        assertEquals("反馈内容至少 5 个字", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the refused content led to no submission.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverErrorTextIsShown() throws Exception {
        ForumStub.login(ctx, "bob", "bob12345");
        FeedbackActivity activity = open();
        LinearLayout images = activity.findViewById(R.id.image_container);
        pick(activity, "notes.txt", "not an image".getBytes("UTF-8"));
        ForumStub.until(() -> "只能上传图片文件".equals(ShadowToast.getTextOfLatestToast()));
        // The text file was refused, so the container still holds only the "＋" slot.
        assertEquals(1, images.getChildCount()); // only the "＋" slot

        // A stale formhash makes the server reject the submission, which lets the test check how
        // the error is shown.
        PrefsStore.setFormhash(ctx, "stale");
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("表单过期时的反馈内容");
        Button submit = activity.findViewById(R.id.feedback_submit);
        submit.performClick();
        ForumStub.until(() -> "表单已过期，请刷新页面后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure, the submit button is enabled again and shows its normal label.
        assertTrue(submit.isEnabled());
        assertEquals("提交反馈", submit.getText().toString());
    }
}
