/*
 * Tests ForumListFragment's catalog: a banner row, then section headers with their forums, fed by
 * the stub server through ForumListAdapter. setUp starts the stub, clears the cached config and
 * waits for ConfigLoader to load it again. Only then can the list build its banner. open() hosts
 * the fragment in a bare AppCompatActivity and blocks until the adapter holds items. The tests
 * then click rows, search and refresh, and check icon binding. They also drive the main looper's
 * clock to see when the banner pager turns.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.config.ConfigLoader;
import app.ui.adapter.ForumListAdapter;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.pelnevo.forum.R;
import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ForumSection;
import com.pelnevo.forum.ui.SearchActivity;
import com.pelnevo.forum.ui.ThreadListActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ForumListFragmentTest {
    private Context ctx;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
        // The catalog shows its banner row from the loaded config.
        ConfigLoader.clearCache(ctx);
        // ForumStub.await turns the asynchronous load into a blocking call by handing the loader's
        // success or failure to its own callback.
        ForumStub.await(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            @Override public void onSuccess(app.config.AppConfig config) { cb.onSuccess(config); }
            @Override public void onFailure(String message) { cb.onFailure(message); }
        }));
    }

    private ForumListAdapter open() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ForumListFragment()).commitNow();
        RecyclerView recycler = host.findViewById(R.id.recycler_view);
        ForumListAdapter adapter = (ForumListAdapter) recycler.getAdapter();
        // items fills after a network round trip, so the test waits instead of reading it right
        // after commitNow.
        ForumStub.until(() -> !adapter.items.isEmpty());
        return adapter;
    }

    @Test
    public void catalogBySectionsWithBannerAndForumTapOpensThreadList() {
        ForumListAdapter adapter = open();
        assertTrue(adapter.items.get(0) instanceof ForumListAdapter.BannerItem);
        assertTrue(adapter.items.get(1) instanceof ForumSection);
        int forumAt = -1;
        // Stops at the first Forum. It must come after the banner at 0 and the section at 1.
        for (int i = 0; i < adapter.items.size() && forumAt < 0; i++) {
            if (adapter.items.get(i) instanceof Forum) forumAt = i;
        }
        assertTrue(forumAt > 1);
        assertEquals(View.GONE, host.findViewById(R.id.empty_view).getVisibility());

        RecyclerView recycler = host.findViewById(R.id.recycler_view);
        recycler.scrollToPosition(forumAt);
        // Lets the scroll take effect. findViewHolderForAdapterPosition returns null for a
        // position with no laid-out row.
        ForumStub.until(() -> true);
        Forum forum = (Forum) adapter.items.get(forumAt);
        recycler.findViewHolderForAdapterPosition(forumAt).itemView.performClick();
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(forum.fid, next.getStringExtra("fid"));
        assertEquals(forum.name, next.getStringExtra("name"));
    }

    @Test
    public void searchAndRefresh() {
        ForumListAdapter adapter = open();
        EditText search = host.findViewById(R.id.search_input);
        search.setText("");
        // A blank keyword must start no activity. The next search, with text, opens SearchActivity
        // carrying it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(null, Shadows.shadowOf(host).getNextStartedActivity());
        search.setText("公告");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("公告", next.getStringExtra("keyword"));

        int before = adapter.items.size();
        // Empties the list so the refresh button's reload can be seen refilling it to the same
        // size as before.
        adapter.setItems(null);
        host.findViewById(R.id.refresh_button).performClick();
        ForumStub.until(() -> !adapter.items.isEmpty());
        assertEquals(before, adapter.items.size());
    }

    @Test
    public void aRowReboundToAForumWithoutIconKeepsTheDefaultIcon() {
        ForumListAdapter adapter = open();
        Forum withIcon = new Forum(), plain = new Forum();
        withIcon.icon = "https://image.cdn.appvendor.example/forum/logo.png";
        adapter.setItems(Arrays.asList(withIcon, plain));
        ForumListAdapter.ForumViewHolder row = (ForumListAdapter.ForumViewHolder)
                adapter.createViewHolder(host.findViewById(R.id.recycler_view), 2);
        adapter.bindViewHolder(row, 0);
        // Reads the Glide request the first bind left on the icon view before the second bind
        // replaces it.
        Request load = new DrawableImageViewTarget(row.icon).getRequest();
        adapter.bindViewHolder(row, 1);
        Drawable shown = row.icon.getDrawable();
        ForumStub.until(() -> !load.isRunning());
        // Once the icon load of the first forum finishes, the drawable must still be the one the
        // second bind set. A late load must not overwrite a row rebound to another forum.
        assertSame(shown, row.icon.getDrawable());
    }

    @Test
    public void bannerPagesStopTurningWhenTheRowIsRecycledOrTheScreenCloses() {
        ForumListAdapter adapter = open();
        RecyclerView recycler = host.findViewById(R.id.recycler_view);
        // A copy, so the full list can be restored after passing a sublist to setItems.
        List<Object> all = new ArrayList<>(adapter.items);
        ViewPager2 pager = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.banner_pager);
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // 3.5 seconds of main-looper time is enough for the banner to turn from page 0 to page 1.
        main.idleFor(Duration.ofMillis(3500));
        assertEquals(1, pager.getCurrentItem());
        // The banner row leaves the list and is recycled.
        adapter.setItems(all.subList(1, all.size()));
        main.idleFor(Duration.ofMillis(3500));
        assertEquals(1, pager.getCurrentItem());
        // Back in the list, then the screen closes.
        adapter.setItems(all);
        main.idle();
        // Looked up again because the banner row may now be bound to a different holder than
        // before.
        ViewPager2 again = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.banner_pager);
        int page = again.getCurrentItem();
        host.getSupportFragmentManager().beginTransaction()
                .remove(host.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        main.idleFor(Duration.ofMillis(3500));
        // After the fragment is removed, 3.5 more seconds must leave the page unchanged.
        assertEquals(page, again.getCurrentItem());
    }
}
