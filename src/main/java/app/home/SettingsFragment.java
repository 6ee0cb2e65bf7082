/*
 * Shows the app's settings screen. It inflates the settings layout, binds each row to a handler
 * that opens another activity, shows a confirm or choice dialog, or starts a background task.
 * Login state, quiet hours and the notice badge are read from PrefsStore on view creation and
 * again on every resume. Cache size is measured and cleared on plain worker threads, and the
 * result is posted back to the UI thread. The update check keeps its loading dialog in a field so
 * either callback, or destruction of the view, can close it.
 */
package app.home;

import app.config.ConfigLoader;

import app.bus.ResultCallback;
import app.bus.ForumClient;

import app.update.UpdateInfo;
import app.update.UpdateManager;

import app.util.ReportDialogs;
import app.util.PrefsStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.pelnevo.forum.R;
import com.pelnevo.forum.ui.AboutActivity;
import com.pelnevo.forum.ui.AccountSecurityActivity;
import com.pelnevo.forum.ui.LoginActivity;
import com.pelnevo.forum.ui.MainActivity;
import com.pelnevo.forum.ui.NoticeActivity;
import com.pelnevo.forum.ui.PushSettingsActivity;
import com.pelnevo.forum.ui.UpdateActivity;

import java.io.File;

public class SettingsFragment extends Fragment {
    public TextView versionText;
    public TextView accountText;
    public TextView themeText;
    /**
     * Set by checkUpdate and closed through dismissDialog; it stays null until the first update
     * check.
     */
    public AlertDialog progressDialog;
    public android.widget.ImageView backButton;
    /**
     * Bound after the refresh calls in onViewCreated but before loadCacheSize, which returns early
     * while this is still null.
     */
    public TextView cacheSizeText;
    public TextView badgeText;
    public TextView quietHoursText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All views are bound before refreshLoginStatus and refreshThemeText run, because those
        // two dereference accountText and themeText without a null check.
        versionText = view.findViewById(R.id.versionText);
        accountText = view.findViewById(R.id.accountText);
        themeText = view.findViewById(R.id.themeText);
        backButton = view.findViewById(R.id.backButton);
        badgeText = view.findViewById(R.id.badgeText);
        quietHoursText = view.findViewById(R.id.quietHoursText);

        versionText.setText("v1.18.40");
        backButton.setOnClickListener(this::onBackClick);

        refreshLoginStatus();
        refreshThemeText();

        view.findViewById(R.id.accountSecurityItem).setOnClickListener(this::onAccountSecurityClick);
        view.findViewById(R.id.noticeItem).setOnClickListener(this::onNoticeClick);
        view.findViewById(R.id.pushSettingsItem).setOnClickListener(this::onPushSettingsClick);
        view.findViewById(R.id.themeItem).setOnClickListener(this::onThemeClick);
        view.findViewById(R.id.updateItem).setOnClickListener(this::onUpdateClick);
        // This must be assigned before loadCacheSize on the next line, or the size is never shown.
        cacheSizeText = view.findViewById(R.id.cacheSizeText);
        loadCacheSize();
        view.findViewById(R.id.clearCacheItem).setOnClickListener(this::onClearCacheClick);
        view.findViewById(R.id.aboutItem).setOnClickListener(this::onAboutClick);
        view.findViewById(R.id.hiddenItem).setVisibility(View.GONE);
        view.findViewById(R.id.logoutItem).setOnClickListener(this::onLogoutClick);

        refreshQuietHours();
        loadBadgeCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading here picks up changes made in activities opened from this screen, such as
        // logging in or editing push quiet hours.
        refreshLoginStatus();
        refreshQuietHours();
        loadBadgeCount();
    }

    private void onBackClick(View v) {
        // Inside MainActivity this screen is a tab, so back switches tabs. Under any other host it
        // closes the host activity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showMeTab();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onAccountSecurityClick(View v) {
        startActivity(new Intent(requireContext(), AccountSecurityActivity.class));
    }

    private void onNoticeClick(View v) {
        // Notices are only opened when logged in; otherwise a short toast is shown and nothing is
        // started.
        if (!PrefsStore.isLoggedIn(requireContext())) {
            Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(requireContext(), NoticeActivity.class));
    }

    private void onPushSettingsClick(View v) {
        startActivity(new Intent(requireContext(), PushSettingsActivity.class));
    }

    private void onThemeClick(View v) {
        showThemeDialog();
    }

    private void onUpdateClick(View v) {
        checkUpdate();
    }

    private void onClearCacheClick(View v) {
        showClearCacheDialog();
    }

    private void onAboutClick(View v) {
        openAboutActivity();
    }

    /**
     * Requests the notice count asynchronously. The badge is hidden right away when logged out,
     * and on failure it is left as it was.
     */
    private void loadBadgeCount() {
        if (badgeText == null) return;
        if (!PrefsStore.isLoggedIn(requireContext())) {
            badgeText.setVisibility(View.GONE);
            return;
        }
        ForumClient client = ForumClient.getInstance(requireContext());
        client.getNoticeCountAsync(new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                onBadgeLoaded(count);
            }

            @Override
            public void onFailure(String error) {
            }

            private void onBadgeLoaded(Integer count) {
                // The result can arrive after the fragment is detached, so it is dropped then. A
                // null count is treated as 0, which hides the badge.
                if (!SettingsFragment.this.isAdded() || badgeText == null) return;
                updateBadge(count != null ? count : 0);
            }
        });
    }

    public final void refreshLoginStatus() {
        if (PrefsStore.isLoggedIn(requireContext())) {
            String name = PrefsStore.getUsername(requireContext());
            int uid = PrefsStore.getUid(requireContext());
            // Falls back to the uid when no name is stored. For example, an empty name with uid 42
            // shows "UID 42" after the prefix.
            accountText.setText("已登录：" + (TextUtils.isEmpty(name) ? "UID " + uid : name));
        } else {
            accountText.setText("未登录，点击登录");
        }
    }

    public final void refreshQuietHours() {
        if (quietHoursText == null) return;
        if (PrefsStore.isPushQuietEnabled(requireContext())) {
            // Hours are zero-padded to two digits. For example, start 22 and end 7 show
            // "22:00-07:00".
            quietHoursText.setText(String.format("%02d:00-%02d:00",
                    PrefsStore.getPushQuietStart(requireContext()),
                    PrefsStore.getPushQuietEnd(requireContext())));
        } else {
            quietHoursText.setText("未开启");
        }
    }

    public final void refreshThemeText() {
        boolean isSystemDark = false;
        // The night bits of uiMode are only checked on API 29 and up. Below that isSystemDark
        // stays false and the stored preference decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int nightMode = requireContext().getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            isSystemDark = (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        }
        // When the system is dark, the follow-system label wins over the stored light or dark
        // choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isSystemDark) {
            themeText.setText("深色（跟随系统）");
        } else {
            themeText.setText(PrefsStore.isDarkMode(requireContext()) ? "深色模式" : "浅色模式");
        }
    }

    public final void openAboutActivity() {
        startActivity(new Intent(requireContext(), AboutActivity.class));
    }

    public final void showClearCacheDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("清除缓存")
                .setMessage("将清除 App 图片、网页响应、配置等缓存文件。\n已登录状态、账号信息不会被清除。\n\n继续吗？")
                .setPositiveButton("清除", (dialog, which) -> onClearCacheConfirmed(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void showLogoutDialog() {
        if (!PrefsStore.isLoggedIn(requireContext())) {
            gotoLogin();
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("退出登录")
                .setMessage("确定退出 " + PrefsStore.getUsername(requireContext()) + " 吗？")
                .setPositiveButton("退出", (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void updateBadge(int count) {
        // Zero or negative counts hide the badge. For example, 150 shows "99+" and 7 shows "7".
        if (count <= 0) {
            badgeText.setVisibility(View.GONE);
            return;
        }
        badgeText.setVisibility(View.VISIBLE);
        badgeText.setText(count > 99 ? "99+" : String.valueOf(count));
        badgeText.setTextColor(0xFFFFFFFF);
        badgeText.setTextSize(11f);
        badgeText.setGravity(android.view.Gravity.CENTER);
        badgeText.setMinWidth(dpToPx(18));
        badgeText.setPadding(dpToPx(5), dpToPx(1), dpToPx(5), dpToPx(1));
        badgeText.setBackgroundResource(R.drawable.badge_background);
    }

    private int dpToPx(int dp) {
        // The cast truncates. At density 2.75, 18dp gives 49.5, which becomes 49px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final void showThemeDialog() {
        String[] items = {"浅色模式", "深色模式"};
        // Index 1 is the dark entry in items; onThemeSelected relies on the same order through
        // which == 1.
        int checked = PrefsStore.isDarkMode(requireContext()) ? 1 : 0;
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("外观主题")
                .setSingleChoiceItems(items, checked, (dialog, which) -> onThemeSelected(dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    public final void checkUpdate() {
        // Assigned before the request starts, so the callbacks can dismiss it.
        progressDialog = ReportDialogs.showLoadingDialog(requireContext(), "正在检查更新…");
        UpdateManager.checkUpdate(requireContext(), false, new UpdateManager.UpdateCallback() {
            @Override
            public void onUpdateAvailable(UpdateInfo info) {
                // Dismissed before the isAdded check, so the dialog closes even if the fragment
                // was detached meanwhile.
                dismissDialog();
                if (!isAdded()) return;
                // A null info from the update check is shown as "already the latest version";
                // otherwise the info is passed to UpdateActivity.
                if (info == null) {
                    Toast.makeText(requireContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(requireContext(), UpdateActivity.class);
                    intent.putExtra("info", info);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(String error) {
                dismissDialog();
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "检查更新失败：" + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    public final void loadCacheSize() {
        if (cacheSizeText == null) return;
        // The recursive file walk runs off the main thread; updateCacheSizeAsync posts the result
        // back.
        new Thread(this::updateCacheSizeAsync).start();
    }

    public final void startClearCacheTask() {
        new Thread(this::clearCacheInBackground).start();
    }

    public final void onThemeSelected(DialogInterface dialog, int which) {
        // Only the second item stores dark mode; any other index stores light.
        PrefsStore.setDarkMode(requireContext(), which == 1);
        Toast.makeText(requireContext(), "已切换，重启应用后生效", Toast.LENGTH_SHORT).show();
        if (getActivity() != null) {
            // Recreating the host activity re-inflates its views under the newly stored mode.
            getActivity().recreate();
        }
        dialog.dismiss();
    }

    public final void onLogoutConfirmed(DialogInterface dialog, int which) {
        // The account is cleared through ForumClient before navigating, so screens reached next
        // see the logged-out state.
        clearAccountData();
        if (getActivity() != null) {
            Intent intent = new Intent(requireContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and finishes the
            // activities above it, instead of stacking a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // A MainActivity host is the one brought back above, so only another host is finished.
            if (!(getActivity() instanceof MainActivity)) getActivity().finish();
        }
    }

    public final void onClearCacheConfirmed(DialogInterface dialog, int which) {
        startClearCacheTask();
    }

    public final void clearAccountData() {
        ForumClient.getInstance(requireContext()).logout();
    }

    public final void updateCacheSizeAsync() {
        // The activity is taken once: the fragment may be detached before or while this runs.
        Activity activity = getActivity();
        if (activity == null) return;
        // Runs on the worker thread. The activity reference taken above keeps a Context usable
        // even if the fragment detaches.
        long size = calculateCacheSize(activity);
        activity.runOnUiThread(() -> showCacheSize(size));
    }

    public final void showCacheSize(long bytes) {
        // The posted result may run after the view is gone, so it is dropped unless the fragment
        // is still added.
        if (!isAdded() || cacheSizeText == null) return;
        cacheSizeText.setText(formatSize(bytes));
    }

    /**
     * Runs on a worker thread. The activity and the application context are taken first so the
     * clearing steps and the result never depend on the fragment staying attached.
     */
    public final void clearCacheInBackground() {
        Activity activity = getActivity();
        if (activity == null) return;
        Context context = activity.getApplicationContext();
        try {
            // Only this step sits directly in the outer try, so its exception reports a failure.
            // Each later step swallows its own exception, so one failing step does not skip the
            // rest.
            ConfigLoader.clearCache(context);
            try {
                // Only the cached config key is removed from these preferences; apply writes it
                // asynchronously.
                context.getSharedPreferences("pelnevo_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .remove("app_config")
                        .apply();
            } catch (Exception ignored) {
            }
            try {
                // Evicts every entry from the shared client's HTTP response cache.
                ForumClient.getInstance(context).getClient().cache().evictAll();
            } catch (Exception ignored) {
            }
            try {
                // Glide's disk clear blocks on I/O and must not run on the main thread; this
                // worker thread meets that rule. The memory clear must run on the main thread.
                Glide.get(context).clearDiskCache();
                new Handler(Looper.getMainLooper()).post(() -> Glide.get(context).clearMemory());
            } catch (Exception ignored) {
            }
            try {
                // Deletes the files under the internal cache directory while keeping the directory
                // tree.
                deleteFileTree(context.getCacheDir());
            } catch (Exception ignored) {
            }
            // Measured after all steps, so the toast and the row show what could not be removed.
            long remainSize = calculateCacheSize(context);
            activity.runOnUiThread(() -> onCacheCleared(remainSize));
        } catch (Exception e) {
            activity.runOnUiThread(() -> onCacheClearFailed(e));
        }
    }

    public final void onCacheCleared(long remainBytes) {
        // The fragment may be detached by the time this runs on the UI thread, so it checks
        // isAdded before using requireContext.
        if (!isAdded()) return;
        Toast.makeText(requireContext(),
                "缓存已清除，剩余 " + formatSize(remainBytes),
                Toast.LENGTH_LONG).show();
        if (cacheSizeText != null) {
            cacheSizeText.setText(formatSize(remainBytes));
        }
    }

    public final void onCacheClearFailed(Exception e) {
        if (!isAdded()) return;
        Toast.makeText(requireContext(),
                "清除失败：" + e.getMessage(),
                Toast.LENGTH_SHORT).show();
    }

    public final void onLogoutClick(View v) {
        showLogoutDialog();
    }

    public final void gotoLogin() {
        Intent intent = new Intent(requireContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TOP reuses an existing LoginActivity in the task and clears the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // LoginActivity just finishes on success, so a MainActivity host stays to return to.
        if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
            getActivity().finish();
        }
    }

    public final void dismissDialog() {
        // The isShowing check lets this be called more than once, from either update callback and
        // from onDestroyView.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Closed before the view is torn down so the loading window does not outlive the screen.
        dismissDialog();
        super.onDestroyView();
    }

    /**
     * Sums the internal cache, the external cache when it exists (getExternalCacheDir returns null
     * when storage is unavailable), and the Glide disk folder. Any exception returns the total
     * gathered so far.
     */
    public static long calculateCacheSize(Context context) {
        long total = 0;
        try {
            total += measureFileSize(context.getCacheDir());
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                total += measureFileSize(externalCacheDir);
            }
            File glideCache = new File(context.getCacheDir(), "image_manager_disk_cache");
            if (glideCache.exists()) {
                total += measureFileSize(glideCache);
            }
        } catch (Exception ignored) {
        }
        return total;
    }

    public static long measureFileSize(File file) {
        // A null or missing path counts as 0. A plain file counts as its length, and a directory
        // counts as the sum of its children.
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        File[] files = file.listFiles();
        // listFiles returns null for unreadable directories or I/O errors; such a directory counts
        // as empty.
        if (files == null) return 0;
        long total = 0;
        for (File f : files) {
            total += measureFileSize(f);
        }
        return total;
    }

    /**
     * Deletes files at any depth but leaves the directories themselves in place. Each delete
     * result is ignored, so failures are not reported.
     */
    public static void deleteFileTree(File file) {
        if (file == null || !file.exists()) return;
        if (file.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return;
        }
        File[] files = file.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            } else {
                deleteFileTree(f);
            }
        }
    }

    private static String formatSize(long bytes) {
        // Uses binary units. For example, 800 gives "800 B", 1536 gives "1.5 KB" and 5242880 gives
        // "5.0 MB". String.format uses the default locale, so the decimal separator can differ.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.1f KB", bytes / 1024f);
        return String.format("%.1f MB", bytes / (1024f * 1024));
    }
}
