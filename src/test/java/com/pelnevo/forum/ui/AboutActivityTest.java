/*
 * Tests AboutActivity against the stub server in two states. With the app config loaded, the
 * title, site, contacts and an available update come from the server. With the config cache
 * cleared and version 140 ignored, defaults show and no update is offered.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.config.AppConfig;
import app.config.ConfigLoader;
import app.update.UpdateInfo;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts the stub so config and update requests have an answer.
        ForumStub.start();
    }

    private String clip() {
        // Reads the first item of the primary clip; this throws if nothing has been copied.
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void showsTheSiteFromTheConfigCopiesContactsAndOpensTheUpdateItFound() {
        // The config the app loads at its start (Splash), from the server's app_config.
        ForumStub.<AppConfig>await(cb -> ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            // Bridges ConfigLoader's callback to await's success or failure, so loading has
            // finished before the activity is built.
            @Override public void onLoaded(AppConfig config) { cb.onSuccess(config); }
            @Override public void onError(String message) { cb.onFailure(message); }
        }));
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("论坛", a.titleView.getText().toString());
        assertEquals("本地生活社区", a.subtitleView.getText().toString());
        assertEquals("www.forum-site.example", a.websiteView.getText().toString());
        assertEquals("© 论坛", a.copyrightView.getText().toString());
        assertEquals(View.GONE, a.extraInfoView.getVisibility());

        // Each contact row copies its value to the clipboard and confirms with a toast.
        a.qqRow.performClick();
        assertEquals("100000", clip());
        assertEquals("QQ 号已复制", ShadowToast.getTextOfLatestToast());
        a.emailRow.performClick();
        assertEquals("service@forum-site.example", clip());
        assertEquals("邮箱已复制", ShadowToast.getTextOfLatestToast());

        // The update check is asynchronous, so the test waits for the status text before checking
        // the indicator.
        ForumStub.until(() -> a.updateStatusView.getText().toString().equals("有新版本"));
        assertEquals(View.VISIBLE, a.updateIndicator.getVisibility());
        a.findViewById(R.id.updateButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // The found update travels to UpdateActivity as a serializable extra under info.
        UpdateInfo info = (UpdateInfo) next.getSerializableExtra("info");
        assertEquals(140, info.versionCode);
        assertEquals("1.18.41", info.versionName);

        a.findViewById(R.id.feedbackButton).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.helpButton).performClick();
        // Help has no native page, so a toast is shown instead of an activity.
        assertEquals("功能介绍 暂不支持原生查看，请在浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAConfigShowsTheDefaultsAndAnIgnoredVersionIsNoUpdate() {
        // Without a cached config the activity falls back to built-in defaults and hides the
        // contact block.
        ConfigLoader.clearCache(ctx);
        // Ignoring 140, the version the server offers in the first test, turns the same update
        // into no update.
        PrefsStore.setIgnoredVersion(ctx, 140);
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("示例社区", a.titleView.getText().toString());
        assertEquals("www.site.example", a.websiteView.getText().toString());
        assertEquals(View.GONE, a.contactLayout.getVisibility());
        a.qqRow.performClick();
        // The hidden QQ row copies nothing and shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        ForumStub.until(() -> a.updateStatusView.getText().toString().equals("已是最新"));
        assertEquals(View.GONE, a.updateIndicator.getVisibility());
        a.findViewById(R.id.updateButton).performClick();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // With no update the button only toasts and starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
