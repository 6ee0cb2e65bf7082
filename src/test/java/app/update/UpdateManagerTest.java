/*
 * Robolectric tests of UpdateManager's checks that need no network: which hosts isTrustedHost
 * accepts, how buildDownloadUrl trims and rejects URLs, when deliverResult passes an UpdateInfo
 * on, and what verifyApk reports for a file that is no valid APK or does not exist.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;


import app.util.PrefsStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void trustedHostsAreTheVendorsAndTheConfiguredRules() {
        // With a null list, the built-in domain and its subdomains pass.
        assertTrue(UpdateManager.isTrustedHost("www.appvendor.example", null));
        assertTrue(UpdateManager.isTrustedHost("eu.download.appvendor.example", null));
        assertTrue(UpdateManager.isTrustedHost("cdn.two.example", Arrays.asList("*.two.example")));
        // A wildcard rule matches subdomains only, so two.example itself is refused.
        assertFalse(UpdateManager.isTrustedHost("two.example", Arrays.asList("*.two.example")));
        // A host that only begins with the built-in domain name does not match it.
        assertFalse(UpdateManager.isTrustedHost("appvendor.example.evil", Arrays.asList("cdn.one.example")));
    }

    @Test
    public void downloadUrlMustBeHttpsOnATrustedHost() throws IOException {
        UpdateInfo info = new UpdateInfo();
        info.allowedHosts = Arrays.asList("cdn.one.example");
        // Surrounding spaces are trimmed before the check.
        assertEquals("https://cdn.one.example/app.apk", UpdateManager.buildDownloadUrl(ctx, " https://cdn.one.example/app.apk ", info));
        // Plain http, a host outside the list and a malformed string each throw IOException with
        // the same message.
        for (String bad : new String[] {"http://cdn.one.example/app.apk", "https://evil.example/app.apk", "not a url"}) {
            try {
                UpdateManager.buildDownloadUrl(ctx, bad, info);
                fail(bad);
            } catch (IOException e) {
                assertEquals(ctx.getString(com.pelnevo.forum.R.string.invalidDownloadUrl), e.getMessage());
            }
        }
    }

    @Test
    public void onlyNewerNotIgnoredVersionsAreOffered() {
        UpdateInfo[] got = new UpdateInfo[1];
        UpdateManager.UpdateCallback cb = new UpdateManager.UpdateCallback() {
            @Override public void onUpdateAvailable(UpdateInfo info) { got[0] = info; }
            @Override public void onError(String msg) { }
        };
        UpdateInfo info = new UpdateInfo();
        info.versionCode = 139;
        // Only a newer version is offered: 139 delivers nothing, 140 is delivered.
        UpdateManager.deliverResult(info, ctx, true, cb);
        assertNull(got[0]);
        info.versionCode = 140;
        UpdateManager.deliverResult(info, ctx, true, cb);
        assertEquals(info, got[0]);
        PrefsStore.setIgnoredVersion(ctx, 140);
        // With 140 ignored, got[0], set by the call before, becomes null, so the callback is
        // called again but with null.
        UpdateManager.deliverResult(info, ctx, true, cb);
        assertNull(got[0]);
    }

    @Test
    public void anApkThatIsNotThisAppIsRefused() throws IOException {
        File junk = new File(ctx.getCacheDir(), "x.apk");
        java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3});
        // Three bytes are no APK, and a missing file gets the same message.
        assertEquals(ctx.getString(com.pelnevo.forum.R.string.apkInvalid), UpdateManager.verifyApk(ctx, junk));
        assertEquals(ctx.getString(com.pelnevo.forum.R.string.apkInvalid), UpdateManager.verifyApk(ctx, new File(ctx.getCacheDir(), "none.apk")));
    }
}
