// Stand-in for the Honor push SDK (com.hihonor.push.sdk), which no public registry serves:
// the service an app extends to get tokens and data messages. The stand-in keeps no connection,
// so it calls neither by itself.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HonorMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String pushToken) {
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }
}
