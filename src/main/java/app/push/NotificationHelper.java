/*
 * Registers one notification channel at the default importance, which posted notices must name on
 * Android 8.0 and later.
 */
package app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The app's own notification channel for forum notices and push messages.
 */
public abstract class NotificationHelper {
    public static final String CHANNEL_NOTICE = "forum_notice";

    public static void createChannels(Context context) {
        // Channels only exist from API 26, and NotificationChannel cannot be used below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_NOTICE,
                "消息通知",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("回复、提醒与站内消息");
        // Calling this again with the same id does not change the importance the user already has.
        nm.createNotificationChannel(ch);
    }
}
