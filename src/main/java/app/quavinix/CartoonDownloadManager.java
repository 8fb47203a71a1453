/*
 * Keeps one DownloadQueue per cartoon id in an insertion-ordered map and turns each public call
 * into a QueueCommand carrying an integer code, an optional task id and an optional payload.
 * handleRequest routes each command to the matching queue and creates that queue on first use.
 * Commands with codes 2, 7 and 17 (sent by start, retry and delete) are held back on a non-wifi
 * connection until the user accepts a dialog; acceptance sets the static mobileNetworkAccepted
 * flag, which nothing in this class clears. Bulk methods walk the map under its lock, either
 * adding up unfinished pages or sending one command per queue keyed by that queue's paint
 * directory. The send*Message helpers wrap a page's ids and download info into a
 * CartoonDownloadResult and post it under one of four message codes.
 */
package app.quavinix;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import android.content.DialogInterface;

import app.util2.StringUtils;

import zalverel.task.TaskExecutor;
import zalverel.cartoon.CartoonBookHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CartoonDownloadManager {

    public static CartoonDownloadManager instance;
    /**
     * The LinkedHashMap keeps queues in the order they were first added, so startAll, stopAll and
     * notifyFirstTask visit them in that order. Access is guarded by the map's own monitor,
     * usually while the manager's monitor is held as well.
     */
    public final LinkedHashMap<String, DownloadQueue> tasks = new LinkedHashMap<>();
    /**
     * Once true, handleRequest and startAllIfAllowed stop asking before network-gated commands on
     * mobile data.
     */
    public static boolean mobileNetworkAccepted;

    public static CartoonDownloadManager getInstance() {
        // The outer check skips locking once the singleton exists, and the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CartoonDownloadManager.class) {
                if (instance == null) {
                    instance = new CartoonDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加下载项
     */
    private void enqueueDownload(final String bookId, final ArrayList<CartoonPaintTask> differiences, int downloadType) {
        // A null or empty id, or a null or empty page list, returns before any command is built,
        // so no queue gets created for it.
        if (bookId == null || bookId.equals("")
                || (differiences == null ? 0 : differiences.size()) == 0) {
            return;
        }
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 1 is the command addDownloadPages sends; the queue receives the page list and the
        // download mode along with it.
        command.what = 1;
        command.payload = differiences;
        command.mode = downloadType;
        handleRequest(bookId, command);
    }

    private void handleRequest(String cartoonId, DownloadQueue.QueueCommand command) {
        if (command == null) {
            return;
        }
        // 这些命令在非 wifi 网络下需要先确认
        if ((command.what == 2
                || command.what == 7
                || command.what == 17)
                && !mobileNetworkAccepted) {
            // With no network a toast is shown, but NONE is also not WIFI, so the next check still
            // defers the command behind the dialog.
            int netWorkState = Device.getNetType();
            if (netWorkState == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.reminder_update_fail);
            }
            // 3 表示 wifi
            if (netWorkState != DeviceInfor.NET_TYPE_WIFI) {
                // The command is replayed only if the user confirms. Confirming sets
                // mobileNetworkAccepted first, so the replayed call passes this gate and reaches
                // the queue.
                runAfterWifiConfirm(new Runnable() {
                    @Override
                    public void run() {
                        dispatchRequest(CartoonDownloadManager.this, cartoonId, command);
                    }
                });
                return;
            }
        }
        DownloadQueue task = null;
        synchronized (tasks) {
            // The queue is created for any command, including pause or finish, so a command for an
            // unknown id leaves a new queue in the map.
            if (!tasks.containsKey(cartoonId)) {
                task = new DownloadQueue(cartoonId);
                tasks.put(cartoonId, task);
            }
            task = tasks.get(cartoonId);

            if (task != null) {
                // The queue handles the command while the map lock is still held.
                task.handleCommand(command);
            }
        }
    }

    /**
     * 添加下载项
     */
    public synchronized void addDownloadPages(String cartoonId, ArrayList<CartoonPaintTask> differences, int downloadType) {
        enqueueDownload(cartoonId, differences, downloadType);
    }

    /**
     * 是否已添加至下载
     */
    public synchronized boolean isPageDownloaded(String cartoonId, int downIndex) {
        // Returns the queue's containsTask answer for the index, or false when no queue exists for
        // the id.
        boolean isAdd = false;
        synchronized (tasks) {
            if (!tasks.containsKey(cartoonId))
                return false;
            DownloadQueue task = tasks.get(cartoonId);
            isAdd = task == null ? false : task.containsTask(downIndex);
        }
        return isAdd;
    }

    /**
     * 创建下载项
     */
    public synchronized CartoonPaintTask createPage(String bookId, int chapId, String savePath) {
        return new CartoonPaintTask(
                bookId, chapId, savePath);
    }

    /**
     * 创建下载项
     */
    public synchronized CartoonPaintTask createPageWithPath(String bookId, int chapId, String savePath, String paintId) {
        return new CartoonPaintTask(
                bookId, chapId, savePath, paintId);
    }

    public synchronized void updateTaskState(String cartoonId, int downIndex) {
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 4 carries the page index in taskId; it is not network gated.
        command.what = 4;
        command.taskId = downIndex;
        handleRequest(cartoonId, command);
    }

    public synchronized void notifyFirstTask(final String paintDir, final int taskId) {
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> it = tasks.entrySet().iterator();
            // Only the first entry in insertion order is checked. paintDir must equal that queue's
            // paint directory, and it is then used as the cartoon id.
            if (it.hasNext()) {
                Map.Entry<String, DownloadQueue> e = it.next();
                DownloadQueue task = e.getValue();
                if (task != null && task.getPaintDir() != null && task.getPaintDir().equals(paintDir)) {
                    updateTaskState(paintDir, taskId);
                    // The cache work runs on TaskExecutor, outside both locks. The page is removed
                    // before save, so the saved state no longer has it.
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            PaintHeadCache.getInstance().removePage(paintDir, taskId);
                            PaintHeadCache.getInstance().save(paintDir);
                        }
                    });
                }
            }
        }
    }

    /**
     * 对所有有未完成图片的任务执行 finishTask
     */
    public synchronized void completeAll() {
        // Each queue with a non-null unfinished list gets code 3 through finishTask. That call
        // re-enters the tasks monitor, which Java allows for the thread already holding it.
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadQueue> e = it.next();
                DownloadQueue task = e.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    final String paintDir = task.getPaintDir();
                    finishTask(paintDir);
                }
            }
        }
    }

    public synchronized void finishTask(final String cartoonId) {
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 3 is not in the gated set, so it always reaches the queue at once.
        command.what = 3;
        handleRequest(cartoonId, command);
    }


    public synchronized DOWNLOAD_INFO getDownloadInfo(String cartoonId, int paintId) {
        // Returns null for a null or empty id, or for an id with no queue.
        if (cartoonId != null && !cartoonId.equals(""))
            if (tasks.containsKey(cartoonId)) {
                DownloadQueue task = tasks.get(cartoonId);
                return task.getDownloadInfo(paintId);
            }
        return null;
    }

    public synchronized ArrayList<CartoonPaintTask> getAllPages() {
        // The returned list is new, but it holds the queues' own page objects. It is sorted by
        // CartoonBookHelper.sortByIndex after merging.
        ArrayList<CartoonPaintTask> allPage = new ArrayList<>();
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadQueue> e = it.next();
                DownloadQueue task = e.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    allPage.addAll(task.getUnfinishedTasks());
                }
            }
        }
        CartoonBookHelper.sortByIndex(allPage);
        return allPage;
    }

    public synchronized ArrayList<CartoonPaintTask> getTaskPages(String cartoonId) {
        ArrayList<CartoonPaintTask> list = null;
        synchronized (tasks) {
            // Returns null both for an unknown id and for a queue whose unfinished list is null.
            if (!tasks.containsKey(cartoonId)) {
                return list;
            }
            DownloadQueue task = tasks.get(cartoonId);
            list = task == null ? null : task.getUnfinishedTasks();
        }
        return list;
    }

    /**
     * 未完成图片总数
     */
    public synchronized int getTotalCount() {
        int count = 0;
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadQueue> e = it.next();
                DownloadQueue task = e.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    // Counts downloading plus paused pages per queue. For example, queue A with 2
                    // and 1 and queue B with 0 and 4 give 7.
                    count += task.countDownloading() + task.countPaused();
                }
            }
        }
        return count;
    }

    public synchronized int getPageCount(String cartoonId) {
        int count = 0;
        synchronized (tasks) {
            if (tasks.containsKey(cartoonId)) {
                DownloadQueue task = tasks.get(cartoonId);
                // Returns 0 when there is no queue for the id.
                count = task.countUnfinished();
            }
        }
        return count;
    }

    /**
     * 开始下载
     */
    public synchronized void startTask(final String cartoonId) {
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 2 is network gated in handleRequest.
        command.what = 2;
        handleRequest(cartoonId, command);
    }

    /**
     * 开始所有下载，非 wifi 且未允许移动网络时先弹窗确认
     */
    public void startAllIfAllowed() {
        int netWorkState = Device.getNetType();
        // Unlike handleRequest, having no network stops here after the toast and never shows the
        // dialog.
        if (netWorkState == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netWorkState != DeviceInfor.NET_TYPE_WIFI) {
            if (!mobileNetworkAccepted) {
                runAfterWifiConfirm(new Runnable() {
                    @Override
                    public void run() {
                        startAll();
                    }
                });
            } else {
                startAll();
            }
        } else {
            startAll();
        }
    }

    /**
     * 开始所有下载
     */
    public synchronized void startAll() {
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadQueue> e = it.next();
                DownloadQueue task = e.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    final String paintDir = task.getPaintDir();
                    // Each start goes through handleRequest's network gate again; by then it
                    // passes, because the connection is wifi or mobile data was accepted.
                    startTask(paintDir);
                }
            }
        }
    }

    public synchronized void pauseTask(final String cartoonId) {
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 5 is not gated, so a pause is applied even on mobile data.
        command.what = 5;
        handleRequest(cartoonId, command);
    }

    /**
     * 恢复下载
     */
    public synchronized void resumeTask(String cartoonId) {
        synchronized (tasks) {
            if (!tasks.containsKey(cartoonId)) {
                return;
            }
            DownloadQueue task = tasks.get(cartoonId);
            if (task != null && task.getUnfinishedTasks() != null) {
                // Calls resumeOne directly instead of sending a command, so no network
                // confirmation happens.
                task.resumeOne();
            }
        }
    }

    public synchronized void stopAll() {
        synchronized (tasks) {
            Iterator<Map.Entry<String, DownloadQueue>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DownloadQueue> e = it.next();
                DownloadQueue task = e.getValue();
                if (task != null && task.getUnfinishedTasks() != null) {
                    final String paintDir = task.getPaintDir();
                    // The pause is sent before release, while the queue is still in the map and
                    // can handle it.
                    pauseTask(paintDir);
                    task.release();
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            PaintHeadCache.getInstance().removeAll(paintDir);
                        }
                    });
                }
                // Every entry is removed, even ones that had no unfinished pages, leaving the map
                // empty. it.remove() is the one removal that does not break this iteration.
                it.remove();
            }
        }
    }

    public synchronized void deleteTask(String cartoonId) {
        // An id that StringUtils.isNullString rejects is ignored; other ids send the network-gated
        // code 17.
        if (StringUtils.isNullString(cartoonId))
            return;
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        command.what = 17;
        handleRequest(cartoonId, command);
    }

    public synchronized void deleteCartoon(CartoonDownloadResult result) {
        if (result == null)
            return;
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        command.what = 17;
        // Sends the same gated code 17 as deleteTask, using the result's cartoon id.
        handleRequest(result.mCartoonId, command);
    }

    public synchronized void retryTask(String cartoonId, int paintId) {
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 7 carries the paint id and is network gated.
        command.what = 7;
        command.taskId = paintId;
        handleRequest(cartoonId, command);

    }

    public synchronized void updatePaint(CartoonDownloadResult result) {
        if (result == null)
            return;
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        // Code 9 with the result's paint id; not gated.
        command.what = 9;
        command.taskId = result.mPaintId;
        handleRequest(result.mCartoonId, command);

    }

    public synchronized void addPageList(String bookId, ArrayList<CartoonPaintTask> list) {
        // Unlike addDownloadPages there is no empty check here, so a null or empty list still
        // creates the queue and reaches it as code 8.
        DownloadQueue.QueueCommand command = new DownloadQueue.QueueCommand();
        command.what = 8;
        command.payload = list;
        handleRequest(bookId, command);
    }

    /**
     * 删除下载
     */
    public synchronized void removeTask(String cartoonId) {
        synchronized (tasks) {
            // Drops the queue and releases it without sending a command; an unknown id does
            // nothing.
            DownloadQueue task = tasks.remove(cartoonId);
            if (task != null) {
                task.release();
            }
        }
    }


    public static void dispatchRequest(CartoonDownloadManager manager, String cartoonId, DownloadQueue.QueueCommand command) {
        // The deferred Runnable in handleRequest calls this static method to replay the command.
        manager.handleRequest(cartoonId, command);
    }

    /**
     * 弹窗确认使用非 wifi 网络下载，确认后执行 task
     */
    public void runAfterWifiConfirm(final Runnable task) {
        // The one-element array is shared by the footer and dismiss listeners, which run later, so
        // a confirm click can stop the dismiss handler from finishing every queue.
        final boolean[] isOk = new boolean[]{false};
        // The dialog is built inside a Runnable posted to the application handler. If the current
        // activity is not an ActivityBase, nothing is shown and the task never runs.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object msg) {
                            // EVENT_LEFT finishes every queue, the same as cancelling.
                            if (which == AlertDialogController.EVENT_LEFT) {
                                completeAll();
                                return;
                            }
                            // Any button other than right gives 0 and does nothing here; the
                            // dismiss that follows sees isOk false and calls completeAll.
                            int event;
                            if (which == AlertDialogController.EVENT_RIGHT) {
                                event = 1;
                            } else {
                                event = 0;
                            }

                            if (event == 1) {
                                // isOk is set before the network check. When the network has gone,
                                // the task is skipped, and the dismiss also skips completeAll.
                                isOk[0] = true;
                                mobileNetworkAccepted = true;
                                int netWorkState = Device.getNetType();
                                if (netWorkState == DeviceInfor.NET_TYPE_NONE) {
                                    APP.showToast(R.string.reminder_update_fail);
                                    return;
                                }
                                if (task != null) {
                                    task.run();
                                }
                            }
                        }
                    });

                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new IDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog, Object msg) {
                            // 如果不是点击了ok按钮
                            if (!isOk[0]) {
                                completeAll();
                            }
                        }
                    });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "\u53d6\u6d88", "\u7ee7\u7eed\u4e0b\u8f7d", true, true);
                }
            }
        });
    }

    /**
     * All four senders build the same CartoonDownloadResult from bookId, paintId and
     * getDownloadInfo; they differ only in the code passed to APP.sendMessage.
     */
    public void sendStartMessage(CartoonPaintTask task) {
        Object object = new CartoonDownloadResult(task.bookId, task.paintId, task.getDownloadInfo());
        APP.sendMessage(910003, object);
    }

    public void sendCancelMessage(CartoonPaintTask task) {
        Object object = new CartoonDownloadResult(task.bookId, task.paintId, task.getDownloadInfo());
        APP.sendMessage(910004, object);
    }

    public void sendCompleteMessage(CartoonPaintTask task) {
        Object object = new CartoonDownloadResult(task.bookId, task.paintId, task.getDownloadInfo());
        APP.sendMessage(910005, object);
    }

    public void sendErrorMessage(CartoonPaintTask task) {
        Object object = new CartoonDownloadResult(task.bookId, task.paintId, task.getDownloadInfo());
        APP.sendMessage(910006, object);
    }
}
