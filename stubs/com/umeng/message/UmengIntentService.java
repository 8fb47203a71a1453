// Stand-in for the Umeng push SDK 6.4+ (com.umeng.message), which no public registry serves
// (Maven Central has only push 6.0.1, without api.UPushRegisterCallback): one of the SDK's services; the stand-in runs no push connection, so it does nothing.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
