/*
 * Mirrors the progress of a serialized-EPUB download into the book database and into app messages
 * keyed by the download's file path. Each lifecycle event looks up the BookItem stored under that
 * path. If a row exists, the event updates it and posts the matching message. When a task ends, by
 * pausing, erroring or finishing, the shared SerializedEpubManager queue is told to start its next
 * waiting task on the UI thread. The one exception is a finished sync-restore download, which
 * hands its completion to the restore task instead.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;

import zalverel.serializedepub.DownloadManager;
import app.velvalor.DownloadRestoreManager;

import java.util.List;

public final class SerializedEpubDownload extends Download
{
    /**
     * When true, onError also posts message 120 and onFinish also posts message 123, in addition
     * to their normal messages.
     */
    public boolean mShowToast = false;

    public SerializedEpubDownload(boolean showToast)
    {
        this.mShowToast = showToast;
        setRecvBufSize(4096);
    }

    @Override
    public void onFileTotalSize()
    {
        // The book row is keyed by the download's file path; if there is no row, the total size is
        // simply not stored.
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (bookItem == null)
            return;
        bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
        DBAdapter.getInstance().updateBook(bookItem);
    }

    @Override
    public void onError()
    {
        // Pausing first also queues the start of the next waiting task, through the overridden
        // pause below.
        pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);
        if (mShowToast)
            APP.sendMessage(120, mDownloadInfo.filePathName);
        super.onError();
    }

    @Override
    public void onFinish()
    {
        // The status is set and the task removed before the database lookup, so the task leaves
        // the queue even if no book row is found.
        mDownloadInfo.downloadStatus = 4;
        DownloadManager.SerializedEpubManager().getTaskManager().removeTask(mDownloadInfo.filePathName);

        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (bookItem == null)
        {
            // With no book row, only message 120 is sent; listeners, the finish message and the
            // start of the next task are all skipped.
            APP.sendMessage(120, mDownloadInfo.filePathName);
            return;
        }
        bookItem.mDownStatus = 0;
        DBAdapter.getInstance().updateBook(bookItem);
        List<Download.DownloadListener> listenerList = mDownloadListenerList;
        if (listenerList != null)
        {
            for (Download.DownloadListener l : listenerList)
            {
                l.onFinish();
            }
        }

        APP.sendMessage(PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_FINISH, mDownloadInfo.filePathName);
        if (mShowToast)
            APP.sendMessage(123, mDownloadInfo.filePathName);

        // A sync-restore download whose restore task is registered under mCloudTmpPath lets that
        // task finish it; every other download advances the queue instead.
        if (mIsDownloadSyncBook && DownloadRestoreManager.getInstance().getTask(mCloudTmpPath) != null)
        {
            DownloadRestoreManager.getInstance().getTask(mCloudTmpPath).finish();
        } else
        {
            IreaderApplication.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadManager.SerializedEpubManager().getTaskManager().startNextWaiting();
                }
            });
        }
    }

    @Override
    public void onRecv()
    {
        super.onRecv();
        recvSize();
    }

    private void recvSize()
    {
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (bookItem == null)
            return;

        // Progress messages carry the whole download info plus the fromSerializedEpub flag of 1,
        // which lets receivers tell this source apart; nothing is sent when the book row is
        // missing.
        Message msg = new Message();
        msg.what = PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_RECV;
        Bundle bd = new Bundle();
        bd.putSerializable("downloadInfo", mDownloadInfo);
        bd.putInt("fromSerializedEpub", 1);
        msg.setData(bd);
        APP.sendMessage(msg);
    }

    @Override
    public void start()
    {
        super.start();
        // The registration check runs after the transfer begins, and onRecv is called right away
        // so listeners get an initial progress message.
        zalverel.account.BaseLoginTask.checkRegistration();
        onRecv();
    }

    @Override
    public void cancel()
    {
        // Cancel does not call super.cancel; it only pauses, which also starts the next waiting
        // task.
        pause();
    }

    @Override
    public void pause()
    {
        super.pause();
        // The queue is advanced on the UI thread after each pause, whether the pause came from the
        // user, from cancel or from onError.
        IreaderApplication.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DownloadManager.SerializedEpubManager().getTaskManager().startNextWaiting();
            }
        });
    }
}
