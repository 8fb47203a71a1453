/*
 * Singleton entry point that keeps the current TaskConfig and passes alarm tasks to that config's
 * lock provider. init or initDefault must run before submitTask, reportTask, reportEvent or
 * stopAlarmChannel, because all of them read config directly. enableAlarmChannel waits one second
 * and then, if a config exists, builds a task with id 999 that carries the config's version. It
 * attaches the lock for that id and submits the task. reportTask and reportEvent first reset the
 * config version to N, then forward their arguments to the scheduler if one was given at init.
 */
package zalverel.alarm;

import android.content.Context;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 定时任务入口类，管理定时任务的初始化、提交和执行
 */
public class AlarmChannel {

    /** 单例实例 */
    public static AlarmChannel instance = null;

    /** 定时任务配置 */
    public TaskConfig config;

    /** 定时任务开关 */
    public boolean enabled = false;

    /**
     * 使定时任务生效
     */
    public synchronized void enableAlarmChannel() {
        LOG.I("LOG", "----enableAlarmChannel-----");
        try {
            // The config check runs inside the runnable, 1000 ms after this call, so an init made
            // during that second still counts. If config is still null then, nothing is submitted.
            // The catch covers only posting the runnable, not the later run.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (configOf(AlarmChannel.this) == null) {
                        return;
                    }
                    triggerAlarm(AlarmChannel.this);
                }
            }, 1000);
        } catch (Throwable e) {
            LOG.I("LOG", "----enableAlarmChannel-----Exception");
            LOG.e(e);
        }
    }

    /**
     * 使定时器模块不生效
     */
    public synchronized void stopAlarmChannel() {
        try {
            LOG.I("LOG", "----stopAlarmChannel-----");
            // Any Exception here is logged by message only, without the throwable, and then
            // swallowed.
            config.lockProvider.shutdown();
        } catch (Exception e) {
            LOG.I("LOG", "----stopAlarmChannel-----Exception");
        }
    }

    /**
     * 提交999号任务
     */
    private void scheduleHeartbeat() {
        // The task takes whatever version the config holds at submit time. After any reportTask or
        // reportEvent, that version is N.
        AlarmEvent alarmEvent = new AlarmEvent(TaskConfig.TASK_999, config.version);
        submitTask(alarmEvent);
    }

    /**
     * 获取单例实例
     * @return AlarmChannel单例实例
     */
    public static AlarmChannel getInstance() {
        // The channel is created on first use and has no config until init or initDefault runs.
        if (instance == null) {
            synchronized (AlarmChannel.class) {
                instance = new AlarmChannel();
            }
        }
        return instance;
    }

    /**
     * 为任务附加锁
     * @param task 需要添加锁的任务
     */
    private void attachLock(AlarmTask task) {
        if (task == null) {
            return;
        }
        // Tasks with the same id receive the lock the provider returns for that id. AlarmTask.run
        // executes nothing unless a lock was attached.
        ReentrantLock lock = config.lockProvider.getLock(task.getTaskId());
        task.setLock(lock);
    }

    /**
     * 初始化定时器
     */
    public synchronized void init(Context context, AlarmScheduler timingScheduler, String version) {
        // Each call replaces the config, and the new config brings a new lock provider. Tasks
        // already submitted keep the locks they were given earlier.
        config = new TaskConfig(context, timingScheduler, version);
    }

    /**
     * 初始化定时器，版本号为N
     */
    public synchronized void initDefault(Context context, AlarmScheduler timingScheduler) {
        config = new TaskConfig(context, timingScheduler, "N");
    }

    /**
     * 提交任务
     * @param task 待提交的任务
     */
    public synchronized void submitTask(AlarmTask task) {
        // The lock must be attached before submitting, since run skips execution when the task's
        // lock is null.
        attachLock(task);
        config.lockProvider.submit(task);
    }

    /**
     * 上报定时任务数据
     * @param taskId 任务ID
     * @param interval 定时任务间隔时间
     * @param version 版本号
     * @param filePath 文件路径
     * @param content 待上报的内容
     */
    public final void reportTask(int taskId, int interval, String version, String filePath, String content) {
        // The version is reset to N even when no scheduler was configured.
        config.resetVersion();
        if (config.scheduler != null) {
            config.scheduler.onEvent(taskId, interval, version, filePath, content);
        }
    }

    /**
     * 上报事件
     */
    public final void reportEvent(int eventType, String url, String contentType, String eventContent, String initialStatus) {
        config.resetVersion();
        if (config.scheduler != null) {
            config.scheduler.onTaskEvent(eventType, url, contentType, eventContent, initialStatus);
        }
    }

    /**
     * 触发定时任务
     * @param channel 定时任务通道实例
     */
    public static void triggerAlarm(AlarmChannel channel) {
        // Called from the delayed runnable in enableAlarmChannel, after it has checked that config
        // is set.
        channel.scheduleHeartbeat();
    }

    /**
     * 获取配置对象
     * @param channel 定时任务通道实例
     * @return 任务配置对象
     */
    public static TaskConfig configOf(AlarmChannel channel) {
        return channel.config;
    }

    /**
     * 获取配置实例
     * @return 任务配置对象
     */
    public synchronized TaskConfig getConfig() {
        return config;
    }

    // 获取定时任务的开关
    public boolean isAlarmEnabled() {
        return enabled;
    }

    public void setAlarmEnabled(boolean enabled) {
        this.enabled = enabled;
    }


}
