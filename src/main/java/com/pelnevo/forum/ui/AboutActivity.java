/*
 * Shows the about screen. onCreate finds the views, loads AppConfig through ConfigLoader and keeps
 * its about section in aboutInfo; bindAboutInfo then fills each text from that section, falling
 * back to the site section and then to built-in defaults. The logo is loaded with Glide from a
 * list of candidate URLs, and loadLogo moves to the next candidate after each failure, ending on a
 * local drawable. checkUpdate starts an update check whose result lands in foundUpdate, which the
 * update button reads to either open UpdateActivity or show a toast. The contact rows copy the QQ
 * number or email to the clipboard, while the help and website buttons only show a toast.
 */
package com.pelnevo.forum.ui;

import app.config.AppConfig;
import app.config.ConfigLoader;
import app.update.UpdateInfo;
import app.update.UpdateManager;

import com.pelnevo.forum.R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/** “关于我们”页面：展示应用图标、版本、官网、版权、ICP与联系方式。 */
public class AboutActivity extends AppCompatActivity {

    public ImageView logoView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView versionView;
    public TextView websiteView;
    public TextView copyrightView;
    public TextView poweredByView;
    public TextView extraInfoView;
    public TextView updateStatusView;
    public View updateIndicator;

    public View contactLayout;
    public View qqRow;
    public View emailRow;
    public View contactDivider;
    public TextView qqText;
    public TextView emailText;

    /**
     * Set in onCreate before bindAboutInfo runs; the copy, help and website handlers read it
     * later.
     */
    public AppConfig.AboutInfo aboutInfo;
    /**
     * Null until the check reports a newer version, and null again when it reports none;
     * openUpdateActivity treats null as already up to date.
     */
    public UpdateInfo foundUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        logoView = findViewById(R.id.logoImage);
        titleView = findViewById(R.id.titleText);
        subtitleView = findViewById(R.id.subtitleText);
        versionView = findViewById(R.id.versionText);
        websiteView = findViewById(R.id.websiteText);
        copyrightView = findViewById(R.id.copyrightText);
        poweredByView = findViewById(R.id.poweredByText);
        extraInfoView = findViewById(R.id.extraInfoText);
        updateStatusView = findViewById(R.id.updateStatusText);
        updateIndicator = findViewById(R.id.updateIndicator);
        contactLayout = findViewById(R.id.contactLayout);
        qqRow = findViewById(R.id.qqRow);
        emailRow = findViewById(R.id.emailRow);
        contactDivider = findViewById(R.id.contactDivider);
        qqText = findViewById(R.id.qqText);
        emailText = findViewById(R.id.emailText);

        findViewById(R.id.backButton).setOnClickListener(v -> onBackClicked(v));

        // The config is also loaded again inside bindAboutInfo, but aboutInfo is assigned first,
        // so that method's null check keeps this value.
        AppConfig config = ConfigLoader.load(this);
        aboutInfo = config.about;

        // The views must already be found here, because both bindAboutInfo and checkUpdate write
        // to them immediately.
        bindAboutInfo();

        // 检查更新状态
        checkUpdate();

        // A tap that comes before the check answers finds foundUpdate still null and gets the
        // up-to-date toast.
        findViewById(R.id.updateButton).setOnClickListener(v -> openUpdateActivity(v));
        findViewById(R.id.helpButton).setOnClickListener(v -> onHelpClicked(v));
        findViewById(R.id.websiteButton).setOnClickListener(v -> onWebsiteClicked(v));
        findViewById(R.id.feedbackButton).setOnClickListener(v -> openFeedback(v));
        qqRow.setOnClickListener(v -> copyQq(v));
        emailRow.setOnClickListener(v -> copyEmail(v));
    }

    /** 打开检查更新页面 */
    private void openUpdateActivity(View v) {
        // No newer version: say so, as Settings' 检查更新 does.
        if (foundUpdate == null) {
            Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        // The UpdateInfo travels as the extra named "info", so it must be a type that
        // Intent.putExtra accepts, Serializable or Parcelable.
        startActivity(new Intent(this, UpdateActivity.class).putExtra("info", foundUpdate));
    }

    /** 打开反馈页面 */
    public final void openFeedback(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    /** 复制 QQ 号 */
    public final void copyQq(View v) {
        // With no aboutInfo the empty string makes copyToClipboard return without touching the
        // clipboard or showing a toast.
        String qq = aboutInfo != null ? aboutInfo.qq : "";
        copyToClipboard(qq, "QQ 号已复制");
    }

    /** 复制邮箱 */
    public final void copyEmail(View v) {
        String email = aboutInfo != null ? aboutInfo.email : "";
        copyToClipboard(email, "邮箱已复制");
    }

    /** 复制文本到剪贴板 */
    public final void copyToClipboard(String text, String toast) {
        // Null or empty text is ignored, and if the clipboard service is unavailable nothing is
        // copied and no toast appears.
        if (TextUtils.isEmpty(text)) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // "contact" is the clip's label, not its content.
            ClipData clip = ClipData.newPlainText("contact", text);
            cm.setPrimaryClip(clip);
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /** 绑定关于页内容（文字部分） */
    public final void bindAboutInfo() {
        AppConfig config = ConfigLoader.load(this);

        // Logo：依次尝试配置的 logoUrl 与 Discuz! 默认路径，全部失败时用本地 drawable
        if (aboutInfo == null) {
            aboutInfo = config.about;
        }
        // An empty logoUrl falls back to splashLogoUrl; the fixed path is always appended, so the
        // list holds one or two entries, e.g. both config URLs empty gives just the fixed path at
        // index 0.
        String logoUrl = config.site.logoUrl;
        if (TextUtils.isEmpty(logoUrl)) {
            logoUrl = config.site.splashLogoUrl;
        }
        java.util.List<String> logoCandidates = new java.util.ArrayList<>();
        if (!TextUtils.isEmpty(logoUrl)) {
            logoCandidates.add(logoUrl);
        }
        logoCandidates.add("https://www.site.example/static/image/common/logo.png");
        loadLogo(logoCandidates, 0);

        // Each fallback step runs only when the value before it is null or empty.
        String appName = aboutInfo.appName;
        if (TextUtils.isEmpty(appName)) appName = config.site.appName;
        if (TextUtils.isEmpty(appName)) appName = "示例社区";
        titleView.setText(appName);

        // 副标题：优先 about.subtitle，为 null 时用 site.name 兜底
        {
            String subtitle = aboutInfo.subtitle;
            // Only a null subtitle falls back to site.appName; an empty string skips that step and
            // goes straight to the built-in text.
            if (subtitle == null) {
                subtitle = config.site.appName;
            }
            if (TextUtils.isEmpty(subtitle)) {
                subtitle = "公共交通作品分享平台";
            }
            // Made visible unconditionally, since the subtitle is always non-empty at this point.
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }

        // 版本
        String versionText = "V1.18.40";
        // The version shown is this fixed string, not read from the installed package.
        versionView.setText(versionText);

        // 官网：优先使用 about.website，其次 site.url
        String siteUrl = aboutInfo.website;
        if (TextUtils.isEmpty(siteUrl)) {
            siteUrl = config.site.siteUrl;
        }
        if (TextUtils.isEmpty(siteUrl)) {
            siteUrl = "https://www.site.example";
        }
        String displayUrl = siteUrl.replaceFirst("^https?://", "").replaceAll("/+$", "");
        websiteView.setText(displayUrl);

        // 版权
        String copyright = aboutInfo.copyright;
        if (TextUtils.isEmpty(copyright)) {
            copyright = "Copyright © 2026 示例社区";
        }
        copyrightView.setText(copyright);

        // 底部落款
        String footer = aboutInfo.footer;
        if (TextUtils.isEmpty(footer)) {
            footer = "基于 Discuz! Powered by site_app";
        }
        poweredByView.setText(footer);

        // ICP
        String icp = aboutInfo.icp;
        // The ICP line is shown only when about.icp has text, otherwise it is removed from the
        // layout.
        if (!TextUtils.isEmpty(icp)) {
            extraInfoView.setVisibility(View.VISIBLE);
            extraInfoView.setText(icp);
        } else {
            extraInfoView.setVisibility(View.GONE);
        }

        // 联系方式
        boolean hasQq = !TextUtils.isEmpty(aboutInfo.qq);
        boolean hasEmail = !TextUtils.isEmpty(aboutInfo.email);
        qqRow.setVisibility(hasQq ? View.VISIBLE : View.GONE);
        emailRow.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        contactDivider.setVisibility(hasQq && hasEmail ? View.VISIBLE : View.GONE);
        contactLayout.setVisibility((hasQq || hasEmail) ? View.VISIBLE : View.GONE);

        // Texts are set only for rows that are visible, so a hidden row keeps whatever the layout
        // holds.
        if (hasQq) qqText.setText(aboutInfo.qq);
        if (hasEmail) emailText.setText(aboutInfo.email);
    }

    /** 按 URL 候选列表依次尝试加载 Logo */
    public final void loadLogo(java.util.List<String> urls, int index) {
        // Each call tries urls[index]; empty entries, load failures and thrown exceptions all
        // recurse with index + 1, so with two candidates the chain runs 0, 1, then 2, which
        // reaches the drawable fallback.
        if (logoView == null) return;
        if (index >= urls.size()) {
            // 全部失败：绝对兜底 drawable
            if (isFinishing() || isDestroyed()) return;
            // The tint is removed so the fallback drawable keeps its own colours.
            logoView.setImageTintList(null);
            logoView.setImageResource(R.drawable.placeholder_logo);
            return;
        }
        String rawUrl = urls.get(index);
        if (TextUtils.isEmpty(rawUrl)) {
            loadLogo(urls, index + 1);
            return;
        }
        String url = rawUrl;
        if (url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url.substring("http://".length());
        }

        // 清除 tint / colorFilter
        logoView.setImageTintList(null);
        logoView.clearColorFilter();

        try {
            // Bound to the application context, so the request follows the app's lifecycle rather
            // than this activity's; the failure callback checks isFinishing and isDestroyed before
            // retrying.
            Glide.with(getApplicationContext())
                    .load(url)
                    .apply(new RequestOptions()
                            .override(600, 220)
                            .placeholder(R.drawable.placeholder_logo)
                            .error(R.drawable.placeholder_logo))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // When the screen is closing, the chain ends here with no further
                            // candidate tried.
                            if (isFinishing() || isDestroyed()) return true;
                            // Glide refuses a new load into the same view from inside its callback,
                            // so the next candidate starts after it returns.
                            logoView.post(() -> loadLogo(urls, index + 1));
                            return true; // 我们自己处理下一次尝试
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide place the drawable into the view as
                            // usual.
                            return false; // 成功显示，不拦截
                        }
                    })
                    .into(logoView);
        } catch (Throwable e) {
            // 加载异常时手动尝试下一个
            loadLogo(urls, index + 1);
        }
    }

    // ===== 功能按钮 =====
    public final void onHelpClicked(View v) {
        openHelp();
    }

    public final void openHelp() {
        // An empty featureUrl falls back to the fixed help URL; either way the result is a long
        // toast and no page is opened.
        String helpUrl = aboutInfo.featureUrl;
        if (TextUtils.isEmpty(helpUrl)) {
            helpUrl = "https://www.site.example/portal.php?mod=guide&view=help";
        }
        showUnsupported(helpUrl, "功能介绍");
    }

    public final void onWebsiteClicked(View v) {
        openWebsite();
    }

    public final void openWebsite() {
        // Unlike the displayed address, this skips the site.siteUrl fallback and uses the fixed
        // URL when about.website is empty.
        String websiteUrl = aboutInfo.website;
        if (TextUtils.isEmpty(websiteUrl)) {
            websiteUrl = "https://www.site.example";
        }
        showUnsupported(websiteUrl, "官网");
    }

    public final void onBackClicked(View v) {
        finish();
    }

    /** 提示暂不支持原生查看 */
    public final void showUnsupported(String url, String actionName) {
        Toast.makeText(this, actionName + " 暂不支持原生查看，请在浏览器打开", Toast.LENGTH_LONG).show();
    }

    public final void checkUpdate() {
        // The status line and indicator are reset before the asynchronous check, so a stale result
        // is not shown while it runs.
        updateStatusView.setText("正在检查…");
        updateStatusView.setTextColor(getColor(R.color.colorError));
        updateIndicator.setVisibility(View.GONE);

        // Each callback moves onto the UI thread with runOnUiThread before touching any view,
        // whatever thread UpdateManager answers on.
        UpdateManager.checkUpdate(this, true, new UpdateManager.UpdateCallback() {
            @Override
            public void onUpdateAvailable(UpdateInfo update) {
                // A null update counts as no newer version; showResult handles both outcomes.
                runOnUiThread(() -> showResult(update));
            }

            @Override
            public void onError(String message) {
                // The message is dropped and foundUpdate keeps its earlier value, which is null
                // after the single check made in onCreate.
                runOnUiThread(() -> showError());
            }

            public final void showError() {
                updateStatusView.setText("检查失败");
                updateStatusView.setTextColor(getColor(R.color.colorError));
                updateIndicator.setVisibility(View.GONE);
            }

            public final void showResult(UpdateInfo update) {
                // Stored before the views change, so openUpdateActivity acts on the same result
                // the status line shows; the indicator appears only when an update exists.
                foundUpdate = update;
                if (update == null) {
                    updateStatusView.setText("已是最新");
                    updateStatusView.setTextColor(getColor(R.color.colorError));
                    updateIndicator.setVisibility(View.GONE);
                } else {
                    updateStatusView.setText("有新版本");
                    updateStatusView.setTextColor(getColor(R.color.colorAccent));
                    updateIndicator.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
