/*
 * Robolectric tests of UpdateManager against the forum stub. check() and downloadError() bridge
 * the manager's callbacks onto the stub's await helpers, collecting download progress in a shared
 * list that each download clears first. The tests check the offered version and URL, that an
 * ignored version yields nothing, and which error each failed download reports.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.bus.ResultCallback;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerNetTest {
    /**
     * Base URL that the tests build download addresses on.
     */
    private static final String HOST = "https://download.appvendor.example/forum/";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    private UpdateInfo check(boolean silent) {
        return ForumStub.await(cb -> UpdateManager.checkUpdate(ctx, silent, new UpdateManager.UpdateCallback() {
            @Override public void onUpdateAvailable(UpdateInfo info) { cb.onSuccess(info); }
            @Override public void onError(String msg) { cb.onFailure(msg); }
        }));
    }

    private String downloadError(UpdateInfo info) {
        progress.clear();
        // awaitFailure returns the error message, and percents are recorded as they arrive.
        return ForumStub.awaitFailure((ResultCallback<File> cb) -> UpdateManager.downloadAsync(ctx, info, new UpdateManager.DownloadCallback() {
            @Override public void onDownloaded(File file) { cb.onSuccess(file); }
            @Override public void onError(String msg) { cb.onFailure(msg); }
            @Override public void onProgress(int percent) { progress.add(percent); }
        }));
    }

    @Test
    public void checkUpdateOffersTheConfiguredVersionUnlessIgnored() {
        // Silent and non-silent checks must offer the same version 140 and URL.
        for (boolean silent : new boolean[] {true, false}) {
            UpdateInfo info = check(silent);
            assertEquals(140, info.versionCode);
            assertEquals(HOST + "pelnevo-forum-1.18.41.apk", info.downloadUrl);
        }
        PrefsStore.setIgnoredVersion(ctx, 140);
        // Once 140 is ignored the check returns null.
        assertNull(check(false));
    }

    @Test
    public void downloadShowsProgressThenRefusesAnApkThatIsNotThisApp() {
        UpdateInfo info = check(true);
        // The file downloads fully but is not this app, so verification fails with apkInvalid.
        assertEquals(ctx.getString(R.string.apkInvalid), downloadError(info));
        // More than two reports ending at 100 show the whole file was read before the check.
        assertTrue(progress.size() > 2);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The refused file is not left in the update folder.
        assertFalse(new File(ctx.getFilesDir(), "update/appvendor-update.apk").exists());
    }

    @Test
    public void downloadRefusesAWrongChecksumARedirectAndAnHttpError() {
        UpdateInfo info = check(true);
        // Zeroing every hex digit keeps the checksum's length but makes it not match.
        info.md5 = info.md5.replaceAll("[0-9a-f]", "0");
        assertEquals(ctx.getString(R.string.checksumMismatch), downloadError(info));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        info.downloadUrl = HOST + "latest.apk";
        // For latest.apk the download stops with downloadRedirected instead of following on.
        assertEquals(ctx.getString(R.string.downloadRedirected), downloadError(info));
        info.downloadUrl = HOST + "pelnevo-forum-9.9.9.apk";
        assertEquals(ctx.getString(R.string.downloadHttpError, 404), downloadError(info));
        // A 404 is reported with its status code, and no progress is reported before it.
        assertTrue(progress.isEmpty());
    }
}
