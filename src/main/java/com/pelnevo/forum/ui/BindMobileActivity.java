/*
 * Lets the user bind a phone number to the forum account, or remove an existing binding, using an
 * SMS code. loadBindStatus asks ForumClient for the current state, stores bound, action, formhash
 * and the stored number in fields, and shows either the bound panel or the bind panel. Both
 * panels' buttons share sendVerifyCode and submitBinding, which use the bound flag to choose their
 * inputs and buttons, and send the stored action and formhash back to the server. The status must
 * load first: a submit is refused while formhash is empty, and a successful submit reloads the
 * status.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.ResultCallback;
import com.pelnevo.forum.R;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class BindMobileActivity extends AppCompatActivity {

    public ImageView backButton;
    public TextView statusText;
    public LinearLayout boundLayout;
    public LinearLayout bindLayout;

    // 未绑定
    public EditText phoneInput;
    public EditText codeInput;
    public TextView bindButton;
    public TextView sendCodeButton;
    // 已绑定
    public TextView boundPhoneText;
    public TextView subtitleText;
    public EditText unbindCodeInput;
    public TextView unbindSendButton;
    public TextView unbindButton;

    /**
     * Holds only the latest timer; startCountdown cancels it before replacing it, and onDestroy
     * cancels it when the screen is destroyed.
     */
    public CountDownTimer countDownTimer;

    /**
     * These four are filled only from the status response. bound picks the panel, inputs and
     * buttons the other methods use. action and formhash go back unchanged with later requests.
     * phone is the stored number used while bound.
     */
    public boolean bound = false;
    public String action = "";
    public String formhash = "";
    public String phone = "";
    /**
     * True while a bind or unbind request is in flight, so repeated taps on submit are ignored;
     * both callback paths clear it.
     */
    public boolean submitting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);

        backButton = findViewById(R.id.ivBack);
        statusText = findViewById(R.id.tvStatus);
        boundLayout = findViewById(R.id.layoutBound);
        bindLayout = findViewById(R.id.layoutUnbound);

        phoneInput = findViewById(R.id.etPhone);
        codeInput = findViewById(R.id.etCode);
        sendCodeButton = findViewById(R.id.btnSendCode);
        bindButton = findViewById(R.id.btnBind);

        boundPhoneText = findViewById(R.id.tvBoundPhone);
        subtitleText = findViewById(R.id.tvBoundSubtitle);
        unbindCodeInput = findViewById(R.id.etUnbindCode);
        unbindSendButton = findViewById(R.id.btnUnbindSendCode);
        unbindButton = findViewById(R.id.btnUnbind);

        backButton.setOnClickListener(this::onBackClicked);
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        bindButton.setOnClickListener(this::onBindClicked);
        unbindSendButton.setOnClickListener(this::onUnbindSendClicked);
        unbindButton.setOnClickListener(this::onUnbindClicked);

        // Runs after every view is found, because the status callback writes into those views.
        loadBindStatus();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onSendCodeClicked(View view) {
        sendVerifyCode();
    }

    private void onBindClicked(View view) {
        submitBinding();
    }

    /**
     * Both send buttons call the same method; the bound flag decides which number and button it
     * uses.
     */
    private void onUnbindSendClicked(View view) {
        sendVerifyCode();
    }

    private void onUnbindClicked(View view) {
        submitBinding();
    }

    public final void loadBindStatus() {
        // Only the status text shows while the request runs, so neither panel can be used before
        // formhash and action are known.
        showLoadingViews();
        ForumClient.getInstance(this).getComiisStatusAsync(new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                handleStatus((JSONObject) data);
            }

            @Override
            public void onFailure(String error) {
                statusText.setText("加载失败：" + error);
            }

            public void handleStatus(JSONObject obj) {
                // A null payload counts as a failure; the fields keep their previous values and
                // the status text stays visible.
                if (obj == null) {
                    statusText.setText("加载失败，请检查网络");
                    return;
                }
                bound = obj.optBoolean("bound");
                // If the response has no action key, a default is chosen from bound, and that
                // value is passed as-is to both later requests.
                action = obj.optString("action", bound ? "Unbundling" : "binding");
                formhash = obj.optString("formhash", "");
                phone = obj.optString("tel", "");

                if (bound) {
                    String masked = obj.optString("bound_mask", "");
                    // With no mask from the server, a stored number of at least 7 characters is
                    // masked here, e.g. 13812345678 becomes 138****5678; a shorter or empty number
                    // falls back to a plain bound label.
                    if (masked.isEmpty() && !phone.isEmpty() && phone.length() >= 7) {
                        masked = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
                    }
                    if (masked.isEmpty()) masked = "已绑定";
                    boundPhoneText.setText(masked);
                    showBoundViews();
                } else {
                    showBindViews();
                }
            }
        });
    }

    public final void sendVerifyCode() {
        String sendPhone;
        // While bound, the code goes to the stored number and the input is ignored; otherwise the
        // typed number must be 11 digits starting with 1, e.g. 13812345678 passes and 23812345678
        // fails.
        if (bound) {
            sendPhone = phone;
            if (sendPhone.isEmpty()) {
                Toast.makeText(BindMobileActivity.this, "未找到已绑定手机号", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            sendPhone = phoneInput.getText().toString().trim();
            if (sendPhone.length() != 11 || !sendPhone.matches("^1\\d{10}$")) {
                phoneInput.requestFocus();
                Toast.makeText(BindMobileActivity.this, "请输入正确的 11 位手机号", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The active panel's button is disabled at once so a second send can't start before the
        // reply; each failure path below re-enables it and restores its label.
        TextView btn = bound ? unbindSendButton : sendCodeButton;
        btn.setEnabled(false);
        btn.setText("发送中…");

        ForumClient.getInstance(this).sendMobileCodeAsync(action, sendPhone, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                if (data == null) {
                    btn.setEnabled(true);
                    btn.setText("获取动态码");
                    Toast.makeText(BindMobileActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An Integer reply means the code was sent and gives the wait in seconds, with 0
                // or less replaced by 60; any other object is shown as the server's message.
                if (data instanceof Integer) {
                    int wait = (Integer) data;
                    Toast.makeText(BindMobileActivity.this, "✅ 验证码已发送", Toast.LENGTH_SHORT).show();
                    startCountdown(btn, wait <= 0 ? 60 : wait);
                } else {
                    btn.setEnabled(true);
                    btn.setText("获取动态码");
                    Toast.makeText(BindMobileActivity.this, data.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String error) {
                btn.setEnabled(true);
                btn.setText("获取动态码");
                Toast.makeText(BindMobileActivity.this, "网络错误：" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void showBoundViews() {
        statusText.setVisibility(View.GONE);
        boundLayout.setVisibility(View.VISIBLE);
        bindLayout.setVisibility(View.GONE);
    }

    public final void showBindViews() {
        statusText.setVisibility(View.GONE);
        boundLayout.setVisibility(View.GONE);
        bindLayout.setVisibility(View.VISIBLE);
    }

    public final void showLoadingViews() {
        statusText.setVisibility(View.VISIBLE);
        boundLayout.setVisibility(View.GONE);
        bindLayout.setVisibility(View.GONE);
    }

    public final void startCountdown(TextView btn, int seconds) {
        // A new send cancels any running countdown, so only one timer ticks at a time.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override
            public void onTick(long ms) {
                // ms is the time left, truncated to whole seconds, e.g. 59850 shows 59; the button
                // stays disabled until onFinish.
                int sec = (int) (ms / 1000);
                btn.setEnabled(false);
                btn.setText(sec + "s 后重发");
            }

            @Override
            public void onFinish() {
                btn.setEnabled(true);
                btn.setText("获取动态码");
            }
        }.start();
    }

    public final void submitBinding() {
        // A tap while a request is pending does nothing; an empty formhash means the status never
        // supplied one, so nothing is sent.
        if (submitting) return;
        if (TextUtils.isEmpty(formhash)) {
            Toast.makeText(BindMobileActivity.this, "表单令牌缺失，请返回重试", Toast.LENGTH_SHORT).show();
            return;
        }

        String sendPhone;
        String code;

        if (bound) {
            sendPhone = phone;
            code = unbindCodeInput.getText().toString().trim();
            if (TextUtils.isEmpty(sendPhone)) {
                Toast.makeText(BindMobileActivity.this, "未找到手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a minimum length of 4 is checked; the code's content is left to the server.
            if (code.length() < 4) {
                unbindCodeInput.requestFocus();
                Toast.makeText(BindMobileActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            sendPhone = phoneInput.getText().toString().trim();
            code = codeInput.getText().toString().trim();
            if (sendPhone.length() != 11 || !sendPhone.matches("^1\\d{10}$")) {
                phoneInput.requestFocus();
                Toast.makeText(BindMobileActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (code.length() < 4) {
                codeInput.requestFocus();
                Toast.makeText(BindMobileActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        submitting = true;
        String loadingText = bound ? "解除绑定中…" : "绑定中…";
        if (bound) {
            unbindButton.setEnabled(false);
            unbindButton.setText(loadingText);
        } else {
            bindButton.setEnabled(false);
            bindButton.setText(loadingText);
        }

        ForumClient.getInstance(this).bindMobileCodeAsync(action, sendPhone, code, formhash, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // The payload is cast to String: null means the change was accepted, and anything
                // else is an error message.
                handleResult((String) data);
            }

            @Override
            public void onFailure(String error) {
                submitting = false;
                if (bound) {
                    unbindButton.setEnabled(true);
                    unbindButton.setText("解除绑定");
                } else {
                    bindButton.setEnabled(true);
                    bindButton.setText("立即绑定");
                }
                Toast.makeText(BindMobileActivity.this, "网络错误：" + error, Toast.LENGTH_SHORT).show();
            }

            public void handleResult(String result) {
                submitting = false;
                if (bound) {
                    unbindButton.setEnabled(true);
                    unbindButton.setText("解除绑定");
                } else {
                    bindButton.setEnabled(true);
                    bindButton.setText("立即绑定");
                }
                if (result == null) {
                    String msg = bound ? "✅ 已解除绑定" : "✅ 绑定成功";
                    Toast.makeText(BindMobileActivity.this, msg, Toast.LENGTH_LONG).show();
                    // Reloading switches to the other panel and refreshes action, formhash and the
                    // stored number for the next operation.
                    loadBindStatus();
                } else {
                    Toast.makeText(BindMobileActivity.this, result, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
