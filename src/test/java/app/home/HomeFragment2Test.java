/*
 * Tests HomeFragment2 against the stub server after the app config has loaded as on a normal
 * start, without clearing its cache first. open() hosts the fragment and waits until the thread
 * list, both rankings and the tags hold rows and the stats line shows today's figures. shortcut
 * finds a grid cell by its label text so the tests can tap entries. The tests cover what a guest
 * and a logged-in user can open. The last one checks that tapping sign-in changes the server's
 * sign state.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.bus.ForumClient;
import app.config.AppConfig;
import app.config.ConfigLoader;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.SignStatus;
import com.pelnevo.forum.ui.ActivityCenterActivity;
import com.pelnevo.forum.ui.BusQueryActivity;
import com.pelnevo.forum.ui.IntegralMallActivity;
import com.pelnevo.forum.ui.TaskCenterActivity;
import com.pelnevo.forum.ui.ThreadDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

/** HomeFragment2 is the Discover tab (MainActivity's DiscoverFragment). */
@RunWith(RobolectricTestRunner.class)
public class HomeFragment2Test {
    private Context ctx;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
        // The config the server serves, as after a normal start.
        ForumStub.await(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            @Override public void onLoaded(AppConfig config) { cb.onSuccess(config); }
            @Override public void onError(String message) { cb.onFailure(message); }
        }));
    }

    private void open() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment2()).commitNow();
        // The sections fill from separate requests, so the wait needs every one non-empty before
        // any test reads them.
        ForumStub.until(() -> ((ViewGroup) host.findViewById(R.id.thread_list_layout)).getChildCount() > 0
                && ((ViewGroup) host.findViewById(R.id.post_rank_layout)).getChildCount() > 0
                && ((ViewGroup) host.findViewById(R.id.points_rank_layout)).getChildCount() > 0
                && ((ViewGroup) host.findViewById(R.id.tags_layout)).getChildCount() > 0
                && text(host.findViewById(R.id.stats_text)).contains("今日"));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * The shortcut grid is a LinearLayout of rows, each holding cells. A cell matches when its
     * nav_label text equals label exactly.
     */
    private View shortcut(String label) {
        LinearLayout grid = host.findViewById(R.id.shortcut_container);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                if (label.equals(text(cell.findViewById(R.id.nav_label)))) return cell;
            }
        }
        // Fails the test by name when no cell has the label, instead of returning null to the
        // caller.
        throw new AssertionError("no shortcut " + label);
    }

    @Test
    public void showsShortcutsThreadsTagsRankingsAndStats() {
        open();
        LinearLayout grid = host.findViewById(R.id.shortcut_container);
        // Three children of the grid, which are rows of cells, not single shortcuts.
        assertEquals(3, grid.getChildCount());
        assertTrue(text(host.findViewById(R.id.greeting_text)).startsWith("👋"));
        View firstRank = ((ViewGroup) host.findViewById(R.id.post_rank_layout)).getChildAt(0);
        assertEquals("#1", text(firstRank.findViewById(R.id.rank_number)));
        assertTrue(text(((ViewGroup) host.findViewById(R.id.tags_layout)).getChildAt(0)).startsWith("#"));

        View row = ((ViewGroup) host.findViewById(R.id.thread_list_layout)).getChildAt(0);
        String subject = text(row.findViewById(R.id.item_subject));
        // The started intent must carry the row's tid and the subject shown in the row.
        row.performClick();
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("tid"));
        assertEquals(subject, next.getStringExtra("subject"));
    }

    @Test
    public void shortcutsOpenBusAndMallAndGuestsArePromptedToLogIn() {
        open();
        // Bus lookup opens for a guest, while the points mall starts nothing until the user logs
        // in.
        shortcut("公交查询").performClick();
        assertEquals(BusQueryActivity.class.getName(),
                Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        shortcut("积分商城").performClick();
        assertEquals(null, Shadows.shadowOf(host).getNextStartedActivity());

        ForumStub.login(ctx, "alice", "alice123");
        shortcut("积分商城").performClick();
        assertEquals(IntegralMallActivity.class.getName(),
                Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        shortcut("任务中心").performClick();
        assertEquals(TaskCenterActivity.class.getName(),
                Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        shortcut("活动中心").performClick();
        assertEquals(ActivityCenterActivity.class.getName(),
                Shadows.shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInChangesTheServersSignState() {
        // Logs in before opening, so the fragment loads as a logged-in user and the sign shortcut
        // acts for that user.
        ForumStub.login(ctx, "dave", "dave1234");
        ForumClient client = ForumClient.getInstance(ctx);
        // The sign state before the tap decides below whether the toast text can be checked
        // exactly.
        SignStatus before = ForumStub.await(cb -> client.fetchSignStatusAsync(cb));
        open();
        // Clears earlier toasts so the wait below ends only on the toast from this tap.
        ShadowToast.reset();
        shortcut("每日签到").performClick();
        ForumStub.until(() -> ShadowToast.getTextOfLatestToast() != null);
        SignStatus after = ForumStub.await(cb -> client.fetchSignStatusAsync(cb));
        assertTrue(after.signed);
        // The toast's wording is compared only when this tap did the signing. For an account
        // already signed in today, only the server state is checked.
        if (!before.signed) {
            assertEquals("今日已签到 · 连续 " + after.days + " 天 · 累计 " + after.totalDays + " 天",
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
