/*
 * Runs the launch screen: it shows cached branding at once, waits a fixed delay, and then either
 * asks for privacy consent or opens the main screen. onCreate starts three things that finish in
 * any order: the 1.2 s timer, the network config fetch and, if an ad is configured, an ad
 * countdown. Each of them ends by calling tryEnterMainScreen. That method goes on only when the
 * four flags and the maintenance view all allow it. The config fetch and the ad are requested only
 * after consent is stored, so the consent dialog never appears over an ad.
 */
package com.pelnevo.forum.ui;

import app.config.AppConfig;
import app.config.ConfigLoader;
import app.util.PrefsStore;
import app.util.ThemeColors;

import analytics.AnalyticsManager;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnevo.forum.App;
import com.pelnevo.forum.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页Activity
 * <p>
 * 启动流程：
 * 1. 立即显示本地缓存的配置（无网络时用）
 * 2. 播放入场动画
 * 3. 如果隐私已同意 → 后台拉取配置和开屏广告（同意前不显示广告）
 * 4. 1.2 秒后：如果隐私未同意 → 弹隐私弹窗
 *          如果隐私已同意 → 广告阶段结束后进入首页
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * View references filled once in onCreate from activity_splash; every later method assumes
     * they are non-null.
     */
    public FrameLayout adContainer;
    public LinearLayout adLayout;
    public ImageView adBackground;
    public ImageView logoImage;
    public TextView appNameText;
    public ImageView splashAdImage;
    public TextView skipText;
    public View loadingView;
    public TextView noticeText;

    /**
     * Gates read by tryEnterMainScreen. adFinished starts true so that a launch with no ad is not
     * blocked. privacyDialogShowing also doubles as a "navigation already started" latch.
     */
    public boolean delayElapsed = false;
    public boolean adFinished = true;
    public boolean privacyDialogShowing = false;
    public boolean adBackgroundAnimated = false;
    /**
     * Main-looper handler, so the delay and the countdown ticks run on the UI thread and can touch
     * views directly.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applySavedTheme(this);
        ThemeColors.applyLightSystemBars(this);
        setContentView(R.layout.activity_splash);

        adContainer = findViewById(R.id.adContainer);
        adLayout = findViewById(R.id.adLayout);
        adBackground = findViewById(R.id.adBackground);
        logoImage = findViewById(R.id.logoImage);
        appNameText = findViewById(R.id.appName);
        splashAdImage = findViewById(R.id.splashAd);
        skipText = findViewById(R.id.skipText);
        loadingView = findViewById(R.id.loadingView);
        noticeText = findViewById(R.id.noticeText);

        // 显示版本号
        TextView versionText = findViewById(R.id.versionText);
        versionText.setText("v1.18.40");

        // Read once here so that the cached data and the fetch decision agree. tryEnterMainScreen
        // re-reads it because the dialog can change it.
        boolean agreed = PrefsStore.isPrivacyAgreed(this);

        // 1. 立即显示本地缓存数据（兼容无网络）。隐私弹窗出现时必须无广告。
        AppConfig config = ConfigLoader.getCachedConfig(this);
        // Passing agreed as allowAd keeps the logo on the placeholder and hides the ad background
        // until the user consents.
        applySplashData(config, agreed);

        // 2. 动画入场
        playEntranceAnimation();

        // 3. 1.2 秒后尝试进入首页或弹出隐私弹窗。
        handler.postDelayed(this::onDelayFinished, 1200);

        // 4. 如果已经同意过隐私，后台拉取配置。未同意时不请求广告。
        if (agreed) {
            fetchSplashInfo();
        }
    }

    /**
     * Can run twice per launch: first with the cached config, then with the fetched one. Empty
     * strings fall through to the next source at each step. The app name, for example, goes
     * site.appName, then about.appName, then the string resource.
     */
    public final void applySplashData(AppConfig config, boolean allowAd) {
        String imageUrl = "";
        if (config != null) {
            imageUrl = config.site.splashLogoUrl;
            if (TextUtils.isEmpty(imageUrl)) imageUrl = config.site.logoUrl;
        }
        // Without consent no remote logo is loaded. With consent the configured URL is tried first
        // and the bundled fallback URL second; loadImage moves down the list on failure.
        if (!allowAd) {
            logoImage.setImageResource(R.drawable.placeholder_image);
        } else {
            List<String> urls = new ArrayList<>();
            if (!TextUtils.isEmpty(imageUrl)) urls.add(imageUrl);
            urls.add("https://www.forum.example/static/image/common/logo.png");
            loadImage(urls, 0);
        }

        String appName = "";
        if (config != null) {
            appName = config.site.appName;
            if (TextUtils.isEmpty(appName)) {
                appName = config.about.appName;
            }
        }
        if (TextUtils.isEmpty(appName)) appName = getString(R.string.app_name);
        appNameText.setText(appName);
        appNameText.setVisibility(View.VISIBLE);

        String bgUrl = "";
        if (config != null) {
            bgUrl = config.site.splashTopUrl;
            if (TextUtils.isEmpty(bgUrl)) {
                if (!config.splash.enabled) {
                    bgUrl = config.splash.imageUrl;
                }
            }
        }
        // With no background image the container is removed and the logo block is centred. With
        // one, the logo block moves to the top under the image.
        if (!allowAd || TextUtils.isEmpty(bgUrl)) {
            adContainer.setVisibility(View.GONE);
            adLayout.setGravity(Gravity.CENTER);
        } else {
            Glide.with(this).load(bgUrl).into(adBackground);
            adContainer.setVisibility(View.VISIBLE);
            adLayout.setGravity(Gravity.TOP);
            // The fade-in runs only once, so the second call with fresh config swaps the image
            // without flashing the container back to transparent.
            if (!adBackgroundAnimated) {
                adBackgroundAnimated = true;
                adContainer.setAlpha(0f);
                adContainer.animate().alpha(1f).setDuration(320).start();
            }
        }
    }

    /**
     * Sets only the timer gate; tryEnterMainScreen still waits on the ad phase and the privacy
     * state.
     */
    private void onDelayFinished() {
        delayElapsed = true;
        tryEnterMainScreen();
    }

    /**
     * 依次尝试 imageUrl 列表中的图片
     */
    public final void loadImage(List<String> urls, int index) {
        // Recursive fallback. Each failure, empty entry or thrown exception moves to index + 1.
        // Past the end, the placeholder is shown unless the activity is going away.
        if (logoImage == null) return;
        if (index >= urls.size()) {
            if (!isFinishing() && !isDestroyed()) {
                logoImage.setImageResource(R.drawable.placeholder_image);
            }
            return;
        }
        String url = urls.get(index);
        if (TextUtils.isEmpty(url)) {
            loadImage(urls, index + 1);
            return;
        }
        if (url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url.substring(7);
        }
        try {
            // Uses the application context, so the request is not tied to this activity's
            // lifecycle. For that reason the listener checks isFinishing/isDestroyed before
            // retrying.
            Glide.with(getApplicationContext()).load(url)
                    .placeholder(R.drawable.placeholder_image)
                    .error(R.drawable.placeholder_image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (!isFinishing() && !isDestroyed()) {
                                loadImage(urls, index + 1);
                            }
                            // Returning true stops Glide from applying its error drawable over the
                            // next attempt's placeholder.
                            return true;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // false lets Glide set the loaded drawable into logoImage as usual.
                            return false;
                        }
                    })
                    .into(logoImage);
        } catch (Throwable t) {
            loadImage(urls, index + 1);
        }
    }

    /**
     * Called from onCreate when consent already exists, or from onAgreeClicked right after
     * consent. Both callbacks end in tryEnterMainScreen unless maintenance is on.
     */
    public final void fetchSplashInfo() {
        ConfigLoader.load(this, new ConfigLoader.HomeCallback() {
            @Override
            public void onSuccess(AppConfig config) {
                // Stores the server theme colour and re-applies the system bars before the
                // branding is redrawn with fresh data.
                ThemeColors.applyAndSaveTheme(SplashActivity.this, config.site.themeColor);
                ThemeColors.applyLightSystemBars(SplashActivity.this);
                applySplashData(config, true);

                AnalyticsManager.init(SplashActivity.this);

                // Showing loadingView is what blocks navigation: tryEnterMainScreen returns while
                // it is visible. The user stays on this screen with the maintenance message.
                if (config.maintenance.enabled) {
                    loadingView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(config.maintenance.message)) {
                        noticeText.setText(config.maintenance.message);
                    }
                    return;
                }

                // startAdCountdown clears adFinished before the next line runs, so the call below
                // returns early until the ad phase ends.
                if (config.splash.enabled && !TextUtils.isEmpty(config.splash.imageUrl)) {
                    startAdCountdown(config.splash);
                }

                tryEnterMainScreen();
            }

            @Override
            public void onError(String message) {
                AnalyticsManager.init(SplashActivity.this);

                // A failed fetch still lets the user in; the cached data drawn in onCreate stays
                // on screen.
                tryEnterMainScreen();
            }
        });
    }

    public final void startAdCountdown(AppConfig.SplashConfig splash) {
        adFinished = false;
        Glide.with(this).load(splash.imageUrl).into(splashAdImage);
        splashAdImage.setVisibility(View.VISIBLE);
        skipText.setVisibility(View.VISIBLE);

        // Whole seconds, at least 1. For example, a duration of 5000 shows "跳过 5" and dismisses
        // after five 1 s ticks, while 400 gives 1 and dismisses after one tick.
        final int[] seconds = {Math.max(1, splash.duration / 1000)};
        skipText.setText("跳过 " + seconds[0]);

        // The ticker is not removed when the user skips early. Later ticks then call
        // dismissAdPhase, which returns at once because adFinished is already true.
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                seconds[0]--;
                if (seconds[0] <= 0) {
                    dismissAdPhase();
                } else {
                    skipText.setText("跳过 " + seconds[0]);
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(ticker, 1000);

        skipText.setOnClickListener(v -> dismissAdPhase());
        splashAdImage.setOnClickListener(v -> {
            Toast.makeText(this, "广告暂不支持原生跳转", Toast.LENGTH_SHORT).show();
            dismissAdPhase();
        });
    }

    /**
     * Idempotent through adFinished, so the skip button, an ad tap and the countdown can each call
     * it without navigating twice.
     */
    public final void dismissAdPhase() {
        if (adFinished) return;
        adFinished = true;
        splashAdImage.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        tryEnterMainScreen();
    }

    /**
     * 检查是否可以进入主页面。
     * 条件：延时结束 + 广告阶段结束 + 隐私弹窗未显示 + 维护提示未显示
     * 未同意隐私时弹出隐私弹窗。
     */
    public final void tryEnterMainScreen() {
        // Blocks re-entry while the consent dialog is open and after navigation has started; the
        // flag is set to true before startActivity.
        if (privacyDialogShowing) {
            return;
        }
        if (!delayElapsed || !adFinished) return;
        if (loadingView.getVisibility() == View.VISIBLE) return;

        // Consent is read fresh here because onAgreeClicked may have stored it since onCreate.
        if (!PrefsStore.isPrivacyAgreed(this)) {
            showPrivacyDialog();
        } else {
            privacyDialogShowing = true;
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            // Forwards any deep-link URI from the launching intent so that MainActivity can handle
            // it.
            if (getIntent() != null && getIntent().getData() != null) {
                intent.setData(getIntent().getData());
            }
            startActivity(intent);
            finish();
        }
    }

    /** 隐私协议弹窗 */
    public final void showPrivacyDialog() {
        // Guard and latch: only one dialog at a time, which also keeps tryEnterMainScreen from
        // proceeding while it is shown.
        if (privacyDialogShowing) return;
        privacyDialogShowing = true;

        // Not cancelable, so the back key or an outside tap cannot dismiss it; only the two
        // buttons close it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .create();

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        dialog.setView(dialogView);

        TextView policyText = dialogView.findViewById(R.id.policyText);

        String content = "欢迎使用示例论坛！\n\n" +
                "使用前请仔细阅读并同意 用户协议 和 隐私政策。\n\n" +
                "同意后，我们才会处理以下信息：\n" +
                "  • 账号信息：用户名、UID、头像与登录态，用于登录和内容发布\n" +
                "  • 您主动提供的内容：帖子、回复、图片、反馈与认证资料\n" +
                "  • 设备与日志：设备型号、系统版本、IP、崩溃日志、推送标识，用于保障运行与消息通知\n" +
                "  • 位置信息：仅在使用附近站点/地图时获取，可拒绝\n" +
                "  • 相机/相册：仅在您主动拍照或选择图片上传时使用\n\n" +
                "如不同意，我们将无法提供登录、发帖、公交查询和推送服务，您可以选择退出。";

        SpannableString ss = new SpannableString(content);

        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) { openPolicy("agreement"); }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) { openPolicy("privacy"); }
        };

        int primaryColor = ThemeColors.getPrimaryColor();

        // The phrase must stay inside content: indexOf would return -1 and setSpan would then be
        // given a negative range. Only the first occurrence is linked.
        int agrStart = content.indexOf("用户协议");
        int agrEnd = agrStart + "用户协议".length();
        ss.setSpan(agreementSpan, agrStart, agrEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(primaryColor), agrStart, agrEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), agrStart, agrEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        int privStart = content.indexOf("隐私政策");
        int privEnd = privStart + "隐私政策".length();
        ss.setSpan(privacySpan, privStart, privEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(primaryColor), privStart, privEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), privStart, privEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        policyText.setText(ss);
        // LinkMovementMethod is required for the ClickableSpans to receive taps. The transparent
        // highlight hides the pressed-state block behind the link text.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setHighlightColor(android.graphics.Color.TRANSPARENT);

        dialogView.findViewById(R.id.agreeButton).setOnClickListener(v -> onAgreeClicked(dialog, v));
        dialogView.findViewById(R.id.disagreeButton).setOnClickListener(v -> onDisagreeClicked(dialog, v));

        dialog.show();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Dialog width is 90% of the screen, for example 972 px on a 1080 px wide display. The
            // window attributes are applied after show().
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.5f);
        }
    }

    /**
     * Stores consent and initialises the app's libraries before anything else runs. It then clears
     * privacyDialogShowing so that the later tryEnterMainScreen call from the fetch can proceed;
     * delayElapsed is already true at this point.
     */
    public final void onAgreeClicked(AlertDialog dialog, View view) {
        PrefsStore.setPrivacyAgreed(this, true);
        App.initLibraries(getApplicationContext());

        dialog.dismiss();
        privacyDialogShowing = false;
        fetchSplashInfo();
    }

    /**
     * Refusing consent closes the activity and ends the process.
     */
    public final void onDisagreeClicked(AlertDialog dialog, View view) {
        dialog.dismiss();
        finish();
        System.exit(0);
    }

    /**
     * policy_type carries "agreement" or "privacy", taken from the span the user tapped.
     */
    public final void openPolicy(String type) {
        Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
        intent.putExtra("policy_type", type);
        startActivity(intent);
    }

    public final void playEntranceAnimation() {
        View content = findViewById(R.id.contentView);
        if (content != null) {
            content.setAlpha(0f);
            content.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // The version label fades in 150 ms after the main content starts.
        View ver = findViewById(R.id.versionText);
        if (ver != null) {
            ver.setAlpha(0f);
            ver.animate()
                    .alpha(1f)
                    .setStartDelay(150)
                    .setDuration(300)
                    .start();
        }
    }

    @Override
    public void onBackPressed() {
        // 启动页禁止返回
    }
}
