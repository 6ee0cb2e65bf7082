/*
 * Checks the process's own /proc entries for an attached tracer or for mapped file paths
 * containing a listed marker, and can end the process when either is found. isCompromised goes
 * through hasTracerOrHook, which reads the status file first and reads the maps file only when no
 * tracer is found. startKillWatch repeats that check every 5000 ms on the main looper. Any read or
 * parse failure counts as nothing detected.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;

public abstract class DebugDetector {
    /**
     * Matched as substrings against lowercased maps lines, so entries must stay lowercase to ever
     * match.
     */
    public static final String[] HOOK_MARKERS = { "frida", "gum-js-loop", "libgadget", "libinject", "/data/local/tmp/" };
    /**
     * Set on the first startKillWatch call and never reset, so later calls do not start a second
     * loop.
     */
    public static boolean killWatchStarted;

    public static boolean isCompromised() {
        return hasTracerOrHook();
    }

    public static boolean hasTracerOrHook() {
        return hasTracerPid() || hasHookedLibraries();
    }

    public static void startKillWatch() {
        if (killWatchStarted) return;
        killWatchStarted = true;
        // Bound to the main looper, so every check runs on the main thread whichever thread
        // started the watch.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable watch = new Runnable() {
            @Override
            public void run() {
                if (isCompromised()) {
                    Process.killProcess(Process.myPid());
                    System.exit(0);
                    // The return skips the repost below, so checking stops after a detection.
                    return;
                }
                handler.postDelayed(this, 5000L);
            }
        };
        handler.postDelayed(watch, 5000L);
    }

    public static boolean hasTracerPid() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // The value after the prefix is the tracer's process id, and 0 means none; a
                    // malformed number throws and is caught below, giving false.
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public static boolean hasHookedLibraries() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = reader.readLine()) != null) {
                String value = line.toLowerCase();
                for (String marker : HOOK_MARKERS) {
                    // One matching line anywhere in the maps file is enough.
                    if (value.contains(marker)) return true;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
