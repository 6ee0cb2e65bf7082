/*
 * Robolectric tests for AuthRecordActivity. Each test runs after ForumStub.start(), either with a
 * user logged in through ForumStub.login or as a guest. openLoaded builds the screen from its
 * launch intent and returns once loadingBar is GONE. texts and strings flatten a view tree into
 * its TextViews and their strings, so a record card can be checked as a plain list of labels. The
 * tests cover one filled record, the empty state, records that arrive after the screen is
 * destroyed, and the guest dialog that leads to LoginActivity.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class AuthRecordActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        // ctx is the Robolectric application, used below for launch intents, for login and for the
        // shared ForumClient.
        ctx = RuntimeEnvironment.getApplication();
    }

    static AuthRecordActivity openLoaded(Context ctx) {
        // setup() runs create, start and resume, and the records load asynchronously. The tests
        // take a GONE loadingBar as the sign that the load has finished, so callers only see the
        // activity after that.
        AuthRecordActivity activity = Robolectric.buildActivity(AuthRecordActivity.class, new Intent(ctx, AuthRecordActivity.class)).setup().get();
        ForumStub.until(() -> activity.loadingBar.getVisibility() == View.GONE);
        return activity;
    }

    /** Every TextView under view, depth first. */
    static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        // Pre-order walk: a view is added before its children. For example, a card holding a title
        // and a LinearLayout of two labels yields [title, label1, label2].
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static List<String> strings(View view) {
        // Keeps the same pre-order as texts, and an empty TextView contributes an empty string
        // rather than being skipped.
        List<String> out = new ArrayList<>();
        for (TextView t : texts(view)) out.add(t.getText().toString());
        return out;
    }

    @Test
    public void showsTheRecordsAndOpensTheApplyScreen() {
        ForumStub.login(ctx, "admin", "admin123");
        AuthRecordActivity activity = openLoaded(ctx);
        LinearLayout cards = activity.findViewById(R.id.recordContainer);
        // admin has exactly one record, so the container holds a single card.
        assertEquals(1, cards.getChildCount());
        List<String> card = strings(cards.getChildAt(0));
        // containsAll ignores order and extra labels, and card.toString() is the failure message,
        // so a miss prints every label on the card.
        assertTrue(card.toString(), card.containsAll(List.of("实名认证", "已认证", "申请时间", "审核时间", "有效期至", "长期有效", "审核意见：资料齐全")));
        // An approved record must not offer the reapply label.
        assertFalse(card.contains("重新申请"));
        assertEquals(View.GONE, activity.emptyLayout.getVisibility());

        activity.findViewById(R.id.applyButton).performClick();
        // getNextStartedActivity returns the intent Robolectric recorded for the click instead of
        // launching the screen; opening from the record list must not preselect a type.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthApplyActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("auth_typeid"));
    }

    @Test
    public void noRecordsShowsTheEmptyState() {
        ForumStub.login(ctx, "dave", "dave1234");
        // dave has no records, so the empty layout becomes visible with its no-records text.
        AuthRecordActivity activity = openLoaded(ctx);
        assertEquals(View.VISIBLE, activity.emptyLayout.getVisibility());
        assertEquals("还没有认证记录", activity.emptyText.getText().toString());
    }

    /** bob's record has a proof picture; the screen is closed before the records arrive. */
    @Test
    public void recordsArrivingAfterTheScreenClosedAreDropped() throws Exception {
        ForumStub.login(ctx, "bob", "bob12345");
        ForumClient client = ForumClient.getInstance(ctx);
        CountDownLatch hold = new CountDownLatch(1); // keeps the client's four threads busy until the screen is gone
        // The four blocking tasks are queued before setup, so the activity's records request sits
        // behind them and can only run after destroy.
        for (int i = 0; i < 4; i++) client.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        ActivityController<AuthRecordActivity> controller = Robolectric.buildActivity(AuthRecordActivity.class, new Intent(ctx, AuthRecordActivity.class)).setup();
        // The activity is fully destroyed while its load is still waiting in the executor.
        controller.pause().stop().destroy();
        hold.countDown();
        // shutdown still lets the queued tasks, including the records request, run to the end;
        // awaitTermination returns false after 30 s, which fails the assert.
        client.executor.shutdown();
        assertTrue(client.executor.awaitTermination(30, TimeUnit.SECONDS));
        // Runs any callbacks the finished request posted to the main looper, so the checks below
        // see what they did, if anything.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // No card was added and the empty state was not shown, so the late result had no effect on
        // the destroyed screen.
        assertEquals(0, controller.get().listContainer.getChildCount());
        assertEquals(View.GONE, controller.get().emptyLayout.getVisibility());
    }

    @Test
    public void guestIsSentToLogin() {
        // With no login, setup sets the guest text and shows an alert dialog.
        AuthRecordActivity activity = Robolectric.buildActivity(AuthRecordActivity.class, new Intent(ctx, AuthRecordActivity.class)).setup().get();
        assertEquals("登录后可查看认证记录", activity.emptyText.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the dialog's OK button must start LoginActivity.
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
