/*
 * Shows banner images from item_image in a RecyclerView, each loaded by Glide from the banner's
 * imageUrl. setItems refills the adapter's own list and redraws every row. A row click passes its
 * Banner to the listener when one is set.
 */
package app.ui.adapter;

import com.pelnevo.forum.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.config.AppConfig.Banner;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter {
    /**
     * A final list that setItems refills in place.
     */
    public final List items = new ArrayList<>();
    public final OnImageClickListener listener;

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public ImageViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.bannerImage);
        }
    }

    public interface OnImageClickListener {
        void onImageClick(Banner banner);
    }

    public ImageAdapter(OnImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view);
    }

    public void bindViewHolder(ImageViewHolder holder, int position) {
        Banner banner = (Banner) items.get(position);
        // Glide.with(View) ties the request to the view's lifecycle, and into() on a reused holder
        // replaces any earlier load into that view.
        Glide.with(holder.image).load(banner.imageUrl).into(holder.image);
        // Set on every bind, so the click reports the banner that is now at this position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onImageClick(banner);
            }
        });
    }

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
        // The cast holds because onCreateViewHolder makes only ImageViewHolder.
        bindViewHolder((ImageViewHolder) holder, position);
    }
}
