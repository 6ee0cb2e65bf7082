/*
 * Checks for, downloads, verifies and installs app updates. checkUpdate loads the remote config,
 * falls back to the cached snapshot on error, and passes the update entry through deliverResult,
 * which filters by version and by the ignored version. downloadAsync runs downloadApk on a worker
 * thread. downloadApk picks an ABI-specific URL, requires https and a trusted host, and streams
 * the body into a fixed file under the app's files dir while hashing it. It then checks the hash,
 * package name and signing certificates, and reports through callbacks posted to the main looper.
 * installApk checks the unknown-sources permission, verifies the file again and hands a
 * FileProvider URI to the system installer.
 */
package app.update;

import app.config.AppConfig;

import app.config.ConfigLoader;

import com.pelnevo.forum.R;

import app.util.PrefsStore;

import okhttp3.Request;

import okhttp3.Response;

import okhttp3.ResponseBody;

import okhttp3.HttpUrl;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class UpdateManager {
    /**
     * downloadApk posts every DownloadCallback call through this handler, so callbacks run on the
     * main thread even though the download runs on a worker thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Redirects are turned off, so a 3xx reaches downloadApk as a response and is rejected there.
     * If redirects were followed, the final host would never pass through isTrustedHost.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();
    /**
     * Host part of the base URL, computed once at class initialization. resolveHost returns a
     * fixed host if the URL cannot be parsed.
     */
    public static final String updateHost = resolveHost("https://www.appvendor.example");

    /**
     * downloadApk delivers every call on the main thread. onProgress fires only when the whole
     * percent changes, then either onDownloaded or onError ends the download.
     */
    public interface DownloadCallback {
        void onDownloaded(File file);
        void onError(String msg);
        void onProgress(int percent);
    }

    /**
     * onUpdateAvailable(null) covers both "no newer version" and a silent check that failed with
     * no cached data.
     */
    public interface UpdateCallback {
        void onError(String msg);
        void onUpdateAvailable(UpdateInfo info);
    }

    /**
     * A successful load stamps the last-check time before delivering config.update. A failed load
     * tries the cached snapshot instead.
     */
    public static void checkUpdate(final Context ctx, final boolean silent, final UpdateCallback callback) {
        ConfigLoader.load(ctx, new ConfigLoader.HomeCallback() {
            @Override
            public void onLoaded(AppConfig config) {
                PrefsStore.setLastUpdateCheck(ctx, System.currentTimeMillis());
                deliverResult(config.update, ctx, silent, callback);
            }

            @Override
            public void onError(String msg) {
                UpdateInfo cached = ConfigLoader.getSnapshot(ctx).update;
                // A cached versionCode above zero counts as usable data. Without it, a non-silent
                // check reports an error with a fixed fallback message when msg is empty, while a
                // silent one reports null, as if no update existed.
                if (cached.versionCode > 0) {
                    deliverResult(cached, ctx, silent, callback);
                } else if (!silent) {
                    callback.onError(TextUtils.isEmpty(msg) ? "检查更新失败" : msg);
                } else {
                    callback.onUpdateAvailable(null);
                }
            }
        });
    }

    public static void downloadAsync(final Context ctx, final UpdateInfo info, final DownloadCallback callback) {
        // Each call starts a new plain thread. The result arrives later on the main thread through
        // mainHandler, not on the caller's thread.
        new Thread(() -> downloadApk(info, ctx, callback)).start();
    }

    /**
     * Shows Toasts, so call it on a thread with a Looper, normally the main thread. On Android O
     * and later without the install permission it only opens the settings page and returns, so the
     * caller has to call it again after the user grants the permission.
     */
    public static void installApk(Context ctx, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(ctx, ctx.getString(R.string.installPermissionRequired), Toast.LENGTH_LONG).show();
            Intent settingsIntent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
            settingsIntent.setData(Uri.parse("package:" + ctx.getPackageName()));
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(settingsIntent);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // The file is verified again right before install, so a file changed after download is
        // refused with the verification message.
        String packageError = verifyApk(ctx, file);
        if (packageError != null) {
            Toast.makeText(ctx, packageError, Toast.LENGTH_LONG).show();
            return;
        }
        // getUriForFile throws if no provider is registered under this authority or the file lies
        // outside its configured paths. That exception is not caught here.
        Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        Intent installIntent = new Intent("android.intent.action.VIEW");
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, which it could not read
        // otherwise.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(installIntent);
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getString(R.string.installFailed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    public static void deliverResult(UpdateInfo info, Context ctx, boolean silent, UpdateCallback callback) {
        // An update is offered only when versionCode is above 139 and differs from the ignored
        // version. For example, with ignored version 141, code 141 gives null and code 142 gives
        // the info.
        if (info != null && info.versionCode > 139 && info.versionCode != PrefsStore.getIgnoredVersion(ctx)) {
            callback.onUpdateAvailable(info);
        } else {
            callback.onUpdateAvailable(null);
        }
    }

    /**
     * A rule of the form "*.example.com" becomes the suffix ".example.com", so "a.example.com"
     * matches but "example.com" does not. The host is not lowercased here, so the caller must
     * lowercase it. A null host throws NullPointerException.
     */
    public static boolean hostMatches(String host, String rule) {
        if (rule == null) {
            return false;
        }
        String cleanRule = rule.trim().toLowerCase(Locale.US);
        if (cleanRule.isEmpty()) {
            return false;
        }
        if (cleanRule.startsWith("*.")) {
            return host.endsWith(cleanRule.substring(1));
        }
        return host.equals(cleanRule);
    }

    /**
     * Trusted hosts are updateHost, the two fixed hosts, and any subdomain of the download host,
     * plus any rule in the list. The host is lowercased first, so "Download.AppVendor.example"
     * still matches.
     */
    public static boolean isTrustedHost(String str, List list) {
        if (str == null) {
            return false;
        }
        String lowerStr = str.toLowerCase(Locale.US);

        // 1. 硬编码匹配核心域名（强制白名单）
        if (lowerStr.equals(updateHost.toLowerCase(Locale.US)) ||
                lowerStr.equals("image.cdn.appvendor.example".toLowerCase(Locale.US)) ||
                lowerStr.equals("download.appvendor.example") ||
                lowerStr.endsWith(".download.appvendor.example")) {
            return true;
        }

        // 2. 匹配传入的 allowedHosts 列表
        if (list != null) {
            for (Object obj : list) {
                // Each list element is cast to String, so a non-String element throws
                // ClassCastException.
                String rule = (String) obj;
                if (rule == null) continue;
                String cleanRule = rule.trim().toLowerCase(Locale.US);
                if (cleanRule.isEmpty()) continue;

                if (cleanRule.startsWith("*.")) {
                    // *.example.com 匹配 xxx.example.com
                    if (lowerStr.endsWith(cleanRule.substring(1))) return true;
                } else {
                    if (lowerStr.equals(cleanRule)) return true;
                }
            }
        }
        return false;
    }

    /**
     * When the URL names arm64-v8a and the device lists no arm64-v8a ABI, every occurrence is
     * replaced with armeabi-v7a; for example "app-arm64-v8a.apk" becomes "app-armeabi-v7a.apk". A
     * null URL is returned unchanged.
     */
    public static String pickAbiUrl(String downloadUrl) {
        if (downloadUrl != null && downloadUrl.contains("arm64-v8a")) {
            boolean canUse64Bit = false;
            if (Build.SUPPORTED_ABIS != null) {
                String[] supportedAbis = Build.SUPPORTED_ABIS;
                int length = supportedAbis.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if ("arm64-v8a".equals(supportedAbis[i])) {
                        canUse64Bit = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
            if (!canUse64Bit) {
                return downloadUrl.replace("arm64-v8a", "armeabi-v7a");
            }
        }
        return downloadUrl;
    }

    /**
     * These three wrappers are what the lambdas posted to mainHandler call.
     */
    public static void notifyProgress(DownloadCallback callback, int percent) {
        callback.onProgress(percent);
    }

    public static void notifyDownloaded(DownloadCallback callback, File file) {
        callback.onDownloaded(file);
    }

    public static void notifyError(DownloadCallback callback, String message) {
        callback.onError(message);
    }

    public static String resolveHost(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        // If the URL cannot be parsed, the fixed fallback host is returned instead of null.
        return parsed == null ? "www.appvendor.example" : parsed.host();
    }

    /**
     * Blocking; it is meant for a worker thread. Every failure, including a rejected URL or a
     * failed check, becomes one onError posted to the main thread.
     */
    public static void downloadApk(UpdateInfo updateInfo, Context context, DownloadCallback callback) {
        Response response;
        String hex;
        try {
            String downloadUrl = pickAbiUrl(updateInfo.downloadUrl);
            String safeDownloadUrl = buildDownloadUrl(context, downloadUrl, updateInfo);
            Request request = new Request.Builder()
                    .url(safeDownloadUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; APPVENDOR) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                    .build();

            // A single fixed path is used, so each download first deletes the previous APK. If
            // that deletion fails, the download aborts.
            File updateDir = new File(context.getFilesDir(), "update");
            if (!updateDir.exists() && !updateDir.mkdirs()) {
                throw new IOException(context.getString(R.string.createUpdateDirFailed));
            }
            File file = new File(updateDir, "appvendor-update.apk");
            if (file.exists() && !file.delete()) {
                throw new IOException(context.getString(R.string.deleteOldApkFailed));
            }
            // The digest is updated chunk by chunk while the body is written, so the file never
            // has to be read a second time.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            response = httpClient.newCall(request).execute();
            try {
                // A response for which isRedirect() holds is rejected with the downloadRedirected message
                // before its body is read.
                if (response.isRedirect()) {
                    throw new IOException(context.getString(R.string.downloadRedirected));
                }
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException(context.getString(R.string.downloadHttpError, Integer.valueOf(response.code())));
                }

                // The declared fileSize is preferred. contentLength is -1 when unknown, and then
                // the total > 0 check suppresses progress entirely.
                long total = updateInfo.fileSize > 0 ? updateInfo.fileSize : body.contentLength();
                long downloaded = 0;
                int lastPercent = -1;

                try (InputStream input = body.byteStream();
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                        messageDigest.update(buffer, 0, read);
                        downloaded += read;
                        if (total > 0) {
                            // For example, 4096 of 8192 bytes gives 50. A post happens only when
                            // this whole number changes, which keeps main-thread posts to roughly
                            // one per percent.
                            int percent = (int) ((100 * downloaded) / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mainHandler.post(() -> notifyProgress(callback, percent));
                            }
                        }
                    }
                    output.flush();
                }
                hex = toHex(messageDigest.digest());
            } catch (Throwable error) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }
            response.close();
            // The md5 field is compared against the SHA-256 hex digest, ignoring case and after
            // trimming. An empty field skips the comparison, and a mismatch deletes the file.
            if (!TextUtils.isEmpty(updateInfo.md5) && !hex.equalsIgnoreCase(updateInfo.md5.trim())) {
                file.delete();
                throw new IOException(context.getString(R.string.checksumMismatch));
            }
            // A package name or signing mismatch also deletes the file, so a rejected APK is never
            // left behind for installApk.
            String verifyError = verifyApk(context, file);
            if (verifyError != null) {
                file.delete();
                throw new IOException(verifyError);
            }
            mainHandler.post(() -> notifyDownloaded(callback, file));
        } catch (Exception e) {
            // An exception with no message is reported with the generic downloadFailed text.
            String err = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.downloadFailed) : e.getMessage();
            mainHandler.post(() -> notifyError(callback, err));
        }
    }

    /**
     * Both arrays must be non-empty, of equal length and byte-equal in the same order, so [A,B]
     * against [B,A] gives false.
     */
    public static boolean signaturesMatch(Signature[] current, Signature[] next) {
        if (current == null || next == null || current.length == 0 || next.length == 0 || current.length != next.length) {
            return false;
        }
        for (int i = 0; i < current.length; i++) {
            if (!Arrays.equals(current[i].toByteArray(), next[i].toByteArray())) {
                return false;
            }
        }
        return true;
    }

    public static String toHex(byte[] hash) {
        // Each byte becomes two lowercase hex digits; Formatter treats a byte of -1 as 255, giving
        // "ff". A 32-byte SHA-256 hash therefore gives 64 characters.
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    public static String buildDownloadUrl(Context context, String rawUrl, UpdateInfo updateInfo) throws IOException {
        // A null URL becomes "", which fails to parse. Every rejection here (unparseable, not
        // https, untrusted host) gives the same invalidDownloadUrl message, and the result is
        // OkHttp's canonical form of the URL.
        HttpUrl httpUrl = HttpUrl.parse(rawUrl == null ? "" : rawUrl.trim());
        if (httpUrl == null) {
            throw new IOException(context.getString(R.string.invalidDownloadUrl));
        }
        if (!"https".equals(httpUrl.scheme())) {
            throw new IOException(context.getString(R.string.invalidDownloadUrl));
        }
        if (!isTrustedHost(httpUrl.host(), updateInfo == null ? null : updateInfo.allowedHosts)) {
            throw new IOException(context.getString(R.string.invalidDownloadUrl));
        }
        return httpUrl.toString();
    }

    /**
     * Returns null when the file passes, otherwise a message to show. Any exception, including the
     * app's own package not being found, maps to apkInvalid.
     */
    public static String verifyApk(Context context, File apkFile) {
        try {
            if (apkFile == null || !apkFile.isFile() || apkFile.length() <= 0) {
                return context.getString(R.string.apkInvalid);
            }
            PackageManager packageManager = context.getPackageManager();
            // API 28 and later read signing certificates through signingInfo and compare
            // getApkContentsSigners. Older releases fall back to the signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo current = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo archive = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null) {
                    return context.getString(R.string.apkInvalid);
                }
                if (!context.getPackageName().equals(archive.packageName)) {
                    return context.getString(R.string.packageNameMismatch);
                }
                return signaturesMatch(current.signingInfo.getApkContentsSigners(), archive.signingInfo.getApkContentsSigners()) ? null : context.getString(R.string.signatureMismatch);
            }
            PackageInfo current = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archive = packageManager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            // This branch has no separate signatures null check. A null array makes
            // signaturesMatch return false, so it reports signatureMismatch rather than
            // apkInvalid.
            if (archive == null) {
                return context.getString(R.string.apkInvalid);
            }
            if (!context.getPackageName().equals(archive.packageName)) {
                return context.getString(R.string.packageNameMismatch);
            }
            return signaturesMatch(current.signatures, archive.signatures) ? null : context.getString(R.string.signatureMismatch);
        } catch (Exception e) {
            return context.getString(R.string.apkInvalid);
        }
    }
}
