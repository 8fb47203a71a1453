/*
 * Keeps one in-memory new-user activity model for the bookshelf and sends each change to
 * registered Observers as a Bundle holding dataType, sourceType and json. The model is replaced
 * through updateSource, and parts of it are rewritten by updateTaskInfo, by task-state polls and
 * by gift requests. Network callbacks from requestGuarded and the updateSource work are posted to
 * a main-looper Handler, so model changes and notifications run on the main thread. Task
 * completions seen locally collect in finishedTasks; updateTaskState reads them to decide whether
 * to schedule fetchTaskState, which applies the server state, sets a shared-preferences modified
 * flag and clears finishedTasks.
 */
package action;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.ShelfNewUserModel;
import com.torbedor.iReader.sign.ShelfNewUserTaskStateModel;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.util2.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ShelfNewUserRepository {

    public static final String TASK_LOGIN = "login";
    public static final String TASK_READ = "read";
    public static final String TASK_BROWSE = "browse";
    public static final String TASK_ADD_BOOKSHELF = "addBookshelf";
    public static final String TASK_EDIT_USER_INFO = "editUserInfo";
    public static final String TASK_BROWSE_DETAILS = "browseDetails";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile ShelfNewUserRepository instance;

    /**
     * Message code for delayed Runnables; postTaskUpdate removes any queued message with this code
     * first, so only the latest scheduled task-state fetch stays pending.
     */
    public static final int MSG_RUN = 1;
    /**
     * dataType values in observer Bundles: 1 carries the whole model (notifyShelfUpdate,
     * registerObserver), 2 carries one activity as JSON (notifyDataChanged).
     */
    public static final int DATA_TYPE_SHELF = 1;
    public static final int DATA_TYPE_UPDATE = 2;

    /**
     * Shared-preferences key for the flag read by isSourceModified and reset by
     * clearSourceModified.
     */
    public static final String SOURCE_MODIFIED_KEY = "ShelfNewUserRepository_source_modified";

    /**
     * Bound to the main looper, so both posted callbacks and MSG_RUN Runnables run on the UI
     * thread; other MSG_RUN payloads that are not Runnables are ignored.
     */
    @NonNull
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_RUN) {
                Object obj = msg.obj;
                if (obj instanceof Runnable) {
                    ((Runnable) obj).run();
                }
            }
        }
    };

    public static final String SHELF_SOURCE = "DATA_SOURCE_SHELF";
    public static final String WELFARE_SOURCE = "welfare";
    public static final String COMBO_SOURCE = "combo";

    @NonNull
    public ShelfObservable sourceObservable = new ShelfObservable();
    /**
     * 用于缓存完成的任务
     */
    @NonNull
    public HashSet<String> finishedTasks = new HashSet<>();
    public static final String GRADUATION_TYPE = "graduation";
    /**
     * Snapshot of today's reading time, taken when a model is parsed or task data is applied;
     * updateTaskState compares against it to tell whether reading has progressed.
     */
    public long lastReadingTime;

    public static final String TASK_CARD_TYPE = "task";
    public static final String TASK_VIP = "vip";
    /**
     * Replaced wholesale by updateSource and changed in place by the task and gift paths; null
     * until a model arrives or after bad JSON.
     */
    @Nullable
    public ShelfNewUserModel shelfModel;
    /**
     * One guard per request kind, so a gift claim does not block a task-state poll, but a second
     * call of the same kind is dropped while the first is in flight.
     */
    public RequestGuard<String> useGiftGuard = new RequestGuard<>();
    public RequestGuard<String> drawGiftGuard = new RequestGuard<>();
    public RequestGuard<String> taskDataGuard = new RequestGuard<>();

    /**
     * Sends the raw JSON as received, even when parsing it into shelfModel failed.
     */
    private void notifyShelfUpdate(String source, String shelfModelJson) {
        Bundle bundle = new Bundle();
        bundle.putInt("dataType", DATA_TYPE_SHELF);
        bundle.putString("sourceType", source);
        bundle.putString("json", shelfModelJson);
        sourceObservable.notifyObservers(bundle);
    }

    @Nullable
    public static ShelfNewUserModel.ActInfoBean findShownActivity(@Nullable ShelfNewUserModel shelfModel) {
        if (shelfModel == null) {
            return null;
        }
        if (shelfModel.actList == null || shelfModel.actList.isEmpty()) {
            return null;
        }
        for (ShelfNewUserModel.ActInfoBean actInfoBean : shelfModel.actList) {
            if (actInfoBean.isShow) {
                return actInfoBean;
            }
        }
        return null;
    }

    private void saveSourceModified(boolean modified) {
        SPHelperTemp.getInstance().setBoolean(SOURCE_MODIFIED_KEY, modified);
    }

    /**
     * Polls the server for one task and copies the result into the given task and gift objects,
     * which are entries inside shelfModel, so the cached model changes in place.
     */
    private void fetchTaskState(String source, @NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift, boolean delayUpdate) {
        String url = PluginRely.URL_BASE_PHP + "/zyam/app/app.php?ca=Activity_NewUser.TaskData";
        url += "&usr=" + PluginRely.getUserName();
        url += "&taskId=" + task.id;
        url += "&day=" + actInfo.configDay;
        url += "&isNewUc=" + StringUtils.trimNullToEmpty(task.taskConfig);
        requestGuarded(taskDataGuard, url, new HttpCallback() {
            @Override
            public void onSuccess(@NonNull String body, @Nullable String msg) {
                try {
                    ShelfNewUserTaskStateModel model = JSON.parseObject(body, ShelfNewUserTaskStateModel.class);
                    if (model != null) {
                        // With delayUpdate set, an unfinished task whose progress is unchanged is
                        // not applied yet but polled once more after 1500 ms with delayUpdate
                        // false; e.g. local progress 10 and server 10 defers, server 12 applies at
                        // once.
                        if (!delayUpdate || task.isFinished || task.progress != model.progress) {
                            task.progress = model.progress;
                            // Status mapping: 0 means unfinished and not claimable, 1 means
                            // finished and claimable, 2 means finished and already rewarded.
                            task.isFinished = model.status > 0;
                            task.giftHasDraw = model.status == 2;

                            gift.canDraw = model.status == 1;
                            gift.isRewarded = model.status == 2;
                            gift.fetchUrl = model.fetchUrl;
                            // The claim label is only set for task-card tasks; other card types
                            // keep their existing buttonText.
                            if (gift.canDraw && TASK_CARD_TYPE.equals(task.cardType)) {
                                gift.buttonText = "免费领取";
                            }
                            saveSourceModified(true);

                            lastReadingTime = PluginRely.getTodayReadingTime();
                            // Local completion markers are used up once server state is applied,
                            // so later checks need fresh reports.
                            finishedTasks.clear();

                            notifyDataChanged(source, JSON.toJSONString(actInfo));
                        } else {
                            postTaskUpdate(source, actInfo, task, gift, false, 1500);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored here; the task keeps its previous state until the next poll.
            @Override
            public void onFail(@Nullable String errorMsg) {
            }
        });
    }

    /**
     * Extends the combo end time, kept in seconds, by periodCount days; does nothing without a
     * model or when periodCount is zero or negative.
     */
    private void addComboDays(int periodCount) {
        if (shelfModel != null && periodCount > 0) {
            if (shelfModel.comboInfo == null) {
                shelfModel.comboInfo = new ShelfNewUserModel.ComboInfoBean();
            }
            if (shelfModel.comboInfo.endTime > Util.getServerTimeOrPhoneTime()) {
                // A combo still running is extended from its current end, e.g. periodCount 3 adds
                // 259200 seconds.
                shelfModel.comboInfo.endTime += TimeUnit.DAYS.toSeconds(periodCount);
            } else {
                // 从明天零点开始计算连续天数
                long untilTomorrow = DATE.getDayBegin(System.currentTimeMillis()) - System.currentTimeMillis()
                        + TimeUnit.DAYS.toMillis(1L);
                // untilTomorrow plus now equals the start of tomorrow, so the new end is the start
                // of today plus (1 + periodCount) days, divided into seconds; periodCount 2 ends
                // at midnight three days after today's start.
                shelfModel.comboInfo.endTime = (untilTomorrow + TimeUnit.DAYS.toMillis(periodCount) + System.currentTimeMillis()) / 1000L;
            }
        }
    }

    private void postTaskUpdate(String source, ShelfNewUserModel.ActInfoBean actInfo, ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task, ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift, boolean delayUpdate, long delayMillis) {
        Message msg = handler.obtainMessage(MSG_RUN);
        msg.obj = new Runnable() {
            @Override
            public void run() {
                fetchTaskState(source, actInfo, task, gift, delayUpdate);
            }
        };
        // Cancels any pending fetch before queueing this one, so rapid calls collapse into a
        // single fetch with the newest delay and arguments.
        handler.removeMessages(MSG_RUN);
        handler.sendMessageDelayed(msg, delayMillis);
    }

    private boolean readSourceModified() {
        return SPHelperTemp.getInstance().getBoolean(SOURCE_MODIFIED_KEY, false);
    }

    /**
     * Sends a GET without cache and sends the outcome to callback on the main thread; returns
     * silently if the guard already has a request in flight.
     */
    private void requestGuarded(RequestGuard<String> requestGuard, String url, HttpCallback callback) {
        if (requestGuard.inFlight) {
            return;
        }
        requestGuard.inFlight = true;
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int type, Object url, Object... data) {
                // Type -1 or an error event is reported as a generic network failure message.
                if (type == -1 || type == PluginRely.HTTP_EVENT_ON_ERROR) {
                    // 请求失败
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail("网络不佳，稍后重试！");
                            }
                        });
                    }
                } else if (type == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    // 解析数据
                    try {
                        // For finish events the second listener argument carries the response
                        // text, not the URL.
                        JSONObject jo = new JSONObject((String) url);
                        // A missing code defaults to -1, so only an explicit code 0 reaches
                        // onSuccess; any other code passes the server msg to onFail.
                        int code = jo.optInt("code", -1);
                        String msg = jo.optString("msg");
                        String body = jo.optString("body", "");
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (code == 0) {
                                        callback.onSuccess(body, msg);
                                    } else {
                                        callback.onFail(msg);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Malformed JSON still reaches the caller as onFail, so the UI is never
                        // left waiting.
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFail("解析错误");
                                }
                            }
                        });
                    }
                }
                // Runs after every listener event, letting the next request of this kind through.
                requestGuard.inFlight = false;
            }
        };
        PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(), url, listener, null);
    }

    @MainThread
    private void updateTaskInfo(String source, @Nullable String actInfoJson) {
        if (StringUtils.isNullString(actInfoJson)) {
            return;
        }
        if (shelfModel != null && shelfModel.actList != null && !shelfModel.actList.isEmpty()) {
            try {
                ShelfNewUserModel.ActInfoBean newInfo = JSON.parseObject(actInfoJson, ShelfNewUserModel.ActInfoBean.class);
                if (newInfo != null) {
                    int i = -1;
                    for (int j = 0; j < shelfModel.actList.size(); j++) {
                        int configDay = shelfModel.actList.get(j).configDay;
                        if (configDay == newInfo.configDay) {
                            i = j;
                        }
                    }
                    if (i > -1) {
                        shelfModel.actList.set(i, newInfo);
                    }
                    lastReadingTime = PluginRely.getTodayReadingTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyDataChanged(source, actInfoJson);
    }

    /**
     * Adds the combo end time as "timestamp" only when a combo with a positive end time exists.
     */
    private void notifyDataChanged(String source, @NonNull String actInfoJson) {
        Bundle bundle = new Bundle();
        bundle.putInt("dataType", DATA_TYPE_UPDATE);
        bundle.putString("sourceType", source);
        bundle.putString("json", actInfoJson);
        if (shelfModel != null && shelfModel.comboInfo != null && shelfModel.comboInfo.endTime > 0) {
            bundle.putLong("timestamp", shelfModel.comboInfo.endTime);
        }
        sourceObservable.notifyObservers(bundle);
    }

    public static ShelfNewUserRepository getInstance() {
        if (instance == null) {
            synchronized (ShelfNewUserRepository.class) {
                if (instance == null) {
                    instance = new ShelfNewUserRepository();
                }
            }
        }
        return instance;
    }

    public boolean isSourceModified() {
        return readSourceModified();
    }

    /**
     * Considers only the first day task of the first shown activity and skips it when task or gift
     * is missing or already finished.
     */
    public void updateTaskState(String source) {
        ShelfNewUserModel.ActInfoBean firstActInfo = findShownActivity(shelfModel);
        if (firstActInfo == null || firstActInfo.dayTaskList == null || firstActInfo.dayTaskList.isEmpty()) {
            return;
        }
        ShelfNewUserModel.ActInfoBean.DayTaskBean dayTask = firstActInfo.dayTaskList.get(0);
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task = dayTask.task;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift = dayTask.gift;
        if (task == null || gift == null || task.isFinished) {
            return;
        }
        boolean needUpdate = false;
        long delay = 0;
        // VIP tasks are checked by card type before the task-card branch, which keys on taskType.
        if (TASK_VIP.equals(task.cardType)) {
            needUpdate = finishedTasks.contains(TASK_VIP);
        } else if (TASK_CARD_TYPE.equals(dayTask.task.cardType)) {
            if (TASK_READ.equals(dayTask.task.taskType)) {
                // A change in reading time triggers a task upload, but the fetch below is
                // scheduled 1200 ms later either way.
                needUpdate = lastReadingTime != PluginRely.getTodayReadingTime();
                if (needUpdate) {
                    TaskMgr.getInstance().uploadTasks();
                }
                delay = 1200;
                needUpdate = true;
            } else if (TASK_LOGIN.equals(dayTask.task.taskType)) {
                needUpdate = finishedTasks.contains(TASK_LOGIN);
            } else if (TASK_EDIT_USER_INFO.equals(dayTask.task.taskType)) {
                needUpdate = finishedTasks.contains(TASK_EDIT_USER_INFO);
            } else if (TASK_BROWSE_DETAILS.equals(dayTask.task.taskType)) {
                needUpdate = finishedTasks.contains(TASK_BROWSE_DETAILS);
            } else if (TASK_ADD_BOOKSHELF.equals(dayTask.task.taskType)) {
                // Add-bookshelf tasks upload only when marked finished, yet always schedule a
                // fetch 1000 ms later.
                needUpdate = finishedTasks.contains(TASK_ADD_BOOKSHELF);
                if (needUpdate) {
                    TaskMgr.getInstance().uploadTasks();
                }
                delay = 1000;
                needUpdate = true;
            }
        }
        if (needUpdate) {
            // Only read tasks pass delayUpdate true, which gives them the single deferred re-poll
            // in fetchTaskState.
            postTaskUpdate(source, firstActInfo, task, gift, TASK_READ.equals(task.taskType), delay);
        }
    }

    /**
     * Dispatches on the "type" string; unknown or missing types do nothing, and the observer
     * argument is only used by the add and remove actions.
     */
    public void handleAction(@NonNull Bundle action, @Nullable Observer observer) {
        String type = action.getString("type", "");
        String source = action.getString("sourceType", "");
        switch (type) {
            case "maybeUpdateTaskState":
                updateTaskState(source);
                break;

            case "needCheckTodayTaskStatus":
                addFinishedTask(action.getString("taskType"));
                break;
            case "maybeUpdateComboTime":
                addComboDays(action.getInt("periodCount", 0));
                break;
            case "updateSource":
                // updateSource posts its work, so the model is not yet replaced when handleAction
                // returns.
                String modelJson = action.getString("modelJson");
                updateSource(source, modelJson);
                break;
            case "updateTask":
                String actInfoJson = action.getString("actInfoJson");
                updateTaskInfo(source, actInfoJson);
                break;
            case "addObserver":
                if (observer != null) {
                    registerObserver(observer);
                }
                break;
            case "removeObserver":
                if (observer != null) {
                    removeObserver(observer);
                }
                break;
            default:
                break;
        }
    }

    public void removeObserver(@NonNull Observer observer) {
        sourceObservable.deleteObserver(observer);
    }

    /**
     * Null keys are ignored, and the set keeps a repeated key once.
     */
    public void addFinishedTask(@Nullable String key) {
        if (key != null) {
            finishedTasks.add(key);
        }
    }

    /**
     * A new observer gets the current model at once, flagged isInitialSticky and sent only to it,
     * so it does not wait for the next change; nothing is sent while the model is null.
     */
    public void registerObserver(@NonNull Observer observer) {
        sourceObservable.addObserver(observer);
        if (shelfModel != null) {
            Bundle initial = new Bundle();
            initial.putBoolean("isInitialSticky", true);
            initial.putInt("dataType", DATA_TYPE_SHELF);
            initial.putString("sourceType", SHELF_SOURCE);
            initial.putString("json", JSON.toJSONString(shelfModel));
            observer.update(sourceObservable, initial);
        }
    }

    /**
     * Joins usr, taskId and the sign parameters to fetchUrl with "&", so fetchUrl is expected to
     * already hold a query string.
     */
    public void drawGift(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        Map<String, String> param = new HashMap<>();
        param.put("usr", PluginRely.getUserName());
        param.put("taskId", StringUtils.trimNullToEmpty(task.id));
        PluginRely.addSignParam(param);
        String url = PluginRely.appendURLParam(gift.fetchUrl + "&" + Util.getUrledParamStr(param));
        requestGuarded(drawGiftGuard, url, new HttpCallback() {
            @Override
            public void onSuccess(@NonNull String data, @Nullable String msg) {
                gift.canDraw = false;
                gift.isRewarded = true;
                gift.buttonText = "已领取";
                saveSourceModified(true);
                // Claiming a gift also extends the combo by the gift's periodCount days.
                addComboDays(gift.periodCount);
                PluginRely.showToast("恭喜你领取成功");
                notifyDataChanged(SHELF_SOURCE, JSON.toJSONString(actInfo));
            }

            @Override
            public void onFail(@Nullable String msg) {
                if (!StringUtils.isNullString(msg)) {
                    PluginRely.showToast(msg);
                }
            }
        });
    }

    /**
     * Calls fetchUrl without extra user parameters; unlike drawGift it does not extend the combo
     * time.
     */
    public void useGift(@NonNull ShelfNewUserModel.ActInfoBean actInfo, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task, @NonNull ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift) {
        String url = PluginRely.appendURLParam(gift.fetchUrl);
        requestGuarded(useGiftGuard, url, new HttpCallback() {
            @Override
            public void onSuccess(@NonNull String data, @Nullable String msg) {
                gift.buttonText = "去使用";
                gift.canDraw = false;
                gift.isRewarded = true;
                saveSourceModified(true);
                // Shows the server message when present, otherwise a default success text.
                PluginRely.showToast(StringUtils.isNullString(msg) ? "领取成功" : msg);
                notifyDataChanged(SHELF_SOURCE, JSON.toJSONString(actInfo));
            }

            @Override
            public void onFail(@Nullable String msg) {
                if (!StringUtils.isNullString(msg)) {
                    PluginRely.showToast(msg);
                }
            }
        });
    }

    /**
     * getShelfModel and getState return the same field.
     */
    @Nullable
    public ShelfNewUserModel getShelfModel() {
        return shelfModel;
    }

    /** The current new-user model, null before one is loaded. */
    @Nullable
    public ShelfNewUserModel getState() {
        return shelfModel;
    }

    /**
     * Records that the user logged in for the login task (accessed at accedTime, in seconds) and
     * checks the task state again.
     */
    public void reportLogin(long accedTime) {
        finishedTasks.add(TASK_LOGIN);
        // Schedules a fetch only when the first shown task is unfinished and is a login task card.
        updateTaskState(SHELF_SOURCE);
    }

    public void clearSourceModified() {
        saveSourceModified(false);
    }

    /**
     * Only records the add-bookshelf completion and uploads it; the task-state fetch happens on a
     * later updateTaskState call.
     */
    public void completeAddBookshelfTask() {
        ShelfNewUserModel.ActInfoBean firstActInfo = findShownActivity(shelfModel);
        if (firstActInfo == null || firstActInfo.dayTaskList == null || firstActInfo.dayTaskList.isEmpty()) {
            return;
        }
        ShelfNewUserModel.ActInfoBean.DayTaskBean dayTask = firstActInfo.dayTaskList.get(0);
        ShelfNewUserModel.ActInfoBean.DayTaskBean.TaskBean task = dayTask.task;
        ShelfNewUserModel.ActInfoBean.DayTaskBean.GiftBean gift = dayTask.gift;
        if (task == null || gift == null || task.isFinished) {
            return;
        }
        if (TASK_ADD_BOOKSHELF.equals(task.taskType)) {
            finishedTasks.add(TASK_ADD_BOOKSHELF);
            // The feature task is added before the upload, keeping the order add then upload.
            TaskMgr.getInstance().addFeatureTask(25);
            TaskMgr.getInstance().uploadTasks();
        }
    }

    /**
     * Runs on the main handler, in order with other posted model work; a null, empty or unparsable
     * JSON clears the model instead of keeping the old one.
     */
    public void updateSource(String source, @Nullable String modelJson) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNullString(modelJson)) {
                    shelfModel = null;
                } else {
                    try {
                        shelfModel = JSON.parseObject(modelJson, ShelfNewUserModel.class);
                        lastReadingTime = PluginRely.getTodayReadingTime();
                    } catch (Exception e) {
                        shelfModel = null;
                    }
                }
                // 非书架来源的更新标记数据源已修改
                if (!SHELF_SOURCE.equals(source)) {
                    // Only updates from sources other than the shelf set the modified flag; shelf
                    // updates leave it as it was.
                    saveSourceModified(true);
                }
                notifyShelfUpdate(source, modelJson);
            }
        });
    }

    /**
     * java.util.Observable only notifies after setChanged, so each notification marks the
     * observable changed first; without this, observers would receive nothing.
     */
    public static class ShelfObservable extends Observable {
        public ShelfObservable() {
        }

        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * inFlight is set by requestGuarded before the request is sent and cleared by its listener.
     */
    public static class RequestGuard<T> {
        public T value;
        public boolean inFlight = false;

        public RequestGuard() {
        }
    }

    /**
     * requestGuarded calls both methods on the main thread; onSuccess receives the response body
     * field and the server msg.
     */
    public interface HttpCallback {
        void onFail(@Nullable String errorMsg);

        void onSuccess(@NonNull String data, @Nullable String message);
    }

}
