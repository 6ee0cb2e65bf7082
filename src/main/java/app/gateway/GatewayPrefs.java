/*
 * Static helpers over one lazily opened preference store, which is given a different name in the
 * main process than in other processes. LimitStrategy persists its rules there under prefixed
 * keys. The URL helpers build the host and host+path strings that LocalGateway uses as map keys.
 * Each write is followed by apply. Malformed URLs are logged and give an empty string.
 */
package app.gateway;

import java.net.URL;
import java.util.Set;

import storage.PrefsStore;
import core.Clock;
import logging.Log;
import stats.LocationStats;

public abstract class GatewayPrefs {
    public static PrefsStore prefs;

    public static Set<String> getKeys() {
        return getPrefs().getAll().keySet();
    }

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = Clock.getPrefsProvider().getPrefs(LocationStats.isMainProcess() ? "sp_gateway_setting_main" : "sp_gateway_setting");
        }
        return prefs;
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);

    }

    public static String getHost(String fullUrl) {
        try {
            URL url = new URL(fullUrl);
            return url.getHost();
        } catch (Exception e) {
            Log.error(e);
            return "";
        }
    }

    public static String getHostPath(String fullUrl) {
        try {
            URL url = new URL(fullUrl);
            return url.getHost() + url.getPath();
        } catch (Exception e) {
            Log.error(e);
            return "";
        }
    }

    public static void remove(String key) {
        getPrefs().remove(key);
        getPrefs().apply();
    }

    public static void putString(String key, String value) {
        getPrefs().putString(key, value);
        getPrefs().apply();

    }
}
