// Stand-in for the JPush (极光推送) SDK's cn.jpush.android.service.JPushMessageReceiver. The SDK
// broadcasts cn.jpush.android.intent.RECEIVE_MESSAGE to the app's subclass; this base class turns
// a broadcast carrying a registration id into onRegister.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String registrationId = intent == null ? null : intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
        if (registrationId != null) onRegister(context, registrationId);
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
