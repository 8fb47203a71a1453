/*
 * Runs one download described by a FileDownloadInfor entry. Each lifecycle override calls the base
 * Download behaviour first and then notifies FileDownloadManager by file path. For type 6 entries,
 * pause, cancel, finish and error also call startAPKWaitingTask, so the next queued APK task can
 * run. onChangeStatus acts as a toggle driven by the current status. compareTo orders downloads by
 * priority, then by creation order.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.backup.FlagCache;

public class FileDownload extends Download implements Comparable<FileDownload>
{
    public final FileDownloadInfor mFileProperty;

    /**
     * Taken at construction from the shared atomic counter, so a download created earlier has a
     * smaller number.
     */
    private final int mSequence = sequenceGenerator();

    public FileDownload(FileDownloadInfor fileProperty)
    {
        mFileProperty = fileProperty;
        // The download works on the DOWNLOAD_INFO held by the file property.
        init(mFileProperty.mDownload_INFO);
    }

    @Override
    public void start()
    {
        // The URL is rewritten on every start and before the flag lookup, so the flag is checked
        // against the rewritten URL.
        mDownloadInfo.mDownloadURL = URL.appendURLParam(mDownloadInfo.mDownloadURL);

        // For type 6, when the flag cache has no flag for the URL, the temp file is deleted so the
        // transfer begins from zero.
        if(!FlagCache.getInstance().getFlag(mDownloadInfo.mDownloadURL)){
            if(mFileProperty.mType == 6){
                FILE.delete(mDownloadInfo.mTmpFilePath);
            }
        }
        super.start();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    public void pause()
    {
        super.pause();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
        if(mFileProperty.mType == 6){
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void cancel()
    {
        super.cancel();
        // Unlike pause, cancel does not send onChangeStatus to the manager.
        if(mFileProperty.mType == 6){
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void waiting()
    {
        super.waiting();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    public void onFileTotalSize()
    {
        FileDownloadManager.getInstance().onTotalSizeReceived(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    public void onFinish()
    {
        super.onFinish();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
        if(mFileProperty.mType == 6){
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void onError()
    {
        super.onError();
        FileDownloadManager.getInstance().onDownloadError(mFileProperty.mDownload_INFO.filePathName);
        if (mFileProperty.mType == 6)
        {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
        LOG.I("Download", mErrorMsg);
    }

    @Override
    public void onRecv()
    {
        super.onRecv();
        FileDownloadManager.getInstance().onDownloadReceiving(mFileProperty.mDownload_INFO.filePathName);
    }

    /**
     * The current status picks the action. Status 1 pauses and status 2 starts. Status 4 resets
     * and restarts only if the file is missing. Any other status resets when the file is missing
     * and then starts. For example, status 4 with the file on disk does nothing but notify the
     * manager.
     */
    public void onChangeStatus()
    {
        DOWNLOAD_INFO downloadInfo = mDownloadInfo;
        switch (downloadInfo.downloadStatus)
        {
            case 1:
            {
                pause();
                break;
            }
            case 2:
            {
                start();
                break;
            }
            case 4:
            {
                if (!FILE.isExist(downloadInfo.filePathName))
                {
                    mDownloadInfo.reset();
                    start();
                }

                break;
            }
            default:
            {
                if (!FILE.isExist(downloadInfo.filePathName))
                {
                    mDownloadInfo.reset();
                }
                start();
                break;
            }
        }
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
    }

    public static enum Priority
    {
        LOW, NORMAL, HIGH, IMMEDIATE,
    }

    public Priority getPriority()
    {
        // Every instance reports NORMAL, so the queue order comes only from mSequence.
        return Priority.NORMAL;

    }

    public int sequenceGenerator()
    {
        return FileDownloadConfig.SequenceGenerator.incrementAndGet();
    }

    @Override
    public int compareTo(FileDownload another)
    {
        // Ties are broken by the value taken from the shared counter at creation. Here getPriority always
        // returns NORMAL, so all comparisons are ties.
        Priority me = getPriority();
        Priority other = another.getPriority();
        // High-priority requests are "lesser" so they are sorted to the front.
        return me == other ? Integer.compare(this.mSequence, another.mSequence) : other.ordinal() - me.ordinal();
    }
}
