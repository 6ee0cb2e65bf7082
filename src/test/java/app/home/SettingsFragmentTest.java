/*
 * Robolectric tests that drive SettingsFragment through its rows. Each test hosts the fragment
 * either in a bare AppCompatActivity through show() or in MainActivity, clicks a row by its view
 * id, and checks the activity, toast, dialog or stored preference that follows. ForumStub.login
 * and ForumStub.await prepare a logged-in state and wait for client callbacks, and ForumStub.until
 * is given a condition to wait for whenever the fragment works off the main thread. The tests
 * share the application context and process-wide state such as preferences and the default night
 * mode, and tearDown resets the night mode after each test.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.config.AppConfig;
import app.config.ConfigLoader;
import app.update.UpdateInfo;
import app.util.PrefsStore;

import com.pelnevo.forum.App;
import com.pelnevo.forum.R;
import com.pelnevo.forum.ui.AboutActivity;
import com.pelnevo.forum.ui.AccountSecurityActivity;
import com.pelnevo.forum.ui.LoginActivity;
import com.pelnevo.forum.ui.MainActivity;
import com.pelnevo.forum.ui.NoticeActivity;
import com.pelnevo.forum.ui.PushSettingsActivity;
import com.pelnevo.forum.ui.UpdateActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Application context shared by the fragment, PrefsStore and the client, so state stored
     * through it carries across the steps of one test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by show(); tests read the host activity from it to check started activities and to find
     * the fragment again by tag.
     */
    private ActivityController<AppCompatActivity> host;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any fragment or client call in it.
        ForumStub.start();
    }

    private SettingsFragment show() {
        // setup() takes the activity through create, start and resume, so the fragment added below
        // is attached to a resumed host.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        SettingsFragment f = new SettingsFragment();
        // commitNow adds the fragment synchronously, so its view and text fields are ready when
        // show returns; f_settings is also the tag MainActivity's fragment is looked up by.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "f_settings").commitNow();
        return f;
    }

    private String next(AppCompatActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // started activity in turn; with none left it returns null and this line throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private AlertDialog latestDialog() {
        // Cast to the AppCompat dialog because the tests read the fragment's dialogs through
        // getButton and getListView.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void entriesOpenTheirScreensAndGuestIsSentToLogin() {
        SettingsFragment f = show();
        AppCompatActivity a = host.get();
        // A fresh guest: the account row invites login, the version row shows the app version, and
        // quiet hours are off.
        assertEquals("未登录，点击登录", f.accountText.getText().toString());
        assertEquals("v1.18.40", f.versionText.getText().toString());
        assertEquals("未开启", f.quietHoursText.getText().toString());
        f.getView().findViewById(R.id.accountSecurityItem).performClick();
        assertEquals(AccountSecurityActivity.class.getName(), next(a));
        f.getView().findViewById(R.id.pushSettingsItem).performClick();
        assertEquals(PushSettingsActivity.class.getName(), next(a));
        f.getView().findViewById(R.id.aboutItem).performClick();
        assertEquals(AboutActivity.class.getName(), next(a));
        f.getView().findViewById(R.id.noticeItem).performClick();
        // The notice row needs a login: for a guest it shows a toast and starts nothing, which the
        // null check below confirms.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // A guest's logout row is the way to login.
        f.getView().findViewById(R.id.logoutItem).performClick();
        assertEquals(LoginActivity.class.getName(), next(a));
    }

    @Test
    public void loggedInSeesTheAccountOpensNoticesAndLogoutLeavesAGuest() {
        // Logging in before show() makes the fragment read the logged-in account when it builds
        // its view.
        ForumStub.login(ctx, "bob", "bob12345");
        SettingsFragment f = show();
        AppCompatActivity a = host.get();
        assertEquals("已登录：bob", f.accountText.getText().toString());
        f.getView().findViewById(R.id.noticeItem).performClick();
        assertEquals(NoticeActivity.class.getName(), next(a));

        f.getView().findViewById(R.id.logoutItem).performClick();
        // Logout asks for confirmation first; the positive button starts it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout ends asynchronously, so the test waits for the stored login to be gone before
        // checking what was started.
        ForumStub.until(() -> !PrefsStore.isLoggedIn(ctx));
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP brings back an existing main screen instead of stacking a new one on the host.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The server now answers the app as a guest.
        ForumCatalog catalog = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchForumIndexAsync(cb));
        // A uid of 0 in the index shows the server-side session ended as well.
        assertEquals(0, catalog.user.uid);
    }

    @Test
    public void inTheMainScreenLogoutAndLoginKeepTheAppOpen() {
        ForumStub.login(ctx, "alice", "alice123");
        // Uses the real MainActivity, so the fragment checked is the one its settings tab adds,
        // not one from show().
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.showSettingsTab();
        // Idling the main looper runs the pending transaction from showSettingsTab, so
        // findFragmentByTag can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment f = (SettingsFragment) m.getSupportFragmentManager().findFragmentByTag("f_settings");
        assertEquals("已登录：alice", f.accountText.getText().toString());
        // The unread badge shows the server's count.
        int unread = ForumStub.<Integer>await(cb -> ForumClient.getInstance(ctx).getNoticeCountAsync(cb));
        // The badge text for a count: above 99 it becomes 99+, so 150 shows 99+ and 7 shows 7.
        String badge = unread > 99 ? "99+" : String.valueOf(unread);
        // Zero or less must hide the badge; otherwise it must be visible with exactly that text,
        // waited for because the count arrives asynchronously.
        ForumStub.until(() -> unread <= 0 ? f.badgeText.getVisibility() == View.GONE
                : f.badgeText.getVisibility() == View.VISIBLE && f.badgeText.getText().toString().equals(badge));

        f.getView().findViewById(R.id.logoutItem).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ForumStub.until(() -> !PrefsStore.isLoggedIn(ctx));
        // Logging out inside MainActivity starts MainActivity again but must not finish the
        // current one, so a screen stays open.
        assertEquals(MainActivity.class.getName(), next(m));
        assertFalse(m.isFinishing());
        // Now a guest: the same row opens login, and the main screen stays to return to.
        f.getView().findViewById(R.id.logoutItem).performClick();
        // The second click on the same row, now as a guest, opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), next(m));
        assertFalse(m.isFinishing());
    }

    @Test
    public void darkModeChosenIsSavedAndApplied() {
        SettingsFragment f = show();
        // The light label shows while no dark choice is stored.
        assertEquals("浅色模式", f.themeText.getText().toString());
        f.getView().findViewById(R.id.themeItem).performClick();
        ListView items = latestDialog().getListView();
        // Position 1 of the choice list is dark; position 0, used further down, is light.
        items.performItemClick(null, 1, 1);
        assertTrue(PrefsStore.isDarkMode(ctx));
        // Only stored: the running app keeps its mode (setting it would recreate every screen).
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals("已切换，重启应用后生效", ShadowToast.getTextOfLatestToast());
        // On the next start the saved choice is applied before any screen.
        ((App) ctx).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Back to light: it follows the system again from the next start.
        SettingsFragment g = (SettingsFragment) host.get().getSupportFragmentManager().findFragmentByTag("f_settings");
        g.getView().findViewById(R.id.themeItem).performClick();
        // Choosing light clears the dark flag; after the next start the mode follows the system
        // rather than forcing light.
        latestDialog().getListView().performItemClick(null, 0, 0);
        assertFalse(PrefsStore.isDarkMode(ctx));
        ((App) ctx).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @After
    public void tearDown() {
        // The night mode is process-wide; later tests in this JVM start from the system's.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void clearCacheEmptiesTheCacheAndTheStoredConfig() throws Exception {
        // Loads the app config first so there is a stored config for clearing to remove; the
        // HomeCallback is bridged onto the stub's success and failure callback.
        ForumStub.<AppConfig>await(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            @Override public void onLoaded(AppConfig config) { cb.onSuccess(config); }
            @Override public void onError(String message) { cb.onFailure(message); }
        }));
        assertFalse(PrefsStore.getAppConfig(ctx).isEmpty());
        // A 2048-byte file in a subfolder of the cache dir checks that clearing reaches nested
        // files, not only top-level ones.
        File junk = new File(ctx.getCacheDir(), "web/page.html");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) { out.write(new byte[2048]); }
        SettingsFragment f = show();
        // Waits until the size measured in the background is shown, so the later 0 B comes from
        // the clearing and not from an unfilled field.
        ForumStub.until(() -> !f.cacheSizeText.getText().toString().isEmpty());

        f.getView().findViewById(R.id.clearCacheItem).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing runs in the background and ends with a toast; its prefix is the sign that it is
        // done.
        ForumStub.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("缓存已清除"));
        assertFalse(junk.exists());
        // Clearing the cache also resets the stored app config to an empty string.
        assertEquals("", PrefsStore.getAppConfig(ctx));
        // The toast and the size row both report the remainder, 0 B once everything is gone.
        assertEquals("缓存已清除，剩余 0 B", ShadowToast.getTextOfLatestToast());
        assertEquals("0 B", f.cacheSizeText.getText().toString());
    }

    @Test
    public void cacheThreadsEndingAfterTheScreenIsLeftDoNothing() {
        SettingsFragment f = show();
        // commitNow removes the fragment at once, so it is detached before the cache methods run.
        host.get().getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        // What the measuring and clearing threads run once the fragment is detached.
        f.updateCacheSizeAsync();
        // The test passes when neither call throws while the fragment has no activity or view.
        f.clearCacheInBackground();
    }

    @Test
    public void updateCheckOpensTheUpdateOrSaysLatest() {
        SettingsFragment f = show();
        AppCompatActivity a = host.get();
        f.getView().findViewById(R.id.updateItem).performClick();
        // The check runs off the main thread; peek waits without removing the intent, which the
        // next line takes.
        ForumStub.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries the UpdateInfo as a serializable extra named info, with the offered
        // version 140.
        assertEquals(140, ((UpdateInfo) next.getSerializableExtra("info")).versionCode);

        // With 140 ignored, the same check ends in the already-latest toast.
        PrefsStore.setIgnoredVersion(ctx, 140);
        f.getView().findViewById(R.id.updateItem).performClick();
        ForumStub.until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog shown during the check must be dismissed once the result is in.
        assertFalse(f.progressDialog.isShowing());
    }
}
