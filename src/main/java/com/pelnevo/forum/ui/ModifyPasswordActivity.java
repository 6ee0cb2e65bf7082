/*
 * Checks a password-change form locally, submits it in the background, and on success stores the
 * new password and logs in again before closing. onCreate binds the three inputs and the status
 * label and routes the submit button to submitPassword. The submitting flag blocks repeat taps
 * until one of the callbacks clears it. In onSuccess a null argument means the change worked and a
 * non-null one is a rejection message to show, while onFailure reports transport errors.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ModifyPasswordActivity extends AppCompatActivity {

    public EditText oldPassword;
    public EditText newPassword;
    public EditText confirmPassword;
    public TextView statusView;

    /**
     * Set only after every local check passes and cleared in both callbacks, so a rejected or
     * failed request leaves the form ready to retry.
     */
    public boolean submitting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_password);

        oldPassword = findViewById(R.id.et_old_password);
        newPassword = findViewById(R.id.et_new_password);
        confirmPassword = findViewById(R.id.et_confirm_password);
        statusView = findViewById(R.id.tv_submit_status);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_submit).setOnClickListener(v -> submitPassword());
    }

    private void submitPassword() {
        if (submitting) return;

        // Only the old password is trimmed; the new ones are used exactly as typed, so spaces
        // count toward the length and must match.
        String oldPwd = oldPassword.getText().toString().trim();
        String pwd1 = newPassword.getText().toString();
        String pwd2 = confirmPassword.getText().toString();

        if (TextUtils.isEmpty(oldPwd)) {
            oldPassword.requestFocus();
            Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The checks run in a fixed order (old present, new at least 6 chars, confirmation equal,
        // new differs from old), and the first failure focuses its field and stops; e.g. new "abc"
        // gets the length message even if the confirmation differs.
        if (pwd1.length() < 6) {
            newPassword.requestFocus();
            Toast.makeText(this, "新密码至少 6 位", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!pwd1.equals(pwd2)) {
            confirmPassword.requestFocus();
            Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares the raw new password with the trimmed old one, so an old entry of " secret1 "
        // and a new "secret1" are rejected as equal.
        if (pwd1.equals(oldPwd)) {
            newPassword.requestFocus();
            Toast.makeText(this, "新旧密码不能相同", Toast.LENGTH_SHORT).show();
            return;
        }

        submitting = true;
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("正在提交…");

        ForumClient.getInstance(this).changePasswordAsync(
                oldPwd,
                pwd1,
                pwd2,
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String error) {
                        submitting = false;
                        statusView.setVisibility(View.GONE);

                        if (error == null) {
                            Toast.makeText(
                                    ModifyPasswordActivity.this,
                                    "✅ 密码已更新，正在重新登录…",
                                    Toast.LENGTH_LONG
                            ).show();

                            // 服务器已结束旧会话：存入新密码并用它重新登录，免得之后拿旧密码重登成了游客
                            PrefsStore.saveAccountPassword(ModifyPasswordActivity.this, pwd1);
                            // Both outcomes of the re-login call finish(), so the screen closes
                            // whether or not the login succeeds.
                            ForumClient.getInstance(ModifyPasswordActivity.this).syncLoginAsync(new ResultCallback<Boolean>() {
                                @Override public void onSuccess(Boolean loggedIn) { finish(); }
                                @Override public void onFailure(String message) { finish(); }
                            });
                        } else {
                            // A non-null argument here is a rejection, and the text is shown as
                            // given.
                            Toast.makeText(
                                    ModifyPasswordActivity.this,
                                    error,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Transport failure: the flag and status label are reset just as on
                        // success, and the message is prefixed for display.
                        submitting = false;
                        statusView.setVisibility(View.GONE);
                        Toast.makeText(
                                ModifyPasswordActivity.this,
                                "网络错误：" + error,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );
    }
}
