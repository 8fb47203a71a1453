/*
 * Keeps Download objects in a map keyed by file path and drives each one by path: callers run
 * init, add tasks, then start, pause, wait, cancel or persist them through lookups in getTask.
 * Status checks compare a task's downloadStatus with the DownloadListener status codes.
 * startNextWaiting and toggleTaskStatus start a task only while fewer tasks are downloading than
 * getMaxConcurrent allows. Before init, lookups return null or zero and addTask refuses tasks.
 * Single lookups go through the synchronized getTask, while the loops iterate the concurrent map
 * directly and tolerate changes made during the loop.
 */
package app.backup;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.LOG;

import app.payment2.AutoOrderManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按文件路径管理下载任务的下载管理器
 */
public class DownloadManager {

    /**
     * Set true only while pauseAll runs its loop, so startNextWaiting called from another thread
     * during that loop does nothing.
     */
    public boolean pausingAll;

    /**
     * Keyed by filePathName. The map stays null until init, and every method treats null as an
     * empty map.
     */
    public ConcurrentHashMap<String, Download> tasks;

    /**
     * With a limit of 1, startNextWaiting and toggleTaskStatus start a task only when no task
     * reports STATUS_DOWNLOADING.
     */
    public int getMaxConcurrent() {
        return 1;
    }

    /**
     * Calling init again once the map exists keeps the stored tasks and leaves pausingAll
     * unchanged.
     */
    public void init() {
        if (tasks == null) {
            tasks = new ConcurrentHashMap<>();
            pausingAll = false;
        }
    }

    /**
     * 添加到队列
     */
    public synchronized boolean addTask(Download download) {
        // Returns false for incomplete downloads or before init. A task with an existing path
        // replaces the old one without cancelling it.
        if (download == null || download.mDownloadInfo == null || download.mDownloadInfo.filePathName == null ||
                null == tasks)
            return false;
        tasks.put(download.mDownloadInfo.filePathName, download);
        return true;
    }

    /**
     * 保存任务
     */
    public void persistTask(String filePathName) {
        Download download = getTask(filePathName);
        if (download != null) download.save();
    }

    /**
     * 取消一个下载任务
     */
    public void cancelTask(String filePathName) {
        // endSession is called for the path even when no task is stored or init has not run. The
        // task is taken out of the map under the lock and cancelled only after the lock is
        // released.
        Download download = null;
        synchronized (this) {
            AutoOrderManager.getInstance().endSession(filePathName);
            if (tasks != null) {
                download = tasks.get(filePathName);
                tasks.remove(filePathName);
            }
        }
        if (download != null) {
            download.cancel();
        }
    }

    /**
     * 取消所有下载
     */
    public synchronized void cancelAll() {
        // Cancels every stored task before emptying the map; the loop holds the manager lock, so
        // addTask cannot insert a task while it runs.
        if (tasks == null) return;
        for (String key : tasks.keySet()) {
            Download download = tasks.get(key);
            if (download != null) {
                download.cancel();
            }
        }
        tasks.clear();
    }

    /**
     * 启动一个下载任务
     */
    public void startTask(String filePathName) {
        Download download = getTask(filePathName);
        if (download != null) {
            download.start();
        }
    }

    /**
     * 获取一个下载任务
     */
    public synchronized Download getTask(String filePathName) {
        // Used by most other methods for their lookup; an unknown path or a map not yet created
        // gives null.
        if (tasks != null) return tasks.get(filePathName);
        return null;
    }

    /**
     * 更新下载地址（如果有）后重新启动任务
     */
    public void restartTask(String filePathName, String url) {
        // A null url keeps the task's current address; start is called either way.
        Download download = getTask(filePathName);
        if (download != null) {
            if (url != null) download.setURL(url);
            download.start();
        }
    }

    public void updateUrl(String filePathName, String url) {
        Download download = getTask(filePathName);
        if (download != null) {
            download.setURL(url);
        }
    }

    /**
     * 获取下载任务信息
     */
    public DOWNLOAD_INFO getTaskInfo(String filePathName) {
        // Returns the task's own info field, so changes made through it act on the stored task.
        Download download = getTask(filePathName);
        if (download != null) return download.mDownloadInfo;
        return null;
    }

    /**
     * 获取任务数量
     */
    public synchronized int getTaskCount() {
        if (tasks == null) return 0;
        return tasks.size();
    }

    /**
     * 统计指定resourceId且状态为1或3的任务数量
     */
    public synchronized int getTaskCountByResourceId(int resourceId) {
        if (tasks == null) return 0;
        int count = 0;
        for (String key : tasks.keySet()) {
            Download download = tasks.get(key);
            if (download != null) {
                Object paramByKey = download.getParamByKey("resourceId");
                // Only an Integer resourceId param counts; a missing param or one of another type
                // is skipped. Example: three tasks with resourceId 7 in status 1, 3 and 2 give a
                // count of 2 for 7.
                if (paramByKey instanceof Integer && download.mDownloadInfo != null
                        && (download.mDownloadInfo.downloadStatus == DownloadListener.STATUS_DOWNLOADING
                        || download.mDownloadInfo.downloadStatus == DownloadListener.STATUS_PAUSED)
                        && ((Integer) paramByKey).intValue() == resourceId) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 根据filePathName移除任务
     */
    public synchronized void removeTask(String filePathName) {
        // Unlike cancelTask, this only drops the map entry; the task is not cancelled and
        // endSession is not called.
        if (tasks != null) tasks.remove(filePathName);
    }

    /**
     * 删除所有下载任务
     */
    public synchronized void clearTasks() {
        if (tasks != null) tasks.clear();
    }

    /**
     * 检测是否包含指定任务
     */
    public synchronized boolean containsTask(String filePathName) {
        // ConcurrentHashMap never holds null values, so this is true exactly when the path has a
        // stored task.
        if (tasks != null) return tasks.get(filePathName) != null;
        return false;
    }

    /**
     * 获取正在下的任务数量
     */
    public int getDownloadingCount() {
        if (tasks == null) return 0;
        int downloading = 0;
        // The map's iterator does not throw on concurrent changes; a key removed meanwhile makes
        // getTask return null and is skipped.
        for (String key : tasks.keySet()) {
            Download download = getTask(key);
            if (download != null) {
                DOWNLOAD_INFO info = download.mDownloadInfo;
                if (info != null && info.downloadStatus == DownloadListener.STATUS_DOWNLOADING)
                    downloading++;
            }
        }

        return downloading;
    }

    public boolean isDownloading(String filePathName) {
        Download download = getTask(filePathName);
        // An unknown path gives false; otherwise the stored task's downloadStatus must equal the
        // one status this method tests.
        if (download != null && download.mDownloadInfo.downloadStatus == DownloadListener.STATUS_DOWNLOADING)
            return true;
        return false;
    }

    public boolean isWaiting(String filePathName) {
        Download download = getTask(filePathName);
        if (download != null && download.mDownloadInfo.downloadStatus == DownloadListener.STATUS_WAITING)
            return true;
        return false;
    }

    public boolean isPausedTask(String filePathName) {
        Download download = getTask(filePathName);
        if (download != null && download.mDownloadInfo.downloadStatus == DownloadListener.STATUS_PAUSED)
            return true;
        return false;
    }

    public void waitTask(String filePathName) {
        Download download = getTask(filePathName);
        if (download != null) download.waiting();
    }

    public void pauseTask(String filePathName) {
        Download download = getTask(filePathName);
        if (download != null) download.pause();
    }

    public void updateUrlAndSave(String filePathName, String url) {
        Download download = getTask(filePathName);
        if (download != null) {
            // A null or empty url leaves the address unchanged, but the task is still saved.
            if (url != null && !url.equals(""))
                download.setURL(url);
            download.save();
        }
    }

    /**
     * 正在下载的任务未达上限时，启动第一个状态为3的任务
     */
    public void startNextWaiting() {
        // The first match is the first in the map's iteration order, which does not follow
        // insertion order, and at most one task is started per call.
        if (pausingAll) return;
        if (getDownloadingCount() >= getMaxConcurrent()) return;
        if (tasks == null) return;
        for (String key : tasks.keySet()) {
            Download download = getTask(key);
            if (download == null) continue;
            DOWNLOAD_INFO info = download.mDownloadInfo;
            if (info != null && info.downloadStatus == DownloadListener.STATUS_PAUSED) {
                download.start();
                break;
            }
        }
    }

    public Download getDownloadingTask() {
        if (tasks == null) return null;
        // Returns the first task reporting STATUS_DOWNLOADING in iteration order, or null if none
        // does.
        for (String key : tasks.keySet()) {
            Download t = getTask(key);
            if (t == null)
                continue;
            DOWNLOAD_INFO info = t.mDownloadInfo;
            if (info != null && info.downloadStatus == DownloadListener.STATUS_DOWNLOADING) {
                return t;
            }
        }
        return null;
    }

    public void pauseAll() {
        pausingAll = true;
        if (tasks != null) {
            for (String key : tasks.keySet()) {
                Download download = getTask(key);
                if (download != null && download.mDownloadInfo != null) {
                    // Tasks in STATUS_WAITING or status 4 are left alone; every other task with
                    // info, already paused ones included, gets pause called.
                    if (download.mDownloadInfo.downloadStatus != DownloadListener.STATUS_WAITING &&
                            download.mDownloadInfo.downloadStatus != 4) {
                        download.pause();
                    }
                }
            }
        }
        pausingAll = false;
    }

    /**
     * 切换任务状态：状态为1或3时暂停，状态为2时按并发上限启动或等待
     */
    public void toggleTaskStatus(String url) {
        Download download = getTask(url);
        if (download == null) return;

        // The argument is used as the map key, like filePathName elsewhere. Statuses 1 and 3 both
        // lead to pause; any status other than 1, 2 or 3 leaves the task untouched.
        int status = download.mDownloadInfo.downloadStatus;

        if (status == DownloadListener.STATUS_DOWNLOADING || status == DownloadListener.STATUS_PAUSED) {
            download.pause();
        } else if (status == DownloadListener.STATUS_WAITING) {
            // Example: with one task downloading, 1 >= 1, so the task gets waiting(); with none
            // downloading, 0 < 1 and it starts.
            if (getDownloadingCount() >= getMaxConcurrent()) {
                // 真的达到上限
                download.waiting();
            } else {
                // 还有名额
                download.start();
            }
        }

        LOG.I("ireader2", "changeTaskStatus end");
    }
}
