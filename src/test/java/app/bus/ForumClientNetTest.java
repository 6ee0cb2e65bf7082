/*
 * Robolectric tests of ForumClient's login, forum listing, thread paging, posting, upload and
 * offline jobs against the server ForumStub starts. Each call blocks on ForumStub.await, or on
 * awaitFailure when the call should fail with a message. The login test rebuilds the server's
 * captcha answer locally, posting tests read their own threads and replies back from the listings,
 * and the offline test runs inside ForumStub.offline. Subjects carry a nanoTime suffix so runs
 * against the same server can be told apart.
 */
package app.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import app.util.PrefsStore;

import com.pelnevo.forum.model.CreditResult;
import com.pelnevo.forum.model.Post;
import com.pelnevo.forum.model.ThreadItem;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

import static testsupport.ForumStub.tids;

/** ForumClient's login, forum, thread, posting and upload jobs against the forum site replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForumClientNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ForumClient client;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        client = ForumClient.getInstance(ctx);
    }

    /** The server's captcha rule: the first four hex digits of sha256("seccode:" + hash), each mod 10. */
    private static String captchaCode(String seccodeHash) throws Exception {
        // Builds the hex string of the SHA-256 digest of "seccode:" plus the hash, two lower-case
        // digits per byte.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(("seccode:" + seccodeHash).getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        StringBuilder code = new StringBuilder();
        // Each of the first four hex digits, read as 0 to 15, is taken mod 10; a digest starting
        // "a3f9" gives digits 0, 3, 5 and 9, so the code is "0359".
        for (int k = 0; k < 4; k++) code.append(Character.digit(hex.charAt(k), 16) % 10);
        return code.toString();
    }

    @Test
    public void wrongPasswordThenLoginNeedsTheCaptcha() throws Exception {
        // A fresh login form carries a form hash and asks for no captcha.
        LoginForm form = ForumStub.await(cb -> client.fetchLoginFormAsync(cb));
        assertFalse(form.formHash.isEmpty());
        assertFalse(form.needsSeccode());
        // Failing once with a wrong password makes the next login form require the captcha.
        String error = ForumStub.awaitFailure(cb -> client.loginMobileAsync("dave", "not-his", form, "", cb));
        assertTrue(error, error.startsWith("登录失败，您还可以尝试"));

        LoginForm again = ForumStub.await(cb -> client.fetchLoginFormAsync(cb));
        assertTrue(again.needsSeccode());
        assertTrue(again.seccodeUrl, again.seccodeUrl.startsWith("https://www.forum-site.example/misc.php?mod=seccode&update="));
        // The captcha image bytes begin with the GIF89a header.
        byte[] gif = ForumStub.await(cb -> client.downloadBytesAsync(again.seccodeUrl, cb));
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        // With the captcha required, an empty code and a wrong code each fail with their own
        // message, even though the password is right.
        assertEquals("请输入验证码", ForumStub.awaitFailure(cb -> client.loginMobileAsync("dave", "dave1234", again, "", cb)));
        assertEquals("抱歉，验证码填写错误", ForumStub.awaitFailure(cb -> client.loginMobileAsync("dave", "dave1234", again, "abcd", cb)));

        // The locally computed code logs in; success returns an empty string and stores uid 4.
        String code = captchaCode(again.seccodeHash);
        assertEquals("", ForumStub.await(cb -> client.loginMobileAsync("dave", "dave1234", again, code, cb)));
        assertEquals(4, PrefsStore.getUid(ctx));
        ForumCatalog index = ForumStub.await(cb -> client.fetchForumIndexAsync(cb));
        assertEquals("dave", index.user.username);
    }

    @Test
    public void forumIndexThreadListsAndThreadPagesPage() {
        // Without a login the index belongs to a guest with uid 0; the first favorites group lists
        // forums 2 and 3.
        ForumCatalog index = ForumStub.await(cb -> client.fetchForumIndexAsync(cb));
        assertEquals(0, index.user.uid);
        assertEquals("本地生活", index.favorites.get(0).name);
        assertEquals(List.of("2", "3"), index.favorites.get(0).fids);
        assertEquals("生活闲聊", index.findForum("2").name);

        // Page 1 holds 10 threads, and page 2 starts with a tid not on page 1, so the pages do not
        // overlap at their edge.
        ThreadPage first = ForumStub.await(cb -> client.fetchForumThreadsAsync("2", 1, cb));
        ThreadPage second = ForumStub.await(cb -> client.fetchForumThreadsAsync("2", 2, cb));
        assertTrue(first.pageCount >= 2);
        assertEquals(10, first.threads.size());
        assertFalse(second.threads.isEmpty());
        assertFalse(tids(first.threads).contains(second.threads.get(0).tid));
        List<ThreadItem> digest = ForumStub.await(cb -> client.fetchHomeThreadsAsync(1, cb));
        assertTrue(subjects(digest).contains("欢迎来到本站"));
        List<ForumClient.ThreadType> types = ForumStub.await(cb -> client.fetchThreadTypesAsync("2", cb));
        assertEquals("求助", types.get(1).name);

        // Posts are numbered from 1 with the opening post first; the last post of the last page is
        // numbered replies + 1, so 25 replies put position 26 at the end.
        PagedResult opening = ForumStub.await(cb -> client.fetchThreadPageAsync("1", 1, cb));
        assertEquals("欢迎来到本站", opening.subject);
        assertTrue(opening.pageCount >= 3);
        assertEquals(10, opening.items.size());
        assertTrue(opening.items.get(0).first);
        assertEquals(1, opening.items.get(0).position);
        PagedResult last = ForumStub.await(cb -> client.fetchThreadPageAsync("1", opening.pageCount, cb));
        assertEquals(opening.replies + 1, last.items.get(last.items.size() - 1).position);
    }

    /**
     * Collects thread subjects in listing order.
     */
    private static List<String> subjects(List<ThreadItem> threads) {
        List<String> out = new ArrayList<>();
        for (ThreadItem t : threads) out.add(t.subject);
        return out;
    }

    @Test
    public void newThreadsFromWebAndMobileShowInTheNextListing() {
        ForumStub.login(ctx, "alice", "alice123");
        String web = "网页发帖 " + System.nanoTime();
        // Web and mobile posting answer with different success texts; both threads then show on
        // page 1 of their forum and in the user's own list.
        assertEquals("发表成功", ForumStub.await(cb -> client.postThreadWebAsync("2", web, "网页发的内容", null, cb)));
        ThreadPage list = ForumStub.await(cb -> client.fetchForumThreadsAsync("2", 1, cb));
        assertTrue(subjects(list.threads).contains(web));

        String mobile = "手机发帖 " + System.nanoTime();
        assertEquals("发帖成功", ForumStub.await(cb -> client.postThreadMobileAsync("3", mobile, "手机发的内容", new ForumClient.PostOptions(), cb)));
        ThreadPage market = ForumStub.await(cb -> client.fetchForumThreadsAsync("3", 1, cb));
        assertTrue(subjects(market.threads).contains(mobile));
        List<ThreadItem> mine = ForumStub.await(cb -> client.loadMyThreadsAsync(1, cb));
        assertTrue(subjects(mine).containsAll(List.of(web, mobile)));

        // An empty subject on the web path and an empty message on the mobile path both fail with
        // the same message.
        assertEquals("抱歉，您尚未输入标题或内容", ForumStub.awaitFailure(cb -> client.postThreadWebAsync("2", "", "x", null, cb)));
        assertEquals("抱歉，您尚未输入标题或内容", ForumStub.awaitFailure(cb -> client.postThreadMobileAsync("2", "标题", "", null, cb)));
        // Replacing the stored form hash makes the web post fail the form check, so the web path
        // depends on the stored hash.
        PrefsStore.setFormhash(ctx, "0badf00d");
        assertEquals("您的请求来路不正确或表单验证串不符，无法提交", ForumStub.awaitFailure(cb -> client.postThreadWebAsync("2", "标题", "内容", null, cb)));
    }

    @Test
    public void onlyAdminsAndModeratorsCountAsSuch() {
        ForumStub.login(ctx, "admin", "admin123");
        // The admin account counts as admin or moderator for forum 2.
        assertTrue(((ForumClient.ForumPerms) ForumStub.await(cb -> client.fetchForumPermsAsync("2", cb))).isAdminOrModerator());
        // Perms that could not be fetched keep group 0, which is no one's group.
        assertFalse(new ForumClient.ForumPerms().isAdminOrModerator());
    }

    @Test
    public void cleanTextKeepsAParagraphBreak() {
        // The br tag is dropped and the run of three line breaks is cut to two.
        assertEquals("第一段\n\n第二段", ForumClient.cleanText("第一段<br />\n\n\n第二段"));
    }

    @Test
    public void replyShowsOnTheLastPage() {
        ForumStub.login(ctx, "bob", "bob12345");
        String text = "回复 " + System.nanoTime();
        // head is read after the reply, so its reply count already includes the reply, and the new
        // post sits at position replies + 1.
        assertEquals("回复成功", ForumStub.await(cb -> client.replyThreadAsync("4", "1", text, cb)));
        PagedResult head = ForumStub.await(cb -> client.fetchThreadPageAsync("1", 1, cb));
        PagedResult last = ForumStub.await(cb -> client.fetchThreadPageAsync("1", head.pageCount, cb));
        Post post = last.items.get(last.items.size() - 1);
        assertEquals(text, post.message);
        assertEquals("bob", post.author);
        assertEquals(head.replies + 1, post.position);
        // A message of one space counts as empty.
        assertEquals("抱歉，您尚未输入标题或内容", ForumStub.awaitFailure(cb -> client.replyThreadAsync("4", "1", " ", cb)));
    }

    @Test
    public void uploadedAttachmentShowsAsAnImageInTheThread() throws Exception {
        ForumStub.login(ctx, "alice", "alice123");
        // Writes the image bytes to the cache dir so they can be uploaded through a file Uri.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        File file = new File(ctx.getCacheDir(), "pic.png");
        Files.write(file.toPath(), png);
        // The same "2" and "3" passed here are passed to the reply below.
        ForumClient.UploadResult up = ForumStub.await(cb -> client.uploadAttachmentAsync(Uri.fromFile(file), "pic.png", "image/png", "2", "3", cb));
        assertEquals(1, up.isImage);
        assertEquals("[attach]" + up.attachId + "[/attach]", up.attachTag);

        ForumStub.await(cb -> client.replyThreadAsync("2", "3", "看图 " + up.attachTag, cb));
        PagedResult head = ForumStub.await(cb -> client.fetchThreadPageAsync("3", 1, cb));
        PagedResult last = ForumStub.await(cb -> client.fetchThreadPageAsync("3", head.pageCount, cb));
        String message = last.items.get(last.items.size() - 1).message;
        // The rendered message must hold an img tag with this attachment's aid before its src;
        // that src is then downloaded and must match the uploaded bytes exactly.
        Matcher img = Pattern.compile("<img[^>]*aid=\"" + up.attachId + "\"[^>]*src=\"([^\"]+)\"").matcher(message);
        assertTrue(message, img.find());
        byte[] served = ForumStub.await(cb -> client.downloadBytesAsync(img.group(1), cb));
        assertArrayEquals(png, served);
    }

    @Test
    public void forumIndexComesFromTheOfflineCacheWhenTheSiteIsUnreachable() throws Throwable {
        // Loaded while online first, so the offline result has a value to match.
        ForumCatalog online = ForumStub.await(cb -> client.fetchForumIndexAsync(cb));
        ForumStub.offline(() -> {
            // Inside the block the site cannot be reached; the index still matches the online one
            // in size and names, while credits fail with a non-empty message.
            ForumClient offline = ForumClient.getInstance(ctx);
            ForumCatalog cached = ForumStub.await(cb -> offline.fetchForumIndexAsync(cb));
            assertEquals(online.forums.size(), cached.forums.size());
            assertEquals(online.findForum("2").name, cached.findForum("2").name);
            assertFalse(ForumStub.awaitFailure(cb -> offline.fetchCreditResultAsync(cb)).isEmpty());
        });
    }

    @Test
    public void guestsGetTheLoginNeededAnswer() {
        // A guest's web post and upload fail, while the password change returns its login-needed
        // text as a result; credits and the user's own threads come back empty rather than
        // failing.
        assertEquals("抱歉，您尚未登录，没有权限在该版块发帖", ForumStub.awaitFailure(cb -> client.postThreadWebAsync("2", "标题", "内容", null, cb)));
        assertEquals("无法获取上传凭证，请稍后重试", ForumStub.awaitFailure(cb -> client.uploadAttachmentAsync(Uri.parse("file:///none"), "a.png", "image/png", "2", "", cb)));
        assertEquals("您需要先登录才能继续本操作", ForumStub.<String>await(cb -> client.changePasswordAsync("a", "b", "b", cb)));
        CreditResult credits = ForumStub.await(cb -> client.fetchCreditResultAsync(cb));
        assertTrue(credits.breakdown.isEmpty());
        List<ThreadItem> mine = ForumStub.await(cb -> client.loadMyThreadsAsync(1, cb));
        assertTrue(mine.isEmpty());
    }
}
