package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ConfigLoader;
import app.ui.adapter.ForumListAdapter;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ForumSection;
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
public class ForumListFragmentTest {
    private Context ctx;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
        // The catalog shows its banner row from the loaded config.
        ConfigLoader.clearCache(ctx);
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
        ForumStub.until(() -> !adapter.items.isEmpty());
        return adapter;
    }

    @Test
    public void catalogBySectionsWithBannerAndForumTapOpensThreadList() {
        ForumListAdapter adapter = open();
        assertTrue(adapter.items.get(0) instanceof ForumListAdapter.BannerItem);
        assertTrue(adapter.items.get(1) instanceof ForumSection);
        int forumAt = -1;
        for (int i = 0; i < adapter.items.size() && forumAt < 0; i++) {
            if (adapter.items.get(i) instanceof Forum) forumAt = i;
        }
        assertTrue(forumAt > 1);
        assertEquals(View.GONE, host.findViewById(R.id.empty_view).getVisibility());

        RecyclerView recycler = host.findViewById(R.id.recycler_view);
        recycler.scrollToPosition(forumAt);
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
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(null, Shadows.shadowOf(host).getNextStartedActivity());
        search.setText("公告");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("公告", next.getStringExtra("keyword"));

        int before = adapter.items.size();
        adapter.setItems(null);
        host.findViewById(R.id.refresh_button).performClick();
        ForumStub.until(() -> !adapter.items.isEmpty());
        assertEquals(before, adapter.items.size());
    }
}
