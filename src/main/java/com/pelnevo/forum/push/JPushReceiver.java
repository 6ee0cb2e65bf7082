package com.pelnevo.forum.push;

import android.content.Context;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/** 极光消息接收器 */
public class JPushReceiver extends JPushMessageReceiver {

    /**
     * The body is empty, so opening a notification triggers nothing here.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
