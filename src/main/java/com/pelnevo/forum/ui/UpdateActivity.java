/*
 * Presents an update described by the serialized "info" extra, showing its version, size and
 * changelog, and downloads and installs it through UpdateManager. The download button has two
 * roles: before a download it calls startDownload, and once onDownloaded stores the file in
 * downloadedApk it installs that file. The downloading flag stops a second download from starting
 * and lets the "later" button tell the user the download continues in the background. A forced
 * update hides the "later" button.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.update.UpdateInfo;
import app.update.UpdateManager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

public class UpdateActivity extends AppCompatActivity {

    private UpdateInfo updateInfo;
    private TextView sizeText;
    private ProgressBar progressBar;
    private Button downloadButton;
    private Button laterButton;
    /**
     * Set by startDownload and cleared by either onDownloaded or onError.
     */
    private boolean downloading;
    /**
     * Stays null until a download finishes; once set, the download button installs instead of
     * downloading.
     */
    private File downloadedApk;

    /**
     * Closes the screen either way; the toast only tells the user a running download goes on.
     */
    private void onLaterClick(View v) {
        if (downloading) {
            Toast.makeText(this, "正在后台下载…", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private void onDownloadClick(View v) {
        // Once the package is downloaded the button reads 安装 and installs it.
        if (downloadedApk != null) {
            UpdateManager.installApk(this, downloadedApk);
            return;
        }
        startDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Without the extra the screen closes below before any listener is attached.
        updateInfo = (UpdateInfo) getIntent().getSerializableExtra("info");

        TextView versionText = findViewById(R.id.version_text);
        sizeText = findViewById(R.id.size_text);
        TextView changelogText = findViewById(R.id.changelog_text);
        progressBar = findViewById(R.id.download_progress);
        downloadButton = findViewById(R.id.download_button);
        laterButton = findViewById(R.id.later_button);

        if (updateInfo == null) {
            finish();
            return;
        }

        versionText.setText("新版本 v" + updateInfo.versionName);
        // A size of zero or less is shown as unknown.
        if (updateInfo.fileSize > 0) {
            sizeText.setText("安装包大小：" + formatSize(updateInfo.fileSize));
        } else {
            sizeText.setText("安装包大小：未知");
        }
        changelogText.setText(updateInfo.changelog == null || updateInfo.changelog.isEmpty()
                ? "本次更新包含若干优化与修复。"
                : updateInfo.changelog);

        if (updateInfo.forced) {
            laterButton.setVisibility(View.GONE);
        }

        laterButton.setOnClickListener(v -> onLaterClick(v));
        downloadButton.setOnClickListener(v -> onDownloadClick(v));
    }

    /**
     * Example: 500 gives "500 B", 1536 gives 1.5 and "1.5 KB", and 1048576 gives "1.0 MB"; the
     * decimal separator follows the default locale.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
        }
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
    }

    public final void startDownload() {
        // Repeated taps while a download runs return here, and the button is also disabled below.
        if (downloading) {
            return;
        }
        downloading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        downloadButton.setEnabled(false);
        downloadButton.setText("下载中…");

        UpdateManager.downloadAsync(this, updateInfo, new UpdateManager.DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                progressBar.setProgress(percent);
                downloadButton.setText(String.format(Locale.getDefault(), "下载中 %d%%", percent));
            }

            @Override
            public void onDownloaded(File apk) {
                // The button is re-enabled as "install"; a tap installs this file.
                downloading = false;
                downloadedApk = apk;
                downloadButton.setText("安装");
                downloadButton.setEnabled(true);
                Toast.makeText(UpdateActivity.this, "下载完成，正在调起安装…", Toast.LENGTH_SHORT).show();
                // Installation starts once on its own; the re-enabled button lets the user start
                // it again.
                UpdateManager.installApk(UpdateActivity.this, apk);
            }

            @Override
            public void onError(String message) {
                // downloadedApk stays null, so the "retry" tap starts a new download.
                downloading = false;
                downloadButton.setText("重试");
                downloadButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(UpdateActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
