/*
 * Stores API response strings on disk so listing and thread requests can be answered again without
 * the network. isCacheable gates both reads and writes: only the four listed module values
 * qualify, and a URL carrying uid, auth or formhash is refused. Each URL maps to a file named by
 * the MD5 hex of its full string inside an offline_api folder of the app cache directory, so the
 * same query with parameters in another order gets its own entry. writeCached stores a response
 * and then trims the folder; readCached returns null for anything missing, too old or failing.
 */
package app.bus;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;

public abstract class OfflineApiCache {
    /**
     * Compared exactly and case-sensitively against the module query parameter; adding a value
     * here makes that module's responses cacheable.
     */
    public static final Set<String> cacheableModules = new HashSet<String>(Arrays.asList(
            "forumindex", "forumdisplay", "viewthread", "digest"
    ));

    public static boolean isCacheable(HttpUrl url) {
        if (url == null) {
            return false;
        }
        String module = url.queryParameter("module");
        if (module == null || !cacheableModules.contains(module)) {
            return false;
        }
        // Because readCached and writeCached both go through this check, a response for a URL
        // holding any of these parameters is neither written nor read.
        if (url.queryParameter("uid") != null || url.queryParameter("auth") != null || url.queryParameter("formhash") != null) {
            return false;
        }
        return true;
    }

    public static File getCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "offline_api");
    }

    public static File getCacheFile(Context context, HttpUrl url) {
        return new File(getCacheDirectory(context), md5Hex(url.toString()) + ".json");
    }

    public static String md5Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // A signed byte is formatted as its unsigned value, so -1 gives "ff" and the 16
                // digest bytes always give a 32-character name.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Throwable ignored) {
            // Fallback name is the decimal String.hashCode, which may begin with a minus sign.
            return String.valueOf(s.hashCode());
        }
    }

    public static String readCached(Context context, HttpUrl url) {
        if (context == null || !isCacheable(url)) {
            return null;
        }
        try {
            File file = getCacheFile(context, url);
            if (!file.isFile()) {
                return null;
            }
            // Entries older than seven days (604,800,000 ms) by modification time count as absent
            // but are not deleted here.
            if (System.currentTimeMillis() - file.lastModified() > 7L * 24L * 60L * 60L * 1000L) {
                return null;
            }
            FileInputStream in = new FileInputStream(file);
            try {
                // Buffer sized from the file length; the loop stops early at end of stream, and
                // only the bytes actually read are decoded.
                byte[] bytes = new byte[(int) file.length()];
                int offset = 0;
                while (offset < bytes.length) {
                    int read = in.read(bytes, offset, bytes.length - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                return new String(bytes, 0, offset, "UTF-8");
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void writeCached(Context context, HttpUrl url, String result) {
        if (context == null || !isCacheable(url) || TextUtils.isEmpty(result)) {
            return;
        }
        try {
            File dir = getCacheDirectory(context);
            // If the folder cannot be created the write is skipped without error.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }

            File file = getCacheFile(context, url);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(result.getBytes("UTF-8"));
            } finally {
                out.close();
            }

            // Trimming runs after each successful write to bound the folder size.
            trimCache(dir);
        } catch (Throwable ignored) {
        }
    }

    public static void trimCache(File dir) {
        File[] files = dir.listFiles();
        // With 65 files, sorting oldest first and deleting indices 0 to 4 leaves the newest 60.
        if (files == null || files.length <= 60) {
            return;
        }
        Arrays.sort(files, (lhs, rhs) -> compareLastModified(lhs, rhs));
        for (int i = 0; i < files.length - 60; i++) {
            files[i].delete();
        }
    }

    public static int compareLastModified(File lhs, File rhs) {
        // Ascending, oldest first, which trimCache relies on to delete from the front of the
        // array.
        return Long.compare(lhs.lastModified(), rhs.lastModified());
    }
}
