// Stand-in for the Getui (个推) push SDK's com.igexin.sdk.PushService: the push service the app
// may subclass and declare in its manifest. It does no work here.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
