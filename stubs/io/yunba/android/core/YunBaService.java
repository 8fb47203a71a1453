// Stand-in for the Yunba push SDK (io.yunba.android), which no public registry serves:
// its push service; the stand-in keeps no connection, so the service does nothing.
package io.yunba.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YunBaService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
