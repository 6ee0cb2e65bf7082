/*
 * Checks the credit screen against the stub server. A logged-in user's total, breakdown rows and
 * newest record are compared one by one with the CreditResult that ForumClient fetches directly. A
 * guest must see a total of zero, no records and the empty panel. Both tests open through
 * openLoaded, which returns only after the loading indicator has been hidden.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bus.ForumClient;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.CreditResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class CreditActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    private CreditActivity openLoaded() {
        CreditActivity activity = Robolectric.buildActivity(CreditActivity.class, new Intent(ctx, CreditActivity.class)).setup().get();
        // Both tests depend on this wait, since the screen fills in asynchronously and hides
        // credit_loading when it is done.
        ForumStub.until(() -> activity.findViewById(R.id.credit_loading).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test
    public void showsTotalBreakdownAndRecords() {
        // The login comes before the activity is built, so the activity's first load already runs
        // as alice.
        ForumStub.login(ctx, "alice", "alice123");
        CreditActivity activity = openLoaded();
        // Compares against the server's own answer rather than fixed numbers, so the test holds
        // whatever values the stub serves.
        CreditResult server = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchCreditResultAsync(cb));
        assertEquals(server.total, text(activity.findViewById(android.R.id.content), R.id.credit_total));

        LinearLayout breakdown = activity.findViewById(R.id.breakdown_container);
        // Each breakdown row i is checked against server.breakdown[i], so the rows must keep the
        // server's order.
        assertEquals(3, breakdown.getChildCount()); // 威望 / 金钱 / 贡献
        for (int i = 0; i < breakdown.getChildCount(); i++) {
            assertEquals(server.breakdown.get(i).name, text(breakdown.getChildAt(i), R.id.breakdown_name));
            assertEquals(server.breakdown.get(i).value, text(breakdown.getChildAt(i), R.id.breakdown_value));
        }
        LinearLayout records = activity.findViewById(R.id.record_container);
        assertEquals(server.records.size(), records.getChildCount());
        // The first child is compared with the server's first record, so the screen must keep the
        // server's record order.
        View newest = records.getChildAt(0);
        CreditResult.Record record = server.records.get(0);
        assertEquals(record.op, text(newest, R.id.record_op));
        assertEquals(record.change, text(newest, R.id.record_change));
        assertEquals(record.detail, text(newest, R.id.record_detail));
        assertEquals(record.time, text(newest, R.id.record_time));
        assertEquals(View.GONE, activity.findViewById(R.id.credit_empty).getVisibility());
    }

    @Test
    public void guestSeesTheEmptyState() {
        CreditActivity activity = openLoaded();
        // With no login, the total reads "0" and no record rows are added.
        assertEquals("0", text(activity.findViewById(android.R.id.content), R.id.credit_total));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.record_container)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.credit_empty).getVisibility());
    }
}
