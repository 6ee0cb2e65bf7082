/*
 * Runs the forum login screen: it lists previously used accounts, fetches a login form (with an
 * optional captcha image) from ForumClient, and submits username, password and captcha through
 * loginMobileAsync. A login tap and a history-account tap both pass through requireConsent. It
 * runs the next step at once when the agreement box is checked; otherwise it asks in a dialog,
 * checks the box and continues. The loggingIn flag and the loginForm field are shared across these
 * paths: submitLogin sends nothing until a form has been fetched, and loggingIn blocks a second
 * submit while one is in flight. While the activity lives it also installs a default uncaught
 * exception handler that appends crash details to login_crash.log.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumClient;
import app.bus.LoginForm;
import app.bus.ResultCallback;

import app.config.AppConfig;
import app.config.ConfigLoader;

import com.pelnevo.forum.R;

import app.util.PrefsStore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private View captchaLayout;
    private TextView captchaHint;
    private Button loginButton;
    private CheckBox agreementCheckBox;

    private LinearLayout historyContainer;
    private RecyclerView historyRecycler;

    /**
     * Latest form from fetchLoginFormAsync. It is null until the first fetch succeeds and is kept
     * unchanged when a later fetch fails. submitLogin refuses to send while it is null, and uses
     * its isCaptchaRequired to decide whether the captcha field may be empty.
     */
    private LoginForm loginForm;
    /**
     * True from the moment submitLogin starts a request until either callback runs. submitLogin
     * and the saved-password branch of fillAccount return early while it is set.
     */
    private boolean loggingIn;
    private AccountAdapter historyAdapter;
    /**
     * The handler that was the process default before attachBaseContext installed this activity's
     * one. recordCrash forwards to it, and onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /** 历史账号条目数据。未启用"记住密码"的账号 password 为空。 */
    public static class SavedAccount {
        /**
         * Filled by the AccountAdapter constructor, not by this constructor. It holds the stored
         * password when hasPassword is true and an empty string otherwise.
         */
        public String password;
        public int uid;
        public String username;
        public String avatarUrl;
        /**
         * Set by loadHistoryAccounts only when the stack entry has a non-empty pwd value.
         */
        public boolean hasPassword;

        public SavedAccount(int uid, String username, String avatarUrl, boolean hasPassword) {
            this.uid = uid;
            this.username = username;
            this.avatarUrl = avatarUrl;
            this.hasPassword = hasPassword;
        }
    }

    /** 历史账号条目的视图持有者。 */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public TextView uidView;
        public ImageView removeView;

        public AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.item_avatar);
            nameView = itemView.findViewById(R.id.item_name);
            uidView = itemView.findViewById(R.id.item_uid);
            removeView = itemView.findViewById(R.id.item_remove);
        }
    }

    /** 历史账号列表的适配器。 */
    public class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        /**
         * The adapter's own copy of the list passed in, so later changes to the caller's list
         * don't reach it.
         */
        final List<SavedAccount> accounts;

        AccountAdapter(List<SavedAccount> list) {
            this.accounts = new ArrayList<>(list);
            // 构造中预读已保存的密码
            for (SavedAccount acc : this.accounts) {
                // Passwords are looked up once here for the whole list. Accounts without a saved
                // password get an empty string, which fillAccount treats as the case where the
                // user types the password by hand.
                acc.password = acc.hasPassword
                        ? PrefsStore.getAccountPassword(LoginActivity.this, acc.uid) : "";
            }
        }

        @NonNull @Override public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_account, parent, false);
            return new AccountViewHolder(itemView);
        }

        @Override public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
            SavedAccount acc = accounts.get(position);
            // An empty username falls back to the uid, e.g. uid 42 with no name shows as "UID 42".
            // The second line adds the no-saved-password marker when hasPassword is false, e.g.
            // "UID: 42  · 未存密码".
            String displayName = TextUtils.isEmpty(acc.username)
                    ? "UID " + acc.uid : acc.username;
            holder.nameView.setText(displayName);
            holder.uidView.setText("UID: " + acc.uid + (acc.hasPassword ? "" : "  · 未存密码"));

            // With no stored avatar URL, one is built from the uid through
            // PrefsStore.buildAvatarUrl with the size "big". The same default drawable covers both
            // loading and failure.
            String resolvedAvatar = TextUtils.isEmpty(acc.avatarUrl)
                    ? PrefsStore.buildAvatarUrl(acc.uid, "big") : acc.avatarUrl;
            Glide.with(LoginActivity.this)
                    .load(resolvedAvatar)
                    .apply(new RequestOptions().circleCrop()
                            .placeholder(R.drawable.ic_mine_empty_avatar)
                            .error(R.drawable.ic_mine_empty_avatar))
                    .into(holder.avatarView);

            // Listeners are set on every bind because holders are reused for other rows. The
            // position captured here is only passed along; removeAccount reloads the whole list
            // rather than removing a row by index.
            holder.itemView.setOnClickListener(v -> fillAccountWithConsent(acc));
            holder.removeView.setOnClickListener(v -> showRemoveAccountDialog(acc, position));
        }

        @Override public int getItemCount() { return accounts.size(); }
    }

    /**
     * 加载历史账号（排除当前登录的账号）到列表，没有时隐藏列表区域。
     */
    private void loadHistoryAccounts() {
        // Entries are JSON objects read below for their uid, username, avatar and optional pwd
        // keys.
        JSONArray stack = PrefsStore.getAccountStack(this);
        int currentUid = PrefsStore.getUid(this);
        List<SavedAccount> saved = new ArrayList<>();
        for (int i = 0; i < stack.length(); i++) {
            try {
                JSONObject item = stack.getJSONObject(i);
                int uid = item.optInt("uid", -1);
                // A missing uid reads as -1, so it and any non-positive uid are skipped, along
                // with the account PrefsStore reports as current. An entry that isn't a JSON
                // object throws and is skipped by the catch.
                if (uid <= 0 || uid == currentUid) continue;
                saved.add(new SavedAccount(
                        uid,
                        item.optString("username", ""),
                        item.optString("avatar", ""),
                        item.has("pwd") && !TextUtils.isEmpty(item.optString("pwd", ""))
                ));
            } catch (Exception ignored) {
            }
        }
        // With nothing left to show, the whole history area is hidden; any earlier adapter stays
        // attached but out of sight.
        if (saved.isEmpty()) {
            historyContainer.setVisibility(View.GONE);
            return;
        }
        historyContainer.setVisibility(View.VISIBLE);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is built on each call, so after a removal the saved passwords are read
        // again.
        historyAdapter = new AccountAdapter(saved);
        historyRecycler.setAdapter(historyAdapter);
    }

    private boolean isAgreementChecked() {
        // A missing checkbox counts as not agreed.
        return agreementCheckBox != null && agreementCheckBox.isChecked();
    }

    private void updateLoginButtonState() {
        final boolean agreed = isAgreementChecked();
        // The button stays disabled and dimmed to 45% opacity until the agreement box is checked.
        // A button tap therefore reaches requireConsent only with consent already given; the
        // dialog there is met through history-account taps.
        loginButton.setEnabled(agreed);
        loginButton.setAlpha(agreed ? 1f : 0.45f);
    }

    /**
     * 安装进程级未捕获异常处理器，把崩溃信息追加写入 login_crash.log。
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 保存原有处理器，记录完崩溃后交还给它，页面销毁时再装回去
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The lambda reads the field when a crash happens and hands its value to recordCrash.
        // onDestroy restores that same handler, so the process default doesn't keep pointing at a
        // finished activity.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> recordCrash(previousHandler, t, e));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * Builds a text block with the thread name, local time, message and each stack frame. It
     * appends the block to login_crash.log in the app's files directory; the FileWriter opens in
     * append mode, so earlier crashes are kept. It then forwards the same thread and throwable to
     * the previous handler. Any failure while writing is swallowed, so forwarding still happens.
     */
    private void recordCrash(Thread.UncaughtExceptionHandler previousHandler, Thread t, Throwable e) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("=== LoginActivity CRASH ===\n")
              .append("Thread: ").append(t.getName()).append('\n')
              .append("Time: ").append(new SimpleDateFormat(
                      "yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append('\n')
              .append("Message: ").append(e.getMessage()).append('\n')
              .append("Stack trace:\n");
            for (StackTraceElement element : e.getStackTrace()) {
                sb.append("  at ").append(element).append('\n');
            }
            File file = new File(getFilesDir(), "login_crash.log");
            try (FileWriter w = new FileWriter(file, true)) {
                w.append(sb).append('\n');
            }
        } catch (Throwable ignored) {
            // 连记录异常都抛错就放弃，原异常继续向上传
        }
        // 继续交给原有处理器（通常就是弹闪退）
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        captchaInput = findViewById(R.id.captcha_input);
        captchaImage = findViewById(R.id.captcha_image);
        captchaLayout = findViewById(R.id.captcha_layout);
        captchaHint = findViewById(R.id.captcha_hint);
        loginButton = findViewById(R.id.login_button);
        historyContainer = findViewById(R.id.history_container);
        historyRecycler = findViewById(R.id.history_recycler);

        /* 开屏图 */
        ImageView splash = findViewById(R.id.splash_image);
        // The splash image is requested only when a config loads and gives a non-empty top URL;
        // otherwise the view keeps whatever the layout set.
        AppConfig appCfg = ConfigLoader.load(this);
        String splashUrl = appCfg != null ? appCfg.site.splashTopUrl : "";
        if (!TextUtils.isEmpty(splashUrl)) {
            Glide.with(this)
                .load(splashUrl)
                .placeholder(R.drawable.start_old_version)
                .error(R.drawable.start_old_version)
                .into(splash);
        }

        // 屏蔽登录页输入框的自动填充
        try {
            // setImportantForAutofill exists from API 26 (Android O). The NO_EXCLUDE_DESCENDANTS
            // value keeps both the field and any children out of autofill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                usernameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                passwordInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                if (captchaInput != null) {
                    captchaInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                }
            }
        } catch (Throwable t) {
            // 略过自动填充的屏蔽异常
        }

        findViewById(R.id.cancel_button).setOnClickListener(this::onCancelClick);
        loginButton.setOnClickListener(this::onLoginButtonClick);
        captchaImage.setOnClickListener(this::onRefreshClick);
        captchaHint.setOnClickListener(this::onRefreshClick);

        agreementCheckBox = findViewById(R.id.agreement_checkbox);
        // Applied before the listener is attached, so the initial enabled state follows the
        // checkbox's starting value from the layout.
        updateLoginButtonState();
        agreementCheckBox.setOnCheckedChangeListener(this::onAgreementCheckedChanged);

        // 让协议链接可点击
        try {
            // The agreement text is taken to be the second child of this row; any other layout
            // shape leaves the text plain.
            LinearLayout agreementRow = findViewById(R.id.agreement_row);
            if (agreementRow != null && agreementRow.getChildCount() >= 2) {
                View agreementTextView = agreementRow.getChildAt(1);
                if (agreementTextView instanceof TextView) {
                    TextView agreementText = (TextView) agreementTextView;
                    String agreementStr = agreementText.getText().toString();
                    SpannableString spannable = new SpannableString(agreementStr);

                    ClickableSpan agreementSpan = new ClickableSpan() {
                        @Override public void onClick(@NonNull View widget) {
                            startActivity(new Intent(LoginActivity.this, PrivacyPolicyActivity.class)
                                .putExtra("policy_type", "agreement"));
                        }
                    };
                    ClickableSpan privacySpan = new ClickableSpan() {
                        @Override public void onClick(@NonNull View widget) {
                            startActivity(new Intent(LoginActivity.this, PrivacyPolicyActivity.class)
                                .putExtra("policy_type", "privacy"));
                        }
                    };

                    // Only the first occurrence of each phrase gets spans. Both phrases are four
                    // characters, hence the end index idx + 4; e.g. a phrase found at index 5 is
                    // styled over characters 5 to 8.
                    int idxAgreement = agreementStr.indexOf("用户协议");
                    int idxPrivacy = agreementStr.indexOf("隐私政策");
                    if (idxAgreement >= 0) {
                        spannable.setSpan(agreementSpan, idxAgreement, idxAgreement + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The colour is ARGB with a full alpha byte, so the link colour is opaque.
                        spannable.setSpan(new ForegroundColorSpan(0xFFFF6B8B), idxAgreement, idxAgreement + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new UnderlineSpan(), idxAgreement, idxAgreement + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (idxPrivacy >= 0) {
                        spannable.setSpan(privacySpan, idxPrivacy, idxPrivacy + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new ForegroundColorSpan(0xFFFF6B8B), idxPrivacy, idxPrivacy + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new UnderlineSpan(), idxPrivacy, idxPrivacy + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    agreementText.setText(spannable);
                    // A ClickableSpan only receives taps when the TextView uses
                    // LinkMovementMethod. The transparent highlight hides the selection colour
                    // shown while a span is pressed.
                    agreementText.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                    agreementText.setHighlightColor(android.graphics.Color.TRANSPARENT);
                } else {
                    String childDescription = "agreement_row childAt(1) is " +
                            (agreementTextView == null ? "null" : agreementTextView.getClass().getName());
                }
            }
        } catch (Throwable t) {
        }

        // Runs before the clearing calls below, so PrefsStore.getUid is read before clearUserData
        // runs.
        loadHistoryAccounts();

        // 登录页启动时清除会话状态
        ForumClient.getInstance(this).clearSession();
        PrefsStore.clearUserData(this);

        // A caller can pass prefill_username to preset the name; focus then moves to the password
        // field.
        String prefillUsername = getIntent().getStringExtra("prefill_username");
        if (prefillUsername != null && !prefillUsername.isEmpty()) {
            usernameInput.setText(prefillUsername);
            passwordInput.requestFocus();
        }

        loadLoginPage();
    }


    /**
     * Checking the box writes the privacy agreement to PrefsStore. Unchecking only updates the
     * button and writes nothing.
     */
    private void onAgreementCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLoginButtonState();
        if (isChecked) {
            PrefsStore.setPrivacyAgreed(this, true);
        }
    }

    private void loadLoginPage() {
        // The captcha area is hidden first and shown again only if the new form asks for a
        // captcha. A refresh whose form no longer needs one therefore leaves it hidden.
        captchaLayout.setVisibility(View.GONE);
        captchaHint.setVisibility(View.GONE);

        ForumClient.getInstance(this).fetchLoginFormAsync(new ResultCallback<LoginForm>() {
            @Override public void onSuccess(LoginForm form) {
                loginForm = form;
                if (form.isCaptchaRequired()) {
                    captchaLayout.setVisibility(View.VISIBLE);
                    captchaHint.setVisibility(View.VISIBLE);
                    loadCaptcha(form.captchaUrl);
                }
            }

            // On failure loginForm keeps its previous value, which stays null if no fetch has
            // succeeded yet.
            @Override public void onFailure(String message) {
                Toast.makeText(LoginActivity.this, "加载登录页失败：" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadCaptcha(String url) {
        // A null or empty URL leaves the captcha image as it was.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // 设置默认占位图
        captchaImage.setImageResource(R.drawable.ic_explore_forum_option);
        ForumClient.getInstance(this).downloadBytesAsync(url, new ResultCallback<byte[]>() {
            @Override public void onSuccess(byte[] bytes) {
                // A failed download leaves the placeholder set just above in place.
                captchaImage.setImageBitmap(decodeGifFrame(bytes));
            }

            @Override public void onFailure(String message) {
                // 静默失败
            }
        });
    }

    /**
     * 从验证码 GIF 动画的中间取一帧渲染成 Bitmap；
     * 不是 GIF 或解码失败时用 BitmapFactory 普通解码。
     */
    @SuppressWarnings("deprecation")
    private Bitmap decodeGifFrame(byte[] bytes) {
        try {
            // Movie.decodeByteArray gives null for data it can't parse. A zero size or a zero
            // duration is also treated as not animated and goes to the plain decoder.
            Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                // 不是 GIF，回退到普通解码
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // Duration is in milliseconds; e.g. a 1200 ms animation is drawn at 600 ms, the middle
            // of the loop.
            int duration = movie.duration();
            if (duration <= 0) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // The frame is drawn at the top-left corner of a fresh ARGB_8888 bitmap sized to the
            // animation's own width and height.
            Bitmap bmp = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            movie.setTime(duration / 2);
            movie.draw(canvas, 0, 0);
            return bmp;
        } catch (Throwable t) {
            // 最终兜底：用普通 BitmapFactory（可能截到 GIF 首帧）
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    private void onCancelClick(View v) {
        finish();
    }

    /**
     * Both the captcha image and its hint refresh by refetching the whole login form. The captcha
     * is then reloaded from whatever URL the new form gives.
     */
    private void onRefreshClick(View v) {
        loadLoginPage();
    }

    private void onLoginButtonClick(View v) {
        requestLogin();
    }

    /**
     * 点下"登录"按钮。如果还没勾协议，先弹窗跟用户确认同意协议和隐私政策。
     */
    private void requestLogin() {
        // Goes through requireConsent, so a login never starts without the agreement box checked.
        requireConsent(this::loginAfterConsent);
    }

    private void loginAfterConsent() {
        submitLogin();
    }

    /**
     * 用户点选账号条目时触发。
     *   - 有保存密码 → 自动填入并触发登录
     *   - 无保存密码 → 仅填充 username, 让用户手输密码
     * 用户未同意协议时先弹窗请求同意。
     */
    private void fillAccountWithConsent(SavedAccount acc) {
        final SavedAccount finalAcc = acc;
        requireConsent(() -> fillAccount(finalAcc));
    }

    private void fillAccount(SavedAccount acc) {
        // An empty password means none was saved: only the name is filled and the user types the
        // password. With a saved one, both fields are filled and login starts through
        // requestLogin. The loggingIn check stops a tap during a running login from overwriting
        // the fields.
        if (TextUtils.isEmpty(acc.password)) {
            usernameInput.setText(acc.username);
            passwordInput.requestFocus();
            Toast.makeText(this, "未存密码，请手动输入", Toast.LENGTH_SHORT).show();
        } else {
            if (loggingIn) return;
            usernameInput.setText(acc.username);
            passwordInput.setText(acc.password);
            requestLogin();
        }
    }

    /**
     * 用户在移除确认弹窗点"移除"触发。removeAccount + 刷新 RecyclerView。
     */
    private void removeAccount(SavedAccount acc, DialogInterface dialog, int which) {
        // The list is rebuilt from PrefsStore, which also hides the history area when the last
        // entry is gone.
        PrefsStore.removeAccount(this, acc.uid);
        loadHistoryAccounts();
        Toast.makeText(this, "已移除", Toast.LENGTH_SHORT).show();
    }

    /**
     * "请先同意" 弹窗的"同意并继续"按钮。
     * 勾选协议、写入同意状态并更新按钮状态, 然后执行 nextAction(即 fillAccount 或 requestLogin)。
     */
    private void onConsentAccepted(Runnable nextAction, DialogInterface d, int w) {
        if (agreementCheckBox != null) {
            agreementCheckBox.setChecked(true);   // 触动 onAgreementCheckedChanged, 写 PrefsStore + 更新按钮状态
            // 兜底: 如果上面没触发, 直接写一次
            PrefsStore.setPrivacyAgreed(LoginActivity.this, true);
            updateLoginButtonState();
        }
        // nextAction runs even when there is no checkbox, so consent given in the dialog always
        // lets the pending step go on.
        nextAction.run();
    }

    /**
     * 确认后移除一个保存的账号。
     */
    private void showRemoveAccountDialog(SavedAccount acc, int position) {
        // The message uses the raw username, which may be empty for accounts that the list shows
        // as "UID n".
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("移除账号")
                .setMessage("从历史账号中移除「" + acc.username + "」？")
                .setPositiveButton("移除", (d, w) -> removeAccount(acc, d, w))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 检查是否已同意协议和隐私政策, 未同意时弹窗引导。
     */
    private void requireConsent(Runnable nextAction) {
        // With the box checked, the action runs at once on the caller's thread. Otherwise it runs
        // only if the user picks the positive button; cancelling or dismissing drops it.
        if (isAgreementChecked()) {
            nextAction.run();
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("请先同意")
                .setMessage("登录前需要先同意「用户协议」和「隐私政策」，是否现在同意？")
                .setPositiveButton("同意并继续", (d, w) -> onConsentAccepted(nextAction, d, w))
                .setNegativeButton("取消", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Checks run in order: not already logging in, a non-empty trimmed username, a non-empty
     * password, a fetched loginForm, then a captcha if the form requires one. The first failed
     * check shows a short toast and returns. The password is not trimmed, so leading or trailing
     * spaces are sent as typed.
     */
    private void submitLogin() {
        if (loggingIn) {
            return;
        }
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String captcha = captchaInput.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (loginForm == null) {
            Toast.makeText(this, "登录页尚未就绪，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (loginForm.isCaptchaRequired() && TextUtils.isEmpty(captcha)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the async call, so a second button or history-account tap during the request
        // returns early.
        loggingIn = true;
        loginButton.setEnabled(false);
        loginButton.setText("登录中…");

        ForumClient.getInstance(this).loginMobileAsync(username, password, loginForm, captcha, new ResultCallback<String>() {
            @Override public void onSuccess(String result) {
                loggingIn = false;
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                // 登录成功后保存当前账号及其密码
                PrefsStore.saveCurrentAccount(LoginActivity.this);
                // The account is saved first and then the password. The password passed is the
                // value captured at submit time, not re-read from the field.
                PrefsStore.saveAccountPassword(LoginActivity.this, password);
                // RESULT_OK tells the caller the login worked. The button is left disabled because
                // the activity finishes.
                setResult(RESULT_OK);
                finish();
            }

            // Failure restores the button and its label, clears the captcha field and fetches a
            // fresh login form, so the next attempt uses a new form and a reloaded captcha image.
            @Override public void onFailure(String message) {
                loggingIn = false;
                loginButton.setEnabled(true);
                loginButton.setText(R.string.login);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                captchaInput.setText("");
                loadLoginPage();
            }
        });
    }
}
