package storage;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A named SharedPreferences store and its editor in one: puts and removes wait in the editor
 * until apply().
 */
public class PrefsStore {
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * A copy, so callers may remove keys while iterating it.
     */
    public Map<String, ?> getAll() {
        return new HashMap<>(prefs.getAll());
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public synchronized void putString(String key, String value) {
        edit().putString(key, value);
    }

    public synchronized void remove(String key) {
        edit().remove(key);
    }

    public synchronized void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }
}
