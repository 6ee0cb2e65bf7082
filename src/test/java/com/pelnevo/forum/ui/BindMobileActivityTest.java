/*
 * Robolectric tests for BindMobileActivity, which binds or unbinds a phone using a code the server
 * sends. open builds the screen and returns once statusText is GONE, and toast waits for the
 * latest toast to carry a given text. smsCode reads the notice list through ForumClient to recover
 * the code that was sent. The main test takes alice through one bind and one unbind whatever state
 * she starts in: bad input, a wrong code, the resend countdown and the server status after each
 * step. The guest test checks the refusals made without a login.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.bus.ForumClient;

import com.pelnevo.forum.R;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class BindMobileActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private BindMobileActivity open() {
        BindMobileActivity a = Robolectric.buildActivity(BindMobileActivity.class, new Intent(ctx, BindMobileActivity.class)).setup().get();
        ForumStub.until(() -> a.statusText.getVisibility() == View.GONE);
        return a;
    }

    private static void toast(String text) {
        // ShadowToast is asked only for the most recent toast, so an earlier toast with the same
        // text would already satisfy the wait.
        ForumStub.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The code the stand-in sent to phone as a notice (the newest one). */
    private String smsCode(String phone) throws Exception {
        // Only page 1 with 30 notices is read. A code pushed past the first 30 is not found, and
        // the method then returns null.
        JSONObject page = ForumStub.await(cb -> ForumClient.getInstance(ctx).getNoticeListAsync(1, 30, cb));
        JSONArray list = page.getJSONArray("list");
        String code = null;
        int newest = -1;
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            // phone is spliced into the pattern as-is; digits are not regex metacharacters, so
            // they match literally. group(1) is the six-digit code.
            Matcher m = Pattern.compile("验证码是 (\\d{6})，.*发送至 " + phone).matcher(n.getString("content"));
            // The highest matching id wins, so after several sends the newest code is used. For
            // example, if ids 7 and 12 both match, the code from 12 is returned.
            if (m.find() && n.getInt("id") > newest) { newest = n.getInt("id"); code = m.group(1); }
        }
        return code;
    }

    @Test
    public void bindsAndUnbindsWithTheSentCode() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        // Builds an 11-digit number from 135 plus eight zero-padded digits of nanoTime. For
        // example, 123456789012 % 100000000 = 56789012 gives 13556789012.
        String fresh = "135" + String.format("%08d", System.nanoTime() % 100_000_000L);
        BindMobileActivity a = open();
        // Whatever state alice is in, flip it twice: one bind and one unbind.
        for (int round = 0; round < 2; round++) {
            // Captured before the round, so it names the state being left; the final wait compares
            // against it.
            boolean bound = a.bound;
            assertEquals(bound ? View.VISIBLE : View.GONE, a.findViewById(R.id.layoutBound).getVisibility());
            assertEquals(bound ? View.GONE : View.VISIBLE, a.findViewById(R.id.layoutUnbound).getVisibility());
            String phone = bound ? a.phone : fresh;
            if (bound) {
                // The shown number masks digits four to seven: 13512345678 becomes 135****5678.
                assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), a.boundPhoneText.getText().toString());
            } else {
                // A five-digit number is refused with the 11-digit message before the real number
                // is entered.
                a.phoneInput.setText("12345");
                a.sendCodeButton.performClick();
                toast("请输入正确的 11 位手机号");
                a.phoneInput.setText(phone);
            }
            TextView send = bound ? a.unbindSendButton : a.sendCodeButton;
            send.performClick();
            toast("✅ 验证码已发送");
            // After a successful send the button is disabled and counts down, for example "59s
            // 后重发".
            assertFalse(send.isEnabled());
            assertTrue(send.getText().toString(), send.getText().toString().matches("\\d+s 后重发"));
            String code = smsCode(phone);

            TextView submit = bound ? a.unbindButton : a.bindButton;
            TextView codeInput = bound ? a.unbindCodeInput : a.codeInput;
            // A two-digit code is rejected with the enter-code message.
            codeInput.setText("12");
            submit.performClick();
            toast("请输入验证码");
            // Picks a wrong six-digit code: 000000, or 111111 if 000000 happens to be the real
            // code. After the rejection, submit must be enabled again.
            codeInput.setText(code.equals("000000") ? "111111" : "000000");
            submit.performClick();
            toast("验证码错误，请重新输入");
            assertTrue(submit.isEnabled());
            codeInput.setText(code);
            submit.performClick();
            toast(bound ? "✅ 已解除绑定" : "✅ 绑定成功");
            // Waits for bound to flip and for the status reload to hide statusText, so the next
            // round starts from the new state.
            ForumStub.until(() -> a.bound != bound && a.statusText.getVisibility() == View.GONE);

            JSONObject status = ForumStub.await(cb -> ForumClient.getInstance(ctx).getComiisStatusAsync(cb));
            assertEquals(!bound, status.getBoolean("bound"));
            // After an unbind the server reports an empty tel; after a bind it reports the fresh
            // number.
            assertEquals(bound ? "" : phone, status.getString("tel"));

            // The countdown ends and the button can send again.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            // Advancing the main looper by 61 s runs out the countdown and restores the button's
            // label and enabled state.
            assertTrue(send.isEnabled());
            assertEquals("获取动态码", send.getText().toString());
        }
    }

    @Test
    public void guestGetsTheServerTextAndNoFormToken() {
        BindMobileActivity a = open();
        a.phoneInput.setText("13512345678");
        a.sendCodeButton.performClick();
        // Without a login, the send request still reaches the server and the server's own message
        // is toasted.
        toast("您需要先登录才能继续本操作");
        // The button keeps its idle label and stays enabled, so no countdown started.
        assertTrue(a.sendCodeButton.isEnabled());
        assertEquals("获取动态码", a.sendCodeButton.getText().toString());
        a.codeInput.setText("123456");
        a.bindButton.performClick();
        // The toast is read directly without waiting, so the missing-token refusal is set during
        // the click itself.
        assertEquals("表单令牌缺失，请返回重试", ShadowToast.getTextOfLatestToast());
    }
}
