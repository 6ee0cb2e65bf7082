/*
 * Tests HomeFragment against the stub server, with the config cache cleared in setUp so every test
 * fetches the config again. open() hosts the fragment and waits until three things are ready: the
 * forum grid has items, the banner pager has an adapter and the thread list is non-empty. The
 * tests check what a guest and a logged-in user see, how forum taps and search work, and that a
 * config load failing after the fragment is removed causes no error.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.config.ConfigLoader;
import app.ui.adapter.ThreadListAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.ui.SearchActivity;
import com.pelnevo.forum.ui.ThreadListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Context ctx;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
        ConfigLoader.clearCache(ctx);
    }

    private HomeFragment open() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeFragment fragment = new HomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView forums = host.findViewById(R.id.forum_recycler);
        // Forums, banners and threads come from separate requests, so all three are awaited before
        // any test reads the screen.
        ForumStub.until(() -> forums.getAdapter().getItemCount() > 0
                && ((ViewPager2) host.findViewById(R.id.banner_pager)).getAdapter() != null
                && !((ThreadListAdapter) ((RecyclerView) host.findViewById(R.id.thread_recycler)).getAdapter()).items.isEmpty());
        return fragment;
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    @Test
    public void guestSeesHeaderBannersEntriesForumsAndThreads() {
        open();
        assertTrue(text(R.id.greeting_text).endsWith("欢迎来到社区"));
        // A guest sees the login prompt here instead of a sign state.
        assertEquals("🔑 登录后解锁更多", text(R.id.sign_text));
        // The stats line fills later than the sections open() waits for, so it gets its own wait.
        ForumStub.until(() -> text(R.id.stats_text).contains("今日"));
        assertTrue(text(R.id.notice_text).contains("新版已上线"));
        assertEquals(2, ((ViewPager2) host.findViewById(R.id.banner_pager)).getAdapter().getItemCount());
        assertEquals(3, ((LinearLayout) host.findViewById(R.id.entry_container)).getChildCount());
        RecyclerView forums = host.findViewById(R.id.forum_recycler);
        // The forum grid shows at most eight forums.
        assertTrue(forums.getAdapter().getItemCount() <= 8);
    }

    @Test
    public void forumTapOpensItsThreadListAndSearchOpensSearch() {
        open();
        RecyclerView forums = host.findViewById(R.id.forum_recycler);
        RecyclerView.ViewHolder first = forums.findViewHolderForAdapterPosition(0);
        String name = ((TextView) first.itemView.findViewById(R.id.forum_name)).getText().toString();
        first.itemView.performClick();
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra("fid"));
        assertEquals(name, next.getStringExtra("name"));

        EditText search = host.findViewById(R.id.search_input);
        // The surrounding spaces must be trimmed off before the keyword goes to SearchActivity.
        search.setText(" 欢迎 ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("欢迎", next.getStringExtra("keyword"));
    }

    @Test
    public void loggedInUserSeesNameAndSignState() {
        ForumStub.login(ctx, "bob", "bob12345");
        open();
        assertTrue(text(R.id.greeting_text).endsWith("bob"));
        // Either sign text is accepted, since whether this user has signed in today depends on
        // state the server keeps between tests.
        ForumStub.until(() -> text(R.id.sign_text).startsWith("✅ 已签到") || text(R.id.sign_text).equals("📅 点我去签到"));
    }

    @Test
    public void aConfigLoadFailingAfterTheScreenIsLeftIsDropped() throws Throwable {
        // The whole body runs with the stub unreachable, so every config load here fails.
        ForumStub.offline(() -> {
            host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            HomeFragment fragment = new HomeFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // The fragment is removed right away, while its own config load is still pending.
            host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            // A load started after the fragment's own fails after them too; the late answers reach a detached fragment.
            ForumStub.<String>awaitFailure(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
                @Override public void onFailure(String message) { cb.onFailure(message); }
            }));
            // Gives the failed requests time to post their callbacks. Idling the main looper then
            // delivers them to the detached fragment. The test passes if doing so throws nothing.
            Thread.sleep(200);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        });
    }
}
