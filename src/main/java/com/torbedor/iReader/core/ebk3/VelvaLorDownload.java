/*
 * Keeps the book and chapter IDs that VelvaLorManager reads back through the getters, rebuilds the
 * URL with the book ID, and checks each file with the native ebk3 CRC check. Both callbacks run
 * the base handling first, then post manager updates. Finish removes the task and starts the next
 * download; error removes the task and calls clearPending instead.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;

import app.velvalor.VelvaLorManager;
import app.bookshelf.links.BookShelfRepo;

/**
 * Downloads one chapter file into the chapter cache. Success and failure are both handed to
 * VelvaLorManager on the application handler.
 */
public class VelvaLorDownload extends Download {

    public int mBookID;
    public int mChapID;

    public int getBookId() {
        return mBookID;
    }

    public int getChapId() {
        return mChapID;
    }

    @Override
    public boolean checkFile(String path) {
        // A chapter file is accepted only if the native CRC check passes.
        return core.checkEbk3ChapCRC(path);
    }

    public VelvaLorDownload() {
        enableSwitchCdn(true);
        setFileType("cap");
    }

    public void init(int bookID, int chapID, String url, String filePathName) {
        super.init(url, filePathName, 0, true);
        mBookID = bookID;
        mChapID = chapID;
        // 删除可能存在的老文件
        FILE.delete(filePathName);
    }

    @Override
    public void setURL(String url) {
        // The URL is rebuilt by BookShelfRepo using the current mBookID.
        super.setURL(BookShelfRepo.getInstance().buildChapUrl(url, mBookID));
    }

    @Override
    public void onFinish() {
        super.onFinish();
        IreaderApplication.getInstance().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        VelvaLorManager.getInstance().removeTask(mDownloadInfo.filePathName);
                        VelvaLorManager.getInstance().startNextDownload();
                    }
                });
    }


    @Override
    public void onError() {
        super.onError();
        IreaderApplication.getInstance().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        VelvaLorManager.getInstance().removeTask(mDownloadInfo.filePathName);
                        // Unlike onFinish, no next download is started here.
                        VelvaLorManager.getInstance().clearPending();
                    }
                }
        );
    }
}
