// Stand-in for the Getui (个推) push SDK's com.igexin.sdk.PushManager. initialize gives this
// install a client id (kept across starts, as the SDK does) and hands it to the registered
// GTIntentService's onReceiveClientId; setSilentTime keeps the silent period.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends GTIntentService> intentService;
    private String clientId;
    private int silentBeginHour;
    private int silentDuration;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("getui_sdk", Context.MODE_PRIVATE);
            clientId = sp.getString("cid", "");
            if (clientId.isEmpty()) {
                clientId = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("cid", clientId).apply();
            }
        }
        deliverClientId(context);
    }

    public synchronized <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> userIntentService) {
        intentService = userIntentService;
        deliverClientId(context);
    }

    /** beginHour 0-23, duration 0-23 hours; a duration of 0 turns the silent period off. */
    public synchronized boolean setSilentTime(Context context, int beginHour, int duration) {
        if (beginHour < 0 || beginHour > 23 || duration < 0 || duration > 23) return false;
        silentBeginHour = beginHour;
        silentDuration = duration;
        return true;
    }

    private void deliverClientId(Context context) {
        if (clientId == null || intentService == null) return;
        try {
            GTIntentService service = intentService.getDeclaredConstructor().newInstance();
            service.onReceiveClientId(context.getApplicationContext(), clientId);
        } catch (Exception ignored) {
        }
    }
}
