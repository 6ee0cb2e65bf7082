/*
 * Shows activity items as RecyclerView cards inflated from item_activity, each with an image,
 * category, title, time, place, interest count and a colored action button. setItems replaces the
 * list contents and redraws everything. onBindViewHolder fills a holder from the item at its
 * position and sets a row click that passes that item to the listener. Missing fields fall back to
 * a placeholder image, a hidden category or fixed fallback text.
 */
package app.ui.adapter;

import com.pelnevo.forum.R;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.pelnevo.forum.model.ActivityItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter extends RecyclerView.Adapter {
    /**
     * A final list owned by the adapter; setItems refills it in place rather than replacing it.
     */
    public final List items = new ArrayList<>();
    /**
     * May be null, and then row clicks do nothing.
     */
    public final OnActivityClickListener listener;

    public static class ActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView actionButton;
        public TextView category;
        public ImageView image;
        public TextView place;
        public TextView timeRange;
        public TextView title;
        public TextView views;

        public ActivityViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.activityImage);
            this.category = view.findViewById(R.id.activityCategory);
            this.title = view.findViewById(R.id.activityTitle);
            this.timeRange = view.findViewById(R.id.activityTime);
            this.place = view.findViewById(R.id.activityPlace);
            this.views = view.findViewById(R.id.activityViews);
            this.actionButton = view.findViewById(R.id.activityAction);
        }
    }

    public interface OnActivityClickListener {
        void onActivityClick(ActivityItem item);
    }

    public ActivityAdapter(OnActivityClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity, parent, false);
        return new ActivityViewHolder(view);
    }

    public void bindViewHolder(ActivityViewHolder holder, int position) {
        ActivityItem item = (ActivityItem) items.get(position);

        // A null or empty URL uses the placeholder; otherwise Glide loads the image with its
        // corners rounded by a 12-pixel radius.
        if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
            Glide.with(holder.image.getContext())
                    .load(item.imageUrl)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.activity_placeholder);
        }

        if (item.category != null && !item.category.isEmpty()) {
            holder.category.setVisibility(View.VISIBLE);
            holder.category.setText(item.category);
        } else {
            holder.category.setVisibility(View.GONE);
        }

        holder.title.setText(item.title != null ? item.title : "");
        // The fallback label applies only to null; an empty string is shown as empty.
        holder.timeRange.setText(item.timeRange != null ? item.timeRange : "时间待定");

        if (item.place != null && !item.place.isEmpty()) {
            holder.place.setText(item.place);
        } else {
            holder.place.setText("地点待定");
        }

        // A zero or negative count clears the text, which matters because a recycled holder may
        // still show the previous row's count.
        if (item.views > 0) {
            holder.views.setText("👥 " + item.views + " 人感兴趣");
        } else {
            holder.views.setText("");
        }

        String actionText = item.actionText != null ? item.actionText : "";
        int actionButtonColor;

        // The keywords are tested in this order and the first hit picks the color, so text that
        // contains both 结束 and 报名 turns grey. Empty action text falls through to orange, even
        // though the button then shows the fallback label.
        if (actionText.contains("结束")) {
            actionButtonColor = Color.parseColor("#9e9e9e");
        } else if (actionText.contains("报名") || actionText.contains("参加") || actionText.contains("查看")) {
            actionButtonColor = Color.parseColor("#3b82f6");
        } else if (actionText.contains("进行")) {
            actionButtonColor = Color.parseColor("#4caf50");
        } else {
            actionButtonColor = Color.parseColor("#ff9800");
        }

        holder.actionButton.setText(actionText.isEmpty() ? "查看详情" : actionText);
        holder.actionButton.setBackgroundColor(actionButtonColor);

        // A new listener is set on each bind, so the lambda captures the item now at this position
        // and not one from an earlier binding.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onActivityClick(item);
            }
        });
    }

    /**
     * Copies the references from newItems into the owned list, and null leaves the list empty.
     * notifyDataSetChanged redraws all rows because no diff is computed.
     */
    public void setItems(List newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ActivityViewHolder.
        bindViewHolder((ActivityViewHolder) holder, position);
    }
}
