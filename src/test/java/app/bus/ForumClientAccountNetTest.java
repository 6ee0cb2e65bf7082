/*
 * Robolectric tests of ForumClient's account jobs against the server ForumStub starts; each test
 * logs in through ForumStub.login and waits on callbacks with await or awaitFailure. Subjects and
 * field values get a nanoTime suffix so reruns against the same server differ, and the password
 * test restores the seed password at its end. Some jobs report a rule violation as a string result
 * rather than a failure, and report success as null.
 */
package app.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.util.PrefsStore;

import com.pelnevo.forum.model.CreditResult;
import com.pelnevo.forum.model.ProfileForm;
import com.pelnevo.forum.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.ForumStub;

/** ForumClient's account jobs (credits, profile, avatar, password, web login) against the forum site replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForumClientAccountNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ForumClient client;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        client = ForumClient.getInstance(ctx);
    }

    /**
     * Finds a breakdown item by name and parses its value as an int; an absent name fails the
     * test, and a non-numeric value throws NumberFormatException.
     */
    private static int credit(CreditResult result, String name) {
        for (CreditResult.Item item : result.breakdown) if (item.name.equals(name)) return Integer.parseInt(item.value);
        throw new AssertionError("no " + name);
    }

    @Test
    public void aNewThreadEarnsCreditsAndIsLogged() {
        ForumStub.login(ctx, "bob", "bob12345");
        // Credits and the thread count are read before posting, so the test compares changes
        // rather than absolute values.
        CreditResult before = ForumStub.await(cb -> client.fetchCreditResultAsync(cb));
        UserInfo me = ForumStub.await(cb -> client.fetchUserInfoAsync(0, cb));
        assertEquals("bob", me.username);
        String subject = "积分测试 " + System.nanoTime();
        ForumStub.await(cb -> client.postThreadWebAsync("3", subject, "内容", null, cb));

        CreditResult after = ForumStub.await(cb -> client.fetchCreditResultAsync(cb));
        // A new thread adds 2 to the total and 2 to the 金钱 item; for example, a total of 40
        // becomes 42.
        assertEquals(Integer.parseInt(before.total) + 2, Integer.parseInt(after.total));
        assertEquals(credit(before, "金钱") + 2, credit(after, "金钱"));
        // records.get(0) is taken as the entry just made, so the log runs newest first; its detail
        // joins the op with the unique subject.
        CreditResult.Record newest = after.records.get(0);
        assertEquals("发表主题", newest.op);
        assertEquals("金钱 +2", newest.change);
        assertEquals("发表主题：" + subject, newest.detail);
        UserInfo later = ForumStub.await(cb -> client.fetchUserInfoAsync(0, cb));
        assertEquals(me.threads + 1, later.threads);
    }

    @Test
    public void profileFormSavesAndLoadsBack() {
        ForumStub.login(ctx, "bob", "bob12345");
        ProfileForm form = ForumStub.await(cb -> client.fetchProfileFormAsync(cb));
        // A suffix from 0 to 999 makes the saved value differ from the last run in most cases.
        String looking = "找搭子" + System.nanoTime() % 1000;
        form.lookingfor = looking;
        form.bloodtype = "AB";
        form.gender = "1";
        form.birthyear = "1995";
        form.birthmonth = "7";
        assertEquals("资料已保存", ForumStub.await(cb -> client.saveProfileAsync(form, cb)));

        ProfileForm back = ForumStub.await(cb -> client.fetchProfileFormAsync(cb));
        assertEquals(looking, back.lookingfor);
        assertEquals("AB", back.bloodtype);
        assertEquals("1", back.gender);
        assertEquals("1995", back.birthyear);
        assertEquals("7", back.birthmonth);

        // Month 13 is rejected through the failure callback, with the offending field name in the
        // message.
        back.birthmonth = "13";
        assertEquals("请检查资料项：birthmonth", ForumStub.awaitFailure(cb -> client.saveProfileAsync(back, cb)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarUploadReplacesTheAvatar() {
        ForumStub.login(ctx, "alice", "alice123");
        // A 300 by 240 bitmap filled red; NATIVE graphics mode lets Robolectric work with real
        // pixels for the upload.
        Bitmap bitmap = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        assertEquals("头像已更新", ForumStub.await(cb -> client.uploadAvatarAsync(bitmap, cb)));
        // Fetches the small size of the avatar for uid 2 and checks its first two bytes.
        byte[] small = ForumStub.await(cb -> client.downloadBytesAsync(PrefsStore.buildAvatarUrl(2, "small"), cb));
        assertEquals(0xFF, small[0] & 0xff);
        assertEquals(0xD8, small[1] & 0xff);
    }

    @Test
    public void passwordChangeEndsTheSessionAndOnlyTheNewPasswordLogsIn() {
        ForumStub.login(ctx, "erin", "erin1234");
        // A wrong old password and a mismatched confirmation both arrive as the result string, not
        // as failures; success gives null.
        assertEquals("原密码不正确，您不能修改密码或 Email 或安全提问", ForumStub.<String>await(cb -> client.changePasswordAsync("wrong1", "erin5678", "erin5678", cb)));
        assertEquals("两次输入的密码不一致，请检查后重试", ForumStub.<String>await(cb -> client.changePasswordAsync("erin1234", "erin5678", "erin0000", cb)));
        assertNull(ForumStub.<String>await(cb -> client.changePasswordAsync("erin1234", "erin5678", "erin5678", cb)));
        // After the change the index shows uid 0, so the session has ended.
        ForumCatalog ended = ForumStub.await(cb -> client.fetchForumIndexAsync(cb));
        assertEquals(0, ended.user.uid);

        // The old password now fails and the new one logs in, storing uid 5.
        assertEquals("密码错误或账号不存在", ForumStub.awaitFailure(cb -> client.loginWebAsync("erin", "erin1234", cb)));
        ForumStub.await(cb -> client.loginWebAsync("erin", "erin5678", cb));
        assertEquals(5, PrefsStore.getUid(ctx));
        // Back to the seed password, so the test can run again against the same server.
        assertNull(ForumStub.<String>await(cb -> client.changePasswordAsync("erin5678", "erin1234", "erin1234", cb)));
    }
}
