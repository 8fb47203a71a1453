package app.norrevo;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.push.PushMessageListener;
import zalverel.config.FeatureSwitch;
import zalverel.push.PushDispatcher;
import zalverel.push3.MessageInfo;
import zalverel.push3.MessageListener;
import zalverel.task.TaskExecutor;

/**
 * State of the push connection shared by its service, receiver and threads: the user and switch
 * the app handed over, the push status, the threads of the socket, and the binding of the
 * device's push id to the user. The socket threads report to it, and it hands each message event
 * to the app's push listener.
 */
public class AppContext implements MessageListener {

    public static final int STATUS_STARTED = 1;
    public static final int STATUS_STOPPED = 2;
    private static final String KEY_PUSH_STATUS = "key_norrevo_push_status";

    private static volatile AppContext instance;

    /** The user the app handed over, "" when none. */
    public String username = "";
    /** Whether the user allows push; set from the app's intents. */
    public boolean norrevoSwitch = true;

    private final List<Thread> threads = new ArrayList<Thread>();

    public final MessageListener messageListener = new PushMessageListener();

    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

    /** The app's facts the push client sends (context, device, channel, user). */
    public static AppContext getAppInfo() {
        return getInstance();
    }

    public Context getContext() {
        return APP.getAppContext();
    }

    public String getDeviceId() {
        return Device.getDeviceId();
    }

    public String getChannelId() {
        return Device.getChannelId();
    }

    public String getUserId() {
        return getUserName();
    }

    /** Push is on unless the user switched it off. */
    public boolean getDefaultSwitch() {
        return true;
    }

    public String getUserName() {
        if (!TextUtils.isEmpty(username)) {
            return username;
        }
        String name = Account.getInstance().getUserName();
        return name == null ? "" : name;
    }

    /** Push runs when the user allows it and has accepted the privacy agreement. */
    public boolean isPushEnabled() {
        return norrevoSwitch && FeatureSwitch.canStartPush();
    }

    public void setPushStatus(int status) {
        NorrevoManager.getInstance().putInt(KEY_PUSH_STATUS, status);
    }

    /** -1 without a network (see Device.getNetType). */
    public int getNetType() {
        return Device.getNetType();
    }

    /** Keeps the socket threads of the push connection. */
    public synchronized void registerThread(Thread thread) {
        threads.add(thread);
    }

    public synchronized List<Thread> getThreads() {
        return new ArrayList<Thread>(threads);
    }

    /** Binds the device's push id (cid) to the app and the user on the push server. */
    public void bindPush(final String appId, final String cid, final int platform, final String userName) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = URL.appendURLParam(PushDispatcher.buildCidBindUrl(appId, cid, platform));
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        String body = response.body() == null ? "" : response.body().string();
                        LOG.I("Norrevo", "bind " + userName + ": " + PushDispatcher.isBindSuccess(body));
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

    @Override
    public void onMessageIds(Set<String> messageIds) {
        messageListener.onMessageIds(messageIds);
    }

    @Override
    public void onStart() {
        messageListener.onStart();
    }

    @Override
    public void onMessages(List<MessageInfo> messageInfoList) {
        messageListener.onMessages(messageInfoList);
    }

    @Override
    public void onStop() {
        messageListener.onStop();
    }

    @Override
    public void onMessage(MessageInfo messageInfo) {
        messageListener.onMessage(messageInfo);
    }

    @Override
    public void onClear() {
        messageListener.onClear();
    }
}
