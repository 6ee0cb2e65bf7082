/*
 * Drives ForumClient's asynchronous calls end to end. ForumStub.await turns each call into a
 * blocking step that returns the value passed to the callback's success path.
 * ForumStub.awaitFailure returns the failure message instead. A test usually reads a baseline,
 * makes a change, then reads again through another endpoint, so each write is checked in the other
 * views too: counts, status and the user's own lists. Several calls fail with a message until
 * ForumStub.login has signed a user in, so the checks run in order on either side of that call.
 */
package app.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.model.ThreadItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

import static testsupport.ForumStub.tids;

/** ForumClient against the site replacement: app-api.php's thread and user endpoints, rank lists, reports. */
@RunWith(RobolectricTestRunner.class)
public class ForumClientSiteNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ForumClient client;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        client = ForumClient.getInstance(ctx);
    }

    @Test
    public void searchFindsSubjectsAndMessagesAndFeedsHotTags() {
        // Thread 3's subject contains the keyword. indexOf on the tid list locates that thread in
        // the results so its subject text can be checked.
        List<ThreadItem> bySubject = ForumStub.await(cb -> client.searchThreadsAsync("早餐", cb));
        assertTrue(tids(bySubject).contains("3"));
        assertEquals("求推荐附近的早餐店", bySubject.get(tids(bySubject).indexOf("3")).subject);
        // "七点前" is only in the opening post's message.
        assertTrue(tids(ForumStub.await(cb -> client.searchThreadsAsync("七点前", cb))).contains("3"));
        // A keyword found nowhere gives an empty list, not a failure, whereas a blank keyword
        // below is refused with a prompt message.
        List<ThreadItem> none = ForumStub.await(cb -> client.searchThreadsAsync("没有这种关键字qq", cb));
        assertTrue(none.isEmpty());
        assertEquals("请输入搜索关键字", ForumStub.awaitFailure(cb -> client.searchThreadsAsync(" ", cb)));

        // Hot tags are read before and after a search, showing that a searched keyword joins the
        // tag list. Only containment is checked, so the order of the tags is left open.
        List<String> before = ForumStub.await(cb -> client.fetchHotTagsAsync(cb));
        assertTrue(before.contains("早餐"));
        ForumStub.await(cb -> client.searchThreadsAsync("九成新", cb));
        List<String> after = ForumStub.await(cb -> client.fetchHotTagsAsync(cb));
        assertTrue(after.contains("九成新"));
    }

    @Test
    public void favouriteAndLikeChangeCountsStatusAndMyLists() {
        // Tid 4 exists, so this failure comes from the missing login.
        assertEquals("请先登录后再操作", ForumStub.awaitFailure(cb -> client.toggleFavoriteAsync("4", 1, cb)));
        ForumStub.login(ctx, "alice", "alice123");

        // The baseline status supplies the counts the later results are compared against. A
        // direction of 1 adds the favourite and raises favCount by one. A direction of -1 removes
        // it and brings favCount back to this value.
        ForumClient.ThreadStatus before = ForumStub.await(cb -> client.fetchThreadStatusAsync(4, cb));
        assertFalse(before.favorited);
        ForumClient.FavoriteResult added = ForumStub.await(cb -> client.toggleFavoriteAsync("4", 1, cb));
        assertTrue(added.favorited);
        assertEquals(before.favCount + 1, added.favCount);
        assertEquals("收藏成功", added.message);
        ForumClient.ThreadStatus favStatus = ForumStub.await(cb -> client.fetchThreadStatusAsync(4, cb));
        assertTrue(favStatus.favorited);
        // Thread 4 is expected at index 0 of page 1. total equal to the list size means all of
        // alice's favourites fit on this page, and each carries a positive dateline.
        ForumClient.ThreadListPage mine = ForumStub.await(cb -> client.loadFavoritesAsync(1, cb));
        assertEquals("4", mine.list.get(0).tid);
        assertEquals(mine.list.size(), mine.total);
        assertTrue(mine.list.get(0).dateline > 0);
        ForumClient.FavoriteResult removed = ForumStub.await(cb -> client.toggleFavoriteAsync("4", -1, cb));
        assertFalse(removed.favorited);
        assertEquals(before.favCount, removed.favCount);
        assertFalse(tids(((ForumClient.ThreadListPage) ForumStub.await(cb -> client.loadFavoritesAsync(1, cb))).list).contains("4"));
        // An unknown tid is refused with the missing-thread message even though a user is logged
        // in.
        assertEquals("主题不存在或已被删除", ForumStub.awaitFailure(cb -> client.toggleFavoriteAsync("99999", 1, cb)));

        // Liking mirrors the favourite cycle. A direction of 1 sets hasRated and raises recommends
        // one above the baseline likeCount, -1 undoes both, and the rated list follows each step.
        ForumClient.RateResult liked = ForumStub.await(cb -> client.rateThreadAsync("4", 1, cb));
        assertTrue(liked.hasRated);
        assertEquals(before.likeCount + 1, liked.recommends);
        ForumClient.ThreadStatus likeStatus = ForumStub.await(cb -> client.fetchThreadStatusAsync(4, cb));
        assertTrue(likeStatus.rated);
        assertEquals(before.likeCount + 1, likeStatus.likeCount);
        assertTrue(tids(ForumStub.await(cb -> client.loadMyRatedAsync(1, cb))).contains("4"));
        ForumClient.RateResult unliked = ForumStub.await(cb -> client.rateThreadAsync("4", -1, cb));
        assertFalse(unliked.hasRated);
        assertEquals(before.likeCount, unliked.recommends);
        assertFalse(tids(ForumStub.await(cb -> client.loadMyRatedAsync(1, cb))).contains("4"));
    }

    @Test
    public void anotherUsersProfileThreadsAndReplies() throws Exception {
        // uid 3 is bob, and his profile's thread and reply counts set the expected page sizes
        // below.
        JSONObject user = ((JSONObject) ForumStub.await(cb -> client.getUserProfileAsync(3, cb))).getJSONObject("user");
        assertEquals("bob", user.getString("username"));
        assertTrue(user.getLong("regDate") > 0);
        // Page 1 holds at most 20 items, so the expected size is min(20, count): with 3 threads it
        // is 3, with 25 it is 20.
        List<ThreadItem> threads = ForumStub.await(cb -> client.getUserThreadsAsync(3, 1, cb));
        assertEquals(Math.min(20, user.getInt("threads")), threads.size());
        for (ThreadItem t : threads) assertEquals("bob", t.author);
        assertTrue(tids(threads).contains("4"));
        JSONArray replies = ((JSONObject) ForumStub.await(cb -> client.getUserRepliesAsync(3, 1, cb))).getJSONArray("list");
        assertEquals(Math.min(20, user.getInt("reply")), replies.length());
        boolean lake = false;
        // Any reply that starts with the known lakeside text passes; the OR-assignment keeps lake
        // true once a match is found.
        for (int i = 0; i < replies.length(); i++) lake |= replies.getJSONObject(i).getString("message").startsWith("去湖边走走吧");
        assertTrue(lake);
        // An unknown uid does not fail the callback. It succeeds with a JSON object whose ok is
        // false or absent.
        assertFalse(((JSONObject) ForumStub.await(cb -> client.getUserProfileAsync(99999, cb))).optBoolean("ok"));

        // The logged-in user's own card and replies.
        assertFalse(((JSONObject) ForumStub.await(cb -> client.getProfileCardAsync(cb))).optBoolean("ok"));
        ForumStub.login(ctx, "alice", "alice123");
        // Once alice is logged in, the card shows her username and uid 2, and link1 ends with a
        // fromuid query for that uid.
        JSONObject card = ForumStub.await(cb -> client.getProfileCardAsync(cb));
        assertEquals("alice", card.getString("username"));
        assertEquals(2, card.getInt("uid"));
        assertTrue(card.getString("link1").endsWith("/?fromuid=2"));
        assertTrue(tids(ForumStub.await(cb -> client.loadMyRepliesAsync(1, cb))).contains("1"));
    }

    @Test
    public void ranksForumsOrderAndSiteStats() {
        for (String type : new String[] {"post", "member"}) {
            // Both rankings are checked the same way. Ranks run 1, 2, 3 with no gaps, and each
            // value, parsed as an integer, is no larger than the one before, so ties are allowed.
            List<ForumClient.RankItem> ranks = ForumStub.await(cb -> client.fetchRankListAsync(type, cb));
            assertFalse(ranks.isEmpty());
            for (int i = 0; i < ranks.size(); i++) {
                assertEquals(i + 1, ranks.get(i).rank);
                if (i > 0) assertTrue(Integer.parseInt(ranks.get(i - 1).value) >= Integer.parseInt(ranks.get(i).value));
            }
        }
        assertEquals("admin", ((List<ForumClient.RankItem>) ForumStub.await(cb -> client.fetchRankListAsync("member", cb))).get(0).username);

        ForumStub.login(ctx, "bob", "bob12345");
        // Forums come ordered by displayorder, with equal orders allowed, and forum 2 comes first.
        // Their thread counts are summed for the stats check.
        List<Forum> forums = ForumStub.await(cb -> client.fetchForumsOrderAsync(cb));
        assertEquals("2", forums.get(0).fid);
        assertEquals("生活闲聊", forums.get(0).name);
        int threads = 0;
        for (int i = 0; i < forums.size(); i++) {
            threads += forums.get(i).threads;
            if (i > 0) assertTrue(forums.get(i - 1).displayorder <= forums.get(i).displayorder);
        }
        SiteStats stats = ForumStub.await(cb -> client.fetchSiteStatsAsync(cb));
        // totalThreads must equal the sum over all forums; the member and online counts only get
        // lower bounds.
        assertEquals(threads, stats.totalThreads);
        assertTrue(stats.totalMembers >= 3);
        assertTrue(stats.onlineMembers >= 1);
        assertFalse(stats.siteTitle.isEmpty());
    }

    @Test
    public void reportIsStoredOncePerThread() {
        // Without a login the report is refused even for an existing thread with an empty detail
        // text.
        assertEquals("请先登录后再操作", ForumStub.awaitFailure(cb -> client.submitReportAsync("2", "广告", "", cb)));
        ForumStub.login(ctx, "bob", "bob12345");
        // The first report of thread 2 succeeds. A second report by the same user on the same
        // thread is refused, and an unknown tid is refused too.
        assertEquals("举报已提交，感谢您的反馈", ForumStub.await(cb -> client.submitReportAsync("2", "广告", "重复发帖", cb)));
        assertEquals("您已举报过该主题，请等待处理", ForumStub.awaitFailure(cb -> client.submitReportAsync("2", "广告", "", cb)));
        assertEquals("主题不存在或已被删除", ForumStub.awaitFailure(cb -> client.submitReportAsync("99999", "广告", "", cb)));
    }
}
