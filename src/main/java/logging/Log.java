/*
 * Static wrappers over android.util.Log; error() uses the fixed tag "Log", with the throwable's
 * text as message plus its stack.
 */
package logging;

/**
 * The app's logger, written to android.util.Log.
 */
public class Log {
    public static void error(Throwable e) {
        android.util.Log.e("Log", String.valueOf(e), e);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
