/*
 * Robolectric tests for UpdateActivity, fed with the UpdateInfo that UpdateManager's real check
 * returns from the test server. They check the version, size and changelog text and the download
 * path, which under Robolectric always ends in the package check refusing the file. They also
 * check that a missing extra closes the screen, that a forced update hides the later button, that
 * a download URL on a host the app rejects is refused, and that the later button closes the
 * screen.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.update.UpdateInfo;
import app.update.UpdateManager;

import com.pelnevo.forum.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** The update the app's check finds (what About and Settings pass as "info"). */
    private UpdateInfo found() {
        // Adapts UpdateCallback to ResultCallback so that ForumStub.await can wait for it; onError
        // becomes a failure, and await turns that into an AssertionError.
        return ForumStub.await(cb -> UpdateManager.checkUpdate(ctx, true, new UpdateManager.UpdateCallback() {
            @Override public void onUpdateAvailable(UpdateInfo info) { cb.onSuccess(info); }
            @Override public void onError(String msg) { cb.onFailure(msg); }
        }));
    }

    private UpdateActivity start(UpdateInfo info) {
        // The update is passed in the "info" extra.
        return Robolectric.buildActivity(UpdateActivity.class, new Intent(ctx, UpdateActivity.class).putExtra("info", info)).setup().get();
    }

    @Test
    public void showsTheUpdateDownloadsWithProgressAndTheChecksRefuseTheApk() {
        UpdateInfo info = found();
        UpdateActivity a = start(info);
        assertEquals("新版本 v1.18.41", ((TextView) a.findViewById(R.id.version_text)).getText().toString());
        // Only the format is checked, since the size comes from the server: a whole number or one
        // decimal before " KB", for example "12" or "12.5".
        assertTrue(((TextView) a.findViewById(R.id.size_text)).getText().toString().matches("安装包大小：\\d+(\\.\\d)? KB"));
        assertTrue(((TextView) a.findViewById(R.id.changelog_text)).getText().toString().startsWith("1. 首页横幅与快捷入口可由后台配置"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.later_button).getVisibility());

        Button download = a.findViewById(R.id.download_button);
        ProgressBar progress = a.findViewById(R.id.download_progress);
        download.performClick();
        // The button is disabled while the download runs.
        assertFalse(download.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The served package downloads in full, then UpdateManager's verifyApk refuses it (not this
        // app's package and signature): that refusal is the end under Robolectric.
        ForumStub.until(() -> download.getText().toString().equals("重试"));
        // Progress at 100 shows the whole file arrived before it was refused.
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(download.isEnabled());
        assertEquals(ctx.getString(R.string.apkInvalid), ShadowToast.getTextOfLatestToast());
        // The refused package is not left under the app's files directory.
        assertFalse(new File(ctx.getFilesDir(), "update/appvendor-update.apk").exists());
    }

    @Test
    public void noInfoClosesForcedHidesLaterAndAnUntrustedHostIsRefused() {
        // Started with no intent extras, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(UpdateActivity.class).setup().get().isFinishing());

        UpdateInfo info = found();
        // Mutates the fetched info: it becomes forced, and its download URL points to another
        // host.
        info.forced = true;
        info.downloadUrl = "https://www.forum-site.example/pelnevo-forum-1.18.41.apk";
        UpdateActivity a = start(info);
        assertEquals(View.GONE, a.findViewById(R.id.later_button).getVisibility());
        Button download = a.findViewById(R.id.download_button);
        download.performClick();
        ForumStub.until(() -> download.getText().toString().equals("重试"));
        // The refusal ends with the invalidDownloadUrl toast and the retry label.
        assertEquals(ctx.getString(R.string.invalidDownloadUrl), ShadowToast.getTextOfLatestToast());

        // Fetches a fresh update, since the previous object was changed above.
        UpdateActivity later = start(found());
        later.findViewById(R.id.later_button).performClick();
        assertTrue(later.isFinishing());
    }
}
