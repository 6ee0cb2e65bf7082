/*
 * Tests AccountSecurityActivity's saved-account list, mobile status and navigation against the
 * stub server. Accounts are put on PrefsStore's stack through login, and then the screen is
 * opened. Helpers find a row by name among the RecyclerView's attached children and read the
 * latest dialog and toast. The tests cover password-gated switching, the three-account limit,
 * swipe-to-remove, the guest redirect and restoring the default crash handler when the screen is
 * destroyed.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** Logs in as LoginActivity does: the account goes on the stack, with its password if given. */
    private void login(String user, String pwd, boolean keepPassword) {
        // Signs in at the stub first, so the session values the save reads belong to this user.
        ForumStub.login(ctx, user, pwd);
        PrefsStore.saveCurrentAccount(ctx);
        if (keepPassword) PrefsStore.saveAccountPassword(ctx, pwd);
    }

    private AccountSecurityActivity open() {
        return Robolectric.buildActivity(AccountSecurityActivity.class, new Intent(ctx, AccountSecurityActivity.class)).setup().get();
    }

    /**
     * Only rows currently attached to the RecyclerView are searched; a missing name fails the
     * test.
     */
    private static AccountSecurityActivity.AccountViewHolder row(AccountSecurityActivity a, String name) {
        RecyclerView rv = a.recyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            AccountSecurityActivity.AccountViewHolder h = (AccountSecurityActivity.AccountViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (h.nameText.getText().toString().equals(name)) return h;
        }
        throw new AssertionError("no row " + name);
    }

    private static AlertDialog dialog() {
        // The latest dialog is expected to be an AndroidX AlertDialog; any other type throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void toast(String text) {
        // Waits rather than asserting, because switching results arrive asynchronously.
        ForumStub.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void switchesToASavedAccountAndRefusesAWrongPassword() {
        login("dave", "dave1234", false);
        login("bob", "bob12345", true);
        // Logged in last, alice is the current account. The stub gives dave, bob and alice the
        // UIDs 4, 3 and 2.
        login("alice", "alice123", false);
        // The expected mobile text depends on the stub's bind state, so it is fetched before the
        // screen opens.
        JSONObject status = ForumStub.await(cb -> ForumClient.getInstance(ctx).getComiisStatusAsync(cb));
        AccountSecurityActivity a = open();
        TextView mobile = a.findViewById(R.id.tv_mobile_status);
        String expected = status.optBoolean("bound") ? status.optString("masked") : "未绑定";
        ForumStub.until(() -> expected.equals(mobile.getText().toString()));

        assertEquals(3, a.adapter.getItemCount());
        assertEquals(View.VISIBLE, row(a, "alice").currentBadge.getVisibility());
        // dave has no stored password, so his row adds a hint; bob's row shows only the UID.
        assertEquals("UID: 4  · 未存密码", row(a, "dave").uidText.getText().toString());
        assertEquals("UID: 3", row(a, "bob").uidText.getText().toString());
        a.findViewById(R.id.btn_add_account).performClick();
        // Three accounts are the limit, so adding another is refused with a toast.
        assertEquals("最多保存 3 个账号", ShadowToast.getTextOfLatestToast());

        // No saved password: asked for; empty stays open, a wrong one is no switch and is not kept.
        row(a, "dave").switchArea.performClick();
        // Idles so the password dialog posted by the click is shown.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = dialog();
        EditText pwd = ask.findViewById(R.id.et_password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("密码不能为空", String.valueOf(pwd.getError()));
        assertTrue(ask.isShowing());
        pwd.setText("dave-wrong");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("切换失败：密码错误或账号不存在");
        // After the failed switch nothing has changed: no switch is in progress, alice's UID 2 is
        // still current and no password is kept for UID 4.
        assertFalse(a.switching);
        assertEquals(2, PrefsStore.getUid(ctx));
        assertEquals("", PrefsStore.getAccountPassword(ctx, 4));
        assertEquals(View.VISIBLE, row(a, "alice").currentBadge.getVisibility());

        // Saved password: confirm, then the site's session and the list are bob's.
        row(a, "bob").switchArea.performClick();
        assertEquals("直接登录 bob ？", message());
        // Confirming uses bob's saved password without asking for it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("已切换到 bob");
        assertEquals(3, PrefsStore.getUid(ctx));
        // The group title is refreshed from the stub for the new session.
        assertEquals("注册会员", PrefsStore.getGroupTitle(ctx));
        assertEquals(View.VISIBLE, row(a, "bob").currentBadge.getVisibility());
        assertEquals(View.GONE, row(a, "alice").currentBadge.getVisibility());
        // Fetches the forum index with the current client to prove the server session is now
        // bob's.
        ForumCatalog index = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchForumIndexAsync(cb));
        assertEquals("bob", index.user.username);
        // The password saved at login stays stored under UID 3.
        assertEquals("bob12345", PrefsStore.getAccountPassword(ctx, 3));
    }

    @Test
    public void swipeRevealsRemoveAndRemovesTheAccount() {
        login("bob", "bob12345", true);
        login("alice", "alice123", false);
        AccountSecurityActivity a = open();
        AccountSecurityActivity.AccountViewHolder bob = row(a, "bob");
        SwipeLayout swipe = bob.swipeLayout;
        // The remove view behind the row must exist for the reveal width to be measured.
        assertNotNull(swipe.behindRemoveView);
        // The avatar has loaded (Glide's circle crop at the view's size replaces the placeholder).
        ForumStub.until(() -> bob.avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bob.avatar.getDrawable()).getBitmap().getWidth() == bob.avatar.getWidth());
        // Idles once more so layout settles before the drag starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Drag the front row left past half the reveal width (the behind_remove width + 16 dp).
        int y = swipe.getHeight() / 2, x = swipe.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x - 300, y, 0));
        // Lets the settle animation finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int reveal = swipe.behindRemoveView.getWidth() + Math.round(16 * ctx.getResources().getDisplayMetrics().density);
        assertTrue(swipe.isOpen());
        // The activity tracks the one open row.
        assertEquals(swipe, a.openLayout);
        // The front view rests exactly the reveal width to the left.
        assertEquals(-reveal, swipe.frontView.getLeft());

        bob.removeButton.performClick();
        // The click closes the swipe before asking for confirmation.
        assertFalse(swipe.isOpen());
        assertEquals("从账号列表里移除「bob」？（不影响网站数据）", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.adapter.getItemCount());
        // Removal also drops bob from the stored account stack, leaving alice.
        assertEquals(1, PrefsStore.getAccountStack(ctx).length());

        a.findViewById(R.id.btn_bind_mobile).performClick();
        assertEquals(BindMobileActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_modify_password).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestIsSentToLogin() {
        // No login was done, so the screen toasts, starts login and finishes itself.
        AccountSecurityActivity a = open();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void closingTheScreenPutsBackTheCrashHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // setup then destroy runs the full lifecycle; the handler in place before must be back
        // afterwards.
        Robolectric.buildActivity(AccountSecurityActivity.class).setup().destroy();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
