/*
 * Opens the my-feedback list as a member and as a guest against the stub server. The member test
 * first submits feedback with a unique text. It then flattens row views into their TextView texts
 * to check the newest row's category, status and content, and the reply shown on a seeded,
 * answered entry. The guest test checks the empty text and that the login prompt's OK starts
 * LoginActivity.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bus.ForumClient;

import com.pelnevo.forum.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class MyFeedbackActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private MyFeedbackActivity open() {
        return Robolectric.buildActivity(MyFeedbackActivity.class, new Intent(ctx, MyFeedbackActivity.class)).setup().get();
    }

    private static void texts(View v, List<String> out) {
        // Visits depth-first in child order, so positions in out follow the order of views within
        // the row.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void listsMyFeedbackWithStatusAndReply() {
        ForumStub.login(ctx, "alice", "alice123");
        // The nanosecond suffix makes the content unique, so the row that is checked is this run's
        // submission.
        String content = "我的反馈列表测试 " + System.nanoTime();
        ForumStub.await(cb -> ForumClient.getInstance(ctx).submitFeedbackAsync("使用问题", content, "", new ArrayList<>(), cb));

        MyFeedbackActivity activity = open();
        LinearLayout list = activity.findViewById(R.id.feedback_container);
        ForumStub.until(() -> list.getChildCount() > 0);
        List<String> first = new ArrayList<>();
        texts(list.getChildAt(0), first); // newest first
        // Row texts by position: 0 is the category, 1 is the status 待处理 for a new entry, and 3 is
        // the content.
        assertEquals("使用问题", first.get(0));
        assertEquals("待处理", first.get(1));
        assertEquals(content, first.get(3));

        List<String> all = new ArrayList<>();
        texts(list, all);
        int reply = all.indexOf("官方回复"); // alice's seeded feedback, answered and adopted
        // The 官方回复 label is followed directly by the reply text.
        assertEquals("已采纳，下个版本上线。", all.get(reply + 1));
        assertTrue(all.contains("已采纳"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        // With entries present and no further page, the empty text and load-more stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_load_more).getVisibility());
    }

    @Test
    public void guestIsSentToLogin() {
        MyFeedbackActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        // A guest gets the login prompt instead of a list.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
