/*
 * Tests the mall item detail screen against the stub server. open starts it the way the mall list
 * does, with tid and title extras, and polls until the activity's detail field is set. exchange
 * drives the confirm dialog and returns the first toast that follows "正在兑换...". Tests check the
 * shown fields, the server-side effects of an exchange on stock and credits, the refusal texts,
 * the post HTML cleanup, and the guest redirect.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bus.ForumClient;
import app.bus.IntegralDetailFetcher;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.CreditResult;
import com.pelnevo.forum.model.IntegralDetail;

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
public class IntegralDetailActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** Opens the detail as the mall list does, and waits until it has loaded. */
    private IntegralDetailActivity open(int tid, String title) {
        Intent intent = new Intent(ctx, IntegralDetailActivity.class).putExtra("tid", tid).putExtra("title", title);
        IntegralDetailActivity a = Robolectric.buildActivity(IntegralDetailActivity.class, intent).setup().get();
        // The test reads the activity's own detail field to know when loading is done; it stays
        // null until the detail arrives.
        ForumStub.until(() -> a.detail != null);
        return a;
    }

    private static String text(IntegralDetailActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static int credits(Context ctx) {
        CreditResult r = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchCreditResultAsync(cb));
        // The total arrives as a string and is parsed; a non-numeric total would make parseInt
        // throw.
        return Integer.parseInt(r.total);
    }

    /**
     * Reads the detail directly from the fetcher, bypassing the UI, so stock counts can be
     * compared before and after an exchange.
     */
    private static IntegralDetail serverDetail(int tid) { return ForumStub.await(cb -> IntegralDetailFetcher.fetchDetailAsync(tid, cb)); }

    /** Taps the exchange button and confirms, then waits for a toast other than "正在兑换...". */
    private static String exchange(IntegralDetailActivity a) {
        a.findViewById(R.id.exchange_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        // The "正在兑换..." toast is shown synchronously on confirm; the result toast follows once the
        // server answers.
        assertEquals("正在兑换...", ShadowToast.getTextOfLatestToast());
        ForumStub.until(() -> !"正在兑换...".equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsPriceStockCountdownAndDescription() {
        ForumStub.login(ctx, "alice", "alice123");
        IntegralDetailActivity a = open(9001, "论坛定制马克杯");
        assertEquals(View.VISIBLE, a.findViewById(R.id.content_scroll).getVisibility());
        assertEquals("论坛定制马克杯", text(a, R.id.title));
        assertEquals("论坛定制马克杯", text(a, R.id.header_title));
        assertEquals("300", text(a, R.id.price));
        assertEquals("39.00", text(a, R.id.market_price));
        assertEquals("仅剩 20 件", text(a, R.id.remaining));
        assertEquals("已抢购 5 件", text(a, R.id.sold));
        assertEquals("活动结束时间：2030-12-31 23:59:59", text(a, R.id.end_time));
        // The countdown must read days, then two-digit hours, minutes and seconds, for example
        // 2094天05小时07分09秒.
        assertTrue(text(a, R.id.countdown), text(a, R.id.countdown).matches("\\d+天\\d{2}小时\\d{2}分\\d{2}秒"));
        assertEquals("每人限兑 2 件，兑换后不可退换", text(a, R.id.warning));
        assertTrue(((LinearLayout) a.findViewById(R.id.post_container)).getChildCount() > 0);
        Button button = a.findViewById(R.id.exchange_button);
        assertTrue(button.isEnabled());
        assertEquals("立即抢购", button.getText().toString());
        // The goods image loads asynchronously, so the test polls until a bitmap has been set.
        ForumStub.until(() -> ((ImageView) a.findViewById(R.id.goods_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void anExchangeTakesStockAndCreditsOnTheServer() {
        ForumStub.login(ctx, "admin", "admin123");
        // The credits and the detail are captured before the activity opens, so the effect of
        // exactly one exchange can be measured.
        int before = credits(ctx);
        IntegralDetail was = serverDetail(9002);
        IntegralDetailActivity a = open(9002, "Q币 5 元");
        assertEquals("兑换成功！", exchange(a));
        IntegralDetail now = serverDetail(9002);
        assertEquals(was.left - 1, now.left);
        assertEquals(was.sold + 1, now.sold);
        // One exchange of item 9002 lowers left by 1, raises sold by 1 and costs 50 credits.
        assertEquals(before - 50, credits(ctx));
    }

    @Test
    public void refusalsShowTheServersTextNotSuccess() {
        ForumStub.login(ctx, "erin", "erin1234");
        int before = credits(ctx);
        IntegralDetailActivity a = open(9002, "Q币 5 元");
        String toast = exchange(a);
        assertTrue(toast, toast.startsWith("金钱不足，兑换需要 50，您当前只有 "));
        // The refused exchange leaves the credits unchanged; the toast gives the server's reason
        // rather than a success message.
        assertEquals(before, credits(ctx));

        // Sold out: the page offers no exchange; a page opened before the last one went still asks.
        IntegralDetailActivity gone = open(9003, "限量版纪念徽章");
        Button button = gone.findViewById(R.id.exchange_button);
        assertFalse(button.isEnabled());
        assertEquals("已抢光", button.getText().toString());
        // Calls doExchange directly, bypassing the disabled button, the way a page opened before
        // the stock ran out would still ask. The server then refuses with its sold-out text.
        gone.doExchange(1);
        ForumStub.until(() -> !"正在兑换...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("库存不足，商品已被抢光", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePostKeepsItsLinesAndDropsNestedTipBlocks() {
        // The whole outer aimg_tip block, including its nested aimg_tip_horn div, is removed,
        // leaving only "a" and "d".
        assertEquals("ad", IntegralDetailActivity.removeDivsByClass(
                "a<div class=\"aimg_tip\">b<div class=\"aimg_tip_horn\"></div>c</div>d", "aimg_tip"));
        ForumStub.login(ctx, "alice", "alice123");
        IntegralDetailActivity a = open(9001, "论坛定制马克杯");
        // Both the <br /> and the div boundary become line breaks inside one TextView.
        a.renderPostHtml("容量 350ml<br />印有论坛标志<div>7 个工作日内寄出</div>");
        LinearLayout post = a.findViewById(R.id.post_container);
        assertEquals("容量 350ml\n印有论坛标志\n7 个工作日内寄出", ((TextView) post.getChildAt(0)).getText().toString());
    }

    @Test
    public void aGuestIsSentToLogin() {
        // Opened with no login and no title extra. The dialog shown on open leads to login, and
        // the detail screen finishes itself.
        IntegralDetailActivity a = Robolectric.buildActivity(IntegralDetailActivity.class,
                new Intent(ctx, IntegralDetailActivity.class).putExtra("tid", 9001)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
