/*
 * Takes the registration id that the JPush SDK reports in onRegister and hands it to
 * PushRegistrar.saveToken under the "jpush" tag, the same way the Getui client id is saved.
 */
package com.pelnevo.forum.push;

import android.content.Context;

import app.push.PushRegistrar;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** 极光消息接收器 */
public class JPushReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        PushRegistrar.saveToken(context, "jpush", registrationId);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
