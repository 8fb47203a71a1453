/*
 * Keeps the CartoonPaintTasks of one paint directory in a TreeMap keyed by paintId and changes
 * their states in response to QueueCommands. handleCommand is the entry point: it locks the map
 * and routes the command's what code to a private operation, and those operations lock the same
 * map again (Java monitors are reentrant). Start decisions use 1 - countDownloading() as the
 * number of free slots, so every startTask call here first checks that no task has status 1.
 * paintDir is used to build the paint file path and the head path for each paintId.
 */
package app.quavinix;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.cartoon.CartoonBookHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

public class DownloadQueue {

    /**
     * Ascending paintId order decides which status-3 task startWaiting and resumeOne pick first.
     * The map also serves as the lock for every change to it.
     */
    public final TreeMap<Integer, CartoonPaintTask> tasks = new TreeMap<>();
    public boolean released;
    public String paintDir;

    public DownloadQueue(String paintDir) {
        this.paintDir = paintDir;
    }

    /**
     * mode is read only by WHAT_ADD_TASKS, taskId by DISPATCH, REMOVE and FORGET, and payload must
     * be an ArrayList<CartoonPaintTask> for the two add commands. WHAT_PAUSE_ALL and WHAT_STOP_ALL
     * also serve as mode values inside addTasks.
     */
    public static class QueueCommand {
        public static final int WHAT_ADD_TASKS            = 1;
        public static final int WHAT_PAUSE_ALL            = 2;
        public static final int WHAT_STOP_ALL             = 3;
        public static final int WHAT_REMOVE               = 4;
        public static final int WHAT_CLEAR_ALL            = 5;
        public static final int WHAT_DISPATCH             = 7;
        public static final int WHAT_START_WAITING        = 17;
        public static final int WHAT_ADD_WITH_STOP        = 8;
        public static final int WHAT_FORGET               = 9;
        public int what;
        public int mode;
        public int taskId;
        public Object payload;
    }


    /**
     * Skips tasks at status 4 or 1. The count is recomputed for each task, so the result reflects
     * any status change made by an earlier startTask in the same pass. With no task at status 1, 1
     * - 0 = 1 and the task starts; otherwise it is given waitDownload.
     */
    private void pauseAll() {
        synchronized (tasks) {
            int countDownloading;
            for (Entry<Integer, CartoonPaintTask> e : tasks.entrySet()) {
                CartoonPaintTask it = e.getValue();
                DOWNLOAD_INFO info = it.getDownloadInfo();
                int status = info.downloadStatus;
                if (status != 4 && status != 1) {
                    countDownloading = countDownloading();
                    if (1 - countDownloading <= 0) {
                        it.waitDownload();
                    } else {
                        it.startTask();
                    }
                }
            }
        }
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException during the loop. Each
     * removed task also has its head download stopped, and it is cancelled unless it is at status
     * 4.
     */
    private void clearAll() {
        synchronized (tasks) {
            Iterator<Entry<Integer, CartoonPaintTask>> it = tasks.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Integer, CartoonPaintTask> e = it.next();
                CartoonPaintTask t = e.getValue();
                it.remove();
                CartoonHeadManager.getInstance().stopTask(PATH.getCartoonPaintHeadPath(paintDir, String.valueOf(t.paintId)));
                if (t.getDownloadInfo().downloadStatus != 4) {
                    t.cancelTask();
                }
            }
        }
    }

    /**
     * Tasks with null info are skipped. Every other task not at status 4, including one at status
     * 1, is paused.
     */
    private void stopAll() {

        synchronized (tasks) {
            for (Entry<Integer, CartoonPaintTask> e : tasks.entrySet()) {
                CartoonPaintTask it = e.getValue();
                DOWNLOAD_INFO info = it.getDownloadInfo();
                if (info == null) {
                    continue;
                }
                if (info.downloadStatus != 4) {
                    it.pauseDownload();
                }
            }
        }
    }

    /**
     * Status 2, 3 and other values start the task when a slot is free. Otherwise status 2 waits,
     * and status 3 and other values pause. Status 1 is paused, and startWaiting then offers the
     * freed slot to the next status-3 task. Example: status 2 while another task is at status 1
     * gives 1 - 1 = 0, so waitDownload is called.
     */
    private void dispatchTask(int id) {

        synchronized (tasks) {
            int countDownloading = 1 - countDownloading();
            CartoonPaintTask it = null;
            if (tasks.containsKey(id)) {
                it = tasks.get(id);
            }
            if (it == null) {
                return;
            }
            switch (it.getDownloadInfo().downloadStatus) {
                case 2:
                    if (countDownloading > 0) {
                        it.startTask();
                        break;
                    }
                    it.waitDownload();
                    break;

                case 3:
                    if (countDownloading > 0) {
                        it.startTask();
                        break;
                    }
                    it.pauseDownload();
                    break;
                case 1:
                    it.pauseDownload();
                    startWaiting();
                    break;
                case 4:
                    break;
                default:
                    if (countDownloading > 0) {
                        it.startTask();
                        break;
                    }
                    it.pauseDownload();
                    break;
            }
        }
    }

    /**
     * The free-slot count is taken once before the loop, so at most that many tasks start. The
     * network type is read again for each task; a value of -1 pauses every task not at status 4
     * instead of starting it.
     */
    private void startWaiting() {

        LOG.I("Tasker", "---startWaiting----");
        synchronized (tasks) {
            int count = 1 - countDownloading();
            if (count <= 0) {
                return;
            }
            int started = 0;
            Iterator<Entry<Integer, CartoonPaintTask>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext() && started < count) {
                CartoonPaintTask cartoonPaintTask = iterator.next().getValue();
                int netType = DeviceInfor.getNetType(APP.getAppContext());
                DOWNLOAD_INFO info = cartoonPaintTask.getDownloadInfo();
                if (info == null) continue;
                if (netType == -1 && info.downloadStatus != 4) {
                    cartoonPaintTask.pauseDownload();
                } else if (info.downloadStatus == 3) {
                    started++;
                    cartoonPaintTask.startTask();
                }
            }
        }
    }

    /**
     * A null source counts as empty. Tasks whose paint file already exists, or whose paintId is
     * already queued, are skipped, so for duplicates within the source the first one wins. Nothing
     * is started here; WHAT_ADD_WITH_STOP calls startWaiting afterwards.
     */
    private void addTasks(ArrayList<CartoonPaintTask> source, int mode) {
        synchronized (tasks) {
            int n = source == null ? 0 : source.size();
            for (int i = 0; i < n; i++) {
                CartoonPaintTask task = source.get(i);
                String savePath = PATH.getPaintPath(paintDir, String.valueOf(task.paintId));
                if (!FILE.isExist(savePath) && !tasks.containsKey(task.paintId)) {
                    switch (mode) {
                        default:
                            break;
                        case QueueCommand.WHAT_PAUSE_ALL:
                            task.pauseDownload();
                            break;
                        case QueueCommand.WHAT_STOP_ALL:
                            task.waitDownload();
                            break;
                    }
                    // Registers the task's savePath in PaintHeadCache before the task enters the
                    // map.
                    PaintHeadCache.getInstance().putPage(task.bookId, task.paintId, task.savePath);
                    tasks.put(task.paintId, task);
                }
            }
        }
    }


    /**
     * The head download is stopped even when the id is not queued; a queued task is also removed
     * and cancelled.
     */
    private void removeTask(int id) {

        synchronized (tasks) {
            CartoonHeadManager.getInstance().stopTask(PATH.getCartoonPaintHeadPath(paintDir, String.valueOf(id)));
            if (tasks.containsKey(id)) {
                CartoonPaintTask t = tasks.remove(Integer.valueOf(id));
                if (t != null) {
                    t.cancelTask();
                }
            }
        }
    }


    /**
     * Unlike removeTask, this drops the entry without cancelling the task or stopping its head
     * download.
     */
    private void forgetTask(int id) {
        synchronized (tasks) {
            if (tasks.containsKey(id)) {
                tasks.remove(Integer.valueOf(id));
            }
        }
    }


    /**
     * Returns a new list in ascending paintId order, so changing the list does not change the map.
     */
    public ArrayList<CartoonPaintTask> sortedTasks() {

        ArrayList<CartoonPaintTask> sources = new ArrayList<>(tasks.values());
        if (sources.size() < 2) {
            return sources;
        }
        Collections.sort(sources, new Comparator<CartoonPaintTask>() {

            @Override
            public int compare(CartoonPaintTask left, CartoonPaintTask right) {
                return left.paintId > right.paintId ? 1 : -1;
            }
        });
        return sources;
    }


    public int countUnfinished() {
        int n = 0;
        for (Entry<Integer, CartoonPaintTask> e : tasks.entrySet()) {
            if (e.getValue().getDownloadInfo().downloadStatus != 4) {
                n++;
            }
        }
        return n;
    }


    /**
     * Returns null when the id is not queued.
     */
    public DOWNLOAD_INFO getDownloadInfo(int id) {
        DOWNLOAD_INFO info = null;
        CartoonPaintTask task = tasks.get(Integer.valueOf(id));
        if (task != null) {
            info = task.getDownloadInfo();
        }
        return info;
    }


    /**
     * Every start decision in this class subtracts this count from 1.
     */
    public int countDownloading() {

        int count = 0;
        for (Entry<Integer, CartoonPaintTask> e : tasks.entrySet()) {
            if (e.getValue().getDownloadInfo().downloadStatus == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unknown what codes do nothing. WHAT_ADD_WITH_STOP ignores mode and always adds with
     * waitDownload, and WHAT_FORGET follows removal with startWaiting so the freed slot can be
     * reused.
     */
    public void handleCommand(QueueCommand command) {
        synchronized (tasks) {
            switch (command.what) {
                case QueueCommand.WHAT_ADD_WITH_STOP:
                    ArrayList<CartoonPaintTask> _source = (ArrayList<CartoonPaintTask>) command.payload;
                    if (null != _source && _source.size() > 0) {
                        addTasks(_source, QueueCommand.WHAT_STOP_ALL);
                    }
                    startWaiting();
                    break;
                case QueueCommand.WHAT_ADD_TASKS:
                    addTasks((ArrayList<CartoonPaintTask>) command.payload, command.mode);
                    break;
                case QueueCommand.WHAT_PAUSE_ALL:
                    pauseAll();
                    break;
                case QueueCommand.WHAT_DISPATCH:
                    dispatchTask(command.taskId);
                    break;
                case QueueCommand.WHAT_STOP_ALL:
                    stopAll();
                    break;
                case QueueCommand.WHAT_REMOVE:
                    removeTask(command.taskId);
                    break;
                case QueueCommand.WHAT_FORGET:
                    forgetTask(command.taskId);
                    startWaiting();
                    break;
                case QueueCommand.WHAT_CLEAR_ALL:
                    clearAll();
                    break;
                case QueueCommand.WHAT_START_WAITING:
                    startWaiting();
                    break;
            }
        }
    }

    public String getPaintDir() {
        return this.paintDir;
    }

    /**
     * Lists with fewer than two tasks are returned unsorted; longer lists are ordered by
     * CartoonBookHelper.sortByIndex.
     */
    public ArrayList<CartoonPaintTask> getUnfinishedTasks() {
        ArrayList<CartoonPaintTask> out = new ArrayList<>();
        Iterator it = this.tasks.entrySet().iterator();

        while (it.hasNext()) {
            CartoonPaintTask task = (CartoonPaintTask) ((Entry) it.next()).getValue();
            if (task.getDownloadInfo().downloadStatus != 4) {
                out.add(task);
            }
        }

        if (out.size() < 2) {
            return out;
        } else {
            CartoonBookHelper.sortByIndex(out);
            return out;
        }
    }


    public boolean containsTask(int id){
        return this.tasks.containsKey(id);
    }

    /**
     * Looks only at the first status-3 task in paintId order and stops there whether or not it was
     * started. So while any task is at status 1, nothing starts.
     */
    public void resumeOne() {
        synchronized (this.tasks) {
            Iterator it = tasks.entrySet().iterator();

            while (it.hasNext()) {
                CartoonPaintTask t = (CartoonPaintTask) ((Entry) it.next()).getValue();
                if (t.getDownloadInfo().downloadStatus == 3) {
                    int count = 1 - this.countDownloading();
                    if (count > 0) {
                        t.startTask();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Counts tasks at status 3, the status that startWaiting and resumeOne pick to start.
     */
    public int countPaused() {
        int out = 0;
        Iterator it = tasks.entrySet().iterator();

        while (it.hasNext()) {
            CartoonPaintTask task = (CartoonPaintTask) ((Entry) it.next()).getValue();
            int st = task.getDownloadInfo().downloadStatus;
            if (st == 3) {
                ++out;
            }
        }

        return out;
    }

    public void release() {
        this.released = true;
    }
}
