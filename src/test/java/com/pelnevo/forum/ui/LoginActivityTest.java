/*
 * Drives the login screen under Robolectric against the stub forum server that ForumStub starts
 * before each test. It covers the local field checks, the server's wrong-password and captcha
 * replies, the agreement links and checkbox, login and removal of a saved account, and the crash
 * handler being put back on destroy. Helpers read the screen's private login form by reflection,
 * type into fields, press dialog buttons and recompute the server's captcha code, so a test can
 * give a right or a deliberately wrong answer. ForumStub.until and await let asynchronous server
 * replies land before the assertions run.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.bus.LoginForm;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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
public class LoginActivityTest {
    /**
     * The application context, used for PrefsStore reads and ForumClient calls after the screen
     * has acted.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before every test so each activity and ForumClient call talks to the stub
        // server.
        ForumStub.start();
    }

    private static LoginForm form(LoginActivity a) throws Exception {
        // loginForm stays null until the login page has been fetched, which is why open() polls
        // it, and it holds a new instance each time the form is reloaded after a failed attempt.
        Field f = LoginActivity.class.getDeclaredField("loginForm");
        f.setAccessible(true);
        return (LoginForm) f.get(a);
    }

    /** The server's captcha rule (ForumSitePages.seccode): SHA-256 hex of "seccode:" + hash, first four digits mod 10. */
    private static String seccode(String hash) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(("seccode:" + hash).getBytes(StandardCharsets.UTF_8));
        StringBuilder code = new StringBuilder();
        // Takes the first four nibbles of the digest, high then low of bytes 0 and 1; masking with
        // 15 drops the sign bits of a negative byte. For digest bytes 0xAB 0x3F the nibbles 10,
        // 11, 3 and 15 give 0, 1, 3 and 5, so the code is "0135".
        for (int k = 0; k < 4; k++) code.append((k % 2 == 0 ? (d[k / 2] >> 4) & 15 : d[k / 2] & 15) % 10);
        return code.toString();
    }

    private static void set(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    private static void clickLogin(Activity a) { a.findViewById(R.id.login_button).performClick(); }

    /**
     * Polls until the latest toast reads exactly text, for toasts that only follow a server reply.
     */
    private static void untilToast(String text) { ForumStub.until(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    private static LoginActivity open() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits for the login form to load; a reflection exception is rethrown as AssertionError
        // because the condition lambda cannot throw a checked exception.
        ForumStub.until(() -> { try { return form(a) != null; } catch (Exception e) { throw new AssertionError(e); } });
        return a;
    }

    /** Presses a button of the showing dialog titled title. */
    private static void press(String title, int which) {
        // Checks that the latest dialog is still showing and has the expected title before
        // clicking, so a press never lands on a stale dialog; idling the main looper afterwards
        // runs whatever the click posted.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void loginThroughScreen(String username, String password) throws Exception {
        LoginActivity a = open();
        ((CheckBox) a.findViewById(R.id.agreement_checkbox)).setChecked(true);
        set(a, R.id.username_input, username);
        set(a, R.id.password_input, password);
        clickLogin(a);
        // The happy path ends only when the screen finishes, and then its result must be
        // RESULT_OK.
        ForumStub.until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    private int serverUid() {
        // The uid the server reports in the forum index for the current session, which shows the
        // login reached the server and not only local prefs.
        return ForumStub.<ForumCatalog>await(cb -> ForumClient.getInstance(ctx).fetchForumIndexAsync(cb)).user.uid;
    }

    @Test
    public void emptyFieldsWrongPasswordAndWrongCaptchaAreRefusedThenTheCaptchaLetsBobIn() throws Exception {
        LoginActivity a = open();
        ((CheckBox) a.findViewById(R.id.agreement_checkbox)).setChecked(true);
        // Ticking the box records consent in prefs straight away, and the captcha row starts
        // hidden.
        assertTrue(PrefsStore.isPrivacyAgreed(ctx));
        assertEquals(View.GONE, a.findViewById(R.id.captcha_layout).getVisibility());

        // The empty-username and empty-password toasts are read without any wait, so these checks
        // run before anything reaches the server.
        clickLogin(a);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        set(a, R.id.username_input, "bob");
        clickLogin(a);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        // A wrong password: the server's error, then the reloaded form asks for the captcha.
        set(a, R.id.password_input, "wrong-pw");
        clickLogin(a);
        // After the failed attempt the reloaded form requires a captcha, which shows the captcha
        // row and hint; the toast carries the server's remaining-attempts message.
        ForumStub.until(() -> a.findViewById(R.id.captcha_layout).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败，您还可以尝试"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.captcha_hint).getVisibility());
        assertTrue(form(a).isCaptchaRequired());

        set(a, R.id.password_input, "bob12345");
        // Once a captcha is required, an empty captcha field is refused locally.
        clickLogin(a);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        LoginForm first = form(a);
        // right is what the server expects for this form's hash. The next line types it shifted
        // left, with its first digit plus one (mod 10) moved to the end, so 0135 becomes 1351.
        // That can never equal right, because a match would need all four digits equal and the
        // last one greater than the first.
        String right = seccode(first.seccodeHash);
        set(a, R.id.captcha_input, right.substring(1) + (char) ('0' + (right.charAt(0) - '0' + 1) % 10));
        clickLogin(a);
        untilToast("抱歉，验证码填写错误");
        // A wrong captcha makes the screen fetch a fresh form: wait for a new non-null instance,
        // then check that the captcha field was cleared, the button went back to its idle label
        // and the hash changed.
        ForumStub.until(() -> { try { return form(a) != first && form(a) != null; } catch (Exception e) { throw new AssertionError(e); } });
        assertEquals("", ((EditText) a.findViewById(R.id.captcha_input)).getText().toString());
        assertEquals("登录", ((Button) a.findViewById(R.id.login_button)).getText().toString());
        assertNotEquals(first.seccodeHash, form(a).seccodeHash);

        set(a, R.id.captcha_input, seccode(form(a).seccodeHash));
        // The code computed from the new hash is accepted. bob is uid 3, and his uid and password
        // are saved under that uid before the screen finishes.
        clickLogin(a);
        ForumStub.until(a::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3, PrefsStore.getUid(ctx));
        assertEquals("bob12345", PrefsStore.getAccountPassword(ctx, 3));
        assertEquals(3, serverUid());
    }

    @Test
    public void theAgreementLinksOpenTheirPolicyTheUntickedBoxKeepsLoginOffAndCancelCloses() {
        // No wait for the form here, since this test only touches the agreement row, the checkbox
        // and cancel.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login stays disabled until the agreement box is ticked, and unticking it disables login
        // again.
        assertFalse(a.findViewById(R.id.login_button).isEnabled());

        TextView text = (TextView) ((LinearLayout) a.findViewById(R.id.agreement_row)).getChildAt(1);
        // The agreement text holds two clickable spans, agreement then privacy. Each click starts
        // PrivacyPolicyActivity with the matching policy_type, and getNextStartedActivity consumes
        // the intent so each pass of the loop sees its own.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] types = {"agreement", "privacy"};
        for (int k = 0; k < 2; k++) {
            links[k].onClick(text);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(types[k], next.getStringExtra("policy_type"));
        }

        ((CheckBox) a.findViewById(R.id.agreement_checkbox)).setChecked(true);
        assertTrue(a.findViewById(R.id.login_button).isEnabled());
        ((CheckBox) a.findViewById(R.id.agreement_checkbox)).setChecked(false);
        assertFalse(a.findViewById(R.id.login_button).isEnabled());

        // Cancel finishes the screen with RESULT_CANCELED.
        a.findViewById(R.id.cancel_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void aSavedAccountAsksForConsentThenLogsInWithItsStoredPasswordAndCanBeRemoved() throws Exception {
        // Logging alice in through the screen saves her account as uid 2; logging out keeps the
        // saved entry, which the next screen lists.
        loginThroughScreen("alice", "alice123");
        ForumClient.getInstance(ctx).logout();

        LoginActivity a = open();
        RecyclerView list = a.findViewById(R.id.history_recycler);
        assertEquals(View.VISIBLE, a.findViewById(R.id.history_container).getVisibility());
        ForumStub.until(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("alice", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals("UID: 2", ((TextView) row.findViewById(R.id.item_uid)).getText().toString());

        // Not agreed yet: the row asks first, and 取消 leaves everything as it was.
        row.performClick();
        // Choosing 取消 on the consent dialog leaves the username empty and the box unticked.
        press("请先同意", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", ((EditText) a.findViewById(R.id.username_input)).getText().toString());
        assertFalse(((CheckBox) a.findViewById(R.id.agreement_checkbox)).isChecked());

        row.performClick();
        // Accepting ticks the box, fills in alice's name and logs in with her stored password,
        // with nothing typed.
        press("请先同意", DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBox) a.findViewById(R.id.agreement_checkbox)).isChecked());
        assertEquals("alice", ((EditText) a.findViewById(R.id.username_input)).getText().toString());
        ForumStub.until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, PrefsStore.getUid(ctx));
        assertEquals(2, serverUid());

        // Opened while alice is logged in, the screen leaves her out of the list and ends her session.
        LoginActivity b = open();
        assertEquals(View.GONE, b.findViewById(R.id.history_container).getVisibility());
        assertEquals(0, PrefsStore.getUid(ctx));
        // A screen opened after the session ended lists alice again; removing her through the
        // confirm dialog empties the account stack and hides the history.
        LoginActivity c = open();
        RecyclerView list2 = c.findViewById(R.id.history_recycler);
        ForumStub.until(() -> list2.getChildCount() == 1);
        list2.getChildAt(0).findViewById(R.id.item_remove).performClick();
        press("移除账号", DialogInterface.BUTTON_POSITIVE);
        assertEquals("已移除", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, c.findViewById(R.id.history_container).getVisibility());
        assertEquals(0, PrefsStore.getAccountStack(ctx).length());
    }

    @Test
    public void closingTheScreenPutsBackTheCrashHandler() {
        // Keeps the process-wide default handler, so destroy() must restore that exact instance
        // and not merely some handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Robolectric.buildActivity(LoginActivity.class).setup().destroy();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
