/*
 * Robolectric tests of ForumClient's notice, feedback, verification, daily sign-in and phone
 * binding jobs against the server ForumStub starts. Calls are awaited through ForumStub, and a
 * missing login shows up either as a failure or as a returned message, depending on the job.
 * Notices link two flows: the phone binding test reads the sent code out of the notice list. The
 * sign-in test accepts a day that is already signed as well as one that is not.
 */
package app.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.pelnevo.forum.model.SignStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

/** ForumClient against the site replacement: notices, feedback, verification, sign-in, phone binding. */
@RunWith(RobolectricTestRunner.class)
public class ForumClientSiteAccountNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ForumClient client;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        client = ForumClient.getInstance(ctx);
    }

    /**
     * Writes the bytes to a named file in the cache dir and returns its file Uri for upload.
     */
    private Uri image(String name, byte[] bytes) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    /**
     * Fetches the notice list with arguments 1 and 30 and returns its "list" array.
     */
    private JSONArray notices() throws Exception {
        return ((JSONObject) ForumStub.await(cb -> client.getNoticeListAsync(1, 30, cb))).getJSONArray("list");
    }

    @Test
    public void noticesCountListAndMarkRead() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        JSONArray list = notices();
        // Counts unread entries, so the server's unread count can be checked against the list
        // itself.
        int unread = 0;
        for (int i = 0; i < list.length(); i++) if (!list.getJSONObject(i).getBoolean("isRead")) unread++;
        assertTrue(list.length() > 0);
        assertEquals(Integer.valueOf(unread), ForumStub.await(cb -> client.getNoticeCountAsync(cb)));
        // Marking read reports TRUE, after which the count is 0 and every listed notice is read.
        assertEquals(Boolean.TRUE, ForumStub.await(cb -> client.markNoticesReadAsync(cb)));
        assertEquals(Integer.valueOf(0), ForumStub.await(cb -> client.getNoticeCountAsync(cb)));
        list = notices();
        for (int i = 0; i < list.length(); i++) assertTrue(list.getJSONObject(i).getBoolean("isRead"));
    }

    @Test
    public void feedbackWithAnImageShowsInMine() throws Exception {
        // A guest's feedback goes to the failure callback with the login prompt.
        assertEquals("请先登录后再操作", ForumStub.awaitFailure(cb -> client.submitFeedbackAsync("其他", "游客也想反馈一下", "", null, cb)));
        ForumStub.login(ctx, "alice", "alice123");
        List<String> categories = ForumStub.await(cb -> client.fetchCategoriesAsync(cb));
        assertTrue(categories.contains("功能建议"));
        // These bytes are written as shot.png, and the download from the returned url must equal
        // them byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Uri shot = image("shot.png", png);
        String url = ForumStub.await(cb -> client.uploadFeedbackImageAsync(shot, cb));
        assertArrayEquals(png, (byte[]) ForumStub.await(cb -> client.downloadBytesAsync(url, cb)));
        // Two characters of content fall below the five-character minimum named in the message.
        assertEquals("反馈内容至少 5 个字", ForumStub.awaitFailure(cb -> client.submitFeedbackAsync("功能建议", "太短", "", null, cb)));
        String content = "夜间模式下图片太亮 " + System.nanoTime();
        // Contact text and one image url go with the content; the unique content lets mine.get(0)
        // be matched as the newest item.
        assertEquals("反馈已提交，感谢您的建议！", ForumStub.await(cb -> client.submitFeedbackAsync("使用问题", content, "qq 123", Collections.singletonList(url), cb)));

        List<ForumClient.Feedback> mine = ForumStub.await(cb -> client.loadMyFeedbackAsync(1, cb));
        ForumClient.Feedback f = mine.get(0);
        assertEquals(content, f.content);
        assertEquals("使用问题", f.category);
        assertEquals(Collections.singletonList(url), f.images);
        // A new item starts at status 0 with the pending label.
        assertEquals(0, f.status);
        assertEquals("待处理", f.statusText);
        assertFalse(f.datelineText.isEmpty());
    }

    @Test
    public void verificationApplicationBecomesARecord() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        ForumClient.AuthCenter center = ForumStub.await(cb -> client.getAuthCenterAsync(cb));
        assertTrue(center.enabled);
        ForumClient.AuthType shop = null;
        // Picks the type whose code is "shop"; its id and the current record count are kept for
        // later checks.
        for (ForumClient.AuthType t : center.types) if ("shop".equals(t.typeCode)) shop = t;
        int typeId = shop.typeId, records = center.records.size();
        assertEquals(3, shop.fields.size());

        Uri licence = image("licence.jpg", new byte[] {(byte) 0xFF, (byte) 0xD8, 7, 7});
        JSONObject proof = ForumStub.await(cb -> client.uploadAuthImageAsync(licence, cb));
        List<String> images = Arrays.asList(proof.getString("url"));
        JSONObject fields = new JSONObject().put("shopname", "爱丽丝花店");
        // Without the category field the application fails and names that field; once the field is
        // added the same call succeeds, and a third identical call fails because one application
        // is already under review.
        assertEquals("请填写经营类别", ForumStub.awaitFailure(cb -> client.submitAuthApplicationAsync(typeId, fields, images, cb)));
        fields.put("category", "零售");
        assertEquals("申请已提交，请等待管理员审核", ForumStub.await(cb -> client.submitAuthApplicationAsync(typeId, fields, images, cb)));
        assertEquals("您的商家认证申请正在审核中，请耐心等待", ForumStub.awaitFailure(cb -> client.submitAuthApplicationAsync(typeId, fields, images, cb)));

        center = ForumStub.await(cb -> client.getAuthCenterAsync(cb));
        // There is one more record, listed first, holding the type, status 0, its label, the type
        // name and the uploaded proof urls.
        assertEquals(records + 1, center.records.size());
        ForumClient.AuthRecord r = center.records.get(0);
        assertEquals(typeId, r.typeId);
        assertEquals(0, r.status);
        assertEquals("审核中", r.statusText);
        assertEquals("商家认证", r.typeName);
        assertEquals(images, r.proofs);
        assertFalse(r.applyTime.isEmpty());
    }

    @Test
    public void signInOncePerDayAddsCredits() {
        ForumStub.login(ctx, "dave", "dave1234");
        SignStatus before = ForumStub.await(cb -> client.fetchSignStatusAsync(cb));
        int credits = ((JSONObject) ForumStub.await(cb -> client.getProfileCardAsync(cb))).optInt("credits");
        // Signs in only if the day is not yet signed, then expects the credits on the profile card
        // to rise.
        if (!before.signed) {
            assertEquals("签到成功", ForumStub.await(cb -> client.doSignInAsync(cb)));
            assertTrue(((JSONObject) ForumStub.await(cb -> client.getProfileCardAsync(cb))).optInt("credits") > credits);
        }
        SignStatus after = ForumStub.await(cb -> client.fetchSignStatusAsync(cb));
        assertTrue(after.signed);
        assertFalse(after.disabled);
        // Total days grow by one only when this run did the signing; for example, 7 before gives
        // 8, or stays 7 if the day was already signed.
        assertEquals(before.totalDays + (before.signed ? 0 : 1), after.totalDays);
        assertTrue(after.days >= 1);
        assertEquals(1, after.level);
        // A second sign-in returns the already-signed text as its result, not as a failure.
        assertEquals("今日已签到", ForumStub.await(cb -> client.doSignInAsync(cb)));
    }

    @Test
    public void bindMobileWithTheSentCode() throws Exception {
        // A guest gets the login-needed text as a result value, not as a failure.
        assertEquals("您需要先登录才能继续本操作", ForumStub.await(cb -> client.sendMobileCodeAsync("binding", "13712345678", cb)));
        ForumStub.login(ctx, "dave", "dave1234");
        JSONObject status = ForumStub.await(cb -> client.getComiisStatusAsync(cb));
        assertFalse(status.getBoolean("bound"));
        String action = status.getString("action");
        String formhash = status.getString("formhash");
        // A short number and a number bound to another account are refused with messages; a valid
        // free number returns 0.
        assertEquals("请输入正确的手机号码", ForumStub.await(cb -> client.sendMobileCodeAsync(action, "12345", cb)));
        assertEquals("该手机号码已被其他账号绑定", ForumStub.await(cb -> client.sendMobileCodeAsync(action, "13900000003", cb)));
        assertEquals(Integer.valueOf(0), ForumStub.await(cb -> client.sendMobileCodeAsync(action, "13712345678", cb)));

        // The stand-in's SMS lands in the user's notices.
        String code = null;
        // The six-digit code is read from the first notice whose content matches the code pattern.
        JSONArray list = notices();
        for (int i = 0; i < list.length() && code == null; i++) {
            Matcher m = Pattern.compile("验证码是 (\\d{6})").matcher(list.getJSONObject(i).getString("content"));
            if (m.find()) code = m.group(1);
        }
        // Chooses a six-digit code that is certain to differ from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals("验证码错误，请重新输入", ForumStub.await(cb -> client.bindMobileCodeAsync(action, "13712345678", wrong, formhash, cb)));
        String right = code;
        // The right code returns null; the status then shows the phone as bound, the number masked
        // to its first three and last four digits, and a changed next action.
        assertNull(ForumStub.await(cb -> client.bindMobileCodeAsync(action, "13712345678", right, formhash, cb)));

        status = ForumStub.await(cb -> client.getComiisStatusAsync(cb));
        assertTrue(status.getBoolean("bound"));
        assertEquals("137****5678", status.getString("masked"));
        assertEquals("137****5678", status.getString("bound_mask"));
        assertEquals("13712345678", status.getString("tel"));
        assertEquals("Unbundling", status.getString("action"));
    }
}
