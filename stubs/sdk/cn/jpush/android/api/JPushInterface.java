// Stand-in for the JPush (极光推送) SDK's cn.jpush.android.api.JPushInterface. init registers this
// install: it gets a registration id (kept across starts, as the SDK does), which
// getRegistrationID returns from then on and which is broadcast to the app's JPushMessageReceiver
// (action cn.jpush.android.intent.RECEIVE_MESSAGE, category = package).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Random;

public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    private static String registrationId = "";

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (registrationId.isEmpty()) {
            SharedPreferences sp = app.getSharedPreferences("jpush_sdk", Context.MODE_PRIVATE);
            registrationId = sp.getString("registration_id", "");
            if (registrationId.isEmpty()) {
                // Registration ids look like "1a0018970a8b2c3d4e5".
                registrationId = String.format(Locale.US, "%03x%016x", new Random().nextInt(0x1000), new Random().nextLong());
                sp.edit().putString("registration_id", registrationId).apply();
            }
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        app.sendBroadcast(intent);
    }

    /** "" until init has registered this install. */
    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }
}
