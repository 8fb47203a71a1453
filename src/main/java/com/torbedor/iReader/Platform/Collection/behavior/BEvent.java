/*
 * Collects app analytics events and schedules their upload on one background HandlerThread. init
 * returns early unless it runs in the main package process or its ":norrevo" process. Otherwise it
 * builds the work thread, a main-thread handler, the main event queue and upload settings read
 * from preferences, then sets enabled and starts a repeating upload timer. The event overloads
 * check their ids and keys, then either post an UploadTask to send at once or post a runnable that
 * adds an EventInfo or MobEvent to the main queue, a per-scene queue or the real-time queue.
 * Upload timers are Messages whose what is a scene id; an arg1 of 1 makes handleMessage schedule
 * the next one. exit turns collection off, saves the scene configs to a file that loadConfigs
 * reads on the next init, records an app_close event and quits the work thread.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.upload.ClientDataEvent;
import zalverel.upload.ClientDataUtil;
import zalverel.upload.ConfigUploadTask;
import zalverel.upload.EventInfo;
import zalverel.upload.EventQueue;
import zalverel.upload.MobEvent;
import zalverel.upload.SessionEvent;
import zalverel.upload.TopicEvent;
import zalverel.upload.UploadConfig;
import zalverel.upload.UploadTask;
import app.upload.LogTopics;
import analytics.RealTimeRepairManager;
import analytics.UcEventManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行为埋点收集
 */
public final class BEvent {
 
    public static final String TAG = "BEvent";

    /**
     * Scene configs keyed by EventConfig.getScene(). The same integer is used as the Message what
     * for that scene's upload timer, so handleMessage can look up the config from msg.what.
     */
    public static ConcurrentHashMap<Integer, EventConfig> configs;// 扩展场景的配置信息
    /**
     * Per-scene event queues, keyed by scene like configs and created on first use in event(id,
     * data, eventConfig).
     */
    public static ConcurrentHashMap<Integer, EventQueue> eventQueues;// 扩展场景的队列
    /**
     * Handler on eventThread's looper. It stays null until init gets past its process check, and
     * post, postDelayed and trigUploadTimer all do nothing while it is null.
     */
    public static Handler workHandler;
    public static HandlerThread eventThread;
    public static String sLogPath;
    public static Handler mainHandler;
    public static String configFilePath;
    /**
     * Set from the caller's context in init; getAppContext falls back to APP.getAppContext() while
     * it is still null.
     */
    public static Context appContext;
    public static UcEventManager ucManager;
    /**
     * Volatile because the event methods read it from any calling thread, while init and exit
     * write it. Public entry points return at once while it is false.
     */
    public static volatile boolean enabled;// false:不收集行为数据
    public static EventQueue mainEventQueue;// 主队列
    /**
     * Created on the work thread the first time eventReal runs, not in init.
     */
    public static EventQueue realTimeQueue;// 实时队列

    /**
     * Data key that, when mapped to "true", makes the map-based event overloads remove it and
     * enqueue on the calling thread instead of posting to the work thread.
     */
    public static final String CRASH_MARK = "crash_mark";

    public static RealTimeRepairManager realtimeRepairManager;

    /**
     * Message what codes that are also scene ids. trigUploadTimer sends an EventConfig's scene as
     * the what, so config scenes that match these values get the special handling below, and any
     * other scene goes to the default branch.
     */
    private static class MessageWhat {
        private static final int SCENE_UPLOAD = 1;
        private static final int SCENE_BOOKSTORE = 2;
        private static final int SCENE_CLICK = 3;
        private static final int SCENE_EXPOSURE = 4;
        private static final int SCENE_HOTWORD = 5;
        private static final int SCENE_STARTAPP = 6;
        private static final int SCENE_SHUZHI = 7;
        private static final int SCENE_AUDIO = 8;
    }
    
    /**
     * Instantiation always fails; all members are static.
     */
    public BEvent() {
        throw new AssertionError();
    }

    /**
     * 初始化
     * 
     * @param context 上下文
     */
    public static synchronized void init(Context context) {
        // Bodies run as long as init keeps returning before enabled is set, which happens after
        // the process check or when no cache directory is found. Once collection is enabled,
        // further calls are ignored until exit clears the flag.
        LOG.D(TAG, "realtime2 bevent init context：" + context + " init: " + enabled);
        if (context == null || enabled) {
            return;
        }

        try {
            // Finds this pid among the running processes. Only a process named exactly like the
            // package or the package plus ":norrevo" may continue. Any Throwable raised during
            // this check is only logged, and init then carries on as if the check passed.
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
            String pn = IreaderApplication.getInstance().getPackageName();
            int myPid = Process.myPid();
            boolean isUI = true;
            for (RunningAppProcessInfo info : list) {
                if (info.pid == myPid && !info.processName.equals(pn) && !info.processName.equals(pn + ":norrevo")) {
                    isUI = false;
                    break;
                }
            }
            if (!isUI) {
                LOG.D(TAG, "not UI or norrevo process...");
                return;
            }
        } catch (Throwable e) {
            LOG.E(TAG, " get process info::" + e);
        }
        LOG.D(TAG, "init...");
        appContext = context.getApplicationContext();

        // All queue work, upload tasks and timer messages are serialized on this single
        // background-priority thread.
        eventThread = new HandlerThread("MobAnalysis", Process.THREAD_PRIORITY_BACKGROUND);
        // Reads UploadConfig.uploadEnabled, which setDebugEnabled writes, so that setter only
        // affects this step if it is called before init.
        if (!UploadConfig.uploadEnabled) {
            CrashHandler.getInstance().wrapIgnoreThread(eventThread);
        }
        eventThread.start();
        workHandler = new Handler(eventThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what is a scene id. msg.arg1 == 1 means the timer should re-arm itself after
                // this upload; otherwise the message fires once. Every branch posts its upload
                // task back onto this same handler, so the upload runs after this message returns,
                // on the same thread.
                switch (msg.what) {
                    case MessageWhat.SCENE_CLICK:
                        // The config stays null when the map has not been created or holds no
                        // entry for this scene. The null is then passed to ConfigUploadTask
                        // unchanged.
                        EventConfig config = null;
                        if (getConfigs() != null) {
                            config = (EventConfig) getConfigs().get(msg.what);
                        }

                        if (ClientDataUtil.isAllowedNetwork()) {
                            post(new ConfigUploadTask(config));
                        }
                        break;
                    case MessageWhat.SCENE_BOOKSTORE:
                        //书城setting上传场景
                        ActionManager.sendBroadcast(new Intent("SHOW_BOOK_STORE"));

                        config = null;
                        if (getConfigs() != null) {
                            config = (EventConfig) getConfigs().get(msg.what);
                        }
                        if (ClientDataUtil.isAllowedNetwork()) {
                            post(new ConfigUploadTask(config));
                        }
                        // Re-arm delay: the config's delay if it is at least
                        // UploadConfig.minUploadIntervalMillis, else 5 * 60 * 1000 = 300000 ms.
                        // For example, with a 60000 ms minimum, a config delay of 600000 ms is
                        // used as is, while a null config or a 30000 ms delay gives 300000 ms.
                        if (msg.arg1 == 1) {
                            long delay = 0;
                            if (config != null && config.getDelayTime() >= UploadConfig.minUploadIntervalMillis) {
                                delay = config.getDelayTime();
                            } else {
                                delay = 5 * 60 * 1000;
                            }

                            trigUploadTimer(delay, 1, config);
                        }
                        break;
                    case MessageWhat.SCENE_HOTWORD:
                        config = null;
                        if (getConfigs() != null) {
                            config = (EventConfig) getConfigs().get(msg.what);
                        }
                        LOG.D(TAG, "realtime2 bevent SCENE_REALTIME_REPAIR realtimeConfig: " + config);
                        if (ClientDataUtil.isAllowedNetwork()) {
                            post(new ConfigUploadTask(config));
                        }
                        break;
                    case MessageWhat.SCENE_UPLOAD:
                        //上传定时器触发
                        LOG.D(TAG, "upload timer...");
                        if (ClientDataUtil.isAllowedNetwork()) {
                            post(new ConfigUploadTask());
                        }

                        if (msg.arg1 == 1) {
                            // A zero interval would re-post this message with no delay in an
                            // endless loop, so it is replaced with 15 * 60 * 1000 = 900000 ms
                            // before re-arming.
                            if (UploadConfig.uploadIntervalMillis == 0) {
                                UploadConfig.uploadIntervalMillis = 15 * 60 * 1000;
                            }
                            trigUploadTimer(UploadConfig.uploadIntervalMillis, 1);
                        }
                        break;
                    case MessageWhat.SCENE_STARTAPP:
                    case MessageWhat.SCENE_SHUZHI:
                        config = null;
                        if (getConfigs() != null) {
                            config = (EventConfig) getConfigs().get(msg.what);
                        }
                        if (ClientDataUtil.isAllowedNetwork()) {
                            post(new ConfigUploadTask(config));
                        }
                        if (msg.arg1 == 1) {
                            // Here the comparison is strict: a config delay equal to
                            // minUploadIntervalMillis falls back to uploadIntervalMillis, and so
                            // does a null config. For example, with a minimum of 60000, a delay of
                            // 60000 re-arms after uploadIntervalMillis and a delay of 60001
                            // re-arms after 60001 ms.
                            trigUploadTimer(config != null && config.getDelayTime() > UploadConfig.minUploadIntervalMillis ? config.getDelayTime() : UploadConfig.uploadIntervalMillis, 1, config);
                        }
                        break;
                    // Uses the config stored in msg.obj instead of the configs map.
                    // trigUploadTimer sets obj only for configs whose isQueueCustomConfig() is
                    // true, so otherwise a null config is passed. This branch never re-arms.
                    case MessageWhat.SCENE_AUDIO:
                        LOG.D(TAG, "upload timer...");
                        if (ClientDataUtil.isAllowedNetwork()) {
                            LOG.E(TAG, "开始准备上传阅读时长布点了");
                            post(new ConfigUploadTask((EventConfig) msg.obj));
                        }

                        break;
                    // Exposure uploads are handed to the UcEventManager's cached file and never
                    // re-armed here.
                    case MessageWhat.SCENE_EXPOSURE:
                        if (ClientDataUtil.isAllowedNetwork() && getUcManager() != null) {
                            getUcManager().uploadCacheFile();
                        }
                        break;
                    // Any other scene id, normally an extension scene registered through event(id,
                    // data, eventConfig) or loadConfigs. The re-arm rule is the same as for the
                    // bookstore scene, except that the fallback is uploadIntervalMillis instead of
                    // five minutes.
                    default:
                        config = null;
                        if (getConfigs() != null) {
                            config = (EventConfig) getConfigs().get(msg.what);
                        }

                        if (ClientDataUtil.isAllowedNetwork()) {
                            post(new ConfigUploadTask(config));
                        }

                        if (msg.arg1 == 1) {
                            long delay = 0;
                            if (null != config && config.getDelayTime() >= UploadConfig.minUploadIntervalMillis) {
                                delay = config.getDelayTime();
                            } else {
                                delay = UploadConfig.uploadIntervalMillis;
                            }
                            trigUploadTimer(delay, 1, config);
                        }
                        break;
                }
            }
        };
        // Used only by exit and destroy, so that the app_close event and the thread quit are
        // queued on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        mainEventQueue = new EventQueue();

        try {
            // On failure this falls back to the app cache directory. configFilePath is assigned
            // only in the first branch, so exit and loadConfigs use whatever value it already had.
            sLogPath = FILE.getEventDir(".mob_analysis");
            configFilePath = FILE.getEventRootDir() + "/configs";
        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                sLogPath = getAppContext().getCacheDir() + File.separator
                        + ".mob_analysis";
            } catch (Exception ex) {
                // With no usable log directory, init stops before enabled is set, so events stay
                // disabled and a later init call will try again.
                LOG.e("getCacheDir fail", e);
                return;
            }
        }

        FILE.createDir(sLogPath);

        // Persisted upload settings, with defaults used when no value has been stored: network
        // type "-1", 300 * 1024 = 307200 bytes per upload, 100 records, 30 days kept, and 900000
        // ms between uploads. updateConfig writes the same keys; in this class they are only read
        // back here.
        UploadConfig.allowNetworkType = SPHelperTemp.getInstance().getString(
                "allownetworktype", "-1");
        UploadConfig.maxUploadFileSize = SPHelperTemp.getInstance().getLong(
                "singleuploadsize", 300 * 1024);
        UploadConfig.maxRecordCount = SPHelperTemp.getInstance().getInt(
                "uploadintervaltime", 100);
        UploadConfig.logReserveDays = SPHelperTemp.getInstance().getInt(
                "reservedays", 30);
        UploadConfig.uploadIntervalMillis = SPHelperTemp.getInstance().getLong(
                "uploadtimermillis", 15 * 60 * 1000);

        // Set only after the work handler and main queue exist, because the event methods check
        // this flag and then post to or enqueue on those objects.
        enabled = true;

        ucManager = new UcEventManager();
        ucManager.triggerUpload();
        LOG.D(TAG, "realtime2 bevent init");
        realtimeRepairManager = new RealTimeRepairManager();
        realtimeRepairManager.triggerUpload();
        postSessionEvent();
        // Starts the repeating SCENE_UPLOAD timer with zero delay. It fires after the session
        // event posted just above, since both go through the same handler.
        trigUploadTimer(0, 1);
        ReadDuration.trigUploadReadDuration();

        // Loads the saved scene configs on the work thread, after the messages already posted, so
        // the file read stays off the calling thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                reloadConfigs();
            }
        });
    }

    /**
     * Adds a SessionEvent to the main queue on the work thread. Before init it does nothing,
     * because post drops the task.
     */
    public static void postSessionEvent() {
        post(new Runnable() {
            @Override
            public void run() {
                LOG.D(TAG, "postSessionEvent...");
                getMainEventQueue().enqueue(new SessionEvent());
            }
        });
    }

    /**
     * @param delay 延时
     * @param repeatUpload  0:不循环上传，1:循环上传
     */
    public static void trigUploadTimer(long delay, int repeatUpload) {
        trigUploadTimer(delay, repeatUpload, null);
    }

    /**
     * @param delay     延时
     * @param repeatUpload      0:不循环上传，1:循环上传
     * @param newConfig 配置
     */
    public static void trigUploadTimer(long delay, int repeatUpload, EventConfig newConfig) {
        // The message comes from Android's pool. Without a work handler the timer is silently
        // dropped.
        if (workHandler != null) {
            if (newConfig != null)
                LOG.D(TAG, "trigUploadTimer " + newConfig.toString());
            Message msg = Message.obtain();
            msg.arg1 = repeatUpload;
            if (newConfig != null) {
                msg.what = newConfig.getScene();
            } else {
                msg.what = MessageWhat.SCENE_UPLOAD;
            }

            // Only queue-custom configs travel inside the message; the other branches of
            // handleMessage look the config up in configs by scene.
            if (newConfig != null && newConfig.isQueueCustomConfig()) {
                msg.obj = newConfig;
            }
            workHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Builds the EventInfo on the work thread from the map reference captured here, so later
     * changes the caller makes to data before the task runs are seen by it.
     */
    public static void postEvent(final String type, final String id,
                                 final Map<String, String> data) {
        post(new Runnable() {
            @Override
            public void run() {
                EventInfo info = new EventInfo(type, id, data);
                getMainEventQueue().enqueue(info);
            }
        });
    }

    public static void event(String id) {
        // With a null literal, overload resolution picks the ArrayMap variant, so this ends in the
        // six-argument event with null data.
        event(id, null, false);
    }

    /**
     * @param id   自定义id，应该为不同的事件设置不同的id，用来统计
     * @param data 自定义携带数据，可携带转为json的数据
     */
    public static void event(String id, String data) {
        // If data parses as a JSON object, its re-serialized text is posted as an "event" type
        // record. If parsing throws, the raw string is wrapped as {"key": data} and sent through
        // the ArrayMap overload. For example, "abc" becomes {"key":"abc"}.
        try {
            JSONObject jsonObject = new JSONObject(data);
            event("event", id, jsonObject.toString(), false);
        } catch (Throwable t) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("key", data);
            event(id, map);
        }
    }

    /**
     * @param type     "event"或"page"
     * @param id       自定义id，不能为空
     * @param data     自定义携带数据，不能为null
     * @param realTime true:实时
     */
    public static void event(String type, String id, String data, boolean realTime) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException(
                    "eventId Could not be null"));
            return;
        }
        if (data == null) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException(
                    "param Could not be null"));
            return;
        }

        // Real-time sends an UploadTask whatever the type. Otherwise only "event" and "page" are
        // recorded, and any other type is silently dropped.
        if (realTime) {
            UploadTask task = new UploadTask(id, data);
            LOG.D(TAG, "post realTime event... ");
            post(task);
        } else if (TextUtils.equals("event", type)) {
            postEventInfo("eventInfo", id, data);
        } else if (TextUtils.equals("page", type)) {
            postEventInfo("pageInfo", id, data);
        }
    }

    /**
     * @param id          自定义id，应该为不同的事件设置不同的id，用来统计
     * @param data        自定义携带数据
     * @param eventConfig 配置信息
     */
    public static void eventReal(final String id, final String data, final EventConfig eventConfig) {
        // Unlike the scene-queue variant, this does not register the config or start a timer; the
        // event goes to the shared real-time queue, which is created here if needed. Without a
        // config the data type defaults to 2.
        post(new Runnable() {
            @Override
            public void run() {
                int dataType = null == eventConfig ? 2 : eventConfig.getDataType();
                MobEvent mobEvent = new MobEvent("", dataType, id, data);

                // The log directory is created before enqueueing, because the queue for this
                // config writes under that path.
                if (null != eventConfig && !TextUtils.isEmpty(eventConfig.getLogPath())) {
                    FILE.createDir(eventConfig.getLogPath());
                }

                // Lazy creation happens only inside runnables on the single work thread, so two
                // calls cannot race to create two queues.
                if (null == getRealTimeQueue()) {
                    setRealTimeQueue(new EventQueue());
                }

                if (null != getRealTimeQueue()) {
                    getRealTimeQueue().enqueue(mobEvent, true, eventConfig);
                }
            }
        });
    }

    /**
     * @param id          自定义id，应该为不同的事件设置不同的id，用来统计
     * @param data        自定义携带数据
     * @param eventConfig 配置信息，为null时放入主队列
     */
    public static void event(final String id, final String data, final EventConfig eventConfig) {
        post(new Runnable() {
            @Override
            public void run() {
                int dataType = null == eventConfig ? 2 : eventConfig.getDataType();
                MobEvent mobEvent = new MobEvent("", dataType, id, data);

                // With a config, the event goes to that scene's own queue, which is created and
                // registered on first use; the config is stored or replaced in configs. Without
                // one, it goes to the main queue with data type 2.
                if (null != eventConfig) {
                    if (!TextUtils.isEmpty(eventConfig.getLogPath())) {
                        FILE.createDir(eventConfig.getLogPath());
                    }

                    if (null == getConfigs()) {
                        setConfigs(new ConcurrentHashMap<Integer, EventConfig>());
                    }

                    if (null == getEventQueues()) {
                        setEventQueues(new ConcurrentHashMap<Integer, EventQueue>());
                    }

                    EventQueue eventQueue = (EventQueue) getEventQueues().get(eventConfig.getScene());
                    if (null == eventQueue) {
                        eventQueue = new EventQueue(eventConfig);
                        addEventQueue(eventConfig, eventQueue);
                    }

                    getConfigs().put(eventConfig.getScene(), eventConfig);

                    eventQueue.enqueue(mobEvent);

                    // Starts the scene's repeating timer only if no message with this scene id is
                    // already pending. Otherwise every event would add another timer loop, because
                    // each fired timer re-arms itself.
                    if (!getWorkHandler().hasMessages(eventConfig.getScene())) {
                        trigUploadTimer(0, 1, eventConfig);
                    }
                } else {
                    getMainEventQueue().enqueue(mobEvent);
                }

            }
        });
    }

    public static void event(String id, boolean realTime) {
        // The null literal resolves to the ArrayMap overload, as in event(String).
        event(id, null, realTime);
    }

    public static void event(String id, int type) {
        // The integer is stored as text under "key"; for example, 3 becomes {"key":"3"}.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("key", String.valueOf(type));
        event(id, map);
    }

    public static void event(String id, HashMap<String, String> data) {
        // A HashMap argument matches only the Map overload, so this goes through the
        // three-argument Map version with its checks.
        event(id, data, false);
    }

    public static void event(String id, ArrayMap<String, String> data) {
        // Goes through the ArrayMap overload, which passes a null scene name, flag false and a
        // null config to the six-argument event.
        event(id, data, false);
    }

    public static void event(String id, Map<String, String> data) {
        event(id, data, false);
    }

    public static void event(String id, ArrayMap<String, String> data, boolean realTime) {
        event(null, false, id, data, realTime, null);
    }

    /**
     * @param data     自定义携带数据，所有key不能为null或者空串
     * @param realTime true:实时
     * @param config   配置信息
     */
    public static void clickEvent(Map<String, String> data, boolean realTime, EventConfig config) {
        // Topic-based events pass flag true with a null id, so the six-argument event skips the id
        // check and uses the topic as the scene name.
        event(LogTopics.topic1, true, null, data, realTime, config);
    }

    /**
     * @param data     自定义携带数据，所有key不能为null或者空串
     * @param realTime true:实时
     * @param config   配置信息
     */
    public static void showEvent(Map<String, String> data, boolean realTime, EventConfig config) {
        // The topic depends on the mode: topic3 for real-time sends and topic4 for queued events.
        if (realTime) {
            event(LogTopics.topic3, true, null, data, realTime, config);
        } else {
            event(LogTopics.topic4, true, null, data, realTime, config);
        }
    }

    public static void liveFeedEvent(Map<String, String> data, boolean realTime, EventConfig config) {
        event(LogTopics.liveAudienceFeed, true, null, data, realTime, config);
    }

    /**
     * 观看直播
     */
    public static void liveWatchEvent(Map<String, String> data, boolean realTime, EventConfig config) {
        event(LogTopics.liveAudienceWatch, true, null, data, realTime, config);
    }

    /**
     * 用户推送
     *
     * @param data     自定义携带数据
     * @param realTime true:实时
     * @param config   配置信息
     */
    public static void pushEvent(Map<String, String> data, boolean realTime, EventConfig config) {
        event(LogTopics.userRashPush, true, null, data, realTime, config);
    }

    /**
     * 扩展收集接口
     *
     * @param data      自定义携带数据
     * @param realTime  true:实时
     * @param config    配置信息
     * @param needFresh true 手动触发 false不手动触发
     */
    public static void event(String sceneName, boolean flag, String id,
                             Map<String, String> data, boolean realTime, EventConfig config, boolean needFresh) {
        // Same routing as the six-argument overload but with no enabled check and no key
        // validation. On the queued topic path it builds a MobEvent with data type 9 and passes
        // needFresh to enqueue.
        if (realTime) {
            UploadTask task = null;
            if (!flag) {
                task = new UploadTask(id, data);
            } else {
                task = new UploadTask(sceneName, data, true);
            }
            task.setConfig(config);

            LOG.d("post realTime event... ");
            post(task);
        } else {
            // For a crash-marked map, the marker is removed from the caller's map and the
            // EventInfo is enqueued on the calling thread, so it does not wait behind the work
            // thread's queue.
            if (null != data && data.containsKey(CRASH_MARK) && data.get(CRASH_MARK).equals("true")) {
                data.remove(CRASH_MARK);
                EventInfo info = new EventInfo("eventInfo", id, data);
                mainEventQueue.enqueue(info);
            } else {
                if (!flag) {
                    postEvent("eventInfo", id, data);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            MobEvent info = new MobEvent("", 9, sceneName, data);
                            getMainEventQueue().enqueue(info, needFresh);
                        }
                    });
                }
            }
        }
    }

    /**
     * 实时收集，传递的参数放在JSONObject里面
     *
     * @param id         id
     * @param dataObject JSONObject的格式数据
     */
    public static void realTimeEvent(String id, com.alibaba.fastjson.JSONObject dataObject) {
        // The JSON is carried in the EventConfig's param data, not in a data map. The id becomes
        // the scene name with flag true, so the id and key checks in the next method pass with
        // null data.
        if (null != dataObject) {
            EventConfig eventConfig = new EventConfig.Builder().setParamData(dataObject).build();
            event(id, true, null, null, true, eventConfig);
        }
    }

    /**
     * 扩展收集接口
     *
     * @param id       自定义id，应该为不同的事件设置不同的id，用来统计
     * @param data     自定义携带数据，所有key不能为null或者空串
     * @param realTime true:实时
     * @param config   配置信息
     */
    public static void event(String sceneName, boolean flag, String id,
                             Map<String, String> data, boolean realTime, EventConfig config) {
        // Extension events (flag true) may have an empty id because they are identified by
        // sceneName. Every data key must be non-empty, or a custom crash is raised and the event
        // is dropped.
        if (!enabled) {
            return;
        }
        // 如果不是扩展收集，则ID不能是null，key不能是null
        if (TextUtils.isEmpty(id) && !flag) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException(
                    "eventId Could not be null"));
            return;
        }

        if (null != data) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    CrashHandler.throwCustomCrash(new IllegalArgumentException(
                            "event params key not be null"));
                    return;
                }
            }
        }

        // Real-time: an UploadTask is built from the id, or from the scene name with the true
        // marker for extension events, then given the config and posted. Otherwise the event is
        // queued, with the crash-mark path enqueued directly.
        if (realTime) {
            UploadTask task = null;
            if (!flag) {
                task = new UploadTask(id, data);
            } else {
                task = new UploadTask(sceneName, data, true);
            }
            task.setConfig(config);

            LOG.D(TAG, "post realTime event... ");
            post(task);
        } else {
            if (null != data && data.containsKey(CRASH_MARK) && data.get(CRASH_MARK).equals("true")) {
                data.remove(CRASH_MARK);
                EventInfo info = new EventInfo("eventInfo", id, data);
                mainEventQueue.enqueue(info);
            } else {
                if (!flag) {
                    postEvent("eventInfo", id, data);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Topic events queued here use data type 2, while the seven-argument
                            // overload uses 9.
                            MobEvent info = new MobEvent("", 2, sceneName, data);
                            getMainEventQueue().enqueue(info);
                        }
                    });
                }
            }
        }
    }

    /**
     * @param id       自定义id，应该为不同的事件设置不同的id，用来统计
     * @param data     自定义携带数据，所有key不能为null或者空串
     * @param realTime 是否实时上传，业务代码里谨慎使用
     */
    public static void event(String id, Map<String, String> data, boolean realTime) {
        // Same checks as the six-argument overload. This version has no scene or config, and an
        // empty id is always rejected.
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException(
                    "eventId Could not be null"));
            return;
        }

        if (null != data) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    CrashHandler.throwCustomCrash(new IllegalArgumentException(
                            "event params key not be null"));
                    return;
                }
            }
        }

        if (realTime) {
            UploadTask task = new UploadTask(id, data);
            LOG.D(TAG, "post realTime event... ");
            post(task);
        } else {
            // A crash-marked event is enqueued on the calling thread with its marker removed;
            // every other queued event is posted to the work thread.
            if (null != data && data.containsKey(CRASH_MARK) && data.get(CRASH_MARK).equals("true")) {
                data.remove(CRASH_MARK);
                EventInfo info = new EventInfo("eventInfo", id, data);
                mainEventQueue.enqueue(info);
            } else {
                postEvent("eventInfo", id, data);
            }
        }
    }

    /**
     * 实时收集，"topic"参数作为主题，其余参数只收集字符串和JSON类型的值
     *
     * @param id   自定义id，不能为空
     * @param data 自定义携带数据，所有key不能为null或者空串
     */
    @Deprecated
    public static void eventObject(String id, ArrayMap<String, Object> data) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException(
                    "eventId Could not be null"));
            return;
        }

        if (null != data) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    CrashHandler.throwCustomCrash(new IllegalArgumentException(
                            "event params key not be null"));
                    return;
                }
            }
        }

        // A "topic" entry is taken out as the topic, and its value must be a String because it is
        // cast. Only String, JSONArray and JSONObject values go into params; others are skipped.
        // For example, {"topic":"t","a":"x","n":5} gives topic "t" and params {"a":"x"}.
        String topic = null;
        JSONObject dataObject = null;
        try {
            JSONObject params = new JSONObject();
            if (null != data && !data.isEmpty()) {
                Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    if (!TextUtils.isEmpty(entry.getKey()) && null != entry.getValue()) {
                        if (TextUtils.equals("topic", entry.getKey())) {
                            topic = (String) entry.getValue();
                            continue;
                        }
                        if (entry.getValue() instanceof String || entry.getValue() instanceof JSONArray
                                || entry.getValue() instanceof JSONObject) {
                            params.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            // The payload sent is {"event_id": id, "params": {...}}. If building it throws a
            // JSONException, dataObject stays null and the task is still posted.
            JSONObject object = new JSONObject();
            object.put("event_id", TextUtils.isEmpty(id) ? "" : id);
            object.put("params", params);
            dataObject = object;
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
        }

        UploadTask task = new UploadTask(topic, id, dataObject);
        LOG.D(TAG, "post realTime event... ");
        post(task);
    }

    /**
     * 实时收集，"topic"参数作为主题，其余参数只收集字符串和JSON类型的值
     *
     * @param id   自定义id，不能为空
     * @param data 自定义携带数据，所有key不能为null或者空串
     */
    @VersionCode(720)
    public static void eventObjectNew(String id, HashMap<String, Object> data) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            CrashHandler.throwCustomCrash(new IllegalArgumentException(
                    "eventId Could not be null"));
            return;
        }

        if (null != data) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    CrashHandler.throwCustomCrash(new IllegalArgumentException(
                            "event params key not be null"));
                    return;
                }
            }
        }

        // Same topic and value filtering as eventObject. Here the params object is sent without
        // the event_id wrapper and with the extra true argument, and a JSONException leaves params
        // null.
        String topic = null;
        JSONObject params;
        try {
            params = new JSONObject();
            if (null != data && !data.isEmpty()) {
                Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    if (!TextUtils.isEmpty(entry.getKey()) && null != entry.getValue()) {
                        if (TextUtils.equals("topic", entry.getKey())) {
                            topic = (String) entry.getValue();
                            continue;
                        }
                        if (entry.getValue() instanceof String || entry.getValue() instanceof JSONArray
                                || entry.getValue() instanceof JSONObject) {
                            params.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
            params = null;
        }

        UploadTask task = new UploadTask(topic, id, params, true);
        LOG.D(TAG, "post realTime event... ");
        post(task);
    }

    /**
     * @param view 调用的View
     */
    public static void onPageStart(View view) {
        // The null check comes before the enabled check, so a null view is always logged. The page
        // id is the view's fully qualified class name.
        if (null == view) {
            LOG.D(TAG, "view Could not be null ");
            return;
        }
        if (!enabled) {
            return;
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("lifeCycle", "onPageStart");
        postEvent("pageInfo", view.getClass().getName(), map);
    }

    /**
     * @param view 调用的View
     */
    public static void onPageEnd(View view) {
        if (null == view) {
            LOG.D(TAG, "view Could not be null ");
            return;
        }
        if (!enabled) {
            return;
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("lifeCycle", "onPageEnd");
        postEvent("pageInfo", view.getClass().getName(), map);
    }

    /**
     * 发送退出事件
     */
    public static void exit(final int apkExit) {
        // Disables collection first, so event calls made from here on return early. A later init
        // can run again because it only refuses while enabled is true.
        java.io.ObjectOutputStream oos = null;
        LOG.D(TAG, "exit...");
        enabled = false;

        if (null != configs) {
            // Scene key 5 (SCENE_HOTWORD) is removed before saving, so that config is not in the
            // file that loadConfigs reads back on the next start.
            configs.remove(MessageWhat.SCENE_EXPOSURE + 1);
            try {
                // The whole configs map is written with Java serialization to configFilePath, the
                // same file loadConfigs reads.
                oos = new java.io.ObjectOutputStream(new FileOutputStream(
                        configFilePath));
                oos.writeObject(configs);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e(e);
            } finally {
                FILE.close(oos);
            }
        }

        // For apkExit 1 the app_close event is enqueued right away on the calling thread.
        // Otherwise it is placed at the front of the main thread's queue, so it runs before the
        // quit task that destroy posts afterwards.
        if (apkExit == 1) {
            postAppClose(apkExit);
        } else if (null != mainHandler) {
            mainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    sendAppClose(apkExit);
                }
            });
        }

        destroy();
    }

    /**
     * 发送退出事件
     */
    public static void postAppClose(int apkExit) {
        // The exit code is stored as text under "type"; enqueue is called on the caller's thread
        // with true as its second argument.
        Map<String, String> map = new ArrayMap<>();
        map.put("type", apkExit + "");
        EventInfo info = new EventInfo("eventInfo", "app_close", map);
        mainEventQueue.enqueue(info, true);
    }

    public static void destroy() {
        LOG.D(TAG, "Call destroy()");
        // The quit is posted to the main thread, not run here, so it happens after anything exit
        // placed ahead of it on that queue.
        if (null != mainHandler) {
            // stop handler
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (null != getEventThread()) {
                        // quitSafely exists from API 18 (JELLY_BEAN_MR2). It delivers messages
                        // that are already due and drops pending delayed ones, such as upload
                        // timers. Older devices use quit, which drops all pending messages.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            try {
                                getEventThread().quitSafely();
                            } catch (Throwable e) {
                                LOG.e("quitSafely：", e);
                            }
                        } else {
                            getEventThread().quit();
                        }
                    }
                }
            });
        }
    }

    public static void sendAppClose(int apkExit) {
        // Same effect as postAppClose; exit reaches it through the main-thread runnable.
        postAppClose(apkExit);
    }

    /**
     * 提交手机相关信息
     */
    public static void postClientData() {
        // Posts a ClientDataEvent when the stored sign differs from the freshly computed one, or
        // when the IMEI flag is false and the stored count is at most 3. This method only reads
        // these preferences. For example, a matching sign with the flag false and count 3 still
        // posts, while count 4 does not.
        String sign = SPHelperTemp.getInstance().getString(
                "clientdatasign", "");
        String clientSign = ClientDataUtil.getClientSign(appContext);
        boolean isPostIMEI = SPHelperTemp.getInstance().getBoolean(
                "imei_key", false);
        int repeatCount = SPHelperTemp.getInstance().getInt(
                "imei_count_key", 0);
        // 1.如果标识位不相等，则再次上传
        // 2.或者还没有上传过IMEI的，也要再次上传，这种方式最多只做3次
        if (!TextUtils.equals(sign, clientSign) ||
                ((!isPostIMEI) && repeatCount <= 3)) {
            LOG.D(TAG, "postClientData...");
            post(new ClientDataEvent());
        }
    }

    /**
     * @param activity
     */
    public static void onActivityCreate(Activity activity) {
        // Lifecycle hooks share one pattern: a null argument is logged and ignored, nothing is
        // recorded while disabled, and the event is a "pageInfo" record keyed by the class name
        // with the lifecycle stage in the map.
        if (null == activity) {
            LOG.D(TAG, "activity Could not be null ");
            return;
        }

        if (!enabled) {
            return;
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("lifeCycle", "onActivityCreate");
        postEvent("pageInfo", activity.getClass().getName(), map);
    }

    /**
     * @param activity
     */
    public static void onActivityPause(Activity activity) {
        if (null == activity) {
            LOG.D(TAG, "activity Could not be null ");
            return;
        }

        if (!enabled) {
            return;
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("lifeCycle", "onActivityPause");
        postEvent("pageInfo", activity.getClass().getName(), map);
    }

    /**
     * @param activity
     */
    public static void onActivityResume(Activity activity) {
        if (null == activity) {
            LOG.D(TAG, "activity Could not be null ");
            return;
        }
        if (!enabled) {
            return;
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("lifeCycle", "onActivityResume");
        postEvent("pageInfo", activity.getClass().getName(), map);
    }

    public static void onApplicationBackgroud() {
        // Has no enabled check. The empty-map background event is enqueued with true as the second
        // enqueue argument, like app_close.
        post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new ArrayMap<>();
                EventInfo info = new EventInfo("eventInfo", "app_backgroud", map);
                getMainEventQueue().enqueue(info, true);
            }
        });
    }

    /**
     * @param fragment
     */
    public static void onFragmentResume(Fragment fragment) {
        if (null == fragment) {
            LOG.D(TAG, "fragment Could not be null ");
            return;
        }
        if (!enabled) {
            return;
        }
        // Any exception while building or posting the fragment event is swallowed, so a tracking
        // failure never reaches the fragment's lifecycle.
        try {
            Map<String, String> map = new ArrayMap<>();
            map.put("lifeCycle", "onFragmentResume");
            postEvent("pageInfo", fragment.getClass().getName(), map);
        } catch (Exception e) {
        }
    }

    /**
     * @param fragment
     */
    public static void onFragmentPause(Fragment fragment) {
        if (null == fragment) {
            LOG.D(TAG, "fragment Could not be null ");
            return;
        }
        if (!enabled) {
            return;
        }
        try {
            Map<String, String> map = new ArrayMap<>();
            map.put("lifeCycle", "onFragmentPause");
            postEvent("pageInfo", fragment.getClass().getName(), map);
        } catch (Throwable e) {
        }
    }

    /**
     * @param fragment
     */
    public static void onFragmentCreate(Fragment fragment) {
        if (null == fragment) {
            LOG.D(TAG, "fragment Could not be null ");
            return;
        }
        if (!enabled) {
            return;
        }
        try {
            Map<String, String> map = new ArrayMap<>();
            map.put("lifeCycle", "onFragmentCreate");
            postEvent("pageInfo", fragment.getClass().getName(), map);
        } catch (Throwable e) {
        }
    }

    /**
     * @param runnable
     */
    public static void post(Runnable runnable) {
        // Before init, or when init stopped early, the task is dropped. After destroy quits the
        // thread, Handler.post returns false and the task never runs.
        if (null != workHandler) {
            workHandler.post(runnable);
        }
    }

    /**
     * 延时任务
     *
     * @param runnable
     * @param delays
     */
    public static void postDelayed(Runnable runnable, long delays) {
        if (null != workHandler) {
            workHandler.postDelayed(runnable, delays);
        }
    }

    public static void eventUc(Map<String, String> data) {
        if (!enabled) {
            return;
        }
        // Runs on the caller's thread, not through the work handler; postUcEvent is the posted
        // variant.
        ucManager.postEvent(data);
    }

    public static void postUcEvent(final TopicEvent topicEvent) {
        post(new Runnable() {
            @Override
            public void run() {
                getUcManager().addEvent(topicEvent);
            }
        });

    }

    public static UcEventManager getUcManager() {
        return ucManager;
    }

    /**
     * 获取扩展的配置状态
     *
     * @return
     */
    public static ConcurrentHashMap getConfigs() {
        // Raw type: callers cast the values to EventConfig, as handleMessage does.
        return configs;
    }

    /**
     * 设置扩展的配置状态
     *
     * @param configs
     */
    public static ConcurrentHashMap setConfigs(ConcurrentHashMap configs) {
        BEvent.configs = configs;
        return BEvent.configs;
    }

    /**
     * 添加扩展的配置状态
     *
     * @param config
     */
    public static void addConfigs(EventConfig config) {
        // The map is created on demand; a null config is ignored after that.
        if (null == getConfigs()) {
            setConfigs(new ConcurrentHashMap<Integer, EventConfig>());
        }

        if (null != config) {
            getConfigs().put(config.getScene(), config);
        }
    }

    /**
     * 获取扩展的队列状态
     *
     * @return
     */
    public static ConcurrentHashMap getEventQueues() {
        return eventQueues;
    }

    /**
     * 设置扩展的队列状态
     *
     * @param
     */
    public static ConcurrentHashMap setEventQueues(ConcurrentHashMap queues) {
        BEvent.eventQueues = queues;
        return BEvent.eventQueues;
    }

    /**
     * 添加扩展的队列状态
     *
     * @param config 事件配置信息
     * @param queue  事件队列
     */
    public static void addEventQueue(EventConfig config, EventQueue queue) {
        // Unlike addConfigs, config must not be null here because its scene is read
        // unconditionally.
        if (null == getEventQueues()) {
            setEventQueues(new ConcurrentHashMap<Integer, EventQueue>());
        }
        getEventQueues().put(config.getScene(), queue);
    }

    public static EventQueue getMainEventQueue() {
        return mainEventQueue;
    }

    public static Context getAppContext() {
        // Lets code that runs before init, or in a process where init returned early, still get a
        // context.
        if (appContext == null) {
            appContext = APP.getAppContext();
        }
        return appContext;
    }

    public static HandlerThread getEventThread() {
        return eventThread;
    }

    public static void postEventInfo(final String type, final String id,
                                     final String data) {
        post(new Runnable() {
            @Override
            public void run() {
                // String-data variant of postEvent, used by the four-argument event for
                // "eventInfo" and "pageInfo" records.
                EventInfo info = new EventInfo(type, id, data);
                getMainEventQueue().enqueue(info);
            }
        });
    }

    public static void setDebugEnabled(boolean enabled) {
        UploadConfig.uploadEnabled = enabled;
    }

    public static void reloadConfigs() {
        loadConfigs();
    }

    /**
     * Only writes preferences. UploadConfig is loaded from these keys in init, so in this class
     * the new values take effect on the next init. Note that recordCount is stored under
     * "uploadintervaltime", which init reads into maxRecordCount.
     */
    public static void updateConfig(long singleUploadSize, int reserveDays, int recordCount, String netWork, long uploadIntervalMillis) {
        SPHelperTemp.getInstance().setLong("singleuploadsize",
                singleUploadSize);
        SPHelperTemp.getInstance().setLong("uploadtimermillis",
                uploadIntervalMillis);
        SPHelperTemp.getInstance().setInt("uploadintervaltime",
                recordCount);
        SPHelperTemp.getInstance().setString("allownetworktype",
                netWork);
        SPHelperTemp.getInstance().setInt("reservedays",
                reserveDays);
    }

    public static Handler getWorkHandler() {
        return workHandler;
    }

    public static EventQueue getRealTimeQueue() {
        return realTimeQueue;
    }

    public static EventQueue setRealTimeQueue(EventQueue queue) {
        realTimeQueue = queue;
        return realTimeQueue;
    }

    public static void addRealtimeFailedEvent(String id, Map<String, String> data) {
        LOG.D(TAG, "realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
        // Does nothing until init has created the repair manager.
        if (null != realtimeRepairManager) {
            realtimeRepairManager.logEventWithParams(id, data);
        }
    }

    public static void addRealtimeFailedEvent(String id, String data) {
        LOG.D(TAG, "realtime2 addRealtimeFailedEvent sRealtimeRepairManager: " + realtimeRepairManager);
        if (null != realtimeRepairManager) {
            realtimeRepairManager.logEvent(id, data);
        }
    }

    /**
     * 加载扩展的配置信息
     */
    public static void loadConfigs() {
        // Replaces configs with the map deserialized from configFilePath, which exit wrote. Any
        // failure, such as a missing class or a damaged file, is only logged and leaves configs as
        // it was.
        java.io.ObjectInputStream ois = null;

        try {
            if (FILE.isExist(configFilePath)) {
                ois = new java.io.ObjectInputStream(new FileInputStream(
                        configFilePath));
                configs = (ConcurrentHashMap<Integer, EventConfig>) ois.readObject();

                if (null != configs) {
                    // Only configs that report runOnAppStart() get their log directory created and
                    // a timer started at once. The others stay in the map without a timer until an
                    // event for their scene arrives. Putting into a ConcurrentHashMap while
                    // iterating its values is allowed, since its iterators are weakly consistent.
                    for (EventConfig eventConfig : configs.values()) {
                        // 判断回写配置信息时是否支持在APP启动时开始强制上传
                        if (null != eventConfig) {
                            if (eventConfig.runOnAppStart()) {
                                FILE.createDir(eventConfig.getLogPath());

                                if (null == configs) {
                                    configs = new ConcurrentHashMap<Integer, EventConfig>();
                                }
                                configs.put(eventConfig.getScene(), eventConfig);
                                trigUploadTimer(0, 1, eventConfig);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.e(e);
        } finally {
            FILE.close(ois);
        }
    }

}
