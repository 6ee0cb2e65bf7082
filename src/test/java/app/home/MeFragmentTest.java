/*
 * Tests the Me tab of MainActivity for a guest and for a logged-in user, using the stub server and
 * a stored privacy consent. meTab builds the activity, selects the Me item of the bottom
 * navigation and runs the main looper. It then throws away any activity starts so far. open(a, id)
 * clicks a view and returns the next started intent, so each check sees only what its own click
 * started.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.bus.ForumClient;
import app.util.PrefsStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnevo.forum.R;
import com.pelnevo.forum.ui.AuthRecordActivity;
import com.pelnevo.forum.ui.BrowseHistoryActivity;
import com.pelnevo.forum.ui.CreditActivity;
import com.pelnevo.forum.ui.LoginActivity;
import com.pelnevo.forum.ui.MainActivity;
import com.pelnevo.forum.ui.MyReplyListActivity;
import com.pelnevo.forum.ui.MyThreadListActivity;
import com.pelnevo.forum.ui.NoticeActivity;
import com.pelnevo.forum.ui.ProfileEditActivity;
import com.pelnevo.forum.ui.PromotionActivity;
import com.pelnevo.forum.ui.UserProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        // Stores the privacy consent before MainActivity is built, so the tab can open without
        // that prompt.
        PrefsStore.setPrivacyAgreed(ctx, true);
    }

    private MainActivity meTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navMe);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent started while the activity was set up. Otherwise
        // getNextStartedActivity after a click could return one of those.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        return a;
    }

    private String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent open(MainActivity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void guestSeesTheLoginCardAndIsSentToLogin() {
        MainActivity a = meTab();
        assertEquals("未登录", text(a, R.id.userName));
        assertEquals(LoginActivity.class.getName(), open(a, R.id.userCard).getComponent().getClassName());

        ShadowAlertDialog.reset();
        // For a guest, the credit entry shows a dialog instead of opening a screen. Confirming it
        // starts LoginActivity.
        a.findViewById(R.id.meCredit).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) prompt.findViewById(R.id.tv_dialog_message)).getText().toString().contains("查看积分"));
        prompt.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Local history needs no login.
        assertEquals(BrowseHistoryActivity.class.getName(), open(a, R.id.meHistory).getComponent().getClassName());
    }

    @Test
    public void loggedInShowsTheUserAndEachEntryOpensItsScreen() {
        ForumStub.login(ctx, "alice", "alice123");
        MainActivity a = meTab();
        assertEquals("alice", text(a, R.id.userName));
        // The group line starts with the group name and the stored UID, so it must match
        // PrefsStore after login.
        assertTrue(text(a, R.id.userGroup).startsWith("新手上路 · UID " + PrefsStore.getUid(ctx)));
        assertTrue(text(a, R.id.userStats).startsWith("主题 "));

        Intent profile = open(a, R.id.userCard);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the user's UID and name as extras.
        assertEquals(PrefsStore.getUid(ctx), profile.getIntExtra("uid", 0));
        assertEquals("alice", profile.getStringExtra("username"));
        assertEquals(ProfileEditActivity.class.getName(), open(a, R.id.meProfileEdit).getComponent().getClassName());
        assertEquals(CreditActivity.class.getName(), open(a, R.id.meCredit).getComponent().getClassName());
        // The three thread-list entries open MyThreadListActivity and differ only by the type
        // extra.
        assertEquals(MyThreadListActivity.TYPE_POSTED, open(a, R.id.meThreads).getIntExtra("type", 0));
        assertEquals(MyThreadListActivity.TYPE_FAVORITE, open(a, R.id.meFavorites).getIntExtra("type", 0));
        assertEquals(MyThreadListActivity.TYPE_RATED, open(a, R.id.meRated).getIntExtra("type", 0));
        assertEquals(MyReplyListActivity.class.getName(), open(a, R.id.meReplies).getComponent().getClassName());
        assertEquals(NoticeActivity.class.getName(), open(a, R.id.meNotices).getComponent().getClassName());
        assertEquals(AuthRecordActivity.class.getName(), open(a, R.id.meAuth).getComponent().getClassName());
        assertEquals(PromotionActivity.class.getName(), open(a, R.id.mePromotion).getComponent().getClassName());

        // Logging out elsewhere shows as guest once the tab is refreshed. The screen's requests finish
        // first: a logged-in answer still on its way would store the login again.
        ForumStub.untilIdle(ForumClient.getInstance(ctx).executor);
        // Clearing stored user data stands for a logout elsewhere. refreshFragments then makes the
        // tab show the guest state after the main looper runs.
        PrefsStore.clearUserData(ctx);
        a.refreshFragments();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未登录", text(a, R.id.userName));
    }
}
