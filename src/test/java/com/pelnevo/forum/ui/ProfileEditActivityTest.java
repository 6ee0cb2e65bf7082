/*
 * Robolectric tests for profile editing. One sets every form field and a picked avatar, saves, and
 * reads the values back from the server. The other checks that a field the server rejects is
 * reported while the save button comes back and the screen stays open. Both tests wait for a
 * non-empty formHash before touching any field.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import app.bus.ForumClient;
import app.util.PrefsStore;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.ProfileForm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Blocks until formHash is filled, which happens once the form has loaded, so the test edits a
     * loaded form.
     */
    private ProfileEditActivity openLoaded() {
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class, new Intent(ctx, ProfileEditActivity.class)).setup().get();
        ForumStub.until(() -> !activity.formHash.isEmpty());
        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar upload encodes real JPEGs
    public void savesTheFormWithThePickedAvatar() throws Exception {
        ForumStub.login(ctx, "dave", "dave1234");
        ProfileEditActivity activity = openLoaded();
        // nanoTime modulo 100000 keeps the name short but different between runs, so the read-back
        // proves this save and not an earlier one.
        String name = "戴夫" + System.nanoTime() % 100000;
        activity.realNameEdit.setText(name);
        activity.lookingForEdit.setText("骑行");
        // Spinner positions map to saved values as the read-back asserts show: gender 1 to "1",
        // blood type 3 to "AB", month 6 to "6" and day 15 to "15".
        activity.genderSpinner.setSelection(1);
        activity.bloodTypeSpinner.setSelection(3);
        // The year is found by its label, so the test does not depend on where 1995 falls in the
        // option list.
        activity.birthYearSpinner.setSelection(Arrays.asList(activity.buildYearOptions()).indexOf("1995"));
        activity.birthMonthSpinner.setSelection(6);
        activity.birthDaySpinner.setSelection(15);

        // A 300x240 solid blue bitmap is saved as a PNG in the cache dir to be the picked picture.
        Bitmap picture = Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(ctx.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        activity.findViewById(R.id.btn_change_avatar).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Answering the GET_CONTENT request with a file URI makes the activity load the picture
        // into avatarBitmap before saving.
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertNotNull(activity.avatarBitmap);

        activity.findViewById(R.id.btn_save).performClick();
        // Finishing marks a successful save of both the form and the avatar.
        ForumStub.until(activity::isFinishing);
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast());

        ForumClient client = ForumClient.getInstance(ctx);
        ProfileForm saved = ForumStub.await(cb -> client.fetchProfileFormAsync(cb));
        assertEquals(name, saved.realname);
        assertEquals("骑行", saved.lookingfor);
        assertEquals("1", saved.gender);
        assertEquals("AB", saved.bloodtype);
        assertEquals(Arrays.asList("1995", "6", "15"), Arrays.asList(saved.birthyear, saved.birthmonth, saved.birthday));
        // Downloads the small avatar for uid 4 to see what the server now stores for this account.
        byte[] avatar = ForumStub.await(cb -> client.downloadBytesAsync(PrefsStore.buildAvatarUrl(4, "small"), cb));
        // Checks the two leading bytes of the stored avatar against the JPEG encoding the upload
        // uses.
        assertEquals(0xFF, avatar[0] & 0xff);
        assertEquals(0xD8, avatar[1] & 0xff);
    }

    @Test
    public void serverErrorTextIsShownAndSaveComesBack() {
        ForumStub.login(ctx, "alice", "alice123");
        ProfileEditActivity activity = openLoaded();
        // Twenty-one characters, which the server rejects for realname.
        activity.realNameEdit.setText("一二三四五六七八九十一二三四五六七八九十一");
        TextView save = activity.findViewById(R.id.btn_save);
        save.performClick();
        // Save is disabled while the request runs and must be enabled again once the failure is
        // handled.
        assertFalse(save.isEnabled());
        ForumStub.until(save::isEnabled);
        assertEquals("请检查资料项：realname", ShadowToast.getTextOfLatestToast());
        assertEquals("保存", save.getText().toString());
        assertFalse(activity.isFinishing());
        // The rejected text is kept in the field, so the user can shorten it and save again.
        assertTrue(((EditText) activity.findViewById(R.id.et_real_name)).getText().length() > 20);
    }
}
