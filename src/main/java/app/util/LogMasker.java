/*
 * Masks secrets in text before it is logged or written. maskSensitive rewrites sensitive key=value
 * pairs and then bare 11-digit mobile numbers, both through maskSecret. describeDomains summarizes
 * cookies without showing their values.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;

public abstract class LogMasker {

    public static Context context;

    /**
     * Key names match in any case. Group 2 is the value, which ends at &, ;, whitespace, a comma
     * or a closing parenthesis.
     */
    public static final Pattern SENSITIVE_PARAM_PATTERN = Pattern.compile("(?i)(auth|sid|saltkey|token|cookie|password|pwd|formhash|mobile|phone|seccode)=([^&;\\s,)]+)");

    /**
     * Matches eleven digits that start with 1 and then 3 to 9. The lookarounds forbid bordering
     * digits, so longer digit runs are left alone.
     */
    public static final Pattern PHONE_PATTERN = Pattern.compile("(?<!\\d)(1[3-9]\\d{9})(?!\\d)");

    public static File cacheDir;

    public static void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        context = ctx.getApplicationContext();
        cacheDir = null;
    }

    /**
     * Keeps the first and last four characters: "abcdef123456" becomes "abcd****3456". Values of
     * eight characters or fewer reveal nothing.
     */
    public static String maskSecret(String secret) {
        if (secret == null) {
            return "***";
        }
        if (secret.length() <= 8) {
            return "***";
        }
        return secret.substring(0, 4) + "****" + secret.substring(secret.length() - 4);
    }

    /**
     * count includes duplicate cookies, while domains are deduplicated in first-seen order. Every
     * element must be a Cookie, or the cast fails.
     */
    public static String describeDomains(List<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return "count=0";
        }
        Set domains = new LinkedHashSet();
        for (Cookie item : cookies) {
            domains.add(item.domain());
        }
        return "count=" + cookies.size() + " domains=" + domains;
    }

    public static synchronized void logInfo(String tag, String msg) {
    }

    public static synchronized void logError(String msg) {
    }

    public static String maskSensitive(String raw) {
        if (raw == null) {
            return "null";
        }
        try {
            // Mask sensitive key=value pairs first, then bare mobile numbers.
            Matcher m1 = SENSITIVE_PARAM_PATTERN.matcher(raw);
            StringBuffer sb1 = new StringBuffer(raw.length());
            while (m1.find()) {
                String value = maskSecret(m1.group(2));
                // quoteReplacement stops a $ or \ in the value from being read as a group
                // reference.
                m1.appendReplacement(sb1, Matcher.quoteReplacement(m1.group(1) + "=" + value));
            }
            m1.appendTail(sb1);
            // This pass runs on text the first pass has already masked. A number masked there,
            // such as 1381****5678, no longer has eleven digits in a row, so it is not masked
            // twice.
            Matcher m2 = PHONE_PATTERN.matcher(sb1.toString());
            StringBuffer sb2 = new StringBuffer(sb1.length());
            while (m2.find()) {
                m2.appendReplacement(sb2, Matcher.quoteReplacement(maskSecret(m2.group(1))));
            }
            m2.appendTail(sb2);
            return sb2.toString();
        } catch (Throwable t) {
            return raw;
        }
    }
}
