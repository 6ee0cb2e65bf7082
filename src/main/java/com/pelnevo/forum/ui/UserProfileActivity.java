/*
 * Shows the profile of the user given by the "uid" extra: a header filled by loadUserInfo and a
 * list that switches between that user's threads and replies. Both adapters read the one shared
 * items list. switchTab clears it, attaches the other adapter and reloads page 1, and each load
 * callback checks showingThreads so an answer for the tab no longer shown is dropped. page moves
 * forward after every applied answer, so loadData(false) asks for the next page. The "username"
 * extra fills the header until the profile request answers.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.model.ThreadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity {

    /**
     * Stays 0 when the extra is missing, and onCreate closes the screen for any value of 0 or
     * less.
     */
    private int userId = 0;
    private String username;

    private TextView avatarText;
    private TextView usernameText;
    private TextView levelText;
    private TextView signText;
    private TextView threadCountText;
    private TextView replyCountText;
    private TextView creditsText;
    private TextView regDateText;
    private TextView threadsTab;
    private TextView repliesTab;
    private View tabIndicator;
    private TextView emptyView;
    private RecyclerView postList;

    /**
     * Chooses both the request and the adapter, and is read again when each answer arrives.
     */
    private boolean showingThreads = true;
    /**
     * Next page to request: reset to 1 on refresh and raised after every applied answer, even an
     * empty one.
     */
    private int page = 1;
    /**
     * Holds ThreadItem objects on the threads tab and JSONObject rows on the replies tab, and each
     * adapter casts its rows to its own type.
     */
    private List items = new ArrayList();
    private ThreadAdapter threadAdapter;
    private ReplyAdapter replyAdapter;

    private void onBackClick(View v) {
        finish();
    }

    private void onThreadsTabClick(View v) {
        switchTab(true);
    }

    private void onRepliesTabClick(View v) {
        switchTab(false);
    }

    /**
     * The empty view is hidden at the start and shown again only when a refresh brings back
     * nothing.
     */
    public final void loadData(final boolean refresh) {
        if (refresh) page = 1;
        emptyView.setVisibility(View.GONE);

        if (showingThreads) {
            ForumClient.getInstance(this).getUserThreadsAsync(userId, page, new ResultCallback() {
                @Override
                public void onSuccess(Object value) {
                    handleThreads((List) value);
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(UserProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                private void handleThreads(List list) {
                    // Example: the user opens the replies tab before the thread list answers;
                    // showingThreads is now false, so the thread rows are not added to the replies
                    // list.
                    if (!showingThreads) return;
                    // Clearing happens when the answer arrives, so the old rows stay on screen
                    // until then.
                    if (refresh) items.clear();
                    items.addAll(list);
                    threadAdapter.notifyDataSetChanged();
                    if (refresh && items.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    page++;
                }
            });
        } else {
            ForumClient.getInstance(this).getUserRepliesAsync(userId, page, new ResultCallback() {
                @Override
                public void onSuccess(Object value) {
                    handleReplies((JSONObject) value);
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(UserProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                private void handleReplies(JSONObject data) {
                    if (showingThreads) return;
                    // A missing "list" adds no rows, but a refresh still clears the list and shows
                    // the empty view.
                    JSONArray list = data.optJSONArray("list");
                    if (refresh) items.clear();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            items.add(list.optJSONObject(i));
                        }
                    }
                    replyAdapter.notifyDataSetChanged();
                    if (refresh && items.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    page++;
                }
            });
        }
    }

    public final void loadUserInfo() {
        ForumClient.getInstance(this).getUserProfileAsync(userId, new ResultCallback() {
            @Override
            public void onSuccess(Object value) {
                handleProfile((JSONObject) value);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(UserProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            private void handleProfile(JSONObject data) {
                // Without a "user" object the header keeps whatever it already shows.
                JSONObject user = data.optJSONObject("user");
                if (user == null) return;
                // The current text is the fallback, so a missing username keeps the name from the
                // extra; the avatar is the first character, upper-cased.
                usernameText.setText(user.optString("username", usernameText.getText().toString()));
                String name = usernameText.getText().toString();
                if (!name.isEmpty()) {
                    avatarText.setText(name.substring(0, 1).toUpperCase(Locale.US));
                }
                // optInt gives 0 for a missing key, so credits, threads and replies show 0.
                int credits = user.optInt("credits");
                levelText.setText(SiteStats.levelByCredits(credits));
                String sign = user.optString("sign");
                signText.setText(sign != null && !sign.isEmpty() ? sign : "这个用户很神秘，什么都没留下~");
                threadCountText.setText(user.optInt("threads") + " 主题");
                replyCountText.setText(user.optInt("reply") + " 回复");
                creditsText.setText(credits + " 积分");
                // Treated as seconds and multiplied by 1000 for Date's milliseconds; 0 or a
                // missing value shows a dash.
                long regDate = user.optLong("regDate");
                if (regDate > 0) {
                    try {
                        regDateText.setText(new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(regDate * 1000)));
                    } catch (Exception e) {
                        regDateText.setText("—");
                    }
                } else {
                    regDateText.setText("—");
                }
            }
        });
    }

    public final void switchTab(final boolean threads) {
        // Tapping the tab already shown does nothing, so it causes no reload.
        if (showingThreads == threads) return;
        showingThreads = threads;

        threadsTab.setTextColor(getResources().getColor(threads ? R.color.tab_active : R.color.tab_inactive));
        threadsTab.setTextSize(15);
        threadsTab.setTypeface(null, threads ? Typeface.BOLD : Typeface.NORMAL);

        repliesTab.setTextColor(getResources().getColor(threads ? R.color.tab_inactive : R.color.tab_active));
        repliesTab.setTypeface(null, threads ? Typeface.NORMAL : Typeface.BOLD);

        // Center the 56px indicator under the selected half of the tab row
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
        lp.width = 56;
        tabIndicator.setLayoutParams(lp);
        // Example: with a 1080 px list the threads tab puts it at 270 - 28 = 242 and the replies
        // tab at 810 - 28 = 782; 28 is half of the 56 px width.
        tabIndicator.setX(postList.getMeasuredWidth() * (threads ? 0.25f : 0.75f) - 28);

        // Cleared before the swap so the new adapter never binds a row of the other type, which
        // its cast would reject.
        items.clear();
        page = 1;
        postList.setAdapter(threads ? threadAdapter : replyAdapter);
        loadData(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Returning right after finish skips every view lookup for a missing or invalid uid.
        userId = getIntent().getIntExtra("uid", 0);
        username = getIntent().getStringExtra("username");
        if (userId <= 0) {
            finish();
            return;
        }

        avatarText = findViewById(R.id.avatar_text);
        usernameText = findViewById(R.id.username_text);
        levelText = findViewById(R.id.level_text);
        signText = findViewById(R.id.sign_text);
        threadCountText = findViewById(R.id.thread_count_text);
        replyCountText = findViewById(R.id.reply_count_text);
        creditsText = findViewById(R.id.credits_text);
        regDateText = findViewById(R.id.reg_date_text);
        threadsTab = findViewById(R.id.threads_tab);
        repliesTab = findViewById(R.id.replies_tab);
        tabIndicator = findViewById(R.id.tab_indicator);
        emptyView = findViewById(R.id.empty_view);
        postList = findViewById(R.id.post_list);

        findViewById(R.id.profile_back_button).setOnClickListener(v -> onBackClick(v));

        threadAdapter = new ThreadAdapter();
        replyAdapter = new ReplyAdapter();
        postList.setLayoutManager(new LinearLayoutManager(this));
        // The threads adapter goes first, matching showingThreads' starting value.
        postList.setAdapter(threadAdapter);

        threadsTab.setOnClickListener(v -> onThreadsTabClick(v));
        repliesTab.setOnClickListener(v -> onRepliesTabClick(v));

        // Fills the header from the extra so a name shows before the profile answers.
        if (username != null && !username.isEmpty()) {
            usernameText.setText(username);
            avatarText.setText(username.substring(0, 1).toUpperCase(Locale.US));
        }
        // The profile and the first page are requested separately, and each answer updates only
        // its own views.
        loadUserInfo();
        loadData(true);
    }

    /**
     * Binds ThreadItem rows, looking up the subject and meta views on each bind.
     */
    public class ThreadAdapter extends RecyclerView.Adapter<ThreadViewHolder> {

        @Override
        public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_thread, parent, false);
            return new ThreadViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ThreadViewHolder holder, int position) {
            final ThreadItem t = (ThreadItem) items.get(position);
            // Set again on every bind because recycled holders would otherwise open an earlier
            // row's thread.
            holder.itemView.setOnClickListener(v -> openThread(t, v));
            holder.itemView.setTag(t);
            ((TextView) holder.itemView.findViewById(R.id.user_thread_subject)).setText(t.subject);
            ((TextView) holder.itemView.findViewById(R.id.user_thread_meta)).setText(t.views + " 阅 · " + t.replies + " 回");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Only the thread id is passed, with no subject.
         */
        public final void openThread(ThreadItem t, View v) {
            Intent intent = new Intent(UserProfileActivity.this, ThreadDetailActivity.class);
            intent.putExtra("tid", t.tid);
            startActivity(intent);
        }
    }

    /**
     * Uses the platform two-line list item for reply rows.
     */
    public class ReplyAdapter extends RecyclerView.Adapter<ReplyViewHolder> {

        @Override
        public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ReplyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ReplyViewHolder holder, int position) {
            final JSONObject item = (JSONObject) items.get(position);
            String message = item.optString("message");
            // Example: a 75-character message shows its first 60 characters plus "…"; 60 or fewer
            // are shown whole.
            if (message.length() > 60) message = message.substring(0, 60) + "…";
            holder.titleText.setText("💬 回复了主题 #" + item.optString("tid"));
            holder.bodyText.setText(message);
            holder.itemView.setOnClickListener(v -> openReply(item, v));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public final void openReply(JSONObject item, View v) {
            Intent intent = new Intent(UserProfileActivity.this, ThreadDetailActivity.class);
            // optString makes the thread id a String extra, empty when "tid" is missing.
            intent.putExtra("tid", item.optString("tid"));
            startActivity(intent);
        }
    }

    /**
     * Keeps no view references; ThreadAdapter looks its views up on each bind.
     */
    public static class ThreadViewHolder extends RecyclerView.ViewHolder {
        public ThreadViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the platform layout's text1 and text2 views for title and body.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView bodyText;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(android.R.id.text1);
            bodyText = itemView.findViewById(android.R.id.text2);
        }
    }
}
