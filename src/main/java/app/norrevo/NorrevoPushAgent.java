/*
 * Acts as the process-wide entry point that starts, restarts and stops push delivery. initPush
 * checks the enabled flag; when push is on it shows a notification, sets push status 1,
 * initializes the network helper, starts the socket threads and then starts the push service.
 * restartPush and stopPush do not touch the threads directly: they send do_command 2 or 3 to
 * NorrevoService through startService. setCid binds the device id once all its inputs are present.
 */
package app.norrevo;

import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import com.torbedor.norrevo.service.NorrevoService;

import zalverel.pushservice.PushServiceHelper;
import zalverel.util.Log2;
import zalverel.util.NotificationHelper;

public class NorrevoPushAgent {

    public static NorrevoPushAgent INSTANCE = new NorrevoPushAgent();

    public static NorrevoPushAgent getInstance() {
        return INSTANCE;
    }

    public void setCid(String deviceId) {

        final String appId = getAppId();
        final String userName = AppContext.getInstance().getUserName();
        Log2.d("NorrevoPushAgent "
                + "[[setCid]] aid:"
                + appId
                + " userName:"
                + userName
                + " cid:"
                + deviceId
        );
        // Binding happens only when the device id, app id and user name are all non-empty;
        // otherwise the call only logs.
        if (!TextUtils.isEmpty(deviceId)
                && !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(userName)) {
            AppContext.getInstance().bindPush(appId, deviceId, 8, userName);
        }

    }

    public void initPush() {
        if (!AppContext.getInstance().isPushEnabled()) {
            // When push is disabled, stopPush sets status 2 and sends command 3 to the service, so
            // none of the start steps below run.
            stopPush();
            return;
        }
        NotificationHelper.show(AppContext.getInstance().getContext(), 1);
        AppContext.getInstance().setPushStatus(1);
        NetworkHelper.getInstance().init();
        // Starting the socket threads before the push service means the write thread is already
        // running, or being reconnected, when the service starts.
        SocketThreadManager.getInstance().startThread();
        PushServiceHelper.getInstance().start();
    }

    public void restartPush() {
        Intent intent = new Intent(AppContext.getInstance().getContext(), NorrevoService.class);
        intent.putExtra("do_command", 2);
        AppContext.getInstance().getContext().startService(intent);
        // Process id and thread name are logged so it is visible which process and thread asked
        // for the restart.
        Log2.d("NorrevoPushAgent [[restartPush]] myPid:"
                + Process.myPid() + " getName:"
                + Thread.currentThread().getName() + " id:"
                + Thread.currentThread().getId());
    }

    public void stopPush() {
        // Any throwable from updating the status or starting the service is logged and swallowed,
        // so callers such as initPush never see a failure.
        try {
            AppContext.getInstance().setPushStatus(2);
            Intent intent = new Intent(AppContext.getInstance().getContext(), NorrevoService.class);
            intent.putExtra("do_command", 3);
            AppContext.getInstance().getContext().startService(intent);
        } catch (Throwable e) {
            Log2.e(e);
        }
    }


    public String getAppId() {
        return "YOUR_PUSH_APP_ID";
    }

}
