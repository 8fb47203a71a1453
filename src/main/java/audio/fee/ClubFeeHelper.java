/*
 * Queues fee orders by key, starts at most one query per pass on a background thread, and reports
 * each result back on the main thread. processQueue sorts a copy of the orders, marks the chosen
 * order as loading and posts a FeeQueryTask to workerHandler. onSuccess, onFail and cancelOrder
 * post to mainHandler, take the order out, restart the queue and, only if isOrderCurrent passes,
 * tell the order's own callback and then every registered callback. currentKey, currentAlbumId,
 * currentChapterId and purchased are shared state: they decide which results reach callbacks and
 * whether handleOrder opens ActivityFee, shows a dialog or stores the request in pendingBundle. A
 * stored request waits there until resumePendingOrder replays it.
 */
package audio.fee;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import zalverel.callback.ActionCallback;
import zalverel.fee.OrderResult;
import app.voice.download.DownloadMigrator;
import app.listen.AudioPlayManager;
import app.player.entry.PlayKeys;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 计费管理
 * 维护计费订单队列，在后台线程请求计费信息，
 * 并把计费结果（成功、取消、失败）通知给订单回调和已注册的回调
 */
public class ClubFeeHelper {

    public static final String TAG = "ClubFeeHelper";

    /**
     * Created eagerly when the class loads, so loading the class also starts the worker thread in
     * the constructor.
     */
    public static ClubFeeHelper INSTANCE = new ClubFeeHelper();

    /**
     * Holds null until addOrder, setCurrentOrder, setPlayingKey or resumePendingOrder assigns it.
     * It is written without the lock, so volatile keeps those writes visible to readers that take
     * the lock.
     */
    public volatile String currentKey;
    /**
     * Monitor held by isCurrentKey and isKeyForId only; the other methods use the instance monitor
     * or no lock.
     */
    public Object lock = new Object();

    /**
     * Being a set, it ignores a second add of the same listener. Copy-on-write iteration walks a
     * snapshot, so a listener that removes itself while being notified does not disturb the loop.
     */
    public CopyOnWriteArraySet<ActionCallback<DownloadState>> callbacks = new CopyOnWriteArraySet<ActionCallback<DownloadState>>();
    /**
     * Posts onto workerThread's looper; each FeeQueryTask runs there.
     */
    public Handler workerHandler;
    public HandlerThread workerThread;
    /**
     * Result handling, queue restarts and screen changes are posted here so they run on the main
     * thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by order key in insertion order. A remove followed by a put moves a key to the end,
     * but processQueue sorts its own copy, so this order does not pick the next order to run.
     */
    public Map<String, DownloadTask2> orders = new LinkedHashMap<String, DownloadTask2>();
    /**
     * Replaced each time processQueue starts an order.
     */
    public FeeQueryTask currentTask;
    /**
     * Filled from resumePendingOrder's batchId argument and compared with order.bookId in
     * isOrderRequired, isOrderCurrent and isCheckingFor.
     */
    public int currentAlbumId;
    public int currentChapterId;
    /**
     * Set by resumePendingOrder and enableOrderCheck and cleared by disableOrderCheck;
     * isOrderRequired exempts nothing while it is false.
     */
    public boolean orderCheckEnabled;
    public boolean purchased;
    /**
     * Fee-page parameters that handleOrder defers. resumePendingOrder replays them, and
     * clearPendingBundle drops them.
     */
    public Bundle pendingBundle;
    /**
     * When false, handleOrder defers every required order. When true, it defers only while
     * ActivityFee is already the current screen.
     */
    public boolean preferFeePage;

    /**
     * The thread must be started before getLooper is called. getLooper blocks until the looper
     * exists, so workerHandler is ready when the constructor returns.
     */
    public ClubFeeHelper() {
        workerThread = new HandlerThread("请求订单线程");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public static ClubFeeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Walks the sorted copy and starts at most one order. An entry in state 1 with running set
     * counts as a cancelled load and is cleared out with cancel notices. A non-batch order already
     * in state 1 halts the walk, because a query is in flight. The first other order is marked
     * state 1 and posted.
     */
    private void processQueue() {
        List<DownloadTask2> tasks = new ArrayList<DownloadTask2>(orders.values());
        Collections.sort(tasks, new FeeOrderComparator());
        Iterator<DownloadTask2> iter = tasks.iterator();
        while (iter.hasNext()) {
            DownloadTask2 first = iter.next();
            // A null entry ends the pass without starting anything.
            if (first == null)
                return;
            if (first.state == 1 && first.running) {
                // 加载中的订单被取消了，需要调用取消接口
                Activity curr = APP.getCurrActivity();
                if (curr instanceof ActivityFee) {
                    curr.finish();
                }
                // Removes this order and its same-type siblings from orders. Errors are swallowed
                // so the queue keeps moving.
                try {
                    removeSameOrders(first);
                } catch (Exception e) {
                }
                // An order that is not current ends the whole pass, so no later order starts in
                // this call.
                if (!isOrderCurrent(first)) {
                    return;
                }
                if (first.callback != null) {
                    DownloadState state = new DownloadState();
                    try {
                        // The third underscore part marks a download. For example, "12_34_down"
                        // gives true and "12_34_play" gives false. A key with fewer than three
                        // parts throws here after bookId, chapterId and chapterIds are already
                        // set, so isDownload stays at its default.
                        String[] arr = first.key.split("_");
                        state.bookId = first.bookId;
                        state.chapterId = first.sequence;
                        state.chapterIds = first.chapterIds;
                        state.isDownload = "down".equals(arr[2]);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    first.callback.onActionCancel(state);
                    notifyActionCancel(state);
                }
                // After reporting a cancelled load, the walk moves on to the next order.
                continue;
            }

            // Batch orders do not block here. A batch order already in state 1 falls through and
            // is posted again.
            if (first.state == 1 && !first.isBatch) {
                return;
            }
            LOG.D(TAG, "start:" + first.key);
            // State 1 is set before posting so the next processQueue call sees the order as in
            // flight.
            first.state = 1;
            currentTask = new FeeQueryTask(first);
            workerHandler.post(currentTask);
            break;
        }
    }

    /**
     * A null key throws because key is the receiver of equals.
     */
    private boolean isCurrentKey(String key) {
        synchronized (lock) {
            return key.equals(currentKey);
        }
    }

    /**
     * Compares the first underscore part with the decimal id. For example, "12_34_play" with 12
     * gives true. A null or malformed key ends in the catch and gives false.
     */
    private boolean isKeyForId(String key, int chapterId) {
        synchronized (lock) {
            try {
                return key.split("_")[0].equals("" + chapterId);
            } catch (Exception e) {
                LOG.e(e);
                return false;
            }
        }
    }

    private DownloadTask2 removeOrder(String key) {
        // A blank key returns null without touching the map.
        return StringUtils.isBlank(key) ? null : orders.remove(key);
    }

    /**
     * 删除类型为 4 的后台订单
     */
    private void removeTimedOutOrders() {
        Iterator<DownloadTask2> iterator = orders.values().iterator();
        while (iterator.hasNext()) {
            DownloadTask2 task = iterator.next();
            if (task.taskType == 4) {
                // Removal goes through the iterator, so the map can change during the loop.
                iterator.remove();
            }
        }
    }

    /**
     * Does nothing unless requestType passes DownloadTask2.isPlayType. When it does, every stored
     * order whose type also passes is dropped, without any callback.
     */
    private void removeOrdersOfType(int requestType) {
        if (DownloadTask2.isPlayType(requestType)) {
            Iterator<String> iter = orders.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                DownloadTask2 order = orders.get(key);
                if (DownloadTask2.isPlayType(order.taskType)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * 移除相同的订单
     */
    public void removeSameOrders(DownloadTask2 order) {
        if (order == null) {
            return;
        }

        // The order itself is removed first, with no notification.
        orders.remove(order.key);
        Iterator<DownloadTask2> iterator = orders.values().iterator();
        while (iterator.hasNext()) {
            DownloadTask2 task = iterator.next();
            // 类型相同的订单删除，类型为 5 的只删除 chapterId 相同的
            if (order.taskType == task.taskType) {
                // For type 5, only orders with the same bookId go. For other types, every order of
                // that type goes, whatever its book.
                if (order.taskType == 5 && order.bookId != task.bookId) {
                    continue;
                }
                iterator.remove();
                // Only removed type-5 orders get onActionCancel, with just bookId and chapterIds
                // set. Other removed orders and the registered callbacks are not told.
                if (task.callback != null) {
                    DownloadState state = new DownloadState();
                    state.bookId = task.bookId;
                    state.chapterIds = task.chapterIds;
                    if (task.taskType == 5) {
                        task.callback.onActionCancel(state);
                    }
                }
            }
        }
    }

    private boolean isOrderRequired(DownloadTask2 order) {
        boolean required = true;
        // Only an order matching the state last given to resumePendingOrder can be exempted.
        // order.bookId is compared with currentAlbumId and order.sequence with currentChapterId.
        // For that order, types 1, 7 and 8 stay required until purchased, and every other type is
        // not required. Any other order is always required.
        if (orderCheckEnabled && order.bookId == currentAlbumId && order.sequence == currentChapterId) {
            int type = order.taskType;
            // Worked case: with currentAlbumId 7, currentChapterId 3 and purchased false, a type-8
            // order for book 7 at sequence 3 stays required, while a type-2 order for the same
            // book and sequence does not.
            if ((type != 1 && type != 8 && type != 7) || purchased) {
                required = false;
            }
        }
        return required;
    }

    /**
     * 添加订单，下载类型为 1 且 batchStatus 大于 0 时同时加入一个后台缓冲订单
     */
    public void addOrder(int chapterId, int bookId, ArrayList<Integer> chapters, String payType, int downType,
                         boolean storageMode, int batchId, int batchStatus, String orderURL, ActionCallback<DownloadState> callback,
                         boolean canceled) {
        DownloadTask2 order = new DownloadTask2(chapterId, storageMode, bookId, chapters, payType, downType, callback);
        order.url = orderURL;
        // 删除掉已有的订单
        removeOrdersOfType(downType);
        order.isBatch = storageMode;
        // requestOrder and requestOrderWithUrl both pass -1 here.
        order.retryCount = batchId;
        order.isPaid = canceled;
        // The new order becomes current. Removing its key before the put replaces any same-key
        // order and moves it to the end of the map.
        currentKey = order.key;
        orders.remove(currentKey);
        orders.put(order.key, order);
        if (downType == 1 && batchStatus > 0) {
            // batchStatus is passed as addAlbumOrder's chapterId parameter and chapterId as its
            // batchId parameter, so the asset lookup uses those values.
            addAlbumOrder(chapterId, bookId, batchStatus, payType);
        }
        // Starts the new order at once unless another non-batch order is already loading.
        processQueue();
    }

    /**
     * 资源不存在或无效时添加一个后台缓冲订单
     */
    public void addAlbumOrder(int batchId, int bookId, int chapterId, String batches) {
        // Clears every type-4 order first, so at most one type-4 order exists after this call.
        removeTimedOutOrders();
        // A chapterId of zero or below adds nothing, though the old type-4 orders are still gone.
        if (chapterId > 0) {
            AlbumAssetBean assetBean = DownloadMigrator.getInstance().getFileManager(batchId).getAlbumAsset(bookId, chapterId);
            if (assetBean == null || !assetBean.isValid()) {
                ArrayList<Integer> chapters = new ArrayList<Integer>();
                chapters.add(chapterId);
                // Type 4 with a null callback: no order callback is ever called for this
                // background order.
                DownloadTask2 backgroundOrder = new DownloadTask2(batchId, false, bookId, chapters, batches,
                        4, null);
                // An order already under the same key is kept rather than replaced. No
                // processQueue call follows, so the new order waits for the next pass.
                if (!orders.containsKey(backgroundOrder.key)) {
                    orders.put(backgroundOrder.key, backgroundOrder);
                }
            }
        }
    }

    public void queueOrder(final DownloadTask2 task, final boolean needIgnoreCurrCheck) {
        // The work runs later on the main thread, in a JumpLoginTask built from this helper, the
        // order and the flag.
        mainHandler.post(new JumpLoginTask(this, task, needIgnoreCurrCheck));
    }

    public void showPurchaseDialog(DownloadTask2 task, final String url, final String feeInfo) {
        // Button presses are routed to DialogType, which holds the order, fee URL and fee info.
        APP.showDialog("", "本期内容需要购买才可以查看哦",
                R.array.alert_drm_fail_btn, new DialogType(task, url, feeInfo), null);
    }

    public void queueOrderDefault(DownloadTask2 task) {
        queueOrder(task, false);
    }

    public boolean isCheckingFor(int id) {
        // True only while the check is enabled, purchase is recorded, and id equals
        // currentAlbumId.
        return orderCheckEnabled && purchased && id == currentAlbumId;
    }

    /**
     * 添加订单
     */
    public void requestOrder(int chapterId, int bookId, ArrayList<Integer> chapters, String feeInfo, int downType, boolean storageMode, int batchStatus, ActionCallback<DownloadState> callback) {
        // Fills in batchId -1, a null order URL and canceled false.
        addOrder(chapterId, bookId, chapters, feeInfo, downType, storageMode, -1, batchStatus, null, callback, false);
    }

    /**
     * 添加只含一个章节的订单
     */
    public void requestSingleOrder(int chapterId, int bookId, int chapter, String feeInfo, int downType, int batchStatus, ActionCallback<DownloadState> callback) {
        ArrayList<Integer> chapters = new ArrayList<Integer>();
        chapters.add(chapter);
        requestOrder(chapterId, bookId, chapters, feeInfo, downType, false, batchStatus, callback);
    }

    /**
     * 取消订单
     *
     * @param orderKey 订单 key
     */
    public void cancelOrder(final String orderKey) {
        LOG.D(TAG, "onCancel:" + orderKey);

        // Posted so the map changes and callbacks run on the main thread, in the same order as the
        // other result handlers.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null when the key is blank or not in the map.
                DownloadTask2 task2 = takeOrder(ClubFeeHelper.this, orderKey);
                try {
                    removeSameOrders(task2);
                } catch (Exception e) {
                }
                // The queue is restarted before the current-order check, so the next order starts
                // even when this cancel is not reported.
                processQueueOf(ClubFeeHelper.this);
                // isOrderCurrent returns false for null, so unknown keys end here silently.
                if (!isOrderCurrent(task2)) {
                    return;
                }

                if (task2 == null || task2.callback == null) {
                    return;
                }

                DownloadState state = new DownloadState();
                try {
                    String[] arr = orderKey.split("_");
                    state.bookId = task2.bookId;
                    state.chapterId = task2.sequence;
                    state.chapterIds = task2.chapterIds;
                    state.isDownload = "down".equals(arr[2]);
                } catch (Exception e) {
                    LOG.e(e);
                }
                // The order's own callback hears first, then every registered callback.
                task2.callback.onActionCancel(state);
                notifyActionCancel(state);
            }
        });
    }

    /**
     * 计费任务完成的时候调用
     */
    public void onSuccess(final String orderKey, final String playUrl, final String feeInfo, final String requestType, final boolean isBuy, final Runnable runnable, final boolean justCache, final int batchId, final int unifyStatus) {
        LOG.D(TAG, "onSuccess:" + orderKey);
        PlayKeys.getCachedSize("onFeeSuccess");
        // Can be called from any thread; all map work and callbacks happen in the posted runnable.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same sequence as cancelOrder: take the order, restart the queue, then report
                // only if it is still current.
                DownloadTask2 currentOrder = takeOrder(ClubFeeHelper.this, orderKey);
                processQueueOf(ClubFeeHelper.this);
                if (!isOrderCurrent(currentOrder)) {
                    return;
                }

                if (currentOrder == null || currentOrder.callback == null) {
                    return;
                }
                DownloadState state = new DownloadState();
                state.bookId = currentOrder.bookId;
                state.chapterIds = currentOrder.chapterIds;
                state.chapterId = currentOrder.sequence;
                state.mediaUrl = playUrl;
                state.token = feeInfo;
                state.isBuy = isBuy;
                state.mediaType = requestType;
                state.isCacheAsset = justCache;
                // The batchId argument is carried in status and unifyStatus in redirectChapterId.
                state.status = batchId;
                state.redirectChapterId = unifyStatus;
                currentOrder.callback.onActionSuccess(state);

                // Callbacks that are not OrderCallback also ask AudioPlayManager to replay the
                // book if it is the current one.
                if (!(currentOrder.callback instanceof OrderCallback)) {
                    AudioPlayManager.getInstance().replayIfCurrent(state.bookId);
                }
                notifyActionSuccess(state);
                // The caller's runnable runs after all callbacks.
                if (runnable != null)
                    runnable.run();

                // Records the book as paid in a private preference file, keyed by bookId as a
                // string. commit writes synchronously on the main thread.
                SharedPreferences.Editor editor = IreaderApplication.getInstance()
                        .getSharedPreferences("com.torbedor.iReader.bookstore.SP", 0).edit();
                editor.putBoolean(String.valueOf(state.bookId), true);
                editor.commit();
            }
        });
    }

    public void notifySuccess(String orderKey, String playUrl, String feeInfo, String requestType, boolean isBuy, Runnable runnable, boolean justCache, int batchId, int unifyStatus) {
        onSuccess(orderKey, playUrl, feeInfo, requestType, isBuy, runnable, justCache, batchId, unifyStatus);
    }

    public void notifyOrderError(String orderKey, Exception e) {
        onFail(orderKey, e);
    }

    public void notifySuccessSimple(String orderKey, String playUrl, String feeInfo, String requestID, boolean isBuy, Runnable runnable, int unifyStatus) {
        // Fills in justCache false and batchId 0.
        onSuccess(orderKey, playUrl, feeInfo, requestID, isBuy, runnable, false, 0, unifyStatus);
    }

    /**
     * Builds the state on the calling thread, reading the order without removing it. chapterId is
     * the order's sequence if the key is present and 0 otherwise. chapterIds is empty and isBuy is
     * always true. Only PluginRely.mClubFeeCallback hears about it: the queue does not move, and
     * neither the order callback nor the registered callbacks are called.
     */
    public synchronized void notifySuccessOnUiThread(final int id, final String orderKey, final String playUrl, final String feeInfo, final String requestID,
                                        final boolean isOsdBook, final Runnable runnable) {
        final DownloadState state = new DownloadState();
        state.bookId = id;
        state.chapterIds = new ArrayList<Integer>();

        DownloadTask2 currentOrder = !StringUtils.isBlank(orderKey) && orders.containsKey(orderKey) ? orders
                .get(orderKey) : null;
        state.chapterId = currentOrder == null ? 0 : currentOrder.sequence;
        state.mediaUrl = playUrl;
        state.token = feeInfo;
        state.isBuy = true;
        state.mediaType = requestID;
        state.isCacheAsset = false;

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                PluginRely.mClubFeeCallback.onActionSuccess(state);

            }
        });

    }

    /**
     * Holds the instance monitor, which addCallback and removeCallback also take, while calling
     * each listener.
     */
    public synchronized void notifyActionSuccess(DownloadState state) {
        Iterator<ActionCallback<DownloadState>> iter = callbacks.iterator();
        while (iter.hasNext()) {
            ActionCallback<DownloadState> callback = iter.next();
            callback.onActionSuccess(state);
        }
    }

    private synchronized void notifyActionCancel(DownloadState state) {
        Iterator<ActionCallback<DownloadState>> iter = callbacks.iterator();
        while (iter.hasNext()) {
            ActionCallback<DownloadState> callback = iter.next();
            callback.onActionCancel(state);
        }
    }

    private synchronized void notifyActionFailed(DownloadState state) {
        Iterator<ActionCallback<DownloadState>> iter = callbacks.iterator();
        while (iter.hasNext()) {
            ActionCallback<DownloadState> callback = iter.next();
            callback.onActionFailed(state);
        }
    }

    public synchronized void addCallback(ActionCallback<DownloadState> callback) {
        callbacks.add(callback);
    }

    public synchronized void removeCallback(ActionCallback<DownloadState> callback) {
        callbacks.remove(callback);
    }

    /** The callbacks that hear orders as OrderResult (book and chapters), by what they listen through. */
    private final Map<ActionCallback<OrderResult>, ActionCallback<DownloadState>> orderCallbacks = new HashMap<>();

    /** callback hears the results of all orders, as the book and the chapters they were for. */
    public synchronized void addOrderCallback(final ActionCallback<OrderResult> callback) {
        // A null callback, or one already registered, is ignored, so a second registration cannot
        // double deliveries.
        if (callback == null || orderCallbacks.containsKey(callback)) {
            return;
        }
        // Passes on only bookId and chapterIds, wrapped in an OrderResult.
        ActionCallback<DownloadState> listener = new ActionCallback<DownloadState>() {
            @Override
            public void onActionSuccess(DownloadState state) {
                callback.onActionSuccess(new OrderResult(state.bookId, state.chapterIds));
            }

            @Override
            public void onActionFailed(DownloadState state) {
                callback.onActionFailed(new OrderResult(state.bookId, state.chapterIds));
            }

            @Override
            public void onActionCancel(DownloadState state) {
                callback.onActionCancel(new OrderResult(state.bookId, state.chapterIds));
            }
        };
        // The mapping lets removeOrderCallback find the adapter that was registered for this
        // callback.
        orderCallbacks.put(callback, listener);
        addCallback(listener);
    }

    public synchronized void removeOrderCallback(ActionCallback<OrderResult> callback) {
        // An unknown callback maps to null, and nothing is removed.
        ActionCallback<DownloadState> listener = orderCallbacks.remove(callback);
        if (listener != null) {
            removeCallback(listener);
        }
    }

    /** The login screen closed with the user logged in: the orders that waited go on. */
    public void onActivityFinish() {
        // processQueue runs on the main thread, like the result handlers.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

    /**
     * 计费异常
     *
     * @param orderKey 订单 key
     * @param e        异常
     */
    public void onFail(final String orderKey, final Exception e) {
        LOG.D(TAG, "onFail:" + orderKey);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same sequence as onSuccess, but the state carries the exception in error.
                DownloadTask2 task = takeOrder(ClubFeeHelper.this, orderKey);
                processQueueOf(ClubFeeHelper.this);
                if (!isOrderCurrent(task)) {
                    return;
                }
                if (task == null || task.callback == null) {
                    return;
                }

                DownloadState state = new DownloadState();
                state.bookId = task.bookId;
                state.chapterIds = task.chapterIds;
                state.chapterId = task.sequence;
                state.error = e;
                if (task.callback != null) {
                    task.callback.onActionFailed(state);
                    notifyActionFailed(state);
                }
            }
        });
    }

    public static boolean isOrderCurrent(ClubFeeHelper task, DownloadTask2 task2){
        return task.isOrderCurrent(task2);
    }

    /**
     * Null is never current. Type-5 orders are always current, and so is every order while
     * currentKey contains "_down" or "batch". Otherwise, type 8 needs a matching album and chapter
     * plus purchased, type 4 is never current, and other types need an exact key match. For
     * example, with currentKey "12_34_play", a type-1 order keyed "12_34_play" is current and one
     * keyed "13_34_play" is not.
     */
    private boolean isOrderCurrent(DownloadTask2 task2) {
        if (task2 == null) {
            return false;
        }
        if (task2.taskType != 5 && !currentKey.contains("_down") && !currentKey.contains("batch")) {
            int type = task2.taskType;
            if (type == 8) {
                return task2.bookId == currentAlbumId && task2.sequence == currentChapterId && purchased;
            }
            return type != 4 && isCurrentKey(task2.key);
        }
        return true;
    }

    public void setPreferFeePage(boolean preferFeePage) {
        this.preferFeePage = preferFeePage;
    }

    /**
     * Records the playing state and turns the check on, then replays the deferred request if it
     * matches. The bundle key's first part must equal batchId, bookId must equal the stored
     * chapterId, and purchased must be true when the player needs resuming. For example, a bundle
     * keyed "12_34_play" with chapterId 5 and needPlayerReusme true is kept by (12, 5, x, false)
     * and replayed by (12, 5, x, true).
     */
    public void resumePendingOrder(int batchId, int bookId, int chapterId, boolean purchased) {
        orderCheckEnabled = true;
        currentAlbumId = batchId;
        this.currentChapterId = chapterId;
        this.purchased = purchased;
        if (pendingBundle == null) {
            return;
        }

        String function = pendingBundle.getString("function");
        String key = pendingBundle.getString("key");

        boolean needPlayerReusme = pendingBundle.getBoolean("needPlayerReusme");
        int inserverChapterId = pendingBundle.getInt("chapterId");
        if (isKeyForId(key, batchId) && (!needPlayerReusme || (needPlayerReusme && purchased)) && bookId == inserverChapterId) {
            // Making the bundle key current lets the replayed order pass handleOrder's current
            // check.
            currentKey = key;
            DownloadTask2 task = orders.get(key);
            if (task != null) {
                if ("jumpOrder".equals(function)) {
                    // isNeedQueue true opens the fee page without the slide-in animation.
                    handleOrder(task, pendingBundle.getString("orderURL"), pendingBundle.getString("feeInfo"), true);
                } else if ("jumpLogin".equals(function)) {
                    queueOrder(task, true);
                }
            }
            // Cleared only on a match, even when the order is gone from the map. A bundle that
            // does not match stays for a later call.
            pendingBundle = null;
        }
    }

    public void clearPendingBundle() {
        pendingBundle = null;
    }

    /**
     * 需要打开计费页
     */
    public void handleOrderDefault(DownloadTask2 task, String feeURL, String feeInfo) {
        // isNeedQueue false gives the slide-in animation.
        handleOrder(task, feeURL, feeInfo, false);
    }


    public boolean isPaidRequired(DownloadTask2 task) {
        // True for non-batch orders.
        return !task.isBatch;
    }

    /**
     * 重置订单策略
     */
    public void disableOrderCheck() {
        // Also clears purchased. enableOrderCheck leaves purchased as it was.
        orderCheckEnabled = false;
        purchased = false;
    }

    /**
     * 开启订单策略
     */
    public void enableOrderCheck() {
        orderCheckEnabled = true;
    }

    /**
     * Does what addOrder does for an order built elsewhere. The background order uses
     * task2.sequence as its batchId, batchIdForFree as its chapterId and task2.source as its
     * batches.
     */
    public void setCurrentOrder(DownloadTask2 task2, int batchIdForFree) {
        int type = task2.taskType;
        removeOrdersOfType(type);
        currentKey = task2.key;
        orders.remove(currentKey);
        orders.put(task2.key, task2);
        if (type == 1 && batchIdForFree > 0) {
            addAlbumOrder(task2.sequence, task2.bookId, batchIdForFree, task2.source);
        }
        processQueue();
    }

    public void setPlayingKey(int chapterId, int bookId) {
        // For example, (12, 34) gives "12_34_play". This contains neither "_down" nor "batch", so
        // isOrderCurrent then needs an exact key match for most types.
        currentKey = chapterId + "_" + bookId + "_play";
    }

    public void requestOrderWithUrl(int chapterId, int bookId, int chapter, String feeInfo, int downType,
                                    int batchStatus, String orderURL, ActionCallback<DownloadState> callback, boolean canceled) {
        ArrayList<Integer> chapters = new ArrayList<Integer>();
        chapters.add(chapter);
        // Fills in storageMode false and batchId -1, with a one-chapter list.
        addOrder(chapterId, bookId, chapters, feeInfo, downType, false, -1, batchStatus, orderURL, callback, canceled);
    }

    /**
     * These static wrappers give access to private members and are used by the runnables in this
     * class.
     */
    public static boolean checkOrderRequired(ClubFeeHelper downloadTask, DownloadTask2 task2) {
        return downloadTask.isOrderRequired(task2);
    }

    public static boolean getPreferFeePage(ClubFeeHelper downloadTask) {
        return downloadTask.preferFeePage;
    }

    public static void showOrderForKey(ClubFeeHelper task, String key){
        task.postNeedShowOrder(key);
    }

    public static void showLoginForKey(ClubFeeHelper task, String key) {
        task.postNeedShowLogin(key);
    }

    public static DownloadTask2 takeOrder(ClubFeeHelper task, String orderKey){
        return task.removeOrder(orderKey);
    }

    public static void processQueueOf(ClubFeeHelper task){
        task.processQueue();
    }

    public static void dispatchActionFailed(ClubFeeHelper task, DownloadState state) {
         task.notifyActionFailed(state);
    }

    public static void removeTimedOutOrdersOf(ClubFeeHelper task) {
        task.removeTimedOutOrders();
    }

    public static void dispatchActionCancel(ClubFeeHelper task, DownloadState state) {
        task.notifyActionCancel(state);
    }

    /**
     * Unlike onSuccess or onFail, there is no current check, and the registered callbacks are not
     * told. Only a JustGetFeeResultCallback hears that the order page is needed.
     */
    private void postNeedShowOrder(final String orderKey) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTask2 task = takeOrder(ClubFeeHelper.this, orderKey);
                try {
                    removeSameOrders(task);
                } catch (Exception e) {
                }
                processQueueOf(ClubFeeHelper.this);
                if (task != null && task.callback instanceof PluginRely.JustGetFeeResultCallback) {
                    ((PluginRely.JustGetFeeResultCallback) task.callback).onNeedShowOrder(orderKey);
                }
            }
        });
    }

    /**
     * Same sequence as postNeedShowOrder, ending in onNeedShowLogin instead.
     */
    private void postNeedShowLogin(final String orderKey) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadTask2 task = takeOrder(ClubFeeHelper.this, orderKey);
                try {
                    removeSameOrders(task);
                } catch (Exception e) {
                }
                processQueueOf(ClubFeeHelper.this);
                if (task != null && task.callback instanceof PluginRely.JustGetFeeResultCallback) {
                    ((PluginRely.JustGetFeeResultCallback) task.callback).onNeedShowLogin(orderKey);
                }
            }
        });
    }

    public void handleOrder(final DownloadTask2 task, final String feeURL, final String feeInfo, final boolean isNeedQueue) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Type 10 never opens a page here. It goes through the same path as
                // postNeedShowOrder.
                if (task.taskType == 10) {
                    showOrderForKey(getInstance(), task.key);
                    return;
                }
                // An order that is not current is dropped, unless the login screen is showing. A
                // type-4 order also clears every other type-4 order. The queue is not restarted on
                // this path.
                if (!isOrderCurrent(task) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    takeOrder(ClubFeeHelper.this, task.key);
                    if (task.taskType == 4) {
                        removeTimedOutOrdersOf(ClubFeeHelper.this);
                    }
                    APP.hideProgressDialog();
                    return;
                }

                boolean queue = true;
                int type = 0;
                // type 1 marks an order that still needs a fee decision. On the login screen the
                // check is skipped, so the page opens directly.
                if (checkOrderRequired(ClubFeeHelper.this, task) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    type = 1;
                }

                PlayKeys.getCachedSize("jumpOrder");

                if (type != 0) {
                    // 暂存订单参数，等待 resumePendingOrder 时再处理
                    if (APP.getCurrActivity() instanceof ActivityFee || !getPreferFeePage(ClubFeeHelper.this)) {
                        pendingBundle = new Bundle();
                        pendingBundle.putString("function", "jumpOrder");
                        pendingBundle.putString("key", task.key);
                        pendingBundle.putString("orderURL", feeURL);
                        pendingBundle.putString("feeInfo", feeInfo);
                        pendingBundle.putBoolean("needPlayerReusme", task.taskType == 8);
                        pendingBundle.putInt("chapterId", task.getFirstChapterId());
                        queue = false;
                    }

                    // A required type-7 order is cancelled right away, whether or not it was
                    // deferred.
                    if (task.taskType == 7) {
                        getInstance().cancelOrder(task.key);
                    }
                }

                if (task != null && task.callback instanceof OrderCallback
                        && task.taskType == 7) {
                    // isFinished is false when the request was deferred and true otherwise.
                    task.isFinished = queue;
                    ((OrderCallback) task.callback).onJumpOrder(task);
                }

                // Required orders stop here: they are either deferred or left to wait.
                if (type != 0) {
                    return;
                }

                // Type 3 asks through a dialog first. Every other type opens ActivityFee for
                // result code 12291, or is cancelled when there is no current activity.
                if (task.taskType == 3) {
                    showPurchaseDialog(task, feeURL, feeInfo);
                } else {
                    Activity activity = APP.getCurrActivity();
                    if (activity == null) {
                        getInstance().cancelOrder(task.key);
                        return;
                    }
                    Intent i = new Intent(activity, ActivityFee.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("feeKey", task.key);
                    bundle.putString("feeInfo", feeInfo);
                    bundle.putString("feeUrl", feeURL);
                    i.putExtras(bundle);
                    activity.startActivityForResult(i, 12291);
                    // A replayed request opens without animation, and a fresh one slides in from
                    // the bottom.
                    if (isNeedQueue) {
                        Util.overridePendingTransition(activity, 0, 0);
                    } else {
                        Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
                    }
                }
            }
        });
    }


    /**
     * Turns purchase-dialog buttons into actions. Button 11 opens ActivityFee with the same extras
     * as handleOrder, but through startActivity, so no result comes back. Button 1 and every other
     * button cancel the order.
     */
    private class DialogType implements IDefaultFooterListener {
        DownloadTask2 task = null;
        String feeURL = null;
        String feeInfo = null;

        public DialogType(DownloadTask2 task, String feeURL, String feeInfo) {
            this.task = task;
            this.feeURL = feeURL;
            this.feeInfo = feeInfo;
        }

        @Override
        public void onEvent(int which, Object msg) {
            if (which == 1) {
                cancelOrder(task.key);
                return;
            }
            if (which == 11) {
                Activity activity = APP.getCurrActivity();
                Intent i = new Intent(activity, ActivityFee.class);
                Bundle bundle = new Bundle();
                bundle.putString("feeKey", task.key);
                bundle.putString("feeInfo", feeInfo);
                bundle.putString("feeUrl", feeURL);
                i.putExtras(bundle);
                activity.startActivity(i);
                Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
            } else {
                cancelOrder(task.key);
            }
        }
    }
}
