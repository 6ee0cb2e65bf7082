/*
 * Shows the threads saved in the browse_history preferences as rows and opens one in
 * ThreadDetailActivity when tapped. loadHistory reads one stored string, splits it into entries,
 * parses each into a thread id, a subject and an optional timestamp, and inflates a reduced thread
 * row for each. Clearing wipes the preferences file and reloads the list.
 */
package com.pelnevo.forum.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnevo.forum.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseHistoryActivity extends AppCompatActivity {

    public LinearLayout listContainer;
    public View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_history);

        listContainer = findViewById(R.id.historyContainer);
        emptyView = findViewById(R.id.historyEmpty);

        findViewById(R.id.historyBack).setOnClickListener(this::onBackClicked);
        findViewById(R.id.historyClear).setOnClickListener(this::onClearClicked);

        loadHistory();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onClearClicked(View view) {
        // Clears every key in the file, not only items, then rebuilds the list so the empty view
        // appears.
        getSharedPreferences("browse_history", MODE_PRIVATE).edit().clear().apply();
        loadHistory();
    }

    private void loadHistory() {
        // Old rows are removed first, because this method runs again after a clear.
        listContainer.removeAllViews();
        SharedPreferences sp = getSharedPreferences("browse_history", MODE_PRIVATE);
        String raw = sp.getString("items", "");
        // Entries are joined by ||, and a split happens only where the next part starts with
        // digits and a |. For example, 12|A|B|5000||34|C gives 12|A|B|5000 and 34|C.
        List<String> items = raw.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(raw.split("\\|\\|(?=\\d+\\|)")));
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);

        for (String item : items) {
            String[] parts = item.split("\\|");
            if (parts.length < 2) continue;
            String tid = parts[0];
            // A "|" in the subject stays in it: the timestamp is the last field.
            String subject = item.substring(tid.length() + 1, parts.length >= 3 ? item.lastIndexOf('|') : item.length());
            // With three or more fields, the last is a millisecond timestamp. 12|A|B|5000 gives
            // subject A|B and ts 5000, while 34|C gives subject C and ts 0, which leaves the time
            // blank.
            long ts = 0;
            if (parts.length >= 3) {
                ts = Long.parseLong(parts[parts.length - 1]);
            }
            View row = getLayoutInflater().inflate(R.layout.item_thread_row, null);
            ((TextView) row.findViewById(R.id.tvTitle)).setText(subject);
            // Author, avatar, counts and images are hidden, leaving only the title and time.
            row.findViewById(R.id.tvAuthor).setVisibility(View.GONE);
            String timeStr = ts > 0 ? formatTimeAgo(ts) : "";
            ((TextView) row.findViewById(R.id.tvTime)).setText(timeStr);
            row.findViewById(R.id.avatarView).setVisibility(View.GONE);
            row.findViewById(R.id.tvViews).setVisibility(View.GONE);
            row.findViewById(R.id.tvReplies).setVisibility(View.GONE);
            row.findViewById(R.id.layoutImages).setVisibility(View.GONE);
            row.setOnClickListener(v -> openThread(tid, subject, v));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 8);
            row.setLayoutParams(lp);
            listContainer.addView(row);
        }
    }

    public final void openThread(String tid, String subject, View view) {
        Intent intent = new Intent(this, ThreadDetailActivity.class);
        intent.putExtra("tid", tid);
        intent.putExtra("subject", subject);
        startActivity(intent);
    }

    public final String formatTimeAgo(long ts) {
        // diff is whole minutes, and each step truncates: 90 minutes gives 1 hour, 3000 gives 2
        // days, and 45 days gives 1 month.
        long diff = (System.currentTimeMillis() - ts) / 60000;
        if (diff < 1) return "刚刚";
        if (diff < 60) return diff + " 分钟前";
        if (diff / 60 < 24) return diff / 60 + " 小时前";
        int days = (int)(diff / 60 / 24);
        if (days < 30) return days + " 天前";
        return days / 30 + " 个月前";
    }
}
