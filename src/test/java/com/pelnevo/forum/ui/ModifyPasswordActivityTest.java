/*
 * Checks the change-password screen against the stub server as dave, uid 4. It covers four local
 * refusals, a server refusal of a wrong old password, and a successful change after which the app
 * logs in again with the new password. submit types all three fields and presses submit; local
 * refusals toast at once, while server replies are waited for. At the end the test restores dave's
 * seed password through ForumClient, so it can run again.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    private static void submit(ModifyPasswordActivity a, String old, String pwd1, String pwd2) {
        ((EditText) a.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) a.findViewById(R.id.et_new_password)).setText(pwd1);
        ((EditText) a.findViewById(R.id.et_confirm_password)).setText(pwd2);
        a.findViewById(R.id.btn_submit).performClick();
    }

    private static void untilToast(String text) { ForumStub.until(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test
    public void localAndServerRefusalsKeepTheScreenAndAChangeKeepsDaveLoggedInWithTheNewPassword() {
        // Logged in as the login screen leaves it: the account and its password saved.
        ForumStub.login(ctx, "dave", "dave1234");
        PrefsStore.saveCurrentAccount(ctx);
        PrefsStore.saveAccountPassword(ctx, "dave1234");
        // A per-run new password, "dv" plus the nanosecond clock mod 1,000,000, so a rerun does
        // not reuse the previous one.
        String fresh = "dv" + System.nanoTime() % 1_000_000;

        ModifyPasswordActivity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // Local refusals, in order: an old password of one space counts as empty, 5 characters is
        // below the 6-character minimum, a confirm with a trailing space does not match, and a new
        // password equal to the old one is refused.
        submit(a, " ", fresh, fresh);
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());
        submit(a, "dave1234", "abc12", "abc12");
        assertEquals("新密码至少 6 位", ShadowToast.getTextOfLatestToast());
        submit(a, "dave1234", fresh, fresh + " ");
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        submit(a, "dave1234", "dave1234", "dave1234");
        assertEquals("新旧密码不能相同", ShadowToast.getTextOfLatestToast());

        submit(a, "wrong-old", fresh, fresh);
        // The status line shows at once, before the server replies; after the refusal it is hidden
        // again and the screen stays open.
        assertEquals("正在提交…", a.statusView.getText().toString());
        untilToast("原密码不正确，您不能修改密码或 Email 或安全提问");
        assertEquals(View.GONE, a.statusView.getVisibility());
        assertFalse(a.isFinishing());

        submit(a, "dave1234", fresh, fresh);
        untilToast("✅ 密码已更新，正在重新登录…");
        ForumStub.until(a::isFinishing);
        // The server ended the old session; the app logged in again with the new password.
        assertEquals(fresh, PrefsStore.getAccountPassword(ctx, 4));
        assertEquals(4, PrefsStore.getUid(ctx));
        ForumClient client = ForumClient.getInstance(ctx);
        // The server's session belongs to dave again after the re-login.
        assertEquals(4, ForumStub.<ForumCatalog>await(cb -> client.fetchForumIndexAsync(cb)).user.uid);

        // Back to the seed password, so the test can run again against the same server.
        assertNull(ForumStub.<String>await(cb -> client.changePasswordAsync(fresh, "dave1234", "dave1234", cb)));
        // A null result from the reset means the server accepted it; the screen stays finishing.
        assertTrue(a.isFinishing());
    }
}
