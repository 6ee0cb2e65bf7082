package cloud;

import android.text.TextUtils;

import com.pelnevo.forum.App;

import app.util.PrefsStore;

import org.json.JSONObject;

/**
 * The config the server delivers (app-api.php?type=app_config), as ConfigLoader last stored it.
 */
public class CloudConfig {
    public static final CloudConfig instance = new CloudConfig();

    public static CloudConfig getInstance() {
        return instance;
    }

    /**
     * Returns fallback when nothing is stored, the JSON is bad, or it has no object under key.
     */
    public JSONObject optJSONObject(String key, JSONObject fallback) {
        String raw = PrefsStore.getAppConfig(App.getInstance());
        if (TextUtils.isEmpty(raw)) {
            return fallback;
        }
        try {
            JSONObject value = new JSONObject(raw).optJSONObject(key);
            return value != null ? value : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }
}
