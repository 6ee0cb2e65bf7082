/*
 * Shows the forum index as a scrollable list. On first view creation it asks ForumClient for a
 * ForumCatalog asynchronously, turns it into a mixed list of an optional banner, section headers
 * and forums, and passes that to ForumListAdapter. Pull-to-refresh and the refresh button repeat
 * the fetch without the loading view. Tapping a forum opens ThreadListActivity, and the keyboard
 * search action opens SearchActivity with the trimmed keyword. The loaded flag lives on the
 * fragment rather than the view, so a rebuilt view skips the automatic fetch once a load has
 * succeeded.
 */
package app.home;

import com.pelnevo.forum.R;

import app.config.AppConfig;
import app.config.ConfigLoader;

import app.bus.ForumCatalog;
import app.bus.ResultCallback;
import app.bus.ForumClient;

import app.util.ThemeColors;

import app.ui.adapter.ForumListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnevo.forum.model.Forum;
import com.pelnevo.forum.model.ForumSection;
import com.pelnevo.forum.ui.SearchActivity;
import com.pelnevo.forum.ui.ThreadListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForumListFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View loadingView;
    private View emptyView;
    private EditText searchInput;
    private ForumListAdapter adapter;
    /**
     * Set only by a successful fetch. While it is false, each onViewCreated starts a load with the
     * loading view shown.
     */
    private boolean loaded;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forum_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeColors.applyHeaderBackground(view);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        loadingView = view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.empty_view);
        searchInput = view.findViewById(R.id.search_input);

        // The adapter reports forum taps back through openThreadList.
        adapter = new ForumListAdapter(this::openThreadList);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this::refresh);
        view.findViewById(R.id.refresh_button).setOnClickListener(this::onRefreshClicked);
        searchInput.setOnEditorActionListener(this::onSearchAction);

        // When the fragment instance keeps this field but its view is rebuilt, no fetch starts
        // here after an earlier success.
        if (!loaded) {
            loadForums(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's handler outlives the view, so its banner loop must stop here.
        adapter.handler.removeCallbacksAndMessages(null);
    }

    private void onRefreshClicked(View view) {
        loadForums(false);
    }

    /**
     * When showProgress is true, the loading view is shown and the empty view hidden before the
     * request. Both refresh paths pass false and rely on the swipe indicator instead.
     */
    private void loadForums(boolean showProgress) {
        if (showProgress) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        ForumClient.getInstance(requireContext()).fetchForumIndexAsync(new ResultCallback<ForumCatalog>() {
            @Override
            public void onSuccess(ForumCatalog catalog) {
                // The callback can arrive after the fragment is detached, where requireContext()
                // would throw, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                loaded = true;
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                adapter.setItems(buildItems(catalog));
                // Empty state is judged from the raw catalog, not the built list. With favorite
                // sections whose fids all fail to resolve and no forums, the list may hold only a
                // banner and the empty view still stays hidden.
                emptyView.setVisibility(catalog.forums.isEmpty() && catalog.favorites.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                // The adapter keeps whatever items it last had, and only the empty view is made
                // visible.
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Items come out in a fixed order: a banner if the config has enabled banners, then each
     * favorite section followed by its resolvable forums, then the leftover forums. For example,
     * favorites [A: fids 1, 9] and forums [1, 2], where 9 is unknown, give A, forum 1, the
     * trailing section, forum 2.
     */
    private List buildItems(ForumCatalog catalog) {
        List<Object> items = new ArrayList<>();
        AppConfig config = ConfigLoader.load(requireContext());
        if (config != null && !config.getEnabledBanners().isEmpty()) {
            items.add(new ForumListAdapter.BannerItem());
        }

        // Records fids already placed under a favorite section so they are not repeated in the
        // trailing group. A forum listed in two sections appears under both.
        Set<String> favoritedFids = new HashSet<>();
        for (ForumSection section : catalog.favorites) {
            List<Forum> sectionForums = new ArrayList<>();
            for (String fid : section.fids) {
                Forum forum = catalog.findForum(fid);
                if (forum != null) {
                    sectionForums.add(forum);
                    favoritedFids.add(forum.fid);
                }
            }
            // A section whose fids all fail to resolve is dropped together with its header.
            if (!sectionForums.isEmpty()) {
                items.add(section);
                items.addAll(sectionForums);
            }
        }

        // Forums not listed in any section are grouped under a trailing section
        List<Forum> others = new ArrayList<>();
        for (Forum forum : catalog.forums) {
            if (!favoritedFids.contains(forum.fid)) {
                others.add(forum);
            }
        }
        if (!others.isEmpty()) {
            ForumSection section = new ForumSection();
            section.name = "其他版块";
            items.add(section);
            items.addAll(others);
        }
        return items;
    }

    private void openThreadList(Forum forum) {
        Intent intent = new Intent(requireContext(), ThreadListActivity.class);
        intent.putExtra("fid", forum.fid);
        intent.putExtra("name", forum.name);
        startActivity(intent);
    }

    private void refresh() {
        loadForums(false);
    }

    /**
     * Any search action is consumed, even with a blank keyword, in which case nothing opens. Other
     * actions return false so default handling still runs.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = searchInput.getText().toString().trim();
            if (!TextUtils.isEmpty(keyword)) {
                Intent intent = new Intent(requireContext(), SearchActivity.class);
                intent.putExtra("keyword", keyword);
                startActivity(intent);
            }
            return true;
        }
        return false;
    }
}
