/*
 * Exercises TaskScraper, ActivityScraper, IntegralMall and IntegralDetailFetcher through their
 * async calls, blocking on each with ForumStub.await or awaitFailure. Each test first shows a call
 * refused without a login, then signs in with ForumStub.login and walks a state change. The
 * changes covered are applying, claiming and abandoning tasks, filtering activities, and
 * exchanging mall goods. Credit totals from ForumClient's credit log are read before and after
 * each change. A reward or a purchase is therefore checked by the difference in alice's credits
 * rather than by an absolute number.
 */
package app.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnevo.forum.model.ActivityItem;
import com.pelnevo.forum.model.CreditResult;
import com.pelnevo.forum.model.IntegralDetail;
import com.pelnevo.forum.model.IntegralGoods;
import com.pelnevo.forum.model.TaskDetail;
import com.pelnevo.forum.model.TaskItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

/** The task, activity and integral mall scrapers against the forum site replacement's pages. */
@RunWith(RobolectricTestRunner.class)
public class ScraperNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /**
     * Returns null when no task has that id, which lets a test assert that a task has left a tab.
     */
    private static TaskItem find(List<TaskItem> tasks, int id) {
        for (TaskItem t : tasks) if (t.taskId == id) return t;
        return null;
    }

    /**
     * item selects the tab. new, doing, done and failed are used below, and the empty string gives
     * a list that includes task 1 as open.
     */
    private static List<TaskItem> tab(String item) {
        return ForumStub.await(cb -> TaskScraper.fetchTaskListAsync(item, cb));
    }

    /**
     * The credit total arrives as a string and is parsed, so a non-numeric total would throw
     * NumberFormatException.
     */
    private int credits() {
        CreditResult r = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchCreditResultAsync(cb));
        return Integer.parseInt(r.total);
    }

    @Test
    public void tasksApplyClaimAndAbandon() {
        // The task list needs a login and keeps returning this message until ForumStub.login
        // below.
        assertEquals("需要登录后才能查看任务", ForumStub.awaitFailure(cb -> TaskScraper.fetchTaskListAsync("new", cb)));
        ForumStub.login(ctx, "alice", "alice123");

        // Task 1 starts open with a 10-credit reward. Its detail repeats the title and adds the
        // period, conditions and status.
        TaskItem sign = find(tab(""), 1);
        assertEquals("完善个性签名", sign.title);
        assertEquals("open", sign.status);
        assertEquals(10, sign.rewardCredit);
        TaskDetail detail = ForumStub.await(cb -> TaskScraper.fetchTaskDetailAsync(1, cb));
        assertEquals("完善个性签名", detail.title);
        assertEquals("只允许申请一次", detail.periodDesc);
        assertEquals("用户组: 所有用户组", detail.conditions);
        assertEquals("open", detail.status);
        // Task 2's goal is a posting target in one forum, which alice has not met, so claiming it
        // is refused later.
        assertEquals("生活闲聊 发新主题 1 次",
                ((TaskDetail) ForumStub.await(cb -> TaskScraper.fetchTaskDetailAsync(2, cb))).goal);
        // Alice's second-hand task ran past its 72 hours.
        assertEquals("failed", find(tab("failed"), 3).status);

        // Alice has a signature, so the task is complete once applied; the reward raises her credits.
        int before = credits();
        assertTrue(ForumStub.<String>await(cb -> TaskScraper.applyTask(1, cb)).contains("申请成功"));
        // Right after applying, the doing tab shows progress 100 and status available, meaning the
        // reward can be drawn.
        TaskItem doing = find(tab("doing"), 1);
        assertEquals(100, doing.progress);
        assertEquals("available", doing.status);
        // Drawing adds the 10-credit reward, so a total of 120 would become 130. The newest log
        // record, at index 0, is the task reward.
        assertTrue(ForumStub.<String>await(cb -> TaskScraper.drawTask(1, cb)).contains("恭喜您完成任务"));
        CreditResult log = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchCreditResultAsync(cb));
        assertEquals(String.valueOf(before + 10), log.total);
        assertEquals("任务奖励", log.records.get(0).op);
        assertEquals("金钱 +10", log.records.get(0).change);
        assertTrue(find(tab("done"), 1).isDone);
        // A task that is already done cannot be applied for again.
        assertTrue(ForumStub.<String>await(cb -> TaskScraper.applyTask(1, cb)).contains("不能重复申请"));

        // A posting task is not done yet: claiming is refused, abandoning puts it back among the new ones.
        ForumStub.<String>await(cb -> TaskScraper.applyTask(2, cb));
        // Task 2 sits in doing with status doing rather than available, so drawing is refused and
        // credits stay at before + 10.
        assertEquals("doing", find(tab("doing"), 2).status);
        assertTrue(ForumStub.<String>await(cb -> TaskScraper.drawTask(2, cb)).contains("还没有完成任务"));
        assertEquals(before + 10, credits());
        // Deleting abandons the task. It leaves the doing tab, where find returns null, and
        // reappears as open under new.
        assertTrue(ForumStub.<String>await(cb -> TaskScraper.deleteTask(2, cb)).contains("已放弃"));
        assertEquals(null, find(tab("doing"), 2));
        assertEquals("open", find(tab("new"), 2).status);
    }

    @Test
    public void activitiesByTypeAndClass() {
        // Unfiltered, all 4 activities are listed without a login, but the participate class needs
        // one.
        List<ActivityItem> all = ForumStub.await(cb -> ActivityScraper.fetchActivitiesAsync("", "", cb));
        assertEquals(4, all.size());
        assertEquals("需要登录后才能查看活动",
                ForumStub.awaitFailure(cb -> ActivityScraper.fetchActivitiesAsync("", "participate", cb)));

        ForumStub.login(ctx, "alice", "alice123");
        // An empty type with class participate gives alice's 2 joined activities, and the first is
        // checked field by field.
        List<ActivityItem> mine = ForumStub.await(cb -> ActivityScraper.fetchActivitiesAsync("", "participate", cb));
        assertEquals(2, mine.size());
        ActivityItem walk = mine.get(0);
        assertEquals(8001, walk.tid);
        assertEquals("江滨徒步一日游", walk.title);
        assertEquals("户外", walk.category);
        assertEquals("江滨公园南门", walk.place);
        assertEquals("2025-03-01 08:30 - 2030-06-30 17:00", walk.timeRange);
        assertEquals(36, walk.views);
        assertEquals("已参加", walk.actionText);
        // actionUrl and imageUrl are absolute, starting with ForumClient.BASE_URL. The image is
        // checked by prefix only, leaving room for further query text after the aid.
        assertEquals(ForumClient.BASE_URL + "/forum.php?mod=viewthread&tid=8001", walk.actionUrl);
        assertTrue(walk.imageUrl.startsWith(ForumClient.BASE_URL + "/forum.php?mod=image&aid=801"));

        // launched lists the one activity alice started. The first argument filters by category
        // and the second by state, so outdoors with start keeps only 8001, and end gives 2 with
        // the ended label.
        List<ActivityItem> launched = ForumStub.await(cb -> ActivityScraper.fetchActivitiesAsync("", "launched", cb));
        assertEquals(1, launched.size());
        assertEquals("周末摄影交流会", launched.get(0).title);
        List<ActivityItem> outdoorsOpen = ForumStub.await(cb -> ActivityScraper.fetchActivitiesAsync("户外", "start", cb));
        assertEquals(1, outdoorsOpen.size());
        assertEquals(8001, outdoorsOpen.get(0).tid);
        List<ActivityItem> ended = ForumStub.await(cb -> ActivityScraper.fetchActivitiesAsync("", "end", cb));
        assertEquals(2, ended.size());
        assertEquals("已结束", ended.get(0).actionText);
    }

    @Test
    public void mallListDetailAndExchange() {
        assertEquals("需要登录后才能查看积分商城", ForumStub.awaitFailure(cb -> IntegralMall.fetchGoodsAsync(cb)));
        ForumStub.login(ctx, "alice", "alice123");

        // The list is read as List<?> and cast per item. imgUrl stays relative here, unlike the
        // activity images, and the list's endTime uses slashes where the detail page uses dashes.
        List<?> goods = ForumStub.await(cb -> IntegralMall.fetchGoodsAsync(cb));
        assertEquals(5, goods.size());
        IntegralGoods qb = (IntegralGoods) goods.get(1);
        assertEquals(9002, qb.tid);
        assertEquals("Q币 5 元", qb.title);
        assertEquals(50, qb.price);
        assertEquals("金钱", qb.priceUnit);
        assertEquals("2030/12/31 23:59:59", qb.endTime);
        assertEquals("forum.php?mod=image&aid=902&size=300x300", qb.imgUrl);

        // The detail agrees with the list on left and supplies the fid, pid and formhash that the
        // exchange call needs.
        IntegralDetail d = ForumStub.await(cb -> IntegralDetailFetcher.fetchDetailAsync(9002, cb));
        assertEquals("Q币 5 元", d.title);
        assertEquals(50, d.price);
        assertEquals(qb.left, d.left);
        assertEquals("5.00", d.marketPrice);
        assertTrue(d.canExchange);
        assertEquals(50, d.fid);
        assertEquals(90002, d.pid);
        assertEquals("2030-12-31 23:59:59", d.endTime);
        assertTrue(d.postText.contains("QQ"));

        int before = credits();
        // The exchange sends tid, fid, pid, a quantity of 1 and the detail page's formhash.
        // Success lowers left by 1, raises sold by 1 and costs 50 credits, so 200 would become
        // 150.
        String ok = ForumStub.await(cb -> IntegralDetailFetcher.exchangeGoodsAsync(9002, d.fid, d.pid, 1, d.formhash, cb));
        assertTrue(ok, ok.contains("兑换成功"));
        IntegralDetail after = ForumStub.await(cb -> IntegralDetailFetcher.fetchDetailAsync(9002, cb));
        assertEquals(d.left - 1, after.left);
        assertEquals(d.sold + 1, after.sold);
        assertEquals(before - 50, credits());

        // Refused: a wrong form token, goods out of stock, goods dearer than the credits held.
        String forged = ForumStub.await(cb -> IntegralDetailFetcher.exchangeGoodsAsync(9002, d.fid, d.pid, 1, "0badf00d", cb));
        // A form token other than the page's formhash is refused with the token-mismatch message.
        assertTrue(forged, forged.contains("表单验证串不符"));
        IntegralDetail badge = ForumStub.await(cb -> IntegralDetailFetcher.fetchDetailAsync(9003, cb));
        // Goods 9003 are sold out: the detail disables exchange, the button shows the sold-out
        // label, and an exchange attempt fails on stock.
        assertFalse(badge.canExchange);
        assertEquals("已抢光", badge.exchangeButtonText);
        String none = ForumStub.await(cb -> IntegralDetailFetcher.exchangeGoodsAsync(9003, d.fid, 90003, 1, d.formhash, cb));
        assertTrue(none, none.contains("库存不足"));
        // Goods 9005 cost more than alice holds; the call reuses 9002's fid with 9005's own pid.
        String dear = ForumStub.await(cb -> IntegralDetailFetcher.exchangeGoodsAsync(9005, d.fid, 90005, 1, d.formhash, cb));
        assertTrue(dear, dear.contains("金钱不足"));
        // After the three refusals, credits and 9002's stock are still as they were after the one
        // successful exchange.
        assertEquals(before - 50, credits());
        assertEquals(after.left, ((IntegralDetail) ForumStub.await(cb -> IntegralDetailFetcher.fetchDetailAsync(9002, cb))).left);
    }
}
