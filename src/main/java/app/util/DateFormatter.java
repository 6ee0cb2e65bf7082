package app.util;

import com.pelnevo.forum.model.SiteStats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times are epoch seconds, as the forum API delivers them.
 */
public abstract class DateFormatter {

    public static String formatDate(long epochSec) {
        return format(epochSec);
    }

    public static String format(long epochSec) {
        // A timestamp of 0 or less shows no time; a time in the future shows as "刚刚".
        if (epochSec <= 0) return "";
        long now = System.currentTimeMillis() / 1000;
        long diff = now - epochSec;
        if (diff < 0) diff = 0;

        if (diff < 60) return "刚刚";
        if (diff < 3600) return (diff / 60) + " 分钟前";
        if (diff < 86400) return (diff / 3600) + " 小时前";
        if (diff < 604800) return (diff / 86400) + " 天前";

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
            return fmt.format(new Date(epochSec * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatCount(int n) {
        return SiteStats.formatCount(n);
    }
}
