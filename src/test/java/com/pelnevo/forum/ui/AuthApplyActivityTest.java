/*
 * Tests the certification flow across two screens with the stub server. AuthRecordActivity lists
 * bob's records, and its reapply link opens AuthApplyActivity with the type id. The apply screen
 * builds its form from server fields, validates required input, needs a proof image, then submits
 * and finishes. Afterwards, resuming the record screen shows the new record. A guest sees a login
 * prompt instead.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.bus.ForumClient;

import com.pelnevo.forum.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class AuthApplyActivityTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** bob's 商家认证 was refused; 重新申请 opens the apply screen for that type, and the new record shows on return. */
    @Test
    public void reappliesWithFieldsAndProofAndTheRecordShows() throws Exception {
        ForumStub.login(ctx, "bob", "bob12345");
        // The controller is kept so the record screen can be paused and resumed after the apply
        // screen returns.
        ActivityController<AuthRecordActivity> records = Robolectric.buildActivity(AuthRecordActivity.class, new Intent(ctx, AuthRecordActivity.class)).setup();
        AuthRecordActivity recordActivity = records.get();
        ForumStub.until(() -> recordActivity.listContainer.getChildCount() > 0);
        // Counts the cards before applying, to detect the one added later.
        int cards = recordActivity.listContainer.getChildCount();
        TextView reapply = null;
        // Scans every TextView in the record list. If several match, the last one wins; if none
        // matches, reapply stays null.
        for (TextView t : AuthRecordActivityTest.texts(recordActivity.listContainer)) if (t.getText().toString().equals("重新申请")) reapply = t;
        reapply.performClick();
        Intent intent = Shadows.shadowOf(recordActivity).getNextStartedActivity();
        // The reapply link passes the refused record's type id, 2.
        assertEquals(2, intent.getIntExtra("auth_typeid", 0));

        AuthApplyActivity activity = Robolectric.buildActivity(AuthApplyActivity.class, intent).setup().get();
        // Waits for the form, which the screen fills from the server.
        ForumStub.until(() -> activity.findViewById(R.id.applyForm).getVisibility() == View.VISIBLE);
        assertEquals("商家认证", ((Spinner) activity.findViewById(R.id.typeSpinner)).getSelectedItem());
        LinearLayout fields = activity.findViewById(R.id.fieldContainer);
        // Children alternate label and input: the first input is at 1, the category spinner at 3
        // and the next label at 4.
        assertEquals("店铺名称 *", ((TextView) fields.getChildAt(0)).getText().toString());
        assertEquals("店铺地址", ((TextView) fields.getChildAt(4)).getText().toString());
        TextView submit = activity.findViewById(R.id.applySubmitButton);

        submit.performClick(); // empty required field
        // This is a client-side check: the first required field is empty.
        assertEquals("请填写店铺名称", ShadowToast.getTextOfLatestToast());
        ((EditText) fields.getChildAt(1)).setText("鲍勃早餐");
        Spinner category = (Spinner) fields.getChildAt(3);
        assertEquals(4, category.getCount()); // 请选择 + 餐饮 / 零售 / 生活服务
        category.setSelection(1);
        submit.performClick(); // the server wants a proof for this type
        // The submit button is disabled while the request runs, so waiting until it is enabled
        // again means the server answered.
        ForumStub.until(submit::isEnabled);
        assertEquals("请上传证明材料", ShadowToast.getTextOfLatestToast());

        LinearLayout proofs = activity.findViewById(R.id.proofContainer);
        // The last child of the proof container is the add tile; it asks for content through
        // ACTION_GET_CONTENT.
        proofs.getChildAt(proofs.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        File file = new File(ctx.getCacheDir(), "licence.jpg");
        // A small .jpg file in the cache directory is handed back as the picked content.
        Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 7, 7});
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Once read, the proof appears as an ImageView in front of the add tile.
        ForumStub.until(() -> proofs.getChildAt(0) instanceof ImageView);

        submit.performClick();
        ForumStub.until(activity::isFinishing);
        assertEquals("申请已提交，请等待管理员审核", ShadowToast.getTextOfLatestToast());
        // The screen finishes with RESULT_OK after the success toast.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());

        // Pausing and resuming the record screen makes it load the list again.
        records.pause().resume();
        ForumStub.until(() -> recordActivity.listContainer.getChildCount() == cards + 1);
        // The newest record is listed first.
        List<String> newest = AuthRecordActivityTest.strings(recordActivity.listContainer.getChildAt(0));
        assertTrue(newest.toString(), newest.containsAll(List.of("商家认证", "审核中")));
        ForumClient.AuthCenter center = ForumStub.await(cb -> ForumClient.getInstance(ctx).getAuthCenterAsync(cb));
        // The server holds the new record first, for type 2 with one proof.
        assertEquals(2, center.records.get(0).typeId);
        assertEquals(1, center.records.get(0).proofs.size());
    }

    @Test
    public void guestIsSentToLogin() {
        AuthApplyActivity activity = Robolectric.buildActivity(AuthApplyActivity.class, new Intent(ctx, AuthApplyActivity.class)).setup().get();
        // A guest sees the login message in place of the form, plus a dialog whose OK button
        // starts login.
        assertEquals("登录后可申请认证", ((TextView) activity.findViewById(R.id.applyMessageText)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
