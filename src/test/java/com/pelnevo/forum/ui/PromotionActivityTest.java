/*
 * Robolectric tests for the promotion screen. For a logged-in user it shows the profile card,
 * copies and shares invite links and texts, and draws the default SVG avatar. For a guest it falls
 * back to default links and values. Clipboard contents and toasts are read after each click, and
 * sharing is checked through the chooser intent it starts.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /**
     * Reads the text of the primary clip's first item; if nothing was copied, getPrimaryClip
     * returns null and the test fails with an exception.
     */
    private String clip() {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheProfileCardCopiesAndSharesTheLinksAndDrawsTheSvgAvatar() {
        ForumStub.login(ctx, "bob", "bob12345");
        PromotionActivity a = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        ForumStub.until(() -> a.loadingView.getVisibility() == View.GONE);
        assertEquals("bob", a.nameView.getText().toString());
        assertEquals("UID: 3", a.uidView.getText().toString());
        // Credits change with activity on the account, so only the digits-plus-unit form is
        // checked.
        assertTrue(a.creditsView.getText().toString().matches("\\d+ 积分"));
        assertEquals("金钱+1", a.visitRewardView.getText().toString());
        assertEquals("金钱+5", a.registerRewardView.getText().toString());
        String link1 = "https://www.forum-site.example/?fromuid=3";
        assertEquals(link1, a.link1View.getText().toString());

        // The second link button copies the name-based link rather than the uid link shown in
        // link1View.
        a.link2Button.performClick();
        assertEquals("https://www.forum-site.example/?fromuser=bob", clip());
        assertEquals("推广链接2已复制", ShadowToast.getTextOfLatestToast());

        // Picking template item 5 fills the preview with its text, a blank line and link 1.
        a.itemViews.get(5).performClick();
        String text = "我是bob，邀请你一起来公共交通展览馆交流公交摄影作品！\n\n" + link1;
        assertEquals(text, a.previewText.getText().toString());
        a.copyButton.performClick();
        assertEquals(text, clip());
        assertEquals("完整内容已复制", ShadowToast.getTextOfLatestToast());
        a.shareButton.performClick();
        // Sharing starts a chooser; its wrapped intent must carry the same text in EXTRA_TEXT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        // bob has no uploaded avatar: Glide cannot read the forum's default SVG, so the screen
        // fetches it again and draws it with AndroidSVG, clipped to a circle (grey head, clear corner).
        ForumStub.until(() -> svgAvatar(a.avatarView.getDrawable()) != null);
        // A null background and a fully clear top-left pixel show the circle clip is drawn into
        // the bitmap itself.
        Bitmap avatar = svgAvatar(a.avatarView.getDrawable());
        assertNull(a.avatarView.getBackground());
        assertEquals(0, avatar.getPixel(0, 0));
    }

    /** The avatar bitmap once it is the drawn SVG (its head is 0xFF999999 at 40% height). */
    private static Bitmap svgAvatar(Drawable d) {
        // Any drawable that is not a BitmapDrawable, such as a placeholder, counts as not ready
        // yet.
        if (!(d instanceof BitmapDrawable)) return null;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples the centre column at two fifths of the height; a 100x100 bitmap, for example, is
        // read at (50, 40).
        return b.getPixel(b.getWidth() / 2, b.getHeight() * 2 / 5) == 0xFF999999 ? b : null;
    }

    @Test
    public void aGuestGetsTheDefaultLinks() {
        PromotionActivity a = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        ForumStub.until(() -> a.loadingView.getVisibility() == View.GONE);
        // A guest's load falls back to defaults with a toast, uid 0 in the links and "-" for
        // credits.
        assertEquals("用默认值展示", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.forum.example/?fromuid=0", a.link1View.getText().toString());
        assertEquals("-", a.creditsView.getText().toString());
        a.link1Button.performClick();
        assertEquals("https://www.forum.example/?fromuid=0", clip());
        a.itemViews.get(1).performClick();
        assertEquals("公共交通展览馆 — 车迷摄影作品上传分享平台，来逛逛？\n\nhttps://www.forum.example/?fromuid=0",
                a.previewText.getText().toString());

        // The forum button only toasts that the forum must be opened in a browser.
        a.forumButton.performClick();
        assertEquals("论坛暂不支持原生查看，请在浏览器打开", ShadowToast.getTextOfLatestToast());
        a.closeButton.performClick();
        assertTrue(a.isFinishing());
    }
}
