/*
 * Sets up a dedicated event queue that keeps pending events under a repair directory and uploads
 * them under the failedResend topic with scene 5. The constructor picks the directory, creates it
 * and registers the config and queue with BEvent. After that, logEvent and logEventWithParams wrap
 * each event in a MobEvent and post it to that queue through BEvent.post. triggerUpload asks
 * BEvent to start an upload for this config.
 */
package analytics;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.upload.LogTopics;
import zalverel.upload.EventQueue;
import zalverel.upload.MobEvent;
import zalverel.upload.UploadListener;

import java.io.File;
import java.util.Map;

public class RealTimeRepairManager {
    public static final String REPAIR_DIR_NAME = ".mob_analysis_rtime_repair";
    public String logPath ;
    public EventQueue mEventQueue;
    public EventConfig mConfig;

    public RealTimeRepairManager() {
        // The external app files directory is tried first. If that throws, the internal cache
        // directory is used instead.
        try {
            logPath = BEvent.getAppContext().getExternalFilesDir(".analysis") + File
                    .separator + REPAIR_DIR_NAME;
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                logPath = BEvent.getAppContext().getCacheDir() + File.separator +
                        REPAIR_DIR_NAME;
            } catch (Exception ex) {
                LOG.e(ex);
                // If both directory lookups fail, the constructor returns before initConfig.
                // logPath, mConfig and mEventQueue then remain null.
                return;
            }
        }
        FILE.createDir(logPath);
        initConfig();
    }

    private void initConfig() {
        // Cache size and delay are both zero, and events are tied to the failedResend topic and
        // scene 5. The listener only logs the outcome of each upload.
        mConfig = new EventConfig.Builder()
                .setLogPath(logPath)  //缓存文件目录
                .setCacheSize(0)    //缓存日志条数
                .setDelayTime(0)  //延迟上传时长
                .setTopic(LogTopics.failedResend) // topic_name
                .setScene(5)
                .setUploadListener(new UploadListener() {
                    @Override
                    public boolean onSuccess() {
                        LOG.d("realtime2 initParams UploadListener onSuccess");
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        LOG.d("realtime2 initParams UploadListener onFail");
                        return false;
                    }
                })
                .build();

        mEventQueue = new EventQueue(mConfig);
        LOG.d("realtime2 RealTimeRepairManager mEventQueue: "+mEventQueue+" mConfig: "+mConfig+" mLogPath: "+logPath);
        // BEvent receives both the queue and the config. triggerUpload later refers to this upload
        // only through mConfig.
        BEvent.addEventQueue(mConfig, mEventQueue);
        BEvent.addConfigs(mConfig);
    }

    public void logEventWithParams(final String eventId, Map<String, String> paramMap) {
        BEvent.post(new Runnable() {
            @Override
            public void run() {
                // The 5 passed here is the same scene value set in initConfig. The first argument
                // is left empty.
                MobEvent event = new MobEvent("",5,eventId,paramMap);
                // The queue is read when the runnable executes, not when logEvent is called.
                RealTimeRepairManager.getEventQueue(RealTimeRepairManager.this).post(event);
            }
        });
    }

    public void logEvent(final String eventId, final String json) {
        BEvent.post(new Runnable() {
            @Override
            public void run() {
                MobEvent event = new MobEvent("",5,eventId,json);
                RealTimeRepairManager.getEventQueue(RealTimeRepairManager.this).post(event);
            }
        });
    }

    public void  triggerUpload() {
        BEvent.trigUploadTimer(0, 1, mConfig);
    }

    /**
     * A static accessor used by the anonymous runnables above to reach the instance's queue.
     */
    public static EventQueue getEventQueue(RealTimeRepairManager manager) {
        return manager.mEventQueue;
    }


}
