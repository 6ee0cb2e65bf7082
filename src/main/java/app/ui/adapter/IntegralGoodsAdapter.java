/*
 * Shows points-mall goods in a RecyclerView and loads each item's picture with its own HTTP
 * download, without an image library. bindGoodsImage puts a placeholder on the row, turns a
 * relative path into a full URL on a fixed base, tags the ImageView with that URL, and then either
 * shows a cached Bitmap or hands the download to a three-thread pool. The worker stores the
 * decoded Bitmap in the shared ConcurrentHashMap and posts back to the view, where it is drawn
 * only if the tag still equals the URL. A row reused for another item therefore keeps its newer
 * picture. Taps go to the OnGoodsClickListener.
 */
package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.IntegralGoods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.pelnevo.forum.R;

/**
 * 积分商城商品列表适配器
 * 显示商品列表并支持点击回调
 */
public class IntegralGoodsAdapter extends RecyclerView.Adapter<IntegralGoodsAdapter.GoodsViewHolder> {

    /**
     * Holds IntegralGoods objects; onBindViewHolder casts each entry to that type.
     */
    public final List items = new ArrayList<>();
    public final OnGoodsClickListener listener;
    /** Written by the download threads and read while binding on the main thread. */
    public final Map imageCache = new ConcurrentHashMap<>();
    /**
     * A fixed pool of three threads: at most three downloads run at once and the rest wait in its
     * queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);

    public interface OnGoodsClickListener {
        void onGoodsSelected(IntegralGoods goods);
    }

    public IntegralGoodsAdapter(OnGoodsClickListener listener) {
        this.listener = listener;
    }

    /**
     * 将 items 列表替换为新数据
     * @param data 新数据列表
     */
    public void setItems(List data) {
        // A null argument leaves the list empty, and every row rebinds after the full refresh.
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public GoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_integral_goods, parent, false);
        return new GoodsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoodsViewHolder holder, int position) {
        IntegralGoods item = (IntegralGoods) items.get(position);
        holder.title.setText(item.title != null ? item.title : "");
        // The price is printed as is, with no formatting.
        holder.price.setText(String.valueOf(item.price));
        holder.priceUnit.setText(item.priceUnit != null ? item.priceUnit : "积分");
        // Example: sold 42 shows "已抢 42".
        holder.sold.setText("已抢 " + item.sold);

        // Example: left 3 shows "剩 3 件"; zero or a negative count shows the sold-out text in the
        // sold-out colour.
        if (item.left > 0) {
            holder.left.setText("剩 " + item.left + " 件");
            // A reused row may still carry the sold-out colour; the sold text keeps the default.
            holder.left.setTextColor(holder.sold.getTextColors());
        } else {
            holder.left.setText("售罄");
            holder.left.setTextColor(holder.itemView.getContext().getColor(R.color.sold_out));
        }
        // A missing end time shows a dash after the label.
        holder.endTime.setText("结束 " + (item.endTime != null ? item.endTime : "—"));

        // 加载商品图片
        bindGoodsImage(holder, item.imgUrl);

        // 排名显示
        holder.rank.setText(String.valueOf(holder.getAdapterPosition() + 1));

        holder.itemView.setOnClickListener(v -> onGoodsClick(item, v));
    }

    public final void bindGoodsImage(GoodsViewHolder holder, String imgUrl) {
        // The placeholder goes on at once, so a reused row does not show the previous item's
        // picture while this one loads or when there is no URL.
        holder.image.setImageResource(R.color.goods_image_placeholder);
        // 清除旧标记，避免复用的视图被之前的下载结果覆盖
        holder.image.setTag(null);
        // With no URL the tag stays null, so a download still pending for this view fails the tag
        // check and is not drawn.
        if (imgUrl == null || imgUrl.isEmpty()) return;
        // Any URL that does not start with "http" (https also passes) is treated as a path on the
        // site and gets the base prefix.
        if (!imgUrl.startsWith("http")) {
            imgUrl = "https://www.forum.example/" + imgUrl;
        }
        holder.image.setTag(imgUrl);
        // A cache hit is drawn at once and skips the pool; keys are the full URL after the prefix
        // step.
        if (imageCache.containsKey(imgUrl)) {
            holder.image.setImageBitmap((Bitmap) imageCache.get(imgUrl));
            return;
        }
        final String finalUrl = imgUrl;
        // Each miss queues its own download, even when the same URL is already queued.
        executor.execute(() -> downloadAndShow(finalUrl, holder));
    }

    /**
     * Runs on a pool thread; a failed download returns null, so nothing is cached and the
     * placeholder stays.
     */
    public final void downloadAndShow(String url, GoodsViewHolder holder) {
        Bitmap bmp = downloadBitmap(url);
        if (bmp != null) {
            imageCache.put(url, bmp);
            // View.post moves the drawing to the main thread, where the tag check decides whether
            // the row still wants this URL.
            holder.image.post(() -> applyBitmapIfTagMatches(url, holder, bmp));
        }
    }

    /**
     * Compares with equals against the tag that bindGoodsImage set; a null tag never matches.
     */
    public static void applyBitmapIfTagMatches(String url, GoodsViewHolder holder, Bitmap bmp) {
        if (url.equals(holder.image.getTag())) {
            holder.image.setImageBitmap(bmp);
        }
    }

    /**
     * A plain GET with 8-second connect and read timeouts. Any exception, including the
     * IOException that getInputStream throws for an error status, yields null, and decodeStream
     * also returns null for bytes it cannot decode.
     */
    public final Bitmap downloadBitmap(String urlStr) {
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL url = new java.net.URL(urlStr);
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setDoInput(true);
            try (java.io.InputStream is = conn.getInputStream()) {
                return android.graphics.BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnects whether the download worked or failed.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * With a null listener, taps do nothing.
     */
    public final void onGoodsClick(IntegralGoods item, View view) {
        if (listener != null) listener.onGoodsSelected(item);
    }

    public static class GoodsViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView price;
        public TextView priceUnit;
        public TextView sold;
        public TextView left;
        public TextView endTime;
        public TextView rank;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.goods_image);
            title = itemView.findViewById(R.id.goods_title);
            price = itemView.findViewById(R.id.goods_price);
            priceUnit = itemView.findViewById(R.id.goods_price_unit);
            sold = itemView.findViewById(R.id.goods_sold);
            left = itemView.findViewById(R.id.goods_left);
            endTime = itemView.findViewById(R.id.goods_end_time);
            rank = itemView.findViewById(R.id.goods_rank);
        }
    }
}
