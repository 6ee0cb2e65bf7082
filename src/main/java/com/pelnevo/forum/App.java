/*
 * Android application class. It publishes itself through a static field and, in the app's main
 * process only, applies the saved theme and night mode and installs crash reporting. The other
 * libraries start through initLibraries, and only once the privacy agreement flag is set. The
 * static guard there makes every later call a no-op.
 */
package com.pelnevo.forum;

import app.bus.ForumClient;

import app.push.NotificationHelper;
import app.push.PushRegistrar;

import app.util.CrashReporter;
import app.util.DebugDetector;
import app.util.LogMasker;
import app.util.PrefsStore;
import app.util.ThemeColors;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

public class App extends Application {
    public static App instance;
    public static boolean initialized;

    public static App getInstance() {
        return instance;
    }

    /**
     * Synchronized and guarded by initialized, which is set before the calls, so the steps run at
     * most once even if one throws. Any throwable silently stops the remaining steps.
     */
    public static synchronized void initLibraries(Context ctx) {
        if (initialized || ctx == null) return;
        initialized = true;
        try {
            DebugDetector.startKillWatch();
            LogMasker.init(ctx);
            ForumClient.getInstance(ctx);
            NotificationHelper.createChannels(ctx);
            PushRegistrar.init(ctx);
        } catch (Throwable ignored) {}
    }

    /**
     * API 28+ asks the platform. Older versions look up this pid in the running-process list.
     * Returns null on any failure.
     */
    public final String currentProcessName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName();
            }
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) return info.processName;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public final boolean isMainProcess() {
        String process = currentProcessName();
        // An unknown name counts as main, so startup setup still runs.
        return process == null || process.equals(getPackageName());
    }

    @Override
    public void onCreate() {
        // Set before anything else and in every process, so getInstance works even where the rest
        // of onCreate is skipped.
        instance = this;
        super.onCreate();
        if (!isMainProcess()) return;
        ThemeColors.applySavedTheme(this);
        // Dark preference forces night mode; otherwise it follows the system and never forces
        // light.
        AppCompatDelegate.setDefaultNightMode(PrefsStore.isDarkMode(this) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        CrashReporter.install(this);
        if (!PrefsStore.isPrivacyAgreed(this)) return;
        initLibraries(this);
    }
}
