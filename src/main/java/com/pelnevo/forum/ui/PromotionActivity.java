/*
 * Shows the signed-in user's referral screen: a profile card, two referral links, reward texts and
 * a two-column grid of share templates. The selected template, with {user} filled in and a link
 * appended, becomes the preview text that can be copied or shared. onCreate binds the views,
 * builds the grid, seeds uid and username from PrefsStore, then starts the avatar load and the
 * async profile-card request. Both outcomes of that request overwrite the shared fields username,
 * uid, link1 and link2, then re-render the grid, the preview and the avatar. The avatar goes
 * through Glide first, then a background OkHttp download parsed as SVG, and finally a coloured
 * circle placeholder.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.ResultCallback;
import app.bus.ForumClient;

import app.util.PrefsStore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PromotionActivity extends AppCompatActivity {
    /**
     * Indexes into this array line up with positions in itemViews and with selectedIndex. Each
     * "{user}" in a body is replaced with the current username, or with a fixed fallback name when
     * username is empty.
     */
    public static final PromotionItem[] ITEMS = new PromotionItem[]{
        new PromotionItem("🔥 热情", "🚌✨ 车迷看过来！公共交通展览馆—车迷摄影作品上传分享平台，一起玩起来！"),
        new PromotionItem("🎯 直给", "公共交通展览馆 — 车迷摄影作品上传分享平台，来逛逛？"),
        new PromotionItem("🌙 文艺", "从清晨第一班公交到深夜末班，镜头里的城市是流动的诗 🚏"),
        new PromotionItem("👋 社群", "终于找到同好社区！拍公交、传作品、聊线路，就来这里 👏"),
        new PromotionItem("⚡ 短链", "公共交通展览馆｜车迷摄影作品平台 ← 点进来看看"),
        new PromotionItem("👤 经典", "我是{user}，邀请你一起来公共交通展览馆交流公交摄影作品！"),
    };

    /**
     * Bound once by id in onCreate from activity_promotion; the methods below dereference them
     * without null checks.
     */
    public ImageView avatarView;
    public TextView loadingView;
    public TextView nameView;
    public TextView uidView;
    public TextView creditsView;
    public TextView link1View;
    public TextView link2View;
    public TextView registerRewardView;
    public TextView visitRewardView;
    public LinearLayout itemContainer;
    public TextView previewText;
    public View link1Button;
    public View link2Button;
    public View forumButton;
    public View shareButton;
    public View copyButton;
    public ImageView closeButton;

    /**
     * The links start empty, so copyLink refuses them and the preview falls back to a uid URL
     * until handleProfile or showDefaultInfo fills them.
     */
    public String link1 = "";
    public String link2 = "";
    public String postLink = "";
    /**
     * The template code treats an empty name as "no name" and substitutes its own fallback.
     */
    public String username = "";
    public int uid = 0;
    /**
     * Holds one inflated view per ITEMS entry, in the same order; only buildItems adds to it.
     */
    public final List<View> itemViews = new ArrayList<>();
    /**
     * -1 means nothing is selected; buildItems ends by selecting 0, so the index is in range after
     * onCreate.
     */
    public int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        loadingView = findViewById(R.id.tv_loading);
        nameView = findViewById(R.id.tv_username);
        uidView = findViewById(R.id.tv_uid);
        creditsView = findViewById(R.id.tv_credits);
        link1View = findViewById(R.id.tv_link1);
        link2View = findViewById(R.id.tv_link2);
        registerRewardView = findViewById(R.id.tv_reward_register);
        visitRewardView = findViewById(R.id.tv_reward_visit);
        link1Button = findViewById(R.id.btn_copy_link1);
        link2Button = findViewById(R.id.btn_copy_link2);
        forumButton = findViewById(R.id.btn_forum);
        shareButton = findViewById(R.id.btn_share);
        copyButton = findViewById(R.id.btn_copy_content);
        avatarView = findViewById(R.id.iv_avatar);
        closeButton = findViewById(R.id.iv_close);
        itemContainer = findViewById(R.id.layout_templates);
        previewText = findViewById(R.id.tv_preview);

        closeButton.setOnClickListener(v -> onCloseClick(v));
        link1Button.setOnClickListener(v -> onLink1Click(v));
        link2Button.setOnClickListener(v -> onLink2Click(v));
        forumButton.setOnClickListener(v -> onForumClick(v));
        shareButton.setOnClickListener(v -> onShareClick(v));
        copyButton.setOnClickListener(v -> onCopyClick(v));

        // This runs before username is read below, so its first pass fills {user} with the
        // fallback; refreshItemTexts rewrites the bodies once a profile arrives.
        buildItems();

        // The stored uid lets loadAvatar build a fallback URL before the network profile returns.
        uid = PrefsStore.getUid(this);
        username = PrefsStore.getUsername(this);
        loadAvatar();
        // Called last because its callbacks write to views and itemViews, which are all set up
        // above.
        loadPromotionInfo();
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onLink1Click(View view) {
        copyLink(link1, "推广链接1");
    }

    private void onLink2Click(View view) {
        copyLink(link2, "推广链接2");
    }

    private void onForumClick(View view) {
        showBrowserHint();
    }

    private void onShareClick(View view) {
        shareText();
    }

    private void onCopyClick(View view) {
        copyPreviewText();
    }

    private void loadPromotionInfo() {
        // The label is shown here and hidden on both callback paths before anything else is
        // rendered.
        loadingView.setVisibility(View.VISIBLE);
        ForumClient.getInstance(this).getProfileCardAsync(new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                handleProfile((JSONObject) data);
            }

            @Override
            public void onFailure(String message) {
                loadingView.setVisibility(View.GONE);
                showDefaultInfo();
            }

            public void handleProfile(JSONObject json) {
                loadingView.setVisibility(View.GONE);
                // A null object or a missing or false "ok" flag falls back to showDefaultInfo,
                // just like a network failure.
                if (json == null || !json.optBoolean("ok", false)) {
                    showDefaultInfo();
                    return;
                }

                // Each field has a default: empty strings for name and links, 0 for uid and
                // credits, and fixed reward texts. An empty link1 makes the preview and the share
                // text use link2 instead.
                username = json.optString("username", "");
                uid = json.optInt("uid", 0);
                link1 = json.optString("link1", "");
                link2 = json.optString("link2", "");
                postLink = json.optString("post_link", "");
                String rewardVisit = json.optString("reward_visit", "展币碎片+1");
                String rewardRegister = json.optString("reward_register", "展币碎片+5");
                int credits = json.optInt("credits", 0);

                visitRewardView.setText(rewardVisit);
                registerRewardView.setText(rewardRegister);

                // Only the label gets the placeholder name; username stays empty, so the templates
                // apply their own fallback.
                nameView.setText(username.isEmpty() ? "匿名车迷" : username);
                uidView.setText("UID: " + uid);
                creditsView.setText(credits + " 积分");
                link1View.setText(link1);
                link2View.setText(link2);
                // Reloaded because uid may have changed, and loadAvatar builds its fallback URL
                // from it.
                loadAvatar();
                // Item bodies are refreshed before the preview, and both read the username and
                // links just stored.
                refreshItemTexts();
                refreshPreviewText();
            }
        });
    }

    /**
     * Rebuilds state from PrefsStore alone. link1 carries the uid as a query value and link2 the
     * URL-encoded name, so uid 42 gives "...?fromuid=42". Credits show "-", and a toast says
     * defaults are in use.
     */
    public final void showDefaultInfo() {
        uid = PrefsStore.getUid(this);
        username = PrefsStore.getUsername(this);
        // Only null is replaced; an empty stored name stays empty, so nameView shows a blank while
        // the templates use their fallback.
        if (username == null) username = "匿名车迷";
        link1 = "https://www.forum.example/?fromuid=" + uid;
        link2 = "https://www.forum.example/?fromuser=" + Uri.encode(username);
        postLink = "https://www.forum.example/forum.php";

        nameView.setText(username);
        uidView.setText("UID: " + uid);
        creditsView.setText("-");
        link1View.setText(link1);
        link2View.setText(link2);
        loadAvatar();
        refreshItemTexts();
        refreshPreviewText();
        Toast.makeText(this, "用默认值展示", Toast.LENGTH_SHORT).show();
    }

    public final void buildItems() {
        // Returns early if rows already exist, so a second call cannot duplicate rows or entries
        // in itemViews.
        if (itemContainer.getChildCount() > 0) return;

        float density = getResources().getDisplayMetrics().density;
        // Gaps are given in dp and converted to pixels: at density 2.0, gap is 16 px and vGap is
        // 20 px.
        int gap = (int) (8 * density);
        int vGap = (int) (density * 10);
        LinearLayout row = null;

        for (int i = 0; i < ITEMS.length; i++) {
            // Even indexes open a new horizontal row and odd ones reuse the previous row, so the
            // six items form three rows of two.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Top margin goes only between rows, never above the first.
                if (i > 0) rowLp.topMargin = vGap;
                itemContainer.addView(row, rowLp);
            }

            PromotionItem item = ITEMS[i];
            // Inflating against row with attach=false resolves the layout's attributes; placement
            // is left to the addView call below with cellLp.
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_promotion_template, row, false);
            TextView titleText = itemView.findViewById(R.id.tv_template_title);
            TextView bodyText = itemView.findViewById(R.id.tv_template_body);
            titleText.setText(item.title);
            bodyText.setText(item.body.replace("{user}", username.isEmpty() ? "车迷" : username));

            // The lambda needs an effectively final copy of the loop counter.
            final int index = i;
            itemView.setOnClickListener(v -> onItemClick(index, v));

            // Zero width with weight 1 splits each row evenly between its two cells.
            LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Only the left cell gets a right margin, which leaves one gap between the pair.
            if (i % 2 == 0) cellLp.rightMargin = gap;
            bodyText.setMaxLines(3);
            row.addView(itemView, cellLp);
            itemViews.add(itemView);
        }

        // Selecting the first item paints every background and fills the preview.
        selectItem(0);
    }

    public final void onItemClick(int index, View view) {
        selectItem(index);
    }

    public final void selectItem(int index) {
        // An out-of-range index is ignored and leaves the current selection and backgrounds
        // unchanged.
        if (index < 0 || index >= itemViews.size()) return;
        selectedIndex = index;
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < itemViews.size(); i++) {
            View itemView = itemViews.get(i);
            // A fresh drawable is built for every item on each call. At density 2.0 the selected
            // stroke is 3 px against 2 px for the others, and both use a 24 px corner radius.
            GradientDrawable bg = new GradientDrawable();
            if (i == index) {
                bg.setColor(0xFFFFF0F3);
                bg.setStroke(Math.round(1.5f * density), 0xFFFF6B8B);
                bg.setCornerRadius(12 * density);
            } else {
                bg.setColor(0xFFF4F5FA);
                bg.setStroke(Math.round(1f * density), 0xFFE0E0E0);
                bg.setCornerRadius(12 * density);
            }
            itemView.setBackground(bg);
        }
        // The preview follows the selection, so any template click also updates the copy and share
        // content.
        refreshPreviewText();
    }

    public final void refreshItemTexts() {
        String user = username.isEmpty() ? "车迷" : username;
        // Relies on buildItems having filled itemViews with one view per ITEMS entry.
        for (int i = 0; i < ITEMS.length; i++) {
            PromotionItem item = ITEMS[i];
            View itemView = itemViews.get(i);
            TextView bodyText = itemView.findViewById(R.id.tv_template_body);
            bodyText.setText(item.body.replace("{user}", user));
        }
    }

    public final void refreshPreviewText() {
        if (selectedIndex < 0 || selectedIndex >= ITEMS.length) return;
        PromotionItem item = ITEMS[selectedIndex];
        String user = username.isEmpty() ? "车迷" : username;
        String body = item.body.replace("{user}", user);
        // Link priority is link1, then link2, then a URL built from uid. For example, link1 ""
        // with link2 "x" gives the body, a blank line, then "x".
        String target = !link1.isEmpty() ? link1 : (!link2.isEmpty() ? link2 :
                "https://www.forum.example/?fromuid=" + uid);
        previewText.setText(body + "\n\n" + target);
    }

    public final void copyPreviewText() {
        // Copies exactly what the preview shows, so an unset preview gives the "not ready" toast
        // instead of an empty clip.
        CharSequence t = previewText.getText();
        if (t == null || t.length() == 0) {
            Toast.makeText(this, "内容还没准备好", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("分享内容", t.toString()));
            Toast.makeText(this, "完整内容已复制", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * label only names the link in the toast; the clip itself always carries the same fixed label.
     */
    public final void copyLink(String url, String label) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "链接还没加载好", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("推广链接", url));
            Toast.makeText(this, label + "已复制", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    public final void shareText() {
        // Only the negative case is checked; selectItem never stores an out-of-range index.
        if (selectedIndex < 0) {
            Toast.makeText(this, "先选一条文案", Toast.LENGTH_SHORT).show();
            return;
        }
        // Body and link are rebuilt from the fields with the same priority as refreshPreviewText
        // rather than read back from previewText.
        PromotionItem item = ITEMS[selectedIndex];
        String user = username.isEmpty() ? "车迷" : username;
        String body = item.body.replace("{user}", user);
        String target = !link1.isEmpty() ? link1 : (!link2.isEmpty() ? link2 :
                "https://www.forum.example/?fromuid=" + uid);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "公共交通展览馆｜车迷摄影作品上传分享平台");
        share.putExtra(Intent.EXTRA_TEXT, body + "\n\n" + target);
        // The chooser lets the user pick which installed app receives the plain-text share.
        startActivity(Intent.createChooser(share, "分享到"));
    }

    public final void showBrowserHint() {
        Toast.makeText(this,
                "论坛暂不支持原生查看，请在浏览器打开",
                Toast.LENGTH_LONG).show();
    }

    public final void loadAvatar() {
        try {
            // The stored avatar URL wins. Otherwise a URL is built from uid with size "big", and
            // uid is re-read from the store while it is still 0 or negative.
            String avatarUrl = PrefsStore.getAvatar(this);
            if (TextUtils.isEmpty(avatarUrl)) {
                if (uid <= 0) uid = PrefsStore.getUid(this);
                avatarUrl = PrefsStore.buildAvatarUrl(uid, "big");
            }
            Glide.with(this)
                    .load(avatarUrl)
                    .apply(new RequestOptions()
                            .circleCrop()
                            .placeholder(R.drawable.avatar_placeholder)
                            .error(R.drawable.avatar_placeholder))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            // Clears the coloured circle that showDefaultAvatar may have set
                            // behind the image.
                            avatarView.setBackground(null);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            // On failure a second URL is fetched on a background thread. Returning
                            // true marks the failure as handled, so Glide does not apply the error
                            // drawable itself.
                            String avatarApiUrl = "https://www.forum.example/uc_server/avatar.php?uid="
                                    + uid + "&size=big";
                            loadAvatarAsync(avatarApiUrl);
                            return true;
                        }
                    })
                    .into(avatarView);
        } catch (Exception e) {
            // Any exception while setting up the request goes straight to the coloured
            // placeholder.
            showDefaultAvatar();
        }
    }

    public final void loadAvatarAsync(final String avatarUrl) {
        // Each call starts its own plain thread; the result reaches the view through runOnUiThread
        // in downloadAvatar.
        new Thread(() -> downloadAvatar(avatarUrl)).start();
    }

    // Downloads the avatar, renders it at the view's size and clips it to a circle.
    public final void downloadAvatar(String avatarUrl) {
        Bitmap result = null;
        try {
            Request req = new Request.Builder()
                    .url(avatarUrl).get().build();
            // try-with-resources closes the response stream whether or not parsing succeeds.
            try (InputStream is = new OkHttpClient().newCall(req)
                    .execute().body().byteStream()) {
                // The body is parsed as SVG, and any network or parse exception leaves result
                // null.
                SVG svg = SVG.getFromInputStream(is);
                // Before layout the view reports 0, so a 96-pixel square is used instead.
                int w = avatarView.getWidth() > 0 ? avatarView.getWidth() : 96;
                int h = avatarView.getHeight() > 0 ? avatarView.getHeight() : 96;
                Picture pic = svg.renderToPicture(w, h);
                Bitmap flat = Bitmap.createBitmap(w, h,
                        Bitmap.Config.ARGB_8888);
                pic.draw(new Canvas(flat));
                Bitmap circle = Bitmap.createBitmap(w, h,
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(circle);
                Path cp = new Path();
                // The radius is half the shorter side, so a 120x96 view gets a 48 px circle
                // centred at (60, 48).
                cp.addCircle(w / 2f, h / 2f,
                        Math.min(w, h) / 2f, Path.Direction.CW);
                // The clip is set before drawing, so pixels outside the circle stay transparent.
                c.clipPath(cp);
                c.drawBitmap(flat, 0, 0, null);
                result = circle;
            }
        } catch (Exception e) {
            // a null result falls back to the default avatar
        }
        final Bitmap finalResult = result;
        // The bitmap, or null, is handed back to the UI thread, where the views are updated.
        runOnUiThread(() -> applyAvatarBitmap(finalResult));
    }

    public final void applyAvatarBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            avatarView.setBackground(null);
            avatarView.setImageBitmap(bitmap);
        } else {
            showDefaultAvatar();
        }
    }

    public final void showDefaultAvatar() {
        // The name comes from the field, then the store, and finally "?", so the colour lookup
        // always has a non-empty string.
        String name = username != null && !username.isEmpty()
                ? username : PrefsStore.getUsername(this);
        if (name == null || name.isEmpty()) name = "?";

        int[] colors = {0xFFFF6B8B, 0xFFA78BFA, 0xFF63C7FF,
                0xFF4ECDC4, 0xFFFF9A6B, 0xFFFFD166};
        // The colour follows the name's hash, so the same name always gets the same colour: a hash
        // of 7 gives 7 % 6 = 1, the second entry.
        int colorIndex = Math.abs(name.hashCode()) % colors.length;

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(colors[colorIndex]);
        avatarView.setBackground(bg);
        try {
            // If the icon cannot be set, the exception is swallowed and only the coloured oval
            // remains.
            avatarView.setImageResource(R.drawable.ic_default_avatar);
        } catch (Exception e) {
        }
    }

    /**
     * An immutable pair of a display title and a body template that may contain the "{user}"
     * placeholder.
     */
    public static final class PromotionItem {
        public final String title;
        public final String body;

        public PromotionItem(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
