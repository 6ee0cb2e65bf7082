package com.pelnevo.forum.ui;

import android.Manifest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.bus.ResultCallback;

import app.config.AppConfig;
import app.config.ConfigLoader;

import app.home.HomeFragment2;
import app.home.ForumListFragment;
import app.home.HomeFragment;
import app.home.SettingsFragment;

import app.push.PushRegistrar;

import analytics.AnalyticsManager;

import app.update.UpdateInfo;
import app.update.UpdateManager;

import app.util.PrefsStore;
import app.util.ReportDialogs;
import app.util.ThemeColors;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnevo.forum.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面：底部导航栏与悬浮发布菜单。
 * 底部导航栏使用 BadgeDrawable 显示未读角标，右下角 FAB 展开网格快捷菜单。
 */
public class MainActivity extends AppCompatActivity {

    // Fragment 实例
    private Fragment homeFragment, forumFragment, discoverFragment, meFragment, settingsFragment;
    private Fragment currentFragment;

    // 悬浮按钮
    private ImageView fabButton;

    // FAB 展开菜单
    private View fabMenu;
    private boolean fabMenuExpanded = false;

    private BottomNavigationView bottomNavView;
    private long lastBackPressTime = 0; // 双击退出时间戳
    private AlertDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 在 setContentView 之前应用已保存的主题色
        ThemeColors.applySavedTheme(this);

        setContentView(R.layout.activity_main);

        // 应用系统栏颜色
        ThemeColors.applyThemeSystemBars(this);

        // 延迟初始化非关键操作
        getWindow().getDecorView().postDelayed(this::initDelayed, 1500);

        // 恢复状态时移除已有的 Fragment，用干净状态重载
        if (savedInstanceState != null) {
            // This runs before the fragment fields below are assigned. Fragments restored by the
            // system are not these new instances, so the identity checks in switchFragment and
            // frameTag would never match them.
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            for (Fragment f : fm.getFragments()) {
                tx.remove(f);
            }
            tx.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        homeFragment = new HomeFragment();
        settingsFragment = new SettingsFragment();
        meFragment = new app.home.MeFragment();
        discoverFragment = new HomeFragment2();
        forumFragment = new ForumListFragment();

        AppConfig appConfig = ConfigLoader.load(this);
        // 应用并保存配置中的主题色
        ThemeColors.applyAndSaveTheme(this, appConfig.site.themeColor);
        ThemeColors.applyThemeSystemBars(this);
        AnalyticsManager.init(this);

        // 设置 App 名称
        if (!TextUtils.isEmpty(appConfig.site.appName)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(appConfig.site.appName);
            }
        }

        // 显示首页
        currentFragment = null;
        switchFragment(homeFragment);

        // 初始化底部导航
        bottomNavView = findViewById(R.id.bottomNav);
        bottomNavView.setOnItemSelectedListener(this::onNavItemSelected);
        // The listener is attached first, so any callback from this call goes through
        // onNavItemSelected. switchFragment then returns early because home is already current.
        bottomNavView.setSelectedItemId(R.id.navHome);

        // 处理帖子分享链接
        openThreadFromIntent(getIntent());

        // FAB
        fabButton = findViewById(R.id.fabButtonId);
        fabMenu = findViewById(R.id.fabMenuId);
        fabMenu.findViewById(R.id.fabCloseId).setOnClickListener(this::onFabCloseClicked);
        fabButton.setOnClickListener(this::onFabToggleClicked);
        applyNavTheme();

        requestNotificationPermission();

        // 显示公告（已读不再显示）
        showAnnouncement(appConfig);

        // 延迟检查更新
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(this::checkForUpdate, 2000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls see this link and not the one
        // that first launched the activity.
        setIntent(intent);
        openThreadFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新未读消息角标
        refreshBadge();
    }

    /**
     * FAB 点击 -> 由 MainActivity 处理登录校验
     */
    private void onFabToggleClicked(View v) {
        // Logged-out users get the login prompt instead, so the menu never opens for them.
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "发布帖子", this::openLogin);
            return;
        }
        if (fabMenuExpanded) {
            collapseFabMenu();
        } else {
            expandFabMenu();
        }
    }

    /**
     * 关闭按钮点击
     */
    private void onFabCloseClicked(View v) {
        collapseFabMenu();
    }

    /**
     * 展开「发布」快捷菜单（带旋转动画）
     */
    private void expandFabMenu() {
        // The flag is set before the grid is built, so a missing grid still leaves the panel in
        // the expanded state. The grid is rebuilt from the loaded config on every expand.
        fabMenuExpanded = true;
        fabMenu.setVisibility(View.VISIBLE);
        buildFabMenu();
        android.view.animation.RotateAnimation rotate =
                new android.view.animation.RotateAnimation(0, 45,
                        android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                        android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        // Fill-after keeps the button at 45° while the menu is open. Collapse animates back from
        // 45 to 0.
        rotate.setFillAfter(true);
        fabButton.startAnimation(rotate);
    }

    /**
     * 从 FAB 配置列表动态构建菜单项 - 按照 4 列网格要求布局
     */
    private void buildFabMenu() {
        GridLayout grid = fabMenu.findViewById(R.id.fabGridId);
        if (grid == null) return;
        grid.removeAllViews();

        AppConfig config = ConfigLoader.load(this);
        List<AppConfig.Shortcut> items = config.shortcuts;

        // 兜底：配置为空时使用默认快捷
        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
            items.add(createFabItem("去签到", "ic_action_smile", "plugin.php?id=k_misign:sign"));
            items.add(createFabItem("发帖子", "ic_action_chat", "new_thread"));
            items.add(createFabItem("记心情", "ic_action_heart", "home.php?mod=space&do=friend&quick=1"));
            items.add(createFabItem("写日志", "ic_action_note", "home.php?mod=space&do=blog"));
            items.add(createFabItem("发相册", "ic_action_image", "home.php?mod=space&do=album"));
            items.add(createFabItem("朋友圈", "ic_action_hi", "home.php?mod=space&do=friend"));
        }

        // 预定义 6 种背景
        int[] bgRes = {
                R.drawable.fab_background0,
                R.drawable.fab_background1,
                R.drawable.fab_background2,
                R.drawable.fab_background3,
                R.drawable.fab_background4,
                R.drawable.fab_background5,
        };

        // Item i lands in column i % 4 and row i / 4. Six items fill row 0 (columns 0–3) and row 1
        // (columns 0–1).
        int col = 0, row = 0;
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < items.size(); i++) {
            AppConfig.Shortcut item = items.get(i);
            View itemView = inflater.inflate(R.layout.item_fab_menu, grid, false);

            ImageView icon = itemView.findViewById(R.id.fabItemIcon);
            TextView label = itemView.findViewById(R.id.fabItemLabel);

            int iconRes = resolveIconResId(item.icon);
            if (iconRes > 0) icon.setImageResource(iconRes);
            // Backgrounds cycle by index, so item 6 reuses fab_background0.
            icon.setBackgroundResource(bgRes[i % bgRes.length]);
            label.setText(item.title);

            final String url = item.url;
            itemView.setOnClickListener(v -> {
                onFabMenuItemClick(url, v);
            });

            // 均匀分配：4 列，每列权重均等
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width plus column weight 1 makes the four columns share the grid width equally.
            params.columnSpec = GridLayout.spec(col, 1f);
            params.rowSpec = GridLayout.spec(row);
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // These margins are raw pixels, not dp.
            params.setMargins(4, 4, 4, 4);
            itemView.setLayoutParams(params);

            col++;
            if (col >= 4) {
                col = 0;
                row++;
            }

            grid.addView(itemView);
        }
    }

    private void onFabMenuItemClick(String url, View view) {
        handleAction(url);
    }

    private AppConfig.Shortcut createFabItem(String title, String icon, String action) {
        AppConfig.Shortcut item = new AppConfig.Shortcut();
        item.title = title;
        item.icon = icon;
        item.url = action;
        item.enabled = true;
        return item;
    }

    private int resolveIconResId(String iconName) {
        int resId = android.R.drawable.ic_menu_report_image;
        if (iconName != null && !iconName.isEmpty()) {
            int id = getResources().getIdentifier(iconName, "drawable", getPackageName());
            if (id != 0) resId = id;
        }
        return resId;
    }

    /**
     * 收起菜单（旋转恢复动画）
     */
    private void collapseFabMenu() {
        // The guard makes collapse safe to call repeatedly. handleAction, startNewPost and back
        // press all call it, and without the guard the reverse spin would play with the menu
        // already closed.
        if (!fabMenuExpanded) return;
        fabMenuExpanded = false;
        fabMenu.setVisibility(View.GONE);
        android.view.animation.RotateAnimation rotate =
                new android.view.animation.RotateAnimation(45, 0,
                        android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                        android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        fabButton.startAnimation(rotate);
    }

    /**
     * 处理菜单项点击动作
     */
    private void handleAction(String action) {
        // 发布帖子需要分区 fid，跳原生编辑页
        if ("new_thread".equals(action)) {
            // 取第一个分区的 fid 作为默认
            ForumClient.getInstance(this).fetchForumIndexAsync(new ResultCallback() {
                @Override public void onSuccess(Object data) {
                    ForumCatalog catalog = (ForumCatalog) data;
                    String fid = "";
                    // The first forum in the catalog supplies the default fid. An empty or missing
                    // list yields "", the same value as on failure.
                    if (catalog != null && catalog.forums != null && !catalog.forums.isEmpty()) {
                        fid = catalog.forums.get(0).fid;
                    }
                    startNewPost(fid);
                }
                @Override public void onFailure(String err) {
                    // 即使分区加载失败，也允许用户进入编辑页
                    startNewPost("");
                }
            });
            return;
        }
        collapseFabMenu();
        android.widget.Toast.makeText(this, "发帖完成，暂不支持原生跳转外链", android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * 打开原生发帖页
     * @param fid 板块 ID
     */
    private void startNewPost(String fid) {
        collapseFabMenu();
        Intent intent = new Intent(this, PostEditorActivity.class);
        intent.putExtra("mode", "new");
        intent.putExtra("fid", fid);
        startActivity(intent);
    }

    private void openThreadFromIntent(Intent intent) {
        // Only links that carry a non-blank "tid" query parameter open a thread. The value is
        // trimmed before use.
        if (intent == null || intent.getData() == null) return;
        String tid = intent.getData().getQueryParameter("tid");
        if (tid == null || tid.trim().isEmpty()) return;
        Intent detail = new Intent(this, ThreadDetailActivity.class);
        detail.putExtra("tid", tid.trim());
        startActivity(detail);
    }

    // ========== 公告 ==========

    /**
     * 显示公告对话框（同一公告只显示一次）
     */
    private void showAnnouncement(AppConfig cfg) {
        AppConfig.Announcement announcement = cfg.announcement;
        if (!announcement.enabled || TextUtils.isEmpty(announcement.content)) return;
        // 用标题+内容的 MD5 作为公告标识，不依赖版本号
        String annKey = md5(announcement.title + "|" + announcement.content);
        String lastDismissed = PrefsStore.getAnnouncementDismissedVer(this);
        if (annKey.equals(lastDismissed)) return; // 已读

        ReportDialogs.showSimpleDialog(this,
                TextUtils.isEmpty(announcement.title) ? "公告" : announcement.title,
                announcement.content,
                "📢", "我知道了");
        // The key is saved as soon as the dialog is shown, not when it is closed, so each notice
        // appears once even if the user never taps the button.
        PrefsStore.setAnnouncementDismissedVer(this, annKey);
    }

    /**
     * 计算字符串的 MD5 十六进制摘要，失败时返回原串
     */
    private static String md5(String input) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return input;
        }
    }

    private void initDelayed() {
        // 重启推送服务
        PushRegistrar.restartGetui(this);
    }

    private void requestNotificationPermission() {
        // The runtime notification permission only exists from API 33. The prompt is marked as
        // asked before the request, so a user who declines is never asked again from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        if (PrefsStore.isPushPermissionAsked(this)) return;
        PrefsStore.markPushPermissionAsked(this);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
    }

    /**
     * 应用导航栏（含FAB按钮）主题色
     */
    private void applyNavTheme() {
        // Any failure here leaves the default navigation colours in place.
        try {
            int navPrimary = ThemeColors.getPrimaryColor();
            int navDefault = getResources().getColor(R.color.nav_inactive);
            // The first matching state set wins, so the checked entry must come before the empty
            // catch-all.
            ColorStateList csl = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{navPrimary, navDefault});
            BottomNavigationView nav = findViewById(R.id.bottomNav);
            nav.setItemIconTintList(csl);
            nav.setItemTextColor(csl);

            Drawable fabBg = fabButton.getBackground();
            if (fabBg instanceof GradientDrawable) {
                GradientDrawable g = (GradientDrawable) fabBg;
                g.setColors(new int[]{navPrimary, ThemeColors.getPrimaryDarkColor()});
                g.setOrientation(GradientDrawable.Orientation.TL_BR);
                // Before layout, getWidth returns 0, so the declared layout width is used instead.
                // A radius of half the width gives a round button.
                int w = fabButton.getWidth();
                if (w <= 0) w = fabButton.getLayoutParams().width;
                g.setCornerRadius(w / 2f);
            }
            nav.setBackgroundColor(getResources().getColor(R.color.nav_background, getTheme()));
            fabButton.setContentDescription(getString(R.string.fab_description));
        } catch (Exception ignored) {
        }
    }

    /**
     * 检查应用更新
     */
    private void checkForUpdate() {
        UpdateManager.checkUpdate(this, true, new InstallCallback(this));
    }

    // ========== 底部导航 ==========

    private boolean onNavItemSelected(MenuItem item) {
        // IDs not in this list keep the current page, but the item still shows as selected because
        // this method always returns true.
        Fragment target = null;
        int id = item.getItemId();
        if (id == R.id.navHome)
            target = homeFragment;
        else if (id == R.id.navForum)
            target = forumFragment;
        else if (id == R.id.navDiscover)
            target = discoverFragment;
        else if (id == R.id.navMe)
            target = meFragment;
        if (target != null) {
            switchFragment(target);
            // 页面淡入动画
            View container = findViewById(R.id.fragmentContainer);
            if (container != null) {
                container.setAlpha(0f);
                container.animate().alpha(1f).setDuration(220).start();
            }
        }
        return true;
    }

    private void switchFragment(Fragment target) {
        // Tabs are compared by instance. Re-selecting the same tab does nothing, and calling this
        // twice is harmless.
        if (target == currentFragment)
            return;
        if (target.isAdded()) {
            // Hidden pages stay attached, so each tab keeps its state when you switch away and
            // back.
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(target).commit();
        } else {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null && currentFragment.isAdded())
                tx.hide(currentFragment);
            tx.add(R.id.fragmentContainer, target, frameTag(target)).commit();
        }
        currentFragment = target;
    }

    private String frameTag(Fragment f) {
        if (f == homeFragment)
            return "f_home";
        if (f == forumFragment)
            return "f_forum";
        if (f == discoverFragment)
            return "f_discover";
        if (f == meFragment)
            return "f_me";
        if (f == settingsFragment)
            return "f_settings";
        return "f_other";
    }

    /** 切换到论坛页 */
    public void showForumTab() {
        // setSelectedItemId may already switch the page through the listener. The explicit call
        // covers the case where it doesn't, and the identity check makes a second call a no-op.
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        nav.setSelectedItemId(R.id.navForum);
        switchFragment(forumFragment);
    }

    public void showMeTab() {
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        nav.setSelectedItemId(R.id.navMe);
        switchFragment(meFragment);
    }

    public void showSettingsTab() {
        // Settings has no bottom tab, so the nav selection is left unchanged. Back press returns
        // from here to the "me" tab.
        switchFragment(settingsFragment);
    }

    /**
     * 刷新所有 Fragment 数据
     */
    public void refreshFragments() {
        if (homeFragment instanceof HomeFragment) ((HomeFragment) homeFragment).updateGreeting();
        if (discoverFragment instanceof HomeFragment2) ((HomeFragment2) discoverFragment).updateGreeting();
        if (meFragment instanceof app.home.MeFragment) ((app.home.MeFragment) meFragment).updateUserViews();
    }

    // ========== 工具方法 ==========

    /** 刷新底部导航消息未读角标 */
    private void refreshBadge() {
        if (bottomNavView == null) return;
        if (!PrefsStore.isLoggedIn(this)) {
            bottomNavView.removeBadge(R.id.navMe);
            return;
        }
        ForumClient.getInstance(this).getNoticeCountAsync(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                Integer count = (Integer) result;
                // The count can arrive after the view state has changed, so the field is checked
                // again.
                if (bottomNavView == null) return;
                if (count == null || count <= 0) {
                    bottomNavView.removeBadge(R.id.navMe);
                } else {
                    BadgeDrawable badge = bottomNavView.getOrCreateBadge(R.id.navMe);
                    badge.setNumber(count);
                    badge.setVisible(true);
                }
            }

            @Override
            public void onFailure(String error) {
                // 获取失败，忽略
            }
        });
    }

    /**
     * For example, 1023 gives "1023 B", 1536 gives "1.5 KB", and 5242880 gives "5.0 MB". The
     * default locale may print a comma as the decimal mark.
     */
    public static String formatSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(java.util.Locale.getDefault(), "%.1f KB", size / 1024f);
        return String.format(java.util.Locale.getDefault(), "%.1f MB", size / (1024f * 1024));
    }

    @Override
    public void onBackPressed() {
        // 1. FAB 菜单优先关闭
        if (fabMenuExpanded) {
            collapseFabMenu();
            return;
        }
        // 2. 设置页先回到「我的」
        if (currentFragment == settingsFragment) {
            BottomNavigationView nav = findViewById(R.id.bottomNav);
            nav.setSelectedItemId(R.id.navMe);
            switchFragment(meFragment);
            return;
        }
        // 3. 双击退出
        long now = System.currentTimeMillis();
        // A second press within 2000 ms finishes the activity. Otherwise this press starts a new
        // window.
        if (now - lastBackPressTime < 2000) {
            finish();
        } else {
            lastBackPressTime = now;
            android.widget.Toast.makeText(this, "再按一次退出", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpdateDialog(UpdateInfo updateInfo) {
        View view = getLayoutInflater().inflate(R.layout.dialog_update, null);
        TextView versionText = view.findViewById(R.id.updateVersionText);
        TextView sizeText = view.findViewById(R.id.updateSizeText);
        TextView changelogText = view.findViewById(R.id.updateNotesText);
        ProgressBar progressBar = view.findViewById(R.id.updateProgress);
        TextView progressText = view.findViewById(R.id.updateProgressText);
        View skipBtn = view.findViewById(R.id.updateSkipId);
        View downloadBtn = view.findViewById(R.id.updateDownloadId);
        View forcedHint = view.findViewById(R.id.updateForcedHint);
        ImageView updateIcon = view.findViewById(R.id.updateIcon);

        // Glide 加载站点图标
        AppConfig cfg = ConfigLoader.load(this);
        // If the primary logo URL is empty, the fallback URL is used. With neither, the bundled
        // icon is shown without loading anything.
        String logoUrl = cfg != null ? cfg.site.logoUrl : "";
        if (TextUtils.isEmpty(logoUrl) && cfg != null) logoUrl = cfg.site.splashLogoUrl;
        if (!TextUtils.isEmpty(logoUrl)) {
            com.bumptech.glide.Glide.with(this).load(logoUrl)
                    .placeholder(R.mipmap.fab_icon)
                    .error(R.mipmap.fab_icon)
                    .into(updateIcon);
        } else {
            updateIcon.setImageResource(R.mipmap.fab_icon);
        }

        versionText.setText("v" + updateInfo.versionName);

        // 大小显示
        if (updateInfo.fileSize > 0) {
            sizeText.setText("安装包 " + formatSize(updateInfo.fileSize));
        } else {
            sizeText.setText("");
            sizeText.setVisibility(View.GONE);
        }

        changelogText.setText(
                updateInfo.changelog == null || updateInfo.changelog.isEmpty()
                        ? "本次更新包含若干优化与修复。"
                        : updateInfo.changelog);

        // 强制更新提示
        if (updateInfo.forced) {
            forcedHint.setVisibility(View.VISIBLE);
        } else {
            forcedHint.setVisibility(View.GONE);
        }

        // 构建 Dialog
        updateDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(!updateInfo.forced)
                .create();

        // A forced update also ignores taps outside the dialog.
        if (updateInfo.forced) {
            updateDialog.setCanceledOnTouchOutside(false);
        }

        // 下载状态标记
        boolean[] isDownloading = {false};

        // 立即更新 → 下载完成后直接弹出安装器
        downloadBtn.setOnClickListener(v -> startDownload(isDownloading, progressBar, progressText,
                downloadBtn, skipBtn, updateInfo, v));

        // 稍后
        skipBtn.setOnClickListener(v -> onSkipUpdateClicked(updateInfo, v));

        updateDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        updateDialog.show();

        // 设置弹窗宽度比例
        if (updateDialog.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = updateDialog.getWindow().getAttributes();
            // The dialog is 88% of the screen width, for example 1080 px gives 950 px.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
            updateDialog.getWindow().setAttributes(lp);
            // A transparent window background lets the inflated layout's own shape show through.
            updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            updateDialog.getWindow().setDimAmount(0.5f);
        }
    }

    private void startDownload(boolean[] isDownloading, ProgressBar progressBar, TextView progressText,
                               View downloadBtn, View skipBtn, UpdateInfo updateInfo, View v) {
        // This blocks repeated taps while a download is running.
        if (isDownloading[0]) return;
        isDownloading[0] = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("正在下载…");
        downloadBtn.setEnabled(false);
        skipBtn.setEnabled(false);

        UpdateManager.downloadAsync(this, updateInfo, new MainActivity.DownloadCallback(this, progressBar, progressText, isDownloading, downloadBtn, skipBtn));
    }

    private void onSkipUpdateClicked(UpdateInfo updateInfo, View v) {
        // Skip does nothing for forced updates. Otherwise the version code is recorded so it can
        // be ignored later.
        if (updateInfo.forced)
            return;
        PrefsStore.setIgnoredVersion(this, updateInfo.versionCode);
        updateDialog.dismiss();
    }

    private void onDialogDismissed(android.content.DialogInterface dialog) {
        // Clearing the field on any dismissal means the field only refers to a dialog that is
        // still showing.
        updateDialog = null;
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private static class InstallCallback implements UpdateManager.UpdateCallback {
        private final MainActivity activity;

        public InstallCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onUpdateAvailable(UpdateInfo updateInfo) {
            if (updateInfo != null) {
                // runOnUiThread runs the code directly when already on the main thread and posts
                // it otherwise, so the dialog is always built on the UI thread.
                activity.runOnUiThread(() -> showUpdateDialog(updateInfo));
            }
        }

        @Override
        public void onError(String error) {
            // 静默失败
        }

        private void showUpdateDialog(UpdateInfo updateInfo) {
            // The check runs 2 s after start and may answer after the screen was closed.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.showUpdateDialog(updateInfo);
        }
    }

    private static class DownloadCallback implements UpdateManager.DownloadCallback {
        private final MainActivity activity;
        private final ProgressBar progressBar;
        private final TextView progressText;
        private final boolean[] isDownloading;
        private final View downloadBtn;
        private final View skipBtn;

        public DownloadCallback(MainActivity activity, ProgressBar progressBar, TextView progressText, boolean[] isDownloading, View downloadBtn, View skipBtn) {
            this.activity = activity;
            this.progressBar = progressBar;
            this.progressText = progressText;
            this.isDownloading = isDownloading;
            this.downloadBtn = downloadBtn;
            this.skipBtn = skipBtn;
        }

        @Override
        public void onProgress(int percent) {
            progressBar.setProgress(percent);
            progressText.setText("下载中 " + percent + "%");
        }

        @Override
        public void onDownloaded(java.io.File file) {
            isDownloading[0] = false;
            progressText.setText("下载完成，正在调起安装…");
            // After success only the download button is re-enabled; skip stays disabled. The 600
            // ms delay lets the "done" text show before the installer opens.
            downloadBtn.setEnabled(true);
            downloadBtn.postDelayed(() -> installApk(file), 600);
        }

        @Override
        public void onError(String error) {
            isDownloading[0] = false;
            progressText.setText("下载失败：" + error);
            downloadBtn.setEnabled(true);
            skipBtn.setEnabled(true);
            android.widget.Toast.makeText(activity, error, android.widget.Toast.LENGTH_LONG).show();
        }

        private void installApk(java.io.File file) {
            try {
                // Closing the dialog triggers onDialogDismissed, which clears the field. Any
                // exception here is swallowed so the install still starts.
                activity.updateDialog.dismiss();
            } catch (Exception ignored) {}
            UpdateManager.installApk(activity, file);
        }
    }
}
