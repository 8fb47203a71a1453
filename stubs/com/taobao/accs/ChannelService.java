// Stand-in for the Alibaba accs channel (com.taobao.accs), which no public registry serves:
// its push service; the stand-in keeps no connection, so the service does nothing.
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
