package app.push;

import app.bus.ForumClient;
import app.util.PrefsStore;

import com.igexin.sdk.PushManager;
import com.pelnevo.forum.push.GetuiIntentService;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts the two push SDKs and binds their tokens to the logged-in uid on the forum server. Every
 * network call runs on the executor, and no method throws into its caller.
 */
public abstract class PushRegistrar {
    private static final String APP = "https://www.forum-site.example/app-api.php";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The JPush registration id reaches JPushReceiver.onRegister, the Getui client id
        // GetuiIntentService.onReceiveClientId; both end in saveToken.
        JPushInterface.init(app);
        startGetui(app);
    }

    public static void restartGetui(Context ctx) {
        try {
            startGetui(ctx.getApplicationContext());
        } catch (Throwable ignored) {
        }
    }

    private static void startGetui(Context app) {
        PushManager.getInstance().initialize(app);
        PushManager.getInstance().registerPushIntentService(app, GetuiIntentService.class);
        // 免打扰时段：开始小时 + 持续小时数，0 表示关闭
        int duration = 0;
        if (PrefsStore.isPushQuietEnabled(app)) {
            duration = (PrefsStore.getPushQuietEnd(app) - PrefsStore.getPushQuietStart(app) + 24) % 24;
        }
        PushManager.getInstance().setSilentTime(app, PrefsStore.getPushQuietStart(app), duration);
    }

    /**
     * Stores the token of one channel ("jpush" or "getui") and uploads it when a user is logged in.
     */
    public static void saveToken(Context ctx, String channel, String token) {
        try {
            Context app = ctx.getApplicationContext();
            PrefsStore.setPushToken(app, channel, token);
            if (PrefsStore.isLoggedIn(app)) refreshTokens(app);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Binds the current tokens to the logged-in uid. Skipped when nothing changed since the last
     * successful upload.
     */
    public static void refreshTokens(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            String jpush = JPushInterface.getRegistrationID(app);
            if (TextUtils.isEmpty(jpush)) {
                jpush = PrefsStore.getPushToken(app, "jpush");
            } else {
                PrefsStore.setPushToken(app, "jpush", jpush);
            }
            String getui = PrefsStore.getPushToken(app, "getui");
            int uid = PrefsStore.getUid(app);
            if (uid <= 0 || (TextUtils.isEmpty(jpush) && TextUtils.isEmpty(getui))) return;
            String sig = signature(uid + "|" + jpush + "|" + getui);
            if (sig.equals(PrefsStore.getPushUploadSig(app))) return;
            FormBody body = new FormBody.Builder()
                    .add("uid", String.valueOf(uid))
                    .add("auth", PrefsStore.getAuthToken(app))
                    .add("jpush", jpush)
                    .add("getui", getui)
                    .build();
            executor.execute(() -> {
                if (post(app, APP + "?type=push_bind", body)) PrefsStore.setPushUploadSig(app, sig);
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tells the server to unbind the logged-in uid. Reads uid and auth at once, so it must run
     * before the stored login is cleared.
     */
    public static void unregister(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            int uid = PrefsStore.getUid(app);
            PrefsStore.setPushUploadSig(app, "");
            if (uid <= 0) return;
            FormBody body = new FormBody.Builder()
                    .add("uid", String.valueOf(uid))
                    .add("auth", PrefsStore.getAuthToken(app))
                    .build();
            executor.execute(() -> post(app, APP + "?type=push_unbind", body));
        } catch (Throwable ignored) {
        }
    }

    private static boolean post(Context app, String url, FormBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = ForumClient.getInstance(app).getClient().newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Throwable t) {
            return false;
        }
    }

    private static String signature(String input) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
