/*
 * Drives TaskDetailActivity through viewing a task, applying, abandoning, claiming, and an apply
 * the site refuses, and also checks that a guest is sent to log in. open() starts the activity
 * with a "task_id" extra and waits for the DrawableRes.drawable_K2 view to become GONE. press()
 * clicks a button and waits until the toast, the status text in DrawableRes.drawable_n7 and that
 * view all match, because the reload after an action is asynchronous. Two tests then open
 * TaskCenterActivity through TaskCenterActivityTest's helpers to see the same change in the task
 * list. Each test logs in as its own user, and the refused-apply test undoes its server-side
 * application in finally.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bus.ForumClient;
import app.bus.TaskScraper;
import app.res.DrawableRes;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.CreditResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** Opens a task as the task list does and waits for its page. */
    private TaskDetailActivity open(int taskId) {
        Intent it = new Intent(ctx, TaskDetailActivity.class).putExtra("task_id", taskId);
        TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class, it).setup().get();
        ForumStub.until(() -> a.findViewById(DrawableRes.drawable_K2).getVisibility() == View.GONE);
        return a;
    }

    private static String text(TaskDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Button primary(TaskDetailActivity a) {
        // The primary action button. Its label and enabled state follow the task's status.
        return a.findViewById(DrawableRes.drawable_T);
    }

    /** Clicks the primary button and waits for the toast and the reloaded status. */
    private static void press(TaskDetailActivity a, Button b, String toast, String status) {
        b.performClick();
        // All three conditions must hold at once. The toast alone can appear before the status has
        // reloaded.
        ForumStub.until(() -> toast.equals(ShadowToast.getTextOfLatestToast())
                && status.equals(text(a, DrawableRes.drawable_n7))
                && a.findViewById(DrawableRes.drawable_K2).getVisibility() == View.GONE);
    }

    private int credits() {
        // Fetches the logged-in user's credit result and parses its total. parseInt throws if
        // total is not a plain integer.
        CreditResult r = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchCreditResultAsync(cb));
        return Integer.parseInt(r.total);
    }

    @Test
    public void showsPeriodRewardGoalConditionsAndProgress() {
        ForumStub.login(ctx, "admin", "admin123");
        TaskDetailActivity a = open(2);
        // The DrawableRes.drawable_F0 view must be visible once the page has loaded.
        assertEquals(View.VISIBLE, a.findViewById(DrawableRes.drawable_F0).getVisibility());
        assertEquals("每日一帖", text(a, DrawableRes.drawable_z7));
        assertEquals("每天允许申请一次", text(a, DrawableRes.drawable_u6));
        assertEquals("在生活闲聊版块发表一篇新主题，分享你的日常。", text(a, DrawableRes.drawable_X4));
        assertEquals("金钱 5", text(a, DrawableRes.drawable_T6));
        assertEquals("生活闲聊 发新主题 1 次", text(a, DrawableRes.drawable_v5));
        assertEquals("用户组: 所有用户组", text(a, DrawableRes.drawable_O4));
        // Progress reads 0% before the task has been applied for.
        assertEquals("0%", text(a, DrawableRes.drawable_D6));
        assertEquals("📝 待申请", text(a, DrawableRes.drawable_n7));
        assertEquals("🚀 立即申请", primary(a).getText().toString());
        // The abandon button stays hidden until the task is applied for.
        assertEquals(View.GONE, a.findViewById(DrawableRes.drawable_h0).getVisibility());
    }

    @Test
    public void applyShowsInDoingAndAbandonPutsItBackInNew() {
        ForumStub.login(ctx, "bob", "bob12345");
        TaskDetailActivity a = open(3);
        assertEquals("📝 待申请", text(a, DrawableRes.drawable_n7));
        press(a, primary(a), "任务申请成功，快去完成任务吧", "🔄 进行中");
        // While the task is in progress, the primary button reads "still not done" and is
        // disabled, and the abandon button appears.
        assertEquals("⏳ 还没完成", primary(a).getText().toString());
        assertFalse(primary(a).isEnabled());
        Button abandon = a.findViewById(DrawableRes.drawable_h0);
        assertEquals(View.VISIBLE, abandon.getVisibility());

        TaskCenterActivity list = TaskCenterActivityTest.open();
        TaskCenterActivityTest.tab(list, "进行中");
        View row = TaskCenterActivityTest.row(list, "二手达人");
        assertEquals("🔄 进行中", TaskCenterActivityTest.text(row, R.id.task_action));
        // The list row for a task in progress shows its progress text as well.
        assertEquals("0%", TaskCenterActivityTest.text(row, R.id.task_progress_text));

        abandon.performClick();
        // Abandoning first asks for confirmation in an AlertDialog, and its positive button
        // confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ForumStub.until(() -> "任务「二手达人」已放弃".equals(ShadowToast.getTextOfLatestToast())
                && "📝 待申请".equals(text(a, DrawableRes.drawable_n7)));
        // After abandoning, the task is listed again under the new tab with the pending status.
        TaskCenterActivityTest.tab(list, "新任务");
        assertEquals("📝 待申请", TaskCenterActivityTest.text(TaskCenterActivityTest.row(list, "二手达人"), R.id.task_action));
    }

    @Test
    public void claimRaisesCreditsAndListsTheTaskDone() {
        ForumStub.login(ctx, "dave", "dave1234");
        TaskDetailActivity a = open(2);
        press(a, primary(a), "任务申请成功，快去完成任务吧", "🔄 进行中");
        // Posts a new thread in forum "2" as dave to meet the task's goal. The nanoTime suffix
        // keeps the subject unique on every run.
        ForumStub.await(cb -> ForumClient.getInstance(ctx).postThreadMobileAsync("2", "任务帖 " + System.nanoTime(), "今天的日常", null, cb));
        // Credits are read after posting and before claiming, so the +5 checked below counts only
        // the claim.
        int before = credits();

        // A second activity is opened because the first one still shows the status from before the
        // post.
        TaskDetailActivity again = open(2);
        assertEquals("🎉 可领取", text(again, DrawableRes.drawable_n7));
        assertEquals("100%", text(again, DrawableRes.drawable_D6));
        assertEquals(100, ((ProgressBar) again.findViewById(DrawableRes.drawable_c3)).getProgress());
        press(again, primary(again), "恭喜您完成任务「每日一帖」，获得 金钱 5", "✓ 已完成");
        assertFalse(primary(again).isEnabled());
        // The claim must add exactly 5, matching the "金钱 5" reward in the toast.
        assertEquals(before + 5, credits());

        TaskCenterActivity list = TaskCenterActivityTest.open();
        TaskCenterActivityTest.tab(list, "已完成");
        assertEquals("✓ 已完成", TaskCenterActivityTest.text(TaskCenterActivityTest.row(list, "每日一帖"), R.id.task_action));
    }

    @Test
    public void refusedApplyShowsTheServerText() {
        ForumStub.login(ctx, "erin", "erin1234");
        TaskDetailActivity a = open(3);
        assertEquals("📝 待申请", text(a, DrawableRes.drawable_n7));
        // Applied meanwhile elsewhere: the stale button's request is refused by the site.
        ForumStub.<String>await(cb -> TaskScraper.applyTask(3, cb));
        try {
            // Expects the site's refusal text as the toast, followed by a reload that shows the
            // task in progress.
            press(a, primary(a), "您已经申请过此任务，请勿重复申请", "🔄 进行中");
        } finally {
            // Runs in finally so task 3 is pending again for later runs, even if the assertion
            // fails.
            ForumStub.<String>await(cb -> TaskScraper.deleteTask(3, cb));
        }
    }

    @Test
    public void guestIsSentToLogin() {
        // A guest gets the "please log in" toast and a started LoginActivity straight after setup,
        // with nothing to wait for.
        TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(ctx, TaskDetailActivity.class).putExtra("task_id", 2)).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
