/*
 * Records uncaught exceptions in a log file in the app cache, then passes them on. install makes
 * one shared instance the default handler. On a crash, uncaughtException appends an entry masked
 * through LogMasker, then hands the crash to the handler that was in place before, or ends the
 * process when there was none.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    public static CrashReporter instance;

    public final Context appContext;

    /**
     * Captured at construction, so it holds whatever handler was installed before install replaced
     * it.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Context context) {
        appContext = context.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * The synchronized null check keeps the first reporter on repeated calls, so a second reporter
     * never captures the first as its previous handler.
     */
    public static synchronized void install(Context context) {
        if (instance == null) {
            CrashReporter reporter = new CrashReporter(context);
            instance = reporter;
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String entry = "=== EXAMPLEFORUM Crash ===\nTime: " + time + "\nThread: " + t.getName() + "\nMessage: " + LogMasker.maskSensitive(String.valueOf(e.getMessage())) + "\nStack:\n" + LogMasker.maskSensitive(sw.toString()) + "\n\n";
            File crashFile = new File(appContext.getCacheDir(), "crash.log");

            // The file is opened in append mode, so each crash adds an entry instead of replacing
            // earlier ones.
            try (FileWriter fw = new FileWriter(crashFile, true)) {
                fw.write(entry);
            }

        } catch (Exception e2) {
        }
        // This is reached even when writing failed, because the catch above swallows any
        // Exception.
        Thread.UncaughtExceptionHandler handler = defaultHandler;
        if (handler != null) {
            handler.uncaughtException(t, e);
            return;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
