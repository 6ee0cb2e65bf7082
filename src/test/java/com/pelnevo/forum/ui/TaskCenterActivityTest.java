/*
 * Checks TaskCenterActivity: its tabs of tasks by state, the content of a row, opening a task's
 * detail, ignoring a late answer for a tab the user has left, and the login prompt for guests. The
 * static helpers open(), tab(), row() and text() are also used by TaskDetailActivityTest. Each
 * helper that triggers a load waits through waitLoaded(), which treats the view with id
 * DrawableRes.drawable_K2 turning GONE as the end of that load. row() measures and lays out the
 * list by hand so there are child rows to search.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableRes;

import com.pelnevo.forum.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class TaskCenterActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** Opens the task center and waits for the first tab's answer. */
    static TaskCenterActivity open() {
        TaskCenterActivity a = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        waitLoaded(a);
        return a;
    }

    static void waitLoaded(TaskCenterActivity a) {
        // The list is read only after this view is GONE. Reading earlier could see the previous
        // tab's rows.
        ForumStub.until(() -> a.findViewById(DrawableRes.drawable_K2).getVisibility() == View.GONE);
    }

    /** Taps the tab with this label and waits for its list. */
    static void tab(TaskCenterActivity a, String label) {
        // Tabs are matched by their label, not their position. An unknown label throws an
        // AssertionError instead of quietly testing some other tab.
        ViewGroup tabs = a.findViewById(DrawableRes.drawable_m4);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (label.equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
                waitLoaded(a);
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The list row showing this title, or null. */
    static View row(TaskCenterActivity a, String title) {
        RecyclerView rv = a.findViewById(DrawableRes.drawable_J3);
        // Returns null when the list is hidden, as it is for an empty tab.
        if (rv.getVisibility() != View.VISIBLE) return null;
        // Measuring and laying out at 1080x5000 px makes the RecyclerView create rows without a
        // window. Only rows that fit within those 5000 px are searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Rows are matched on task_title, and the first match is returned.
            if (title.equals(text(v, R.id.task_title))) return v;
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListTasksPerStateAndTapOpensDetail() {
        ForumStub.login(ctx, "alice", "alice123");
        TaskCenterActivity a = open();

        View reply = row(a, "热心回复");
        assertNotNull(reply);
        assertEquals("📝 待申请", text(reply, R.id.task_action));
        assertEquals("+15 展币碎片", text(reply, R.id.task_reward));
        assertEquals("回复 5 个主题，帮助其他会员解决问题。", text(reply, R.id.description));
        // The progress row stays hidden for a task that has not been applied for.
        assertEquals(View.GONE, reply.findViewById(R.id.task_progress_row).getVisibility());

        // Alice's second-hand task ran past its 72 hours.
        tab(a, "失败任务");
        assertEquals("❌ 已失败", text(row(a, "二手达人"), R.id.task_action));
        // The failed tab lists only failed tasks, so the new task "热心回复" is absent there.
        assertEquals(null, row(a, "热心回复"));

        tab(a, "进行中");
        // An empty tab shows the empty text in the DrawableRes.drawable_h5 view and makes the
        // DrawableRes.drawable_O0 view visible.
        assertEquals("当前分类暂无任务", ((TextView) a.findViewById(DrawableRes.drawable_h5)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(DrawableRes.drawable_O0).getVisibility());

        tab(a, "新任务");
        row(a, "热心回复").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), next.getComponent().getClassName());
        // The task's id, 4, and its title are passed to TaskDetailActivity as the "task_id" and
        // "title" extras.
        assertEquals(4, next.getIntExtra("task_id", 0));
        assertEquals("热心回复", next.getStringExtra("title"));
    }

    @Test
    public void theAnswerForATabLeftBehindIsNotShown() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        TaskCenterActivity a = open();
        ((ViewGroup) a.findViewById(DrawableRes.drawable_m4)).getChildAt(3).performClick();  // 失败任务
        // The tab tapped at child index 3 is not waited for. Its answer gets queued on the paused
        // main looper while the test sleeps.
        Thread.sleep(1000);  // its answer comes meanwhile and waits, unhandled
        ((ViewGroup) a.findViewById(DrawableRes.drawable_m4)).getChildAt(1).performClick();  // 进行中
        AtomicReference<View> shown = new AtomicReference<>();
        // This runnable is posted after the tap on child 1, so it runs after the queued answer for
        // the failed tab has been handled. If shown stays null, that late answer put none of its
        // rows on screen.
        new Handler(Looper.getMainLooper()).post(() -> shown.set(row(a, "二手达人")));  // runs right after that answer
        ForumStub.until(() -> "当前分类暂无任务".equals(((TextView) a.findViewById(DrawableRes.drawable_h5)).getText().toString()));
        assertEquals(null, shown.get());
    }

    @Test
    public void guestIsAskedToLogIn() {
        TaskCenterActivity a = Robolectric.buildActivity(TaskCenterActivity.class).setup().get();
        // A guest gets a dialog right at setup, with no load to wait for. Its button starts
        // LoginActivity and finishes the task center.
        View prompt = ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok);
        assertEquals("立即登录 →", ((TextView) prompt).getText().toString());
        prompt.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
