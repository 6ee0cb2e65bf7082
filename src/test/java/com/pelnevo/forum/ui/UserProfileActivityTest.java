/*
 * Robolectric tests for UserProfileActivity. They first fetch the profile, threads and replies of
 * user 2 straight from ForumClient, then check that the screen shows matching values. Switching
 * tabs quickly must leave the list holding only the reply tab's rows, even after late answers have
 * arrived. A missing uid closes the screen, and an unknown uid shows the empty view. The text
 * helper and ForumStub.until do the waiting and view lookups.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bus.ForumClient;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.model.ThreadItem;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * The activity reads the int extra "uid" and the string extra "username".
     */
    private UserProfileActivity open(int uid, String name) {
        Intent intent = new Intent(ctx, UserProfileActivity.class).putExtra("uid", uid).putExtra("username", name);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test
    public void showsProfileThreadsAndRepliesAcrossTabSwitches() throws Exception {
        ForumClient client = ForumClient.getInstance(ctx);
        // Three direct requests supply the expected values; await throws if any of them fails.
        JSONObject user = ForumStub.<JSONObject>await(cb -> client.getUserProfileAsync(2, cb)).getJSONObject("user");
        List<ThreadItem> threads = ForumStub.await(cb -> client.getUserThreadsAsync(2, 1, cb));
        JSONObject replies = ForumStub.await(cb -> client.getUserRepliesAsync(2, 1, cb));

        UserProfileActivity activity = open(2, "alice");
        View root = activity.findViewById(android.R.id.content);
        RecyclerView list = activity.findViewById(R.id.post_list);
        // The profile and the thread list load independently, so the test waits for both: credits
        // text present and row count equal to the fetched threads.
        ForumStub.until(() -> !text(root, R.id.credits_text).isEmpty() && list.getAdapter().getItemCount() == threads.size());
        assertEquals("A", text(root, R.id.avatar_text));
        // The expected level is computed with SiteStats.levelByCredits from the fetched credits.
        assertEquals(SiteStats.levelByCredits(user.getInt("credits")), text(root, R.id.level_text));
        assertEquals(user.getInt("threads") + " 主题", text(root, R.id.thread_count_text));
        assertEquals(user.getInt("reply") + " 回复", text(root, R.id.reply_count_text));
        // An empty signature is expected to show a fixed placeholder line.
        assertEquals(user.getString("sign").isEmpty() ? "这个用户很神秘，什么都没留下~" : user.getString("sign"), text(root, R.id.sign_text));
        // The registration date must read as yyyy-MM-dd, for example 2021-03-07.
        assertTrue(text(root, R.id.reg_date_text).matches("\\d{4}-\\d{2}-\\d{2}"));
        // getChildAt(0) is the first laid-out row, which holds the first fetched thread.
        assertEquals(threads.get(0).subject, text(list.getChildAt(0), R.id.user_thread_subject));

        // Quick switches while requests run: late answers of the other tab must not land in its list.
        activity.findViewById(R.id.replies_tab).performClick();
        // Three clicks in a row start requests that can overlap; the last click leaves the replies
        // tab selected.
        activity.findViewById(R.id.threads_tab).performClick();
        activity.findViewById(R.id.replies_tab).performClick();
        int replyCount = replies.getJSONArray("list").length();
        // The adapter type tells which tab's data the list holds.
        ForumStub.until(() -> list.getAdapter() instanceof UserProfileActivity.ReplyAdapter && list.getAdapter().getItemCount() == replyCount);
        // The sleep lets any late worker answers finish, and idle() then runs their posted
        // callbacks; the count staying at replyCount shows they were dropped.
        Thread.sleep(300);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(replyCount, list.getAdapter().getItemCount());
        android.graphics.Typeface face = ((TextView) activity.findViewById(R.id.threads_tab)).getTypeface();
        // A null typeface counts as not bold.
        assertTrue(face == null || !face.isBold());
        String tid = replies.getJSONArray("list").getJSONObject(0).optString("tid");
        // Each reply row names the thread it replied to by tid.
        assertEquals("💬 回复了主题 #" + tid, text(list.getChildAt(0), android.R.id.text1));
        list.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tid, next.getStringExtra("tid"));
    }

    @Test
    public void missingOrUnknownUser() {
        Intent none = new Intent(ctx, UserProfileActivity.class);
        // With no extras the activity finishes itself.
        assertTrue(Robolectric.buildActivity(UserProfileActivity.class, none).setup().get().isFinishing());

        // uid 987654 has no user on the server, so the empty view is shown. The name still comes
        // from the extra and the credits stay blank.
        UserProfileActivity activity = open(987654, "ghost");
        ForumStub.until(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("ghost", text(activity.findViewById(android.R.id.content), R.id.username_text));
        assertEquals("", text(activity.findViewById(android.R.id.content), R.id.credits_text));
    }
}
