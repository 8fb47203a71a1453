/*
 * Downloads what one chapter of a serialized EPUB needs by fanning out into child tasks and
 * reporting success once all of them finish. execute calls prepareDownloads, which checks local
 * state and adds a child for each missing piece (zip bundle, book header, shared resources,
 * chapter list, DRM token), counting each one in pendingCount. Each child's callback
 * post-processes its file and then counts down through onChildFinished; a child failure fails the
 * parent. cancel and pause stop the children and reset the list and counter, and resume rebuilds
 * both by running execute again.
 */
package zalverel.serializedepub;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import zalverel.drm.DrmPathHelper;
import zalverel.epub.SerializedEpubHelper;
import zalverel.task.ChapterTask;
import zalverel.task.SerializedEpubDownloadCallback;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 章节下载任务
 */
public final class ChapDownloadTask extends SerializedEpubTask
{

    /**
     * Defaults to a normal task that may fetch from the network.
     */
    public ChapDownloadTask(BookCatalog catalog, DownloadInfo info)
    {
        this(false, catalog, info);
    }

    /**
     * info.bookName is overwritten in place with the normalized name, so the caller's DownloadInfo
     * object changes too, and bookFilePath is built from that normalized name. resPath starts as
     * the path for resource version 0 and is renamed to its real version once downloaded.
     */
    public ChapDownloadTask(boolean localOnly, BookCatalog catalog, DownloadInfo info)
    {
        this.localOnly = localOnly;
        this.catalog = catalog;
        this.info = info;
        this.info.bookName = PATH
                .getRealSerializedepubBookName(info.bookName);
        bookFilePath = PATH
                .getSerializedEpubBookDir(this.info.bookId) + this.info.bookName;
        resPath = PATH.getSerializedEpubResPathName(this.info.bookId, 0);
        preResPath = PATH.getSerializedEpubPreResPathName(this.info.bookId);
    }

    /**
     * Counts down finished children; the call that brings pendingCount to zero triggers onSuccess.
     * A task in status 3 ignores late callbacks, so it is never reported as successful.
     */
    private void onChildFinished()
    {
        // 状态 3：已取消
        if (status == 3)
            return;
        // pendingCount must equal the number of children added, or onSuccess fires early or never.
        if (--pendingCount == 0)
            onSuccess();
        return;
    }

    /**
     * Forgets all children and zeroes the counter so a later execute starts from an empty list;
     * the children themselves are not stopped here.
     */
    private void clearChildren()
    {
        if (childTasks != null)
            childTasks.clear();
        pendingCount = 0;
    }

    /**
     * Decides which children to create from what is already present; each branch increments
     * pendingCount right before adding its child so the counter matches the list. When the zip
     * bundle is needed (downloadPreRes), the header, resource and chapter-list downloads are
     * skipped, because the bundle's callback extracts into bookFilePath and renames the resource
     * file itself.
     */
    private void prepareDownloads()
    {
        boolean downloadPreRes = false;
        String drmPathName = DrmPathHelper.getDrmChapPath(
                info.bookId, info.chapterId);
        String chapPathName = PATH
                .getSerializedEpubChapPathName(info.bookId, info.chapterId);
        String chapListPathName = PATH
                .getChapListPathName_New(info.bookId);
        if (!localOnly && SerializedEpubHelper.needsDownload(
                info.bookName, info.bookId))
        {
            // Query suffix shared by the server downloads, e.g. "&p3=<app version>&user_id=<user
            // name>".
            StringBuffer url = new StringBuffer();
            url.append((new StringBuilder(
                    "&p3=")).append(Device.APP_UPDATE_VERSION).toString());
            url.append((new StringBuilder(
                    "&user_id=")).append(Account.getInstance().getUserName()).toString());
            downloadPreRes = true;
            pendingCount++;
            String appendURLParam = URL.appendURLParam(
                    (new StringBuilder(URL.URL_EPUB_ZIP_DOWNLOAD))
                            .append(info.bookId).append(url.toString()).toString());
            // The bundle is saved to preResPath, which addChildDownload treats as a zip download.
            addChildDownload(appendURLParam, preResPath);
        }
        if (!downloadPreRes)
        {
            // This is the only branch that ignores localOnly, so a missing book header is fetched
            // even in local-only mode.
            boolean drmInfoExists = FILE.isExist(bookFilePath);
            if (!drmInfoExists)
            {
                StringBuffer url = new StringBuffer();
                url.append((new StringBuilder(
                        "&p3=")).append(Device.APP_UPDATE_VERSION).toString());
                url.append((new StringBuilder(
                        "&user_id=")).append(Account.getInstance().getUserName()).toString());
                pendingCount++;
                String appendURLParam = URL.appendURLParam(
                        (new StringBuilder(URL.URL_EPUB_HEADER_DOWNLOAD))
                                .append(info.bookId).append(url.toString()).toString());
                addChildDownload(appendURLParam, bookFilePath);
            }
        }
        if (!localOnly
                && (!SerializedEpubHelper.hasResFiles(info.bookId)) && (!downloadPreRes))
        {
            StringBuffer url = new StringBuffer();
            url.append((new StringBuilder(
                    "&p3=")).append(Device.APP_UPDATE_VERSION).toString());
            url.append((new StringBuilder(
                    "&user_id=")).append(Account.getInstance().getUserName()).toString());
            pendingCount++;
            // Unlike the other URLs, the book id goes in as a "&bookId=" parameter, with the user
            // suffix after it.
            String appendURLParam = URL.appendURLParam(
                    (new StringBuilder(URL.URL_EPUB_PUB_RES_DOWNLOAD
                            + "&bookId=")).append(info.bookId).toString() + url.toString());
            addChildDownload(appendURLParam, resPath);
        }
        if (!localOnly && (!downloadPreRes) && (!SerializedEpubHelper.hasChapList(info.bookId)))
        {
            pendingCount++;
            String appendURLParam = URL.appendURLParam(
                    (new StringBuilder(URL.URL_CHAP_LIST_NEW
                            + (new StringBuilder("&bid=")).append(info.bookId).toString()))
                                    .append("&sid=1&vs=0").toString());
            addChildDownload(appendURLParam, chapListPathName);
        }
        // The DRM token child is added only while sendChapterMessage is off; with it on, onSuccess
        // fetches the token after the other children instead. It is still added when the zip
        // bundle is being downloaded.
        if (!sendChapterMessage && !localOnly
                && (!FILE.isExist(drmPathName) || !FILE.isExist(chapPathName)))
        {
            pendingCount++;
            addDrmChild();
        }
    }

    /**
     * Wraps one URL-to-file download in a child task whose callback does the follow-up work for
     * that file. The follow-up is chosen by comparing path with resPath, bookFilePath and
     * preResPath; for example, a path equal to preResPath extracts the bundle, renames the
     * resource file and saves the book record.
     */
    private void addChildDownload(final String url, final String path)
    {
        try
        {
            ChapterTask childTask = null;
            // Only the bundle path gets the zip-typed constructor.
            if (TextUtils.equals(preResPath, path))
            {
                childTask = new SerializedEpubDownloadTask(info.bookId, url,
                        path, true, "zip");
            } else
            {
                childTask = new SerializedEpubDownloadTask(info.bookId, url, path);
            }
            childTask.setCallback(new SerializedEpubDownloadCallback()
            {

                @Override
                public void onFinished(ChapterTask task,
                        boolean isSuccess, Object reason)
                {
                    if (isSuccess)
                    {
                        // The resource file is read for its version and renamed, e.g. from the
                        // version-0 name to the name for version N that the core reports.
                        if (ChapDownloadTask.this.resPath != null && ChapDownloadTask.this.resPath.equals(path))
                        {
                            int curResVersion = core.getSerialEpubPubResVersion(ChapDownloadTask.this.resPath);
                            String resPathName = PATH.getSerializedEpubResPathName(ChapDownloadTask.this.info.bookId,
                                    curResVersion);
                            FILE.rename(ChapDownloadTask.this.resPath, resPathName);
                        }
                        // A freshly downloaded header is recorded as a downloaded book unless the
                        // task is local-only.
                        if (ChapDownloadTask.this.catalog != null && ChapDownloadTask.this.bookFilePath != null
                                && ChapDownloadTask.this.bookFilePath.equals(path))
                        {
                            if (!ChapDownloadTask.this.localOnly)
                            {
                                SerializedEpubHelper.saveDownloadedBook(ChapDownloadTask.this.catalog,
                                        ChapDownloadTask.this.info, null);
                            }
                        }
                        if (ChapDownloadTask.this.preResPath != null && ChapDownloadTask.this.preResPath.equals(path))
                        {
                            boolean unZipSuccess = SerializedEpubHelper.extractEpub(ChapDownloadTask.this.info.bookId,
                                    ChapDownloadTask.this.preResPath, ChapDownloadTask.this.bookFilePath);
                            // A failed extraction fails the whole task and skips onChildFinished,
                            // leaving pendingCount unchanged.
                            if (!unZipSuccess)
                            {
                                ChapDownloadTask.this.fail("unZipSuccess=false,preZipResPathName=" + ChapDownloadTask.this.preResPath);
                                return;
                            }
                            if (ChapDownloadTask.this.resPath != null)
                            {
                                int curResVersion = core.getSerialEpubPubResVersion(ChapDownloadTask.this.resPath);
                                String resPathName = PATH.getSerializedEpubResPathName(ChapDownloadTask.this.info.bookId,
                                        curResVersion);
                                FILE.rename(ChapDownloadTask.this.resPath, resPathName);
                            }
                            if (ChapDownloadTask.this.bookFilePath != null)
                            {
                                // If the download manager holds a task for this book path in state
                                // 4 or -1, that entry and its database row are removed before the
                                // book is saved again.
                                boolean haveTaskInDlMgr = DownloadManager.getInstance().getStore()
                                        .hasTask(ChapDownloadTask.this.bookFilePath);
                                if (haveTaskInDlMgr)
                                {
                                    DOWNLOAD_INFO dlInfo = DownloadManager.getInstance().getStore()
                                            .getTask(ChapDownloadTask.this.bookFilePath).mDownloadInfo;
                                    if (dlInfo != null)
                                    {
                                        int dlState = dlInfo.downloadStatus;
                                        if (dlState == 4 || dlState == -1)
                                        {
                                            DownloadManager.getInstance().getStore().removeTask(
                                                    ChapDownloadTask.this.bookFilePath);
                                            DBAdapter.getInstance().deleteBook(
                                                    ChapDownloadTask.this.bookFilePath);
                                        }
                                    }
                                }
                                if (ChapDownloadTask.this.catalog != null && !ChapDownloadTask.this.localOnly)
                                {
                                    SerializedEpubHelper.saveDownloadedBook(ChapDownloadTask.this.catalog,
                                            ChapDownloadTask.this.info, null);
                                }
                            }
                        }
                        // Reached only after all post-processing for this file has succeeded.
                        ChapDownloadTask.this.onChildFinished();
                    } else
                    {
                        // A child failure fails the parent with the child's reason.
                        ChapDownloadTask.this.fail(reason);
                    }
                }

            });
            // The list is created lazily, so childTasks stays null until a child is added; execute
            // treats null and empty alike.
            if (childTasks == null)
                childTasks = new ArrayList<SerializedEpubTask>();
            ((ArrayList) childTasks).add(childTask);
        } catch (Exception e)
        {
        }
    }

    /**
     * Adds a DRM token task for this chapter; its success counts down like the download children,
     * and its failure fails the parent.
     */
    private void addDrmChild()
    {
        ChapterTask childTask = new DrmTokenTask(info);
        childTask.setCallback(new SerializedEpubDownloadCallback()
        {
            @Override
            public void onFinished(ChapterTask task,
                    boolean isSuccess, Object reason)
            {
                if (isSuccess)
                {
                    ChapDownloadTask.this.onChildFinished();
                } else
                {
                    ChapDownloadTask.this.fail(reason);
                }
                return;
            }

        });
        if (childTasks == null)
            childTasks = new ArrayList<SerializedEpubTask>();
        ((ArrayList) childTasks).add(childTask);
        return;
    }

    public String getBookFilePath()
    {
        return bookFilePath;
    }

    /**
     * After the base success handling, optionally fetches the DRM token in a separate task queued
     * on DownloadManager and broadcasts the outcome: message 91073 with the chapter id on success,
     * or 90072 with the book and chapter ids on failure.
     */
    @Override
    public void onSuccess()
    {
        super.onSuccess();
        if (sendChapterMessage)
        {
            DrmTokenTask toc = new DrmTokenTask(info);
            toc.setCallback(new SerializedEpubDownloadCallback()
            {
                @Override
                public void onFinished(ChapterTask task,
                        boolean isSuccess, Object reason)
                {
                    if (isSuccess)
                    {
                        APP.sendMessage(91073, Integer
                                .valueOf(ChapDownloadTask.this.info.chapterId));
                    } else
                    {
                        APP.sendMessage(90072,
                                ChapDownloadTask.this.info.bookId,
                                ChapDownloadTask.this.info.chapterId);
                    }
                    return;
                }

            });
            DownloadManager.getInstance().addTask(toc);
            return;
        }
    }

    /**
     * Must be set before execute, because prepareDownloads reads it to decide whether to add the
     * DRM child.
     */
    public void setSendChapterMessage(boolean sendChapterMessage)
    {
        this.sendChapterMessage = sendChapterMessage;
    }

    /**
     * Builds the children and starts them in list order. With nothing to fetch it succeeds at once
     * without checking the network; with children but no network it fails before starting any of
     * them.
     */
    @Override
    public void execute()
    {
        super.execute();
        prepareDownloads();
        if (childTasks == null || childTasks.isEmpty())
        {
            onSuccess();
        } else
        {
            // -1：无可用网络
            if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE)
            {
                fail("HTTP.NET_TYPE_INVALID");
                return;
            }
            for (Iterator<SerializedEpubTask> iterator = childTasks.iterator(); iterator
                    .hasNext();)
            {
                SerializedEpubTask task = iterator.next();
                task.execute();
            }
        }
        return;
    }

    /**
     * Tasks for different chapters of one book share this id; getTaskKey tells them apart.
     */
    @Override
    public int getTaskId()
    {
        return info.bookId;
    }

    /**
     * Stops every child, logging each one's index and class name, then drops the list and counter.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        if (childTasks == null)
        {
            return;
        }
        SerializedEpubTask task;
        for (Iterator<SerializedEpubTask> iterator = childTasks.iterator(); iterator
                .hasNext();)
        {
            task = iterator.next();
            if (task != null)
            {
                LOG.e((new StringBuilder(
                        "cancel ChapDownload child ,index=")).append(
                                childTasks.indexOf(task)).append(", name=")
                                .append(task.getClass().getSimpleName()).toString());
                task.cancel();
            }
        }
        clearChildren();
    }

    /**
     * Works like cancel but without logging; the children are discarded, and resume recreates
     * them.
     */
    @Override
    public void pause()
    {
        super.pause();
        if (childTasks == null)
        {
            return;
        }
        SerializedEpubTask task;
        for (Iterator<SerializedEpubTask> iterator = childTasks.iterator(); iterator
                .hasNext();)
        {
            task = iterator.next();
            if (task != null)
            {
                task.pause();
            }
        }
        clearChildren();
    }

    /**
     * Builds a fresh task around the same localOnly flag and the same catalog and info objects.
     * sendChapterMessage and the children are not copied, and the constructor normalizes
     * info.bookName again.
     */
    @Override
    public ChapDownloadTask clone()
            throws CloneNotSupportedException
    {
        return new ChapDownloadTask(localOnly, catalog, info);
    }

    /**
     * Unique per book and chapter, e.g. bookId 12 and chapterId 3 give "ChapDownloadTask_12_3".
     */
    @Override
    public String getTaskKey()
    {
        return (new StringBuilder("ChapDownloadTask_")).append(info.bookId)
                .append("_").append(info.chapterId).toString();
    }

    /**
     * Clears stale children and reruns execute, so prepareDownloads rechecks the current state and
     * recreates only the children it still finds needed.
     */
    @Override
    public void resume()
    {
        super.resume();
        clearChildren();
        execute();
    }

    /**
     * Target of the header download and of bundle extraction.
     */
    public String bookFilePath;
    public String preResPath;
    /**
     * Holds the version-0 resource path until a download renames the file to its versioned name.
     */
    public String resPath;
    public BookCatalog catalog;
    public DownloadInfo info;
    public boolean localOnly;
    public ArrayList<SerializedEpubTask> childTasks;
    /**
     * Number of children still outstanding; set in prepareDownloads and counted down in
     * onChildFinished.
     */
    public int pendingCount;
    public boolean sendChapterMessage;

}
