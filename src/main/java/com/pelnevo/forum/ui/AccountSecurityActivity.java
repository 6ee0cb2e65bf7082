/*
 * Shows the accounts saved on the device as a swipeable list, and lets the user switch to one, add
 * one through the login screen, or remove one from the list. refreshAccounts builds AccountItem
 * rows from PrefsStore's account stack and hands them to AccountAdapter. A row tap goes through
 * onItemClicked to either a confirm dialog that uses the stored password or a password-entry
 * dialog; both end in switchToAccount, whose success path saves the new session and refreshes
 * again. The openLayout field tracks the one expanded row, and the switching flag blocks taps and
 * the onResume refresh while a login is in flight. Avatars load through Glide, with a background
 * SVG fetch as fallback, and a process-wide crash handler is installed in attachBaseContext and
 * put back in onDestroy.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.ResultCallback;
import app.bus.ForumClient;

import app.util.PrefsStore;

import com.caverock.androidsvg.SVG;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.OkHttpClient;

public class AccountSecurityActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public AccountAdapter adapter;
    /**
     * Reset by refreshAccounts, onRemoveConfirmed and the list's touch-down interceptor, and set
     * by the swipe listener bound in onBindViewHolder.
     */
    public SwipeLayout openLayout;   // 当前展开的卡片（同一时刻最多一个）
    /**
     * True from the start of switchToAccount until either login callback runs; meanwhile
     * onItemClicked ignores taps and onResume skips its save and refresh.
     */
    public boolean switching = false;
    /**
     * The default handler found when the activity attached; handleCrash forwards to it and
     * onDestroy reinstates it.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * One list row: isCurrent is true when uid equals PrefsStore.getUid, and hasPassword when the
     * saved entry holds a non-empty pwd field.
     */
    public static class AccountItem {
        public int uid; public String username, avatar; public boolean isCurrent, hasPassword;
        public AccountItem(int uid, String u, String a, boolean c, boolean p) {
            this.uid=uid; this.username=u; this.avatar=a; this.isCurrent=c; hasPassword=p;
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Captured before the replacement so handleCrash can chain to it; the replacement is the
        // process default, so it receives uncaught exceptions from every thread, not only this
        // screen's.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleCrash(t, e));
    }

    /**
     * Appends the thread name, local time, message and stack frames to account_security_crash.log
     * in the app's files directory, opened in append mode so reports accumulate. Any failure while
     * writing is swallowed, so the exception still reaches previousHandler; when there was no
     * previous handler the method just returns.
     */
    public final void handleCrash(Thread t, Throwable e) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("=== AccountSecurityActivity CRASH ===\n");
            sb.append("Thread: ").append(t.getName()).append('\n');
            sb.append("Time: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA).format(new java.util.Date())).append('\n');
            sb.append("Message: ").append(e.getMessage()).append('\n');
            sb.append("Stack trace:\n");
            for (StackTraceElement el : e.getStackTrace()) sb.append("  at ").append(el).append('\n');
            try (java.io.FileWriter fw = new java.io.FileWriter(new File(getFilesDir(), "account_security_crash.log"), true)) {
                fw.append(sb).append('\n');
            }
        } catch (Throwable ignored) {}
        // 交给原有的全局异常处理器
        if (previousHandler != null) previousHandler.uncaughtException(t, e);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The return keeps the later blocks from looking up views in a layout that was never set.
        try {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        } catch (Throwable e) {
            Toast.makeText(this, "崩溃: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
        // 返回
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);

        // Without a logged-in user there is no current account to mark, so the screen hands off to
        // LoginActivity and closes; this return also skips the mobile-status request below.
        if (!PrefsStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Called before refreshAccounts reads the stack, the same order onResume, onActivityResult
        // and the switch success path keep.
        PrefsStore.saveCurrentAccount(this);

        recyclerView = findViewById(R.id.rv_accounts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AccountAdapter();
        recyclerView.setAdapter(adapter);
        // 列表内按下时 → 收起已展开的删除按钮
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // A touch-down anywhere in the list collapses the expanded row first; returning
                // false leaves the event to the children, so the same tap still reaches a row's
                // click listener.
                if (openLayout != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    openLayout.close();
                    openLayout = null;
                }
                return false;   // 不拦截，放行后续 child 的点击
            }
            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}
        });

        // 其余操作入口
        findViewById(R.id.btn_add_account).setOnClickListener(this::onAddClicked);
        findViewById(R.id.btn_bind_mobile).setOnClickListener(this::onBindMobileClicked);
        findViewById(R.id.btn_modify_password).setOnClickListener(this::onModifyPasswordClicked);
        findViewById(R.id.btn_account_center).setOnClickListener(this::onAccountCenterClicked);

        refreshAccounts();
        } catch (Throwable e) {
            Toast.makeText(this, "崩溃: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        // 手机号绑定状态（已绑定 / 未绑定）
        try {
            // Fills tv_mobile_status from the bound and masked fields: bound with a masked value
            // shows that value, bound with an empty one shows the bound label, and anything else
            // shows the unbound label in red. A null result, a missing view or a failure leaves
            // the text as it was.
            ForumClient.getInstance(this).getComiisStatusAsync(new ResultCallback<JSONObject>() {
                @Override public void onSuccess(JSONObject o) {
                    if (o == null) return;
                    try {
                        TextView tv = findViewById(R.id.tv_mobile_status);
                        if (tv == null) return;
                        boolean bound = o.optBoolean("bound", false);
                        String masked = o.optString("masked", "");
                        if (bound) {
                            tv.setText(masked.isEmpty() ? "已绑定" : masked);
                            tv.setTextColor(getColor(R.color.app_account_subtitle));
                        } else {
                            tv.setText("未绑定");
                            tv.setTextColor(getColor(R.color.app_red_light));
                        }
                    } catch (Throwable ignored) {}
                }
                @Override public void onFailure(String msg) {}
            });
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the handler attachBaseContext replaced, so the closed screen is not kept alive by it.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen; while a switch is pending the success callback does
        // this save and refresh itself.
        if (PrefsStore.isLoggedIn(this) && !switching) {
            PrefsStore.saveCurrentAccount(this);
            refreshAccounts();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code addAccount uses; only an OK result with a live session leads to
        // saving it into the stack and rebuilding the list.
        if (requestCode == 1001 && resultCode == RESULT_OK && PrefsStore.isLoggedIn(this)) {
            PrefsStore.saveCurrentAccount(this);
            refreshAccounts();
        }
    }

    private void onBackClicked(View v) { finish(); }

    private void onAddClicked(View v) { addAccount(); }

    private void onBindMobileClicked(View v) {
        startActivity(new Intent(this, BindMobileActivity.class));
    }

    private void onModifyPasswordClicked(View v) {
        startActivity(new Intent(this, ModifyPasswordActivity.class));
    }

    private void onAccountCenterClicked(View v) {
        // 暂无原生账号中心页，Toast 提示
        showOpenInBrowserToast("home.php?mod=spacecp&ac=profile", "账号中心");
    }

    private void showOpenInBrowserToast(String path, String title) {
        Toast.makeText(this, title + " 暂不支持原生查看，请在浏览器打开", Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds every row from the stored stack. openLayout is cleared first because the rows are
     * about to be rebound. A missing uid reads as -1, and entries that cannot be read as objects
     * are skipped. For a stack [{uid:5,pwd:"x"},{uid:9}] with current uid 9, the first row gets
     * hasPassword true and the second is marked current with hasPassword false.
     */
    public final void refreshAccounts() {
        openLayout = null;
        JSONArray saved = PrefsStore.getAccountStack(this);
        int currentUid = PrefsStore.getUid(this);
        List<AccountItem> list = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            try {
                JSONObject o = saved.getJSONObject(i);
                list.add(new AccountItem(
                        o.optInt("uid", -1),
                        o.optString("username", ""),
                        o.optString("avatar", ""),
                        o.optInt("uid", -1) == currentUid,
                        o.has("pwd") && !TextUtils.isEmpty(o.optString("pwd", ""))
                ));
            } catch (Exception ignored) {}
        }
        adapter.setAccounts(list);
    }

    public final void addAccount() {
        JSONArray saved = PrefsStore.getAccountStack(this);
        // The cap counts entries already stored: with 3 saved, the login screen is not opened at
        // all.
        if (saved.length() >= 3) {
            Toast.makeText(this, "最多保存 3 个账号", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("return_result", true);
        // The result comes back under request code 1001, which onActivityResult matches.
        startActivityForResult(intent, 1001);
    }

    /**
     * Logs in through ForumClient with the given credentials. On success the session is saved into
     * the stack and the password passed to saveAccountPassword, and the toast shows the username
     * read back from PrefsStore rather than the argument. Both callbacks clear switching before
     * anything else, so a failed switch leaves taps working again.
     */
    public final void switchToAccount(String username, String password) {
        switching = true;
        Toast.makeText(this, "正在切换到 " + username + " …", Toast.LENGTH_SHORT).show();
        ForumClient.getInstance(this).loginWebAsync(username, password, new ResultCallback<String>() {
            @Override public void onSuccess(String nick) {
                switching = false;
                PrefsStore.saveCurrentAccount(AccountSecurityActivity.this);
                PrefsStore.saveAccountPassword(AccountSecurityActivity.this, password);
                Toast.makeText(AccountSecurityActivity.this,
                        "已切换到 " + PrefsStore.getUsername(AccountSecurityActivity.this),
                        Toast.LENGTH_SHORT).show();
                refreshAccounts();
            }
            @Override public void onFailure(String m) {
                switching = false;
                Toast.makeText(AccountSecurityActivity.this, "切换失败：" + m, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The message uses the name looked up from the adapter's rows; only the uid is carried into
     * onSwitchConfirmed.
     */
    public final void confirmSwitch(int uid) {
        new AlertDialog.Builder(this)
                .setTitle("切换账号")
                .setMessage("直接登录 " + getAccountName(uid) + " ？")
                .setPositiveButton("切换", (dialog, which) -> onSwitchConfirmed(uid, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Taps are ignored while a switch runs, on a null item, and on the current account's row.
     */
    public final void onItemClicked(AccountItem item, SwipeLayout layout) {
        if (switching || item == null || item.isCurrent) return;
        // 若当前卡片已展开，点击主体先收起
        if (openLayout == layout && layout.isOpen()) {
            layout.close();
            openLayout = null;
            return;
        }
        // 未展开：有密码 → 确认后切换，没密码 → 弹窗输入
        if (item.hasPassword) {
            confirmSwitch(item.uid);
        } else {
            showPasswordDialog(item);
        }
    }

    /**
     * Closes the row before asking, so it is not left open behind the dialog or after a cancel.
     */
    public final void confirmRemove(AccountItem item, SwipeLayout layout) {
        layout.close();
        new AlertDialog.Builder(this)
                .setTitle("移除账号")
                .setMessage("从账号列表里移除「" + item.username + "」？（不影响网站数据）")
                .setPositiveButton("移除", (dialog, which) -> onRemoveConfirmed(item, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Linear search over the adapter's current rows; returns an empty string when no row has this
     * uid.
     */
    public final String getAccountName(int uid) {
        for (AccountItem it : adapter.getAccounts()) if (it.uid == uid) return it.username;
        return "";
    }

    public final void onSwitchConfirmed(int uid, DialogInterface dialog, int which) {
        // The stored password is read when the user confirms, not when the dialog was built.
        String pwd = PrefsStore.getAccountPassword(this, uid);
        switchToAccount(getAccountName(uid), pwd);
    }

    public final void onRemoveConfirmed(AccountItem item, DialogInterface dialog, int which) {
        // Removes the uid from the stored stack, then rebuilds the list from what remains.
        PrefsStore.removeAccount(this, item.uid);
        openLayout = null;
        refreshAccounts();
    }

    /**
     * The positive button is given a null listener here and wired in onPasswordDialogShown after
     * show, because a listener set through the builder would dismiss the dialog on every press,
     * including an empty entry.
     */
    public final void showPasswordDialog(AccountItem item) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_input_password, null, false);
        EditText etPwd = view.findViewById(R.id.et_password);
        etPwd.setHint("请输入「" + item.username + "」的密码（只存本地）");
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("切换账号到 " + item.username)
                .setView(view)
                .setPositiveButton("登录", null)
                .setNegativeButton("取消", null)
                .create();
        d.setOnShowListener(dialog -> onPasswordDialogShown(d, etPwd, item, dialog));
        d.show();
    }

    public final void onPasswordDialogShown(AlertDialog d, EditText etPwd, AccountItem item, DialogInterface dialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onPasswordConfirmed(etPwd, d, item, v));
    }

    public final void onPasswordConfirmed(EditText etPwd, AlertDialog d, AccountItem item, View v) {
        // Trimming makes an all-space entry count as empty, which sets an error and keeps the
        // dialog open; otherwise the dialog closes and the switch starts with the typed password.
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) { etPwd.setError("密码不能为空"); return; }
        d.dismiss();
        switchToAccount(item.username, pwd);
    }

    /**
     * Keeps its own row list; getAccounts returns that live list, which getAccountName searches.
     */
    public class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        public final List<AccountItem> accounts = new ArrayList<>();

        public List<AccountItem> getAccounts() {
            return accounts;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_account, parent, false);
            return new AccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            AccountItem item = accounts.get(position);
            // A row with no username falls back to its uid, for example "UID 42".
            holder.nameText.setText(TextUtils.isEmpty(item.username) ? ("UID " + item.uid) : item.username);
            String uidStr = "UID: " + item.uid;
            // Rows without a saved password get a suffix, since tapping them opens the password
            // dialog instead of the confirm dialog.
            if (!item.hasPassword) uidStr += "  · 未存密码";
            holder.uidText.setText(uidStr);
            holder.currentBadge.setVisibility(item.isCurrent ? View.VISIBLE : View.GONE);

            // 加载头像
            loadAvatarInto(holder.avatar, item.uid, item.avatar);

            // 绑定 SwipeLayout 监听 → 同一时刻只展开一个
            holder.swipeLayout.setOnSwipeListener(new SwipeLayout.SwipeListener() {
                @Override public void onSwipeOpened(SwipeLayout layout) {
                    // 关掉之前展开的（如果不是当前这个）
                    if (openLayout != null && openLayout != layout) openLayout.close();
                    openLayout = layout;
                }
                @Override public void onSwipeClosed(SwipeLayout layout) {
                    if (openLayout == layout) openLayout = null;
                }
            });

            // 切换区：点击收起/切换
            holder.switchArea.setOnClickListener(v -> onSwitchClick(item, holder, v));

            // 删除按钮
            holder.removeButton.setOnClickListener(v -> onRemoveClick(item, holder, v));
        }

        @Override public int getItemCount() { return accounts.size(); }
        /**
         * Copies the given rows into the adapter's list, so the caller's list object is not kept,
         * then redraws every row.
         */
        public void setAccounts(List<AccountItem> list) {
            accounts.clear();
            accounts.addAll(list);
            notifyDataSetChanged();
        }
        public final void onSwitchClick(AccountItem item, AccountViewHolder holder, View v) {
            onItemClicked(item, holder.swipeLayout);
        }
        public final void onRemoveClick(AccountItem item, AccountViewHolder holder, View v) {
            confirmRemove(item, holder.swipeLayout);
        }
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        public View removeButton;
        public LinearLayout switchArea;
        public ImageView avatar;
        public TextView nameText, uidText;
        public ImageView currentBadge;
        public AccountViewHolder(View v) {
            super(v);
            // Expects the item_account root to be a ViewGroup whose first child is the
            // SwipeLayout, with the delete view as its first child and a LinearLayout front as its
            // second; any other layout fails on these casts.
            swipeLayout = (SwipeLayout) ((ViewGroup) v).getChildAt(0);
            View behind = swipeLayout.getChildAt(0);
            View front = swipeLayout.getChildAt(1);
            removeButton = behind.findViewById(R.id.btn_delete);
            switchArea = (LinearLayout) front;
            avatar = front.findViewById(R.id.iv_avatar);
            nameText = front.findViewById(R.id.tv_name);
            uidText = front.findViewById(R.id.tv_uid);
            currentBadge = front.findViewById(R.id.iv_current);
        }
    }

    public final void loadAvatarInto(ImageView view, int uid, String avatarUrl) {
        // An empty avatar URL falls back to buildAvatarUrl(uid, "big").
        String url = TextUtils.isEmpty(avatarUrl) ? PrefsStore.buildAvatarUrl(uid, "big") : avatarUrl;
        // The view remembers whose avatar it shows, so a late manual fetch can tell it was rebound.
        view.setTag(uid);
        Glide.with(this)
                .load(url)
                .apply(new RequestOptions().circleCrop()
                        .placeholder(R.drawable.ic_avatar_40)
                        .error(R.drawable.ic_avatar_40))
                .listener(new RequestListener<Drawable>() {
                    @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadAvatarAsync(view, uid);
                        // Returning true tells Glide the failure is handled, so the target does
                        // not switch to the error drawable and the placeholder stays while the
                        // manual fetch runs.
                        return true;
                    }
                    @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) { return false; }
                })
                .into(view);
    }

    /**
     * A plain thread per failed row, because the network call in fetchAvatarBitmap blocks and
     * cannot run on the UI thread.
     */
    public final void loadAvatarAsync(ImageView view, int uid) {
        new Thread(() -> fetchAvatarBitmap(uid, view)).start();
    }

    /**
     * Requests the large avatar for uid, parses the body as SVG, renders it to a 200 by 200
     * picture and draws it through a circular clip of radius 100 centred at (100, 100), giving a
     * round image like Glide's circleCrop. A failure in the request or the SVG parse leaves bitmap
     * null.
     */
    public final void fetchAvatarBitmap(int uid, ImageView view) {
        Bitmap bitmap = null;
        try {
            Request req = new Request.Builder()
                    .url("https://www.forum.example/uc_server/avatar.php?uid=" + uid + "&size=big").get().build();
            try (InputStream is = new OkHttpClient().newCall(req).execute().body().byteStream()) {
                Picture pic = SVG.getFromInputStream(is).renderToPicture(200, 200);
                bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Path path = new Path();
                path.addCircle(100, 100, 100, Path.Direction.CW);
                canvas.clipPath(path);
                pic.draw(canvas);
            }
        } catch (Exception ignored) {}
        // Copied into a final local so the UI-thread lambda can capture it.
        final Bitmap result = bitmap;
        // The ImageView may only be touched on the UI thread, and only while it still shows this uid.
        runOnUiThread(() -> { if (Integer.valueOf(uid).equals(view.getTag())) applyAvatarBitmap(result, view); });
    }

    /**
     * A null bitmap leaves whatever the view already shows, which here is the Glide placeholder.
     */
    public static void applyAvatarBitmap(Bitmap b, ImageView v) { if (b != null) v.setImageBitmap(b); }
}
