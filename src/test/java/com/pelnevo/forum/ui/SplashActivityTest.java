/*
 * Exercises SplashActivity through four paths: the first-launch consent dialog with its two policy
 * links, refusing consent, showing a cached config before any fetch, and the splash ad countdown
 * with skip. setUp clears ConfigLoader's cache so a snapshot loaded in one test does not carry
 * into the next. Robolectric's main looper is paused, so scheduled work runs only when the test
 * advances it. wait() does that by idling the looper for a number of milliseconds of fake time,
 * and both the dialog and the countdown depend on these advances.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import app.config.ConfigLoader;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        // Drops any config snapshot held for ctx, so the config each test sees comes only from
        // what that test sets up or fetches.
        ConfigLoader.clearCache(ctx);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task that falls due in
     * that span. Real time does not pass.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstLaunchAsksConsentLinksThePolicyAndAgreeGoesOnWithTheLink() {
        Uri link = Uri.parse("https://www.forum-site.example/forum.php?mod=viewthread&tid=3");
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals("v1.18.40", ((TextView) a.findViewById(R.id.versionText)).getText().toString());
        // Right after setup there is no dialog yet. It appears only after the looper clock has
        // moved 1200 ms.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        wait(1200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Nothing is launched while consent is still pending.
        assertNull(shadowOf(a).getNextStartedActivity());

        TextView policy = dialog.findViewById(R.id.policyText);
        Spanned text = (Spanned) policy.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // There must be exactly two clickable spans. The first opens PrivacyPolicyActivity with
        // policy_type "agreement" and the second with "privacy".
        assertEquals(2, links.length);
        links[0].onClick(policy);
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("agreement", doc.getStringExtra("policy_type"));
        links[1].onClick(policy);
        assertEquals("privacy", shadowOf(a).getNextStartedActivity().getStringExtra("policy_type"));

        dialog.findViewById(R.id.agreeButton).performClick();
        assertTrue(PrefsStore.isPrivacyAgreed(ctx));
        // Finishing happens asynchronously after agree, so the test waits for it before reading
        // the next started intent.
        ForumStub.until(a::isFinishing);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The Uri from the launching intent must be passed on to MainActivity as its data.
        assertEquals(link, main.getData());
        // The config fetched after consent is now the app's.
        assertEquals("论坛", ConfigLoader.getSnapshot(ctx).site.appName);
    }

    @Test
    public void refusingConsentExits() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        wait(1200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Disagreeing calls System.exit. The temporary SecurityManager records the status and
        // throws from checkExit, so the JVM keeps running; the throw is caught below.
        // checkPermission is overridden to permit everything else, and the previous manager is
        // restored in finally so later tests are unaffected.
        SecurityManager before = System.getSecurityManager();
        // A one-element array lets the anonymous class write the status. A value of -1 means exit
        // was never called.
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit"); }
        });
        try {
            dialog.findViewById(R.id.disagreeButton).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // The exit status must be 0, the activity must be finishing, consent must stay unset and
        // no activity may be started.
        assertEquals(0, exit[0]);
        assertTrue(a.isFinishing());
        assertFalse(PrefsStore.isPrivacyAgreed(ctx));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void offlineTheCachedConfigShowsAtOnce() {
        // A config cached by an earlier run; before consent nothing is fetched.
        String cached = "{\"site\":{\"appName\":\"缓存论坛\"}}";
        // A config fetch left running by an earlier test would overwrite the cache: wait until none
        // lands for a while (each one writes the stored JSON first), then cache ours.
        do {
            // Each pass stores the cached JSON and then spins the main looper for 300 ms of real
            // time. The loop repeats if anything overwrote the value meanwhile, so it ends only
            // after a full 300 ms window with no overwrite.
            PrefsStore.setAppConfig(ctx, cached);
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) shadowOf(android.os.Looper.getMainLooper()).idle();
        } while (!cached.equals(PrefsStore.getAppConfig(ctx)));
        // The cache is cleared and the JSON written once more, so the activity must read the app
        // name from preferences.
        ConfigLoader.clearCache(ctx);
        PrefsStore.setAppConfig(ctx, cached);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The cached name shows directly after setup, with no looper advance, and the ad container
        // stays GONE.
        assertEquals("缓存论坛", a.appNameText.getText().toString());
        assertEquals(View.GONE, a.adContainer.getVisibility());
    }

    @Test
    public void theSplashAdCountsDownAndSkipEntersTheApp() {
        // With consent already stored, no dialog shows, and the test starts the ad itself with a
        // config it builds by hand.
        PrefsStore.setPrivacyAgreed(ctx, true);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppConfig.SplashConfig ad = new AppConfig.SplashConfig();
        ad.enabled = true;
        ad.imageUrl = "https://image.cdn.appvendor.example/forum/splash.png";
        // A duration of 3000 ms shows "跳过 3" at once. After the clock moves 1200 ms the label
        // reads "跳过 2", and MainActivity has still not started.
        ad.duration = 3000;
        a.startAdCountdown(ad);
        assertEquals(View.VISIBLE, a.skipText.getVisibility());
        assertEquals("跳过 3", a.skipText.getText().toString());
        wait(1200);
        assertEquals("跳过 2", a.skipText.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Skipping hides the label and starts MainActivity before the countdown ends.
        a.skipText.performClick();
        assertEquals(View.GONE, a.skipText.getVisibility());
        Intent main = shadowOf(a).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
