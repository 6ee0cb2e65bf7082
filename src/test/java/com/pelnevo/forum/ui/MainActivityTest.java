/*
 * Exercises the main screen under Robolectric, with the stub server started and privacy consent
 * preset. It covers bottom-tab page switching, the settings page reached from the me tab, the
 * two-press exit, the floating action menu for guests and members, thread deep links, the unread
 * badge, and the announcement and delayed update dialogs. Helpers adapt the config loader to
 * ForumStub.await, drain started intents to find one target activity, and idle the main looper
 * before looking for the single visible fragment. Tests that need a session log in through
 * ForumStub before building the activity.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.config.AppConfig;
import app.config.ConfigLoader;
import app.home.HomeFragment2;
import app.util.PrefsStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnevo.forum.R;
import com.pelnevo.forum.model.Forum;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        // Consent is preset for every test here, unlike the login tests, where ticking the box
        // records it.
        PrefsStore.setPrivacyAgreed(ctx, true);
    }

    static void loadConfig(Context ctx) {
        // Bridges ConfigLoader's HomeCallback onto the await callback, so the caller blocks until
        // the config loads or fails; the announcement and update tests load it before building the
        // activity.
        ForumStub.<AppConfig>await(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            @Override public void onLoaded(AppConfig config) { cb.onSuccess(config); }
            @Override public void onError(String message) { cb.onFailure(message); }
        }));
    }

    /** The started activity of that class, from all started since the last call (drops the permission request). */
    static Intent started(android.app.Activity a, Class<?> cls) {
        // Empties the queue of started intents, so a later call only sees activities started after
        // this one; when two intents match, the later one wins.
        Intent found = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    private static Fragment shown(MainActivity a) {
        // Idling first commits pending fragment transactions; the loop then fails if more than one
        // fragment is not hidden.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment visible = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("one visible page", visible);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void tabsKeepTheirPagesSettingsComesFromMeAndBackLeavesInTwoPresses() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = a.getSupportFragmentManager();
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        // Home is the first visible page; the forum and discover tabs show f_forum and an
        // f_discover HomeFragment2.
        assertEquals("f_home", shown(a).getTag());

        nav.setSelectedItemId(R.id.navForum);
        assertEquals("f_forum", shown(a).getTag());
        nav.setSelectedItemId(R.id.navDiscover);
        assertTrue(shown(a) instanceof HomeFragment2);
        nav.setSelectedItemId(R.id.navHome);
        assertEquals("f_home", shown(a).getTag());
        // Pages are kept: hidden, not removed.
        assertTrue(fm.findFragmentByTag("f_forum").isHidden());
        // Reading f_discover as still added confirms that pages are hidden rather than removed.
        assertTrue(fm.findFragmentByTag("f_discover").isAdded());

        nav.setSelectedItemId(R.id.navMe);
        assertEquals("f_me", shown(a).getTag());
        shadowOf(Looper.getMainLooper()).idle();
        // Settings opens from a view on the me page as its own f_settings fragment.
        a.findViewById(R.id.meSettings).performClick();
        assertEquals("f_settings", shown(a).getTag());

        // The first back returns to me and keeps the me tab selected; the next back only toasts
        // 再按一次退出, and the back after that finishes the activity.
        a.onBackPressed();
        assertEquals("f_me", shown(a).getTag());
        assertEquals(R.id.navMe, nav.getSelectedItemId());
        a.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void guestFabAsksToLogIn() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared so that the latest dialog is the fab's prompt and not one raised during startup.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.fabButtonId).performClick();
        // For a guest the menu stays hidden and a login prompt naming 发布帖子 appears; its OK starts
        // LoginActivity.
        assertEquals(View.GONE, a.findViewById(R.id.fabMenuId).getVisibility());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) prompt.findViewById(R.id.tv_dialog_message)).getText().toString().contains("发布帖子"));
        prompt.findViewById(R.id.btn_dialog_ok).performClick();
        assertNotNull(started(a, LoginActivity.class));
    }

    @Test
    public void fabNewThreadOpensTheEditorWithTheFirstForum() {
        ForumStub.login(ctx, "alice", "alice123");
        // The first forum in the server's index is the one the editor is expected to open with.
        ForumCatalog catalog = ForumStub.await(cb -> ForumClient.getInstance(ctx).fetchForumIndexAsync(cb));
        String firstFid = ((Forum) catalog.forums.get(0)).fid;

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.fabButtonId).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fabMenuId).getVisibility());
        ViewGroup grid = a.findViewById(R.id.fabGridId);
        // Grid child 1 is the new-thread action. Its editor start is polled rather than read at
        // once, and must carry mode new and the first forum's fid; the menu closes afterwards.
        View newThread = grid.getChildAt(1);
        assertEquals("发帖子", ((TextView) newThread.findViewById(R.id.fabItemLabel)).getText().toString());
        newThread.performClick();
        Intent[] editor = new Intent[1];
        ForumStub.until(() -> (editor[0] = started(a, PostEditorActivity.class)) != null);
        assertEquals("new", editor[0].getStringExtra("mode"));
        assertEquals(firstFid, editor[0].getStringExtra("fid"));
        assertEquals(View.GONE, a.findViewById(R.id.fabMenuId).getVisibility());

        // Other actions are not opened natively.
        a.findViewById(R.id.fabButtonId).performClick();
        // Child 0 only shows a toast instead of opening anything.
        grid.getChildAt(0).performClick();
        assertEquals("发帖完成，暂不支持原生跳转外链", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThreadLinkOpensTheThread() {
        // The tid parameter %203%20 decodes to " 3 ", and the extra must be "3", so the value is
        // trimmed before ThreadDetailActivity starts.
        Intent link = new Intent(ctx, MainActivity.class)
                .setData(Uri.parse("https://www.forum-site.example/forum.php?mod=viewthread&tid=%203%20"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent detail = started(a, ThreadDetailActivity.class);
        assertEquals("3", detail.getStringExtra("tid"));
    }

    @Test
    public void meShowsTheUnreadNoticeCountOnlyWhenLoggedIn() {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A guest gets no badge on the me tab.
        assertNull(((BottomNavigationView) guest.findViewById(R.id.bottomNav)).getBadge(R.id.navMe));

        ForumStub.login(ctx, "alice", "alice123");
        // The seed count is read from the server first, so the test holds whether it is zero (no
        // badge) or positive (a badge with that number once the async count arrives).
        Integer unread = ForumStub.await(cb -> ForumClient.getInstance(ctx).getNoticeCountAsync(cb));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottomNav);
        if (unread > 0) {
            ForumStub.until(() -> nav.getBadge(R.id.navMe) != null);
            assertEquals((int) unread, nav.getBadge(R.id.navMe).getNumber());
        } else {
            assertNull(nav.getBadge(R.id.navMe));
        }
    }

    @Test
    public void theAnnouncementShowsOnceAndTheUpdateDialogChecksThePackageAndCanBeSkipped() {
        loadConfig(ctx);
        ShadowAlertDialog.reset();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch after the config loads shows the 站务公告 announcement; a second launch
        // after a reset raises no dialog at all.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("站务公告", ((TextView) notice.findViewById(R.id.tv_dialog_title)).getText().toString());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The silent update check runs 2 s after start and offers the server's newer version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Waits for a dialog that has the update layout, because another dialog may be the latest
        // one first.
        ForumStub.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.updateVersionText) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("v1.18.41", ((TextView) update.findViewById(R.id.updateVersionText)).getText().toString());

        // The package the server offers is not this app signed with its key: the install check refuses it.
        update.findViewById(R.id.updateDownloadId).performClick();
        // The download fails: the progress text starts with 下载失败 and skip is enabled again.
        TextView progress = update.findViewById(R.id.updateProgressText);
        ForumStub.until(() -> progress.getText().toString().startsWith("下载失败"));
        assertTrue(update.findViewById(R.id.updateSkipId).isEnabled());

        update.findViewById(R.id.updateSkipId).performClick();
        // Skip stores 140 as the ignored version and dismisses the dialog.
        assertEquals(140, PrefsStore.getIgnoredVersion(ctx));
        assertFalse(update.isShowing());
    }

    @Test
    public void anUpdateFoundAfterTheScreenClosedOpensNoDialog() {
        loadConfig(ctx);
        // The activity is fully destroyed before the 2 s delay passes. The wait on
        // last_update_check shows the check still ran, and the assertion shows it opened no update
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ForumStub.until(() -> PrefsStore.getPrefs(ctx).getLong("last_update_check", 0) > 0);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || latest.findViewById(R.id.updateVersionText) == null);
    }
}
