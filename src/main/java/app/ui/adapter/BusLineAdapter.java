/*
 * Shows bus lines as rows inflated from item_bus_line, with a styled line badge, name,
 * destination, service hours, price, city, real-time status text colored by state, and card and QR
 * badges. setItems installs a copy of the given list. refresh redraws the rows so that real-time
 * fields changed on the same BusLine objects become visible. A row click passes its BusLine to the
 * listener when one is set.
 */
package app.ui.adapter;

import com.pelnevo.forum.R;
import app.timeline.TagStyler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.BusLine;

import java.util.ArrayList;
import java.util.List;

public class BusLineAdapter extends RecyclerView.Adapter {
    /**
     * Not final, because setItems swaps in a new ArrayList copy, so later changes to the caller's
     * list do not reach the adapter.
     */
    public List items = new ArrayList<>();
    public final OnBusLineClickListener listener;

    public static class BusLineViewHolder extends RecyclerView.ViewHolder {
        public TextView lineBadge;
        public TextView nameText;
        public TextView destinationText;
        public TextView timeText;
        public TextView priceText;
        public TextView cityText;
        public TextView cardBadge;
        public TextView qrBadge;
        public TextView rtText;
        public TextView rtSubText;

        public BusLineViewHolder(View view) {
            super(view);
            this.lineBadge = view.findViewById(R.id.lineBadge);
            this.nameText = view.findViewById(R.id.lineName);
            this.destinationText = view.findViewById(R.id.lineDestination);
            this.timeText = view.findViewById(R.id.lineTime);
            this.priceText = view.findViewById(R.id.linePrice);
            this.cityText = view.findViewById(R.id.lineCity);
            this.cardBadge = view.findViewById(R.id.lineCard);
            this.qrBadge = view.findViewById(R.id.lineQr);
            this.rtText = view.findViewById(R.id.lineRealtime);
            this.rtSubText = view.findViewById(R.id.lineRealtimeSub);
        }
    }

    public interface OnBusLineClickListener {
        void onLineClick(BusLine line);
    }

    public BusLineAdapter(OnBusLineClickListener listener) {
        this.listener = listener;
    }

    @Override
    public BusLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bus_line, parent, false);
        return new BusLineViewHolder(view);
    }

    public void bindViewHolder(BusLineViewHolder holder, int position) {
        BusLine line = (BusLine) items.get(position);
        TagStyler.styleTag(holder.lineBadge, line.lineno);
        holder.nameText.setText(TagStyler.removeRedundantSuffix(line.lineno, line.name));
        // A null end station and a blank one both become empty after trimming, and then the line's
        // direction text is shown instead of the prefixed station name.
        String endStation = line.endStation == null ? "" : line.endStation.trim();
        holder.destinationText.setText(endStation.isEmpty() ? line.directionText() : "开往 " + endStation);
        holder.timeText.setText(line.firstLastText());
        holder.priceText.setText(line.price == null ? "" : line.price);
        holder.cityText.setText(line.city == null ? "" : line.city);
        // Null or empty real-time text is shown as a dash.
        holder.rtText.setText(line.rtText != null && !line.rtText.isEmpty() ? line.rtText : "—");
        holder.rtSubText.setText(line.rtSub == null ? "" : line.rtSub);
        int color;
        // rtState must not be null, because a switch on a null String throws NullPointerException.
        // The colors are opaque ARGB: ok is green, none and error share grey, loading is amber and
        // any other value is blue.
        switch (line.rtState) {
            case "ok":
                color = 0xFF0E9F6E;
                break;
            case "none":
            case "error":
                color = 0xFF9AA3B2;
                break;
            case "loading":
                color = 0xFFD97706;
                break;
            default:
                color = 0xFF3B82F6;
                break;
        }
        holder.rtText.setTextColor(color);
        // Only a value of exactly 1 shows the badge.
        holder.cardBadge.setVisibility(line.cardSupport == 1 ? View.VISIBLE : View.GONE);
        holder.qrBadge.setVisibility(line.qrSupport == 1 ? View.VISIBLE : View.GONE);
        // The listener is set again on every bind, so the lambda holds the line that is now at
        // this position.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onLineClick(line);
            }
        });
    }

    public void setItems(List newItems) {
        // null gives an empty list; any other list is copied, so the caller keeps its own list.
        items = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    public void refresh() {
        // The rows read rtText/rtSub/rtState again from the same BusLine objects.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only BusLineViewHolder.
        bindViewHolder((BusLineViewHolder) holder, position);
    }
}
