/*
 * Lists points tasks as cards, each with a title, an optional description, reward text, an
 * optional 0–100 progress bar and an action label. The label's text and background colour both
 * come from the task's status string. Binding first maps the status, and for "doing" also the
 * progress, to a label and a style number, then maps that number to a colour, so adding a status
 * means extending both switches. Taps anywhere on the card go to the OnTaskClickListener.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.TaskItem;

import java.util.ArrayList;
import java.util.List;

import com.pelnevo.forum.R;

/**
 * 积分任务列表适配器
 * 展示任务卡片、奖励、进度和状态
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskViewHolder> {

    /**
     * Holds TaskItem objects; onBindViewHolder casts each entry to that type.
     */
    public final List tasks = new ArrayList<>();
    public final OnTaskClickListener listener;

    public interface OnTaskClickListener {
        void onTaskSelected(TaskItem task);
    }

    public TaskListAdapter(OnTaskClickListener listener) {
        this.listener = listener;
    }

    /**
     * 将 tasks 列表替换为新数据
     * @param data 新数据列表
     */
    public void setTasks(List data) {
        // A null argument leaves the list empty, and every card rebinds.
        tasks.clear();
        if (data != null) tasks.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        TaskItem task = (TaskItem) tasks.get(position);
        holder.title.setText(task.title != null ? task.title : "");

        // The description is hidden when it is null or empty, so reused cards do not keep an old
        // one.
        if (task.desc != null && !task.desc.isEmpty()) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(task.desc);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Order of choice: rewardText first, then a positive rewardCredit shown as "+20" for 20,
        // otherwise a dash.
        if (task.rewardText != null && !task.rewardText.isEmpty()) {
            holder.reward.setText(task.rewardText);
        } else if (task.rewardCredit > 0) {
            holder.reward.setText("+" + task.rewardCredit);
        } else {
            holder.reward.setText("—");
        }

        // 进度条
        if (task.progress >= 0) {
            // A negative progress hides the row; any other value is capped at 100, so 135 shows a
            // full bar and "100%".
            int displayProgress = Math.min(Math.max(task.progress, 0), 100);
            holder.progressRow.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(displayProgress);
            holder.progressText.setText(displayProgress + "%");
        } else {
            holder.progressRow.setVisibility(View.GONE);
        }

        // 按钮状态
        String status = task.status != null ? task.status : "";
        // A null, empty or unknown status falls to the default 待申请 label in blue.
        String btnText;
        int btnStyle; // 用于区分颜色: 0=blue,1=green,2=orange,3=gray,4=red
        switch (status) {
            case "done":
                btnText = "✓ 已完成";
                btnStyle = 3;
                break;
            case "applied":
                btnText = "⏳ 已申请";
                btnStyle = 2;
                break;
            case "doing":
                // Uses the raw progress, not the capped one: 100 or more (135 too) shows the
                // claimable label in green, and anything lower shows the in-progress label in
                // orange.
                btnText = task.progress < 100 ? "🔄 进行中" : "🎉 可领取";
                btnStyle = task.progress >= 100 ? 1 : 2;
                break;
            case "failed":
                btnText = "❌ 已失败";
                btnStyle = 4;
                break;
            case "available":
                btnText = "🎉 可领取";
                btnStyle = 1;
                break;
            default:
                btnText = "📝 待申请";
                btnStyle = 0;
                break;
        }
        holder.actionButton.setText(btnText);
        int btnBg;
        // Turns the style number chosen above into a fixed background colour.
        switch (btnStyle) {
            case 1: btnBg = android.graphics.Color.parseColor("#4caf50"); break; // green
            case 2: btnBg = android.graphics.Color.parseColor("#ff9800"); break; // orange
            case 3: btnBg = android.graphics.Color.parseColor("#9e9e9e"); break; // gray
            case 4: btnBg = android.graphics.Color.parseColor("#ef5350"); break; // red
            default: btnBg = android.graphics.Color.parseColor("#3b82f6"); break; // blue
        }
        // setBackgroundColor replaces the action view's background with a flat colour on every
        // bind, so a reused card never keeps its old colour.
        holder.actionButton.setBackgroundColor(btnBg);
        holder.actionButton.setTextColor(android.graphics.Color.WHITE);

        // The whole card is the click target; the action label has no handler of its own here.
        holder.itemView.setOnClickListener(v -> onTaskClicked(task, v));
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    public final void onTaskClicked(TaskItem task, View view) {
        if (listener != null) listener.onTaskSelected(task);
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public TextView reward;
        public TextView actionButton;
        public View progressRow;
        public ProgressBar progressBar;
        public TextView progressText;

        public TaskViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.task_title);
            description = itemView.findViewById(R.id.description);
            reward = itemView.findViewById(R.id.task_reward);
            actionButton = itemView.findViewById(R.id.task_action);
            progressRow = itemView.findViewById(R.id.task_progress_row);
            progressBar = itemView.findViewById(R.id.task_progress_bar);
            progressText = itemView.findViewById(R.id.task_progress_text);
        }
    }
}
