/*
 * Draws a vertical list of bus stops from item_bus_stop, each with a dot, connecting lines above
 * and below, a name and an active mark. Two indices, currentIndex and selectedIndex, each -1 for
 * none, decide how each row looks, and current takes precedence over selected. setStops replaces
 * the data and drops any index that falls past the new end. setSelectedIndex and setCurrentIndex
 * redraw only the affected rows. A row click reports the stop at the holder's position at click
 * time and whether it is the current one.
 */
package app.ui.adapter;

import com.pelnevo.forum.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.BusStop;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class BusStopAdapter extends RecyclerView.Adapter {
    /**
     * -1 means no current stop; getCurrentIndex returns it, and each bind compares against it.
     */
    public int currentIndex = -1;
    public OnBusStopClickListener listener;
    /**
     * -1 means no selected stop; setSelectedIndex sets it, and setStops resets it.
     */
    public int selectedIndex = -1;
    public List stops = new ArrayList<>();

    public interface OnBusStopClickListener {
        void onStopClick(BusStop stop, boolean isCurrent);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public static class BusStopViewHolder extends RecyclerView.ViewHolder {
        public TextView activeMark;
        public View bottomLine;
        public TextView dotView;
        public TextView nameText;
        public View topLine;

        public BusStopViewHolder(View view) {
            super(view);
            this.nameText = view.findViewById(R.id.stopName);
            this.activeMark = view.findViewById(R.id.stopActiveMark);
            this.dotView = view.findViewById(R.id.stopDot);
            this.topLine = view.findViewById(R.id.stopTopLine);
            this.bottomLine = view.findViewById(R.id.stopBottomLine);
        }
    }

    @Override
    public BusStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bus_stop, parent, false);
        return new BusStopViewHolder(view);
    }

    public void bindViewHolder(BusStopViewHolder holder, int boundPosition) {
        // The holder's own position is used instead of the bound one
        int position = holder.getBindingAdapterPosition();
        // If the position is NO_POSITION or past the end of the list, nothing is bound and the
        // holder keeps what it showed before.
        if (position != RecyclerView.NO_POSITION && position < this.stops.size()) {
            BusStop stop = (BusStop) this.stops.get(position);
            boolean selected = position == this.selectedIndex;
            boolean current = position == this.currentIndex;
            Context context = holder.itemView.getContext();
            holder.nameText.setText(stop.name);
            // The scale is reset to full size first because holders are recycled; the current stop
            // stays at 1.0, a selected stop shrinks to 0.85 and other stops to 0.55.
            holder.dotView.setScaleX(1.0f);
            holder.dotView.setScaleY(1.0f);
            if (current) {
                holder.dotView.setBackgroundResource(R.drawable.stop_dot_current);
            } else if (selected) {
                holder.dotView.setBackgroundResource(R.drawable.stop_dot);
                holder.dotView.setScaleX(0.85f);
                holder.dotView.setScaleY(0.85f);
            } else {
                holder.dotView.setBackgroundResource(R.drawable.stop_dot);
                holder.dotView.setScaleX(0.55f);
                holder.dotView.setScaleY(0.55f);
            }
            holder.dotView.setText("");
            // Current wins over selected, so a stop that is both gets stopCurrent.
            holder.nameText.setTextColor(ContextCompat.getColor(context, current ? R.color.stopCurrent : selected ? R.color.stopSelected : R.color.stopNormal));
            holder.nameText.getPaint().setFakeBoldText(current || selected);
            // INVISIBLE keeps the space. The first stop hides its top line and
            // the last hides its bottom line, so a single stop hides both.
            holder.topLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.bottomLine.setVisibility(position == this.stops.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            // Highlighted rows draw their lines in stopCurrent, and all other rows in the
            // stopSelected color.
            int lineColor = (current || selected) ? ContextCompat.getColor(context, R.color.stopCurrent) : ContextCompat.getColor(context, R.color.stopSelected);
            holder.topLine.setBackgroundColor(lineColor);
            holder.bottomLine.setBackgroundColor(lineColor);
            // The mark shows only for a selected stop that is not also current.
            holder.activeMark.setVisibility((!selected || current) ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position and the current flag are read when the click happens, so they
                    // reflect moves or index changes made after binding.
                    int adapterPosition = holder.getBindingAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < BusStopAdapter.this.stops.size() && BusStopAdapter.this.listener != null) {
                        BusStopAdapter.this.listener.onStopClick((BusStop) BusStopAdapter.this.stops.get(adapterPosition), adapterPosition == BusStopAdapter.this.currentIndex);
                    }
                }
            });
        }
    }

    public void setStops(List list) {
        this.stops = list == null ? new ArrayList<>() : new ArrayList<>(list);
        // Only indices at or past the new size are cleared: with five stops and currentIndex 4, a
        // new list of three resets it to -1, while an index of 2 would stay and now point at
        // whatever stop is third.
        if (this.selectedIndex >= this.stops.size()) {
            this.selectedIndex = -1;
        }
        if (this.currentIndex >= this.stops.size()) {
            this.currentIndex = -1;
        }
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        int oldSelectedIndex = this.selectedIndex;
        this.selectedIndex = index;
        // notifyItemChanged is called only when the index changes, and only for the old and the new index that lie
        // within 0 to size-1.
        if (oldSelectedIndex != index) {
            // Example with five stops: moving from 2 to 7 redraws only row 2, and then no row is
            // shown as selected.
            if (oldSelectedIndex >= 0 && oldSelectedIndex < this.stops.size()) {
                notifyItemChanged(oldSelectedIndex);
            }
            if (index >= 0 && index < this.stops.size()) {
                notifyItemChanged(index);
            }
        }
    }

    public void setListener(OnBusStopClickListener listener) {
        this.listener = listener;
    }

    public void setCurrentIndex(int index) {
        int oldCurrentIndex = this.currentIndex;
        this.currentIndex = index;
        // Unlike setSelectedIndex, this calls notifyItemChanged even when the index is unchanged.
        if (oldCurrentIndex >= 0 && oldCurrentIndex < this.stops.size()) {
            // Redrawing the old row removes its current styling; the new row gets that styling
            // next.
            notifyItemChanged(oldCurrentIndex);
        }
        if (index >= 0 && index < this.stops.size()) {
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return this.stops.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BusStopViewHolder) holder, position);
    }
}
