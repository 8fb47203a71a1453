/*
 * Configuration created by each AlarmChannel.init and shared with its tasks. It holds the
 * application context, a lock provider, the optional scheduler, a changeable version string and a
 * list of enabled tasks. Static helpers work on the fixed eleven ids from getTaskIds.
 * buildTaskQuery turns them into a tasks/versions query, sending every version as 0.
 * getMissingTaskIds lists the ids whose cache file does not exist. resetVersion sets the version
 * to N, which AlarmChannel does before each report.
 */
package zalverel.alarm;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Map;

/**
 * 定时任务配置类，管理任务调度、状态存储等功能
 */
public class TaskConfig {
    /**
     * 定时任务会用到的key
     */
    public static final String TASK_KEY = "task";
    public static final String INTERVAL_KEY = "interval";
    public static final String ROUTE_KEY = "route";
    public static final String MAA_SWITCH_KEY = "maaSwitch";
    public static final String SK_ANDROID_WARM_START_KEY = "SKAndroidWarmStart";
    public static final String SK_THIRD_AD_TIMEOUT_KEY = "SKThirdAdTimeOut";
    public static final String SK_THIRD_AD_INTERVAL_TIME_KEY = "SKThirdAdIntervalTime";
    public static final String THIRD_AD_SWITCH_KEY = "thirdAdSwitch";
    public static final String THIRD_AD_SHOW_TIME_KEY = "7.7thirdAdShowTime";
    public static final String KILL_PROCESS_SWITCH_KEY = "killProcessSwitch";
    public static final String EVEN_END_MAA_SWITCH_KEY = "evenEndMaaSwith";
    public static final String SHELF_MSG_SWITCH_KEY = "shelfMsgSwitch";
    /**
     * version, data, flag and preTime, together with task and interval, are the field names
     * AlarmTask.toJson writes.
     */
    public static final String VERSION_KEY = "version";
    public static final String DATA_KEY = "data";
    public static final String FLAG_KEY = "flag";
    public static final String PRE_TIME_KEY = "preTime";

    /**
     * 定时任务的任务id,任务id相关宏定义
     */
    public static final int TASK_0 = 0;
    public static final int TASK_1 = 1;
    public static final int TASK_2 = 2;
    public static final int TASK_3 = 3;
    public static final int TASK_4 = 4;
    public static final int TASK_5 = 5;
    public static final int TASK_6 = 6;
    public static final int TASK_7 = 7;
    public static final int TASK_8 = 8;
    public static final int TASK_9 = 9;
    public static final int TASK_10 = 10;
    public static final int TASK_11 = 11;
    public static final int TASK_12 = 12;
    public static final int TASK_13 = 13;
    public static final int TASK_14 = 14;
    public static final int TASK_17 = 17;
    public static final int TASK_18 = 18;
    public static final int TASK_19 = 19;
    public static final int TASK_20 = 20;
    public static final int TASK_21 = 21;
    /**
     * The id AlarmChannel submits one second after enableAlarmChannel.
     */
    public static final int TASK_999 = 999;
    public static final int TASK_1000 = 1000;

    /**
     * 特殊任务ID列表，用于标识需要特殊处理的任务
     */
    public static ArrayList<Integer> SPECIAL_TASK_IDS = new ArrayList<Integer>();
    static {
        // The list is public and changeable, so isSpecialTask also sees ids added to it later.
        SPECIAL_TASK_IDS.add(TASK_0);
        SPECIAL_TASK_IDS.add(TASK_1);
        SPECIAL_TASK_IDS.add(TASK_9);
    }

    /** 应用上下文 */
    public final Context appContext;

    public final Map<Integer,Integer> taskCounts;

    /** 按任务ID提供锁，并接收提交的任务 */
    public final LockProvider lockProvider;

    /** 任务调度器 */
    public final AlarmScheduler scheduler;

    /** 当前版本号 */
    public String version;

    public final ArrayList<Integer> enabledTasks;

    /**
     * 构造函数，初始化定时任务配置
     */
    public TaskConfig(Context context, AlarmScheduler scheduler, String version) {
        // Stores the application context rather than the caller's context.
        appContext = context.getApplicationContext();
        // Each config has its own provider, so locks are shared only by tasks submitted under the
        // same init.
        lockProvider = new LockProvider();
        taskCounts = new ArrayMap<>();
        this.scheduler = scheduler;
        this.version = version;
        enabledTasks = new ArrayList<>();
        // Task 6 is the only entry the list starts with.
        enabledTasks.add(TASK_6);
    }

    /**
     * 拼接任务ID与版本号的查询参数
     * @return 查询参数，没有任务时返回空串
     */
    public static String buildTaskQuery() {
        // With the fixed ids, the result is tasks=0,1,6,8,9,10,11,13,17,20,21&versions= followed
        // by eleven zeros separated by commas. Because 17 is among the ids, &data= and the default
        // plugin JSON are appended when PluginManager returns a non-null value.
        int[] taskIds = getTaskIds();

        StringBuilder taskIdSb = new StringBuilder();
        StringBuilder versionSb = new StringBuilder();
        int idLength = taskIds == null ? 0 : taskIds.length;
        String description = "";
        taskIdSb.append("tasks=");
        versionSb.append("&versions=");

        boolean hasSpecialTask = false;
        for(int i = 0;i < idLength;i++){
            // Id 17 is the only thing that causes the default plugin JSON to be fetched.
            if(taskIds[i] == TASK_17){
                hasSpecialTask = true;
            }
            taskIdSb.append(taskIds[i] + ",");
            versionSb.append("0" + ",");
        }

        JSON pluginInfo = null;
        if(hasSpecialTask){
            pluginInfo = PluginManager.getDefaultPluginJson();
        }

        if(idLength > 0){
            // Drops the trailing comma left by the last loop pass. This is done only when at least
            // one id was appended; otherwise the last character would be the equals sign.
            taskIdSb.deleteCharAt(taskIdSb.length() - 1);
            versionSb.deleteCharAt(versionSb.length() - 1);

            // When pluginInfo is null, the data part is left out entirely.
            description = pluginInfo != null
                    ? taskIdSb.toString() + versionSb.toString() + "&data=" + pluginInfo.toString()
                    : taskIdSb.toString() + versionSb.toString();
        }
        return description;
    }

    /**
     * 定时任务IDs
     * @return 默认任务ID数组
     */
    public static int[] getTaskIds(){
        return new int[]{TASK_0, TASK_1, TASK_6, TASK_8, TASK_9, TASK_10, TASK_11, TASK_13, TASK_17, TASK_20, TASK_21};
    }

    /**
     * 获取本地未缓存的任务
     * @return 未缓存的任务ID数组，如果没有则返回null
     */
    public static Integer[] getMissingTaskIds() {
        int[] taskIds = getTaskIds();
        ArrayList<Integer> missingTaskIds = new ArrayList<>();

        for (int i = 0; i < taskIds.length; i++) {
            String taskId = String.valueOf(taskIds[i]);
            // AlarmTask.saveState writes through CachePaths under the same string form of the id.
            String filePath = CachePaths.getInstance().getTaskPath(taskId);
            if (!FILE.isExist(filePath)) {
                missingTaskIds.add(taskIds[i]);
            }
        }

        // Returns null rather than an empty array when every id already has a file.
        return missingTaskIds.isEmpty() ? null : missingTaskIds.toArray(new Integer[missingTaskIds.size()]);
    }

    /**
     * 判断是否为特殊任务
     * @param taskId 任务ID
     * @return 如果是特殊任务返回true，否则返回false
     */
    public static boolean isSpecialTask(int taskId){
        // The int is boxed, and contains compares the boxed values by equals, so a match depends
        // on the number, not on object identity.
        return SPECIAL_TASK_IDS.contains(taskId);
    }

    /**
     * 将版本号重置为N
     */
    public void resetVersion(){
        // Every report path in AlarmChannel calls this, so the next task submitted carries N.
        this.version = "N";
    }
}
