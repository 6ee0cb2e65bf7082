package util;

import android.text.TextUtils;

/**
 * String helpers; null counts as empty.
 */
public class LocationFormatter {
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    // null or only whitespace
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
