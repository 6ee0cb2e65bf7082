package core;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.pelnevo.forum.App;

import storage.PrefsStore;
import time.TimeFormat;

/**
 * The app's time and environment singleton: the real time in epoch ms, the flag that turns on
 * debug logging, and the named prefs stores.
 */
public class Clock {
    public static boolean isDebug = false;
    public static final Clock instance = new Clock();

    public static Clock getInstance() {
        return instance;
    }

    public static Clock getPrefsProvider() {
        return instance;
    }

    public long getTime() {
        return System.currentTimeMillis();
    }

    //打开指定名称的存储
    public PrefsStore getPrefs(String name) {
        return new PrefsStore(App.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Reads text in TimeFormat's layout, local time, as epoch ms; text in any other layout throws.
     */
    public long parseMillis(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TimeFormat.PATTERN, Locale.US);
        format.setLenient(false);
        return format.parse(text).getTime();
    }
}
