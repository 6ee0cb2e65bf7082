package app.config;

import app.bus.ForumClient;
import app.util.PrefsStore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Loads the remote app config. The parsed config is kept in memory and the raw server JSON in
 * PrefsStore, so the synchronous getters never return null.
 */
public abstract class ConfigLoader {
    private static final String CONFIG_URL = "https://www.forum-site.example/app-api.php?type=app_config";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static AppConfig snapshot;

    /**
     * Callers override the pair they need; on success both onSuccess and onLoaded run, on failure
     * both onError and onFailure.
     */
    public interface HomeCallback {
        default void onSuccess(AppConfig config) {}
        default void onLoaded(AppConfig config) {}
        default void onError(String message) {}
        default void onFailure(String message) {}
    }

    public static AppConfig load(Context context) {
        return getSnapshot(context);
    }

    public static AppConfig get(Context context) {
        return getSnapshot(context);
    }

    public static AppConfig getCachedConfig(Context context) {
        return getSnapshot(context);
    }

    /**
     * The in-memory config, else the stored JSON parsed again, else the defaults.
     */
    public static synchronized AppConfig getSnapshot(Context context) {
        if (snapshot != null) return snapshot;
        if (context == null) return new AppConfig();
        String raw = PrefsStore.getAppConfig(context);
        AppConfig cfg = null;
        if (!TextUtils.isEmpty(raw)) {
            try {
                cfg = AppConfig.parse(new JSONObject(raw));
            } catch (Exception ignored) {
            }
        }
        snapshot = cfg != null ? cfg : new AppConfig();
        return snapshot;
    }

    /**
     * Fetches the config on a background thread; the callback runs on the main thread.
     */
    public static void load(Context context, HomeCallback callback) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> fetchConfig(appContext, callback)).start();
    }

    private static void fetchConfig(Context context, HomeCallback callback) {
        try {
            Request request = new Request.Builder().url(CONFIG_URL).get().build();
            String body;
            try (Response response = ForumClient.getInstance(context).getClient().newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                if (!response.isSuccessful() || responseBody == null) {
                    throw new Exception("网络错误 " + response.code());
                }
                body = responseBody.string();
            }
            AppConfig config = AppConfig.parse(new JSONObject(body));
            // The raw server JSON is stored, not toJson().
            PrefsStore.setAppConfig(context, body);
            synchronized (ConfigLoader.class) {
                snapshot = config;
            }
            mainHandler.post(() -> {
                callback.onSuccess(config);
                callback.onLoaded(config);
            });
        } catch (Throwable t) {
            String message = TextUtils.isEmpty(t.getMessage()) ? "配置加载失败" : t.getMessage();
            mainHandler.post(() -> {
                callback.onError(message);
                callback.onFailure(message);
            });
        }
    }

    public static synchronized void clearCache(Context context) {
        snapshot = null;
        PrefsStore.setAppConfig(context, null);
    }
}
