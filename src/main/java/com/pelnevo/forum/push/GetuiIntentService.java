/*
 * Receives callbacks from the Getui push SDK. When the SDK assigns this device a client id, the id
 * goes to PushRegistrar.saveToken under the "getui" tag.
 */
package com.pelnevo.forum.push;

import android.content.Context;

import app.push.PushRegistrar;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GetuiIntentService extends GTIntentService {

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // The "getui" tag keeps this token apart from the one JPushReceiver saves under "jpush",
        // though both go through the same saveToken call.
        PushRegistrar.saveToken(context, "getui", clientId);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    }
}
