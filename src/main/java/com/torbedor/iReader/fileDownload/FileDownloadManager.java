package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.core.FontManager;
import app.download2.BatchDownloadTask;
import app.download2.DownloadStateListener;
import app.download2.PluginDownloadManager;
import app.reader.model.BookHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps the app's file downloads (fonts, skins, plugins, apks), keyed by file path, and their
 * records in the download table. Each entry is a FileDownload, which does the transfer.
 * <p>
 * Status changes go to the state listener with an event: 4 finished, 1 failed, 0 any other change;
 * received bytes go to the current screen as a progress message.
 * Apks (type 6) download one at a time; the others wait (status 3) until the running one ends.
 */
public class FileDownloadManager {

    public static final int EVENT_CHANGED = 0;
    public static final int EVENT_ERROR = 1;
    public static final int EVENT_FINISHED = 4;

    private static volatile FileDownloadManager sInstance;

    private final LinkedHashMap<String, FileDownload> mTasks = new LinkedHashMap<>();
    private final BatchDownloadTask mStore = new BatchDownloadTask();
    private DownloadStateListener mStateListener;

    public static FileDownloadManager getInstance() {
        if (sInstance == null) {
            synchronized (FileDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new FileDownloadManager();
                }
            }
        }
        return sInstance;
    }

    private FileDownloadManager() {
        mStore.loadAll(mTasks);
    }

    private DownloadStateListener getStateListener() {
        if (mStateListener == null) {
            mStateListener = new PluginDownloadManager();
        }
        return mStateListener;
    }

    /**
     * Path of a book registered by id, e.g. an audio book (types 26 and 27).
     */
    public static String getFilePath(int type, String bookId) {
        return FileDownloadConfig.getDownloadFullPath(type + "_" + bookId);
    }

    /**
     * Registers the file without starting it. A file already kept under the same path keeps its
     * entry, which is returned.
     */
    public synchronized FileDownload add(FileDownloadInfor infor) {
        if (infor == null || infor.mDownload_INFO == null || TextUtils.isEmpty(infor.getFilePath())) {
            return null;
        }
        FileDownload task = mTasks.get(infor.getFilePath());
        if (task == null) {
            task = new FileDownload(infor);
            mTasks.put(infor.getFilePath(), task);
        }
        mStore.save(task);
        return task;
    }

    /**
     * Registers the file with the given status, e.g. 4 for a file already on disk. An entry kept
     * under the same path is replaced.
     */
    public synchronized FileDownload add(FileDownloadInfor infor, int status) {
        if (infor == null || infor.mDownload_INFO == null || TextUtils.isEmpty(infor.getFilePath())) {
            return null;
        }
        infor.mDownload_INFO.downloadStatus = status;
        FileDownload task = new FileDownload(infor);
        mTasks.put(infor.getFilePath(), task);
        mStore.save(task);
        return task;
    }

    public synchronized FileDownload getTask(String filePath) {
        return filePath == null ? null : mTasks.get(filePath);
    }

    public FileDownloadInfor getProperty(String filePath) {
        FileDownload task = getTask(filePath);
        return task == null ? null : task.mFileProperty;
    }

    /**
     * Starts the download; an apk waits while another apk is downloading.
     */
    public void start(String filePath) {
        FileDownload task = getTask(filePath);
        if (task == null) {
            return;
        }
        if (task.mFileProperty.mType == 6 && isAPKDownloading(task)) {
            task.waiting();
            return;
        }
        task.start();
    }

    /**
     * Pauses a running download, starts any other.
     */
    public void changeStatus(String filePath) {
        FileDownload task = getTask(filePath);
        if (task == null) {
            return;
        }
        if (task.mFileProperty.mType == 6 && task.mDownloadInfo.downloadStatus != 1 && isAPKDownloading(task)) {
            task.waiting();
            return;
        }
        task.onChangeStatus();
    }

    public void cancel(String filePath) {
        cancel(filePath, false);
    }

    /**
     * Stops the download and forgets it; with deleteFile the file and its partial file go too.
     */
    public void cancel(String filePath, boolean deleteFile) {
        FileDownload task;
        synchronized (this) {
            task = mTasks.remove(filePath);
            mStore.remove(filePath);
        }
        if (task != null) {
            task.cancel();
        }
        if (deleteFile && filePath != null) {
            FILE.delete(filePath);
            FILE.delete(filePath + ".tmp");
        }
    }

    /**
     * Forgets the entry and its record; the file stays.
     */
    public synchronized void removeTask(String filePath) {
        mTasks.remove(filePath);
        mStore.remove(filePath);
    }

    public synchronized void saveTask(String filePath) {
        mStore.save(mTasks.get(filePath));
    }

    public synchronized ArrayList<FileDownloadInfor> getFilePropertys(int type) {
        ArrayList<FileDownloadInfor> list = new ArrayList<>();
        for (FileDownload task : mTasks.values()) {
            if (task.mFileProperty.mType == type) {
                list.add(task.mFileProperty);
            }
        }
        return list;
    }

    public synchronized ArrayList<FileDownloadInfor> getFileNoneAutoDownloadPropertys(int type) {
        ArrayList<FileDownloadInfor> list = new ArrayList<>();
        for (FileDownload task : mTasks.values()) {
            if (task.mFileProperty.mType == type && !task.mFileProperty.mAutoDownload) {
                list.add(task.mFileProperty);
            }
        }
        return list;
    }

    public synchronized ArrayList<FileDownloadInfor> getFileAutoDownloadPropertys(int type) {
        ArrayList<FileDownloadInfor> list = new ArrayList<>();
        for (FileDownload task : mTasks.values()) {
            if (task.mFileProperty.mType == type && task.mFileProperty.mAutoDownload) {
                list.add(task.mFileProperty);
            }
        }
        return list;
    }

    /**
     * The downloads with the given status.
     */
    public synchronized ArrayList<FileDownload> getTasks(int status) {
        ArrayList<FileDownload> list = new ArrayList<>();
        for (FileDownload task : mTasks.values()) {
            if (task.mDownloadInfo.downloadStatus == status) {
                list.add(task);
            }
        }
        return list;
    }

    /**
     * The font of the given type (1 Chinese, 7 English) that the reader uses now, if it was
     * downloaded here.
     */
    public FileDownloadInfor getCurrentFontInfo(int fontType) {
        String family = fontType == 7 ? ConfigMgr.getInstance().getReadConfig().mFontEnFamily
                : ConfigMgr.getInstance().getReadConfig().mFontFamily;
        if (TextUtils.isEmpty(family)) {
            return null;
        }
        for (FileDownloadInfor infor : getFilePropertys(fontType)) {
            String path = infor.getFilePath();
            String name = TextUtils.isEmpty(path) ? infor.mShowName : FontManager.getInstance().decodeName(path);
            if (family.equals(name)) {
                return infor;
            }
        }
        return null;
    }

    /**
     * A book that was opened or deleted is no longer a recommended download: its record goes.
     */
    public void removeRecommedDb(String bookPath, int type, int bookId) {
        String path = TextUtils.isEmpty(bookPath) ? getFilePath(type, String.valueOf(bookId)) : bookPath;
        if (getTask(path) != null) {
            removeTask(path);
        }
    }

    public void removeRecommedData(BookHolder holder) {
        if (holder != null) {
            removeRecommedDb(holder.bookPath, holder.bookType, holder.bookId);
        }
    }

    /**
     * Drops the records of finished downloads whose file is gone.
     */
    public void checkBookAndDeleteRecord() {
        for (FileDownload task : getTasks(4)) {
            String path = task.mFileProperty.getFilePath();
            if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
                removeTask(path);
            }
        }
    }

    private synchronized boolean isAPKDownloading(FileDownload except) {
        for (FileDownload task : mTasks.values()) {
            if (task != except && task.mFileProperty.mType == 6 && task.mDownloadInfo.downloadStatus == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the first waiting apk when no apk is downloading.
     */
    public void startAPKWaitingTask() {
        FileDownload next = null;
        synchronized (this) {
            if (isAPKDownloading(null)) {
                return;
            }
            for (FileDownload task : mTasks.values()) {
                if (task.mFileProperty.mType == 6 && task.mDownloadInfo.downloadStatus == 3) {
                    next = task;
                    break;
                }
            }
        }
        if (next != null) {
            next.start();
        }
    }

    public void onChangeStatus(String filePath) {
        FileDownload task = getTask(filePath);
        if (task == null) {
            return;
        }
        synchronized (this) {
            mStore.saveIfStatusChanged(task);
        }
        int status = task.mDownloadInfo.downloadStatus;
        notifyState(task.mFileProperty, status == 4 ? EVENT_FINISHED : EVENT_CHANGED);
    }

    public void onTotalSizeReceived(String filePath) {
        FileDownload task = getTask(filePath);
        if (task != null) {
            saveTask(filePath);
            PluginDownloadManager.postDownloadMessage(task.mFileProperty);
        }
    }

    public void onDownloadReceiving(String filePath) {
        FileDownload task = getTask(filePath);
        if (task != null) {
            PluginDownloadManager.postDownloadMessage(task.mFileProperty);
        }
    }

    public void onDownloadError(String filePath) {
        FileDownload task = getTask(filePath);
        if (task == null) {
            return;
        }
        synchronized (this) {
            mStore.saveIfStatusChanged(task);
        }
        notifyState(task.mFileProperty, EVENT_ERROR);
    }

    private void notifyState(FileDownloadInfor infor, int event) {
        try {
            getStateListener().onStateChanged(infor, event);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
