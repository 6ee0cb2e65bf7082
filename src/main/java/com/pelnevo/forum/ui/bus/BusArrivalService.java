/*
 * A single tracked target (line, stop order and direction) is kept in fields and in a private
 * preferences file, so a system restart with a null intent can resume it. startTracking starts the
 * service, and onStartCommand saves the target, shows an ongoing notification and posts
 * pollRunnable on the main-looper handler. Each poll calls queryArrivals, whose reply may call
 * announceArrival. That swaps in an alert, ends the poll chain and schedules finishTracking. The
 * flags polling and announced gate the chain, and ACTION_STOP or finishTracking clears the saved
 * target so that no restart picks it up again.
 */
package com.pelnevo.forum.ui.bus;

import androidx.core.app.NotificationCompat;

import com.pelnevo.forum.R;

import app.bus.BusApi;
import app.bus.ResultCallback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelnevo.forum.ui.BusQueryActivity;

import org.json.JSONObject;

/**
 * 公交到站提醒：前台服务每 20s 拉取一次实时车辆，
 * 当最近车辆剩余站数 ≤2 或已到站时发一条高优先级通知，
 * 之后 30 秒服务停止。
 */
public class BusArrivalService extends Service {

    /**
     * The channel is created and the builder uses the same id, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "bus_arrival";
    /**
     * The tracking notification and the arrival alert share this id, so the alert replaces the
     * ongoing notification in place.
     */
    private static final int NOTIF_ID = 3001;
    /**
     * The check is inclusive: a nearest vehicle 3 stops away gives no alert, while one 2 stops
     * away does.
     */
    private static final int ARRIVE_REMAIN_THRESHOLD = 2;
    private static final long POLL_INTERVAL_MS = 20_000L;
    // 到站通知发出后延迟这么久再结束服务
    private static final long NOTIFY_COOLDOWN_MS = 30_000L;

    private static final String ACTION_START = "com.pelnevo.forum.BUS_ARRIVAL_START";
    private static final String ACTION_STOP = "com.pelnevo.forum.BUS_ARRIVAL_STOP";
    private static final String PREFS = "bus_arrival_state";

    /**
     * The poll runnable and the delayed finishTracking both run on the main thread, and
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public int lineId;
    public String lineNo = "";
    public int stopSeq;
    public String stopName = "";
    public int direction;
    /**
     * True while a poll chain is posted; a fetch reply that arrives while this is false is
     * dropped.
     */
    public boolean polling;
    /**
     * Set once the alert is shown; it ends the poll chain and blocks a second alert.
     */
    public boolean announced;

    /**
     * On O and later the service is started as a foreground service, and onStartCommand calls
     * startForeground before returning unless the target is invalid.
     */
    public static void startTracking(Context ctx, int lineId, String lineNo, int stopSeq, String stopName, int direction) {
        Intent it = new Intent(ctx, BusArrivalService.class);
        it.setAction(ACTION_START);
        it.putExtra("line_id", lineId);
        it.putExtra("line_no", lineNo);
        it.putExtra("stop_seq", stopSeq);
        it.putExtra("stop_name", stopName);
        it.putExtra("direction", direction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(it);
        } else {
            ctx.startService(it);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action in the notification sends this; clearing the preferences keeps a sticky
        // restart from resuming the target.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            clearState();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            // Any missing extra reads as 0, which the check below rejects.
            lineId = intent.getIntExtra("line_id", 0);
            stopSeq = intent.getIntExtra("stop_seq", 0);
            direction = intent.getIntExtra("direction", 0);
            lineNo = intent.getStringExtra("line_no");
            stopName = intent.getStringExtra("stop_name");
            saveState();
        } else {
            // A null intent means the system restarted the sticky service, so the target comes
            // from preferences; after clearState every int reads 0 and the service stops.
            loadState();
        }
        if (lineNo == null) lineNo = "";
        if (stopName == null) stopName = "";
        // Both values must be positive; for example, lineId 0 stops the service without posting
        // any poll.
        if (lineId <= 0 || stopSeq <= 0) {
            clearState();
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = "正在关注 " + (lineNo.isEmpty() ? "线路" : lineNo) + " · " + stopName;
        startForeground(NOTIF_ID, buildNotification(title, "到站前 2 站会提醒你", false));

        // A repeated start only refreshes the fields. The existing poll chain reads them on its
        // next run, so no second chain is posted. A start during the cooldown after an alert
        // drops the pending finishTracking and polls for the new target.
        if (announced) {
            announced = false;
            polling = false;
            handler.removeCallbacksAndMessages(null);
        }
        if (!polling) {
            polling = true;
            handler.post(pollRunnable);
        }
        // START_STICKY：被系统以 intent=null 重启时走 loadState() 续上轮询
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This also drops a pending finishTracking, so stopping early leaves no delayed callback
        // behind. Clearing polling makes a fetch still in flight drop its reply.
        handler.removeCallbacksAndMessages(null);
        polling = false;
        try {
            stopForeground(true);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    /**
     * The first run comes from handler.post, and each run posts the next one 20 s later, until
     * announced is set or the callbacks are removed.
     */
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // 到站通知已发出则不再轮询
            if (announced) return;
            queryArrivals();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public final void queryArrivals() {
        if (lineId <= 0 || stopSeq <= 0) return;
        BusApi.fetchRealtime(lineId, direction, stopSeq, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // After onDestroy clears polling, a reply that comes late must not raise an alert.
                if (!polling) return;
                try {
                    java.util.List<BusArrivals.Vehicle> items =
                            BusArrivals.parseVehicleList(((JSONObject) data).optJSONArray("items"),
                                    stopSeq);
                    // -1 means no vehicle has a known remaining count; vehicles with a negative
                    // stopsRemaining are skipped. For counts 5, 2 and -1 the result is 2, which
                    // triggers an alert; if every count is -1, only an arrived vehicle can trigger
                    // one.
                    int minRemain = -1;
                    boolean arrived = false;
                    for (BusArrivals.Vehicle v : items) {
                        // An arrived vehicle counts only if it stopped at the tracked stop order.
                        if (v.arrived && v.stopOrder == stopSeq) arrived = true;
                        if (v.stopsRemaining >= 0 && (minRemain < 0 || v.stopsRemaining < minRemain)) {
                            minRemain = v.stopsRemaining;
                        }
                    }
                    if (arrived || (minRemain >= 0 && minRemain <= ARRIVE_REMAIN_THRESHOLD)) {
                        announceArrival(minRemain, arrived);
                    }
                } catch (Throwable ignored) {}
            }

            // A failed fetch does nothing, so the next scheduled poll retries it; parse or cast
            // errors in onSuccess are swallowed in the same way.
            @Override
            public void onFailure(String message) {}
        });
    }

    public final void announceArrival(int remain, boolean arrived) {
        // Replies can come back after the flag is set, so this guard keeps the alert to one.
        if (announced) return;
        announced = true;
        handler.removeCallbacks(pollRunnable);
        String title = (lineNo.isEmpty() ? "公交" : lineNo) + " 即将到站";
        String body = arrived
                ? "车辆已进入 " + stopName + "，请准备上车"
                : "距离 " + stopName + " 还有 " + Math.max(0, remain) + " 站";
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, buildNotification(title, body, true));
        // 提醒已发，退出前台但保留通知
        stopForeground(false);
        // A new start during this delay cancels the callback in onStartCommand.
        handler.postDelayed(() -> finishTracking(), NOTIFY_COOLDOWN_MS);
    }

    public final void finishTracking() {
        // Preferences are cleared before stopSelf so that a sticky restart finds no target.
        clearState();
        stopSelf();
    }

    /**
     * When alert is false, the result is an ongoing, low-priority tracking notice; when true, a
     * dismissable high-priority alert. Both open BusQueryActivity and carry the stop action.
     */
    public final Notification buildNotification(String title, String body, boolean alert) {
        Intent open = new Intent(this, BusQueryActivity.class);
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, BusArrivalService.class).setAction(ACTION_STOP);
        // Request codes 0 and 1 keep the activity and service PendingIntents separate;
        // FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentPi)
                .setOngoing(!alert)
                .setAutoCancel(alert)
                .setPriority(alert ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .addAction(0, "停止提醒", stopPi);
        if (alert) b.setDefaults(NotificationCompat.DEFAULT_ALL);  // 默认声音、振动与灯光
        return b.build();
    }

    public final void saveState() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        sp.edit().putInt("line_id", lineId)
                .putInt("stop_seq", stopSeq)
                .putInt("direction", direction)
                .putString("line_no", lineNo == null ? "" : lineNo)
                .putString("stop_name", stopName == null ? "" : stopName)
                .apply();
    }

    public final void loadState() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        lineId = sp.getInt("line_id", 0);
        stopSeq = sp.getInt("stop_seq", 0);
        direction = sp.getInt("direction", 0);
        lineNo = sp.getString("line_no", "");
        stopName = sp.getString("stop_name", "");
    }

    public final void clearState() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    public final void createNotificationChannel() {
        // Channels exist only on O and later; this runs on each onCreate, and creating a channel
        // with an existing id does not add a duplicate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "公交到站提醒",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("关注线路到站前提醒");
        nm.createNotificationChannel(ch);
    }
}
