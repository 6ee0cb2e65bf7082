/*
 * Tests the goods list of the integral mall against the stub server. After login, the list loads
 * five goods, the first row shows the mug's fields, and a tap opens the detail with its tid and
 * title. It also checks that a recycled sold-out row loses its sold-out colour. A guest is sent to
 * login, and a stored login without a live session shows an error panel until a fresh login and a
 * RESULT_OK from the login screen reload the goods.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.PrefsStore;

import com.pelnevo.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class IntegralMallActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    @Test
    public void listsTheGoodsAndATapOpensTheDetailWithTidAndTitle() {
        ForumStub.login(ctx, "alice", "alice123");
        IntegralMallActivity a = Robolectric.buildActivity(IntegralMallActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rv_goods);
        // The goods arrive from the stub server asynchronously, so the test polls until the
        // adapter holds any items.
        ForumStub.until(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Exact specs of 1080 by 4000 px give the list room to lay out rows for all five goods,
        // which findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        View mug = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("论坛定制马克杯", text(mug, R.id.goods_title));
        assertEquals("300", text(mug, R.id.goods_price));
        assertEquals("金钱", text(mug, R.id.goods_price_unit));
        assertEquals("剩 20 件", text(mug, R.id.goods_left));
        assertEquals("已抢 5", text(mug, R.id.goods_sold));
        assertEquals("结束 2030/12/31 23:59:59", text(mug, R.id.goods_end_time));
        assertEquals("1", text(mug, R.id.goods_rank));
        // The badge that nobody can have any more.
        assertEquals("售罄", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.goods_left));
        // The thumbnail loads asynchronously, so the test waits for a bitmap to appear.
        ForumStub.until(() -> ((ImageView) mug.findViewById(R.id.goods_image)).getDrawable() instanceof BitmapDrawable);

        mug.performClick();
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(IntegralDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9001, next.getIntExtra("tid", 0));
        assertEquals("论坛定制马克杯", next.getStringExtra("title"));

        // The sold-out row, reused for goods in stock, loses the sold-out colour.
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(2);
        // Binds the in-stock item at position 0 into the sold-out holder. Its label colour must
        // then equal the mug row's colour, so binding must reset the colour and not only set it
        // for sold-out goods.
        list.getAdapter().bindViewHolder(reused, 0);
        assertEquals(((TextView) mug.findViewById(R.id.goods_left)).getCurrentTextColor(),
                ((TextView) reused.itemView.findViewById(R.id.goods_left)).getCurrentTextColor());
    }

    @Test
    public void aGuestIsSentToLogin() {
        IntegralMallActivity a = Robolectric.buildActivity(IntegralMallActivity.class).setup().get();
        // A guest gets a dialog on open, and its OK button leads to login and finishes the mall.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void anExpiredSessionSaysSoAndTheGoodsLoadOnceLoggedInAgain() {
        // A user id and name are stored with empty remaining fields, so the app believes it is
        // logged in while the stub site holds no session for it.
        PrefsStore.saveLogin(ctx, 2, "alice", "", "", "");  // stored login, but the site has no session
        IntegralMallActivity a = Robolectric.buildActivity(IntegralMallActivity.class).setup().get();
        ForumStub.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_error).getVisibility());
        assertEquals("登录状态已失效，请重新登录", text(a.findViewById(R.id.ll_error), R.id.tv_error));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        Intent login = Shadows.shadowOf(a).getNextStartedActivity();
        ForumStub.login(ctx, "alice", "alice123");
        // Logs in for real first, then returns RESULT_OK from the login screen; the activity
        // should reload the goods in response.
        Shadows.shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        RecyclerView list = a.findViewById(R.id.rv_goods);
        ForumStub.until(() -> list.getAdapter().getItemCount() == 5);
        // Once the goods have loaded, the error panel is hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.ll_error).getVisibility());
    }
}
