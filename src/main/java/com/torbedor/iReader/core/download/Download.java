package com.torbedor.iReader.core.download;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads mDownloadInfo.mDownloadURL to mDownloadInfo.filePathName over http, on a thread of
 * its own. A paused or failed download with isRange goes on where it stopped.
 * <p>
 * The hooks onFileTotalSize, onRecv, onFinish and onError run on the download thread (pause and
 * cancel on the caller's); subclasses add their work and call super, which tells the listeners.
 */
public class Download {

    public interface DownloadListener {

        void onProgress(DOWNLOAD_INFO info);

        void onPause();

        void onCancel();

        void onFinish();

        void onError(String errorMsg);
    }

    private static final int TIMEOUT = 20000;
    /**
     * onRecv is called at most once per this many bytes, and at the end.
     */
    private static final int RECV_STEP = 32 * 1024;

    public DOWNLOAD_INFO mDownloadInfo;
    public String mErrorMsg;
    public final List<DownloadListener> mDownloadListenerList = new CopyOnWriteArrayList<>();
    public HashMap<String, Object> paramsMap;
    /**
     * The download is a book of the cloud shelf; mCloudTmpPath names the shelf's task that waits
     * for it.
     */
    public boolean mIsDownloadSyncBook;
    public String mCloudTmpPath;

    private int mRecvBufSize = 8192;
    private boolean mSwitchCdn;
    private String mFileType;
    private volatile Thread mThread;
    private volatile HttpURLConnection mConnection;

    public void init(DOWNLOAD_INFO info) {
        mDownloadInfo = info;
    }

    public void init(String url, String filePathName, int downloadSize, boolean isRange) {
        init(url, filePathName, downloadSize, isRange, true);
    }

    /**
     * downloadSize is what an earlier run got already; useTmpFile keeps the bytes in a
     * temporary file until the download is complete.
     */
    public void init(String url, String filePathName, int downloadSize, boolean isRange, boolean useTmpFile) {
        mDownloadInfo = new DOWNLOAD_INFO(filePathName, url, downloadSize, isRange, useTmpFile);
    }

    public void setURL(String url) {
        mDownloadInfo.mDownloadURL = url;
    }

    /**
     * A failed connection is tried once more.
     */
    public void enableSwitchCdn(boolean enable) {
        mSwitchCdn = enable;
    }

    /**
     * The kind of file (e.g. "cap" for chapters), named in error messages.
     */
    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public void setParamsMap(HashMap<String, Object> params) {
        paramsMap = params;
    }

    public Object getParamByKey(String key) {
        return paramsMap == null ? null : paramsMap.get(key);
    }

    /**
     * Bytes read from the connection at a time.
     */
    public void setRecvBufSize(int size) {
        mRecvBufSize = size;
    }

    public void addDownloadListener(DownloadListener listener) {
        if (listener != null && !mDownloadListenerList.contains(listener)) {
            mDownloadListenerList.add(listener);
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        mDownloadListenerList.remove(listener);
    }

    public void setDownloadStatus(int status) {
        mDownloadInfo.downloadStatus = status;
    }

    public boolean isRunning() {
        return mThread != null;
    }

    /**
     * Whether the downloaded file at path is good; subclasses check their formats.
     */
    public boolean checkFile(String path) {
        return true;
    }

    /**
     * Keeps the record of the download; subclasses store theirs.
     */
    public void save() {
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mDownloadInfo.downloadStatus = 1;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runDownload(Thread.currentThread());
            }
        }, "Download");
        mThread = thread;
        thread.start();
    }

    /**
     * Starts again from the first byte.
     */
    public void reStart() {
        cancelDownload();
        FILE.delete(mDownloadInfo.mTmpFilePath);
        mDownloadInfo.reset();
        start();
    }

    public void waiting() {
        cancelDownload();
        mDownloadInfo.downloadStatus = 3;
    }

    public void pause() {
        cancelDownload();
        mDownloadInfo.downloadStatus = 2;
        for (DownloadListener listener : mDownloadListenerList) {
            listener.onPause();
        }
    }

    /**
     * Stops and drops what was downloaded.
     */
    public void cancel() {
        cancelDownload();
        FILE.delete(mDownloadInfo.mTmpFilePath);
        mDownloadInfo.reset();
        for (DownloadListener listener : mDownloadListenerList) {
            listener.onCancel();
        }
    }

    /**
     * Ends the download as complete (e.g. when another download brought its file).
     */
    public void finish() {
        cancelDownload();
        mDownloadInfo.downloadStatus = 4;
        mDownloadInfo.mPercentage = 1;
        onFinish();
    }

    /**
     * Stops the transfer, keeping the status and the bytes got so far.
     */
    public synchronized void cancelDownload() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void onFileTotalSize() {
        for (DownloadListener listener : mDownloadListenerList) {
            listener.onProgress(mDownloadInfo);
        }
    }

    public void onRecv() {
        for (DownloadListener listener : mDownloadListenerList) {
            listener.onProgress(mDownloadInfo);
        }
    }

    public void onFinish() {
        for (DownloadListener listener : mDownloadListenerList) {
            listener.onFinish();
        }
    }

    public void onError() {
        for (DownloadListener listener : mDownloadListenerList) {
            listener.onError(mErrorMsg);
        }
    }

    private boolean isCurrent(Thread thread) {
        return mThread == thread;
    }

    private void runDownload(Thread thread) {
        DOWNLOAD_INFO info = mDownloadInfo;
        try {
            try {
                transfer(info, thread);
            } catch (IOException e) {
                if (!mSwitchCdn || !isCurrent(thread)) {
                    throw e;
                }
                LOG.e(e);
                transfer(info, thread);
            }
            if (!isCurrent(thread)) {
                return;
            }
            if (info.useTmpFile) {
                FILE.delete(info.filePathName);
                if (!FILE.rename(info.mTmpFilePath, info.filePathName)) {
                    throw new IOException("can't move " + info.mTmpFilePath + " to " + info.filePathName);
                }
            }
            if (!checkFile(info.filePathName)) {
                FILE.delete(info.filePathName);
                throw new IOException("bad file " + info.filePathName);
            }
            synchronized (this) {
                if (!isCurrent(thread)) {
                    return;
                }
                mThread = null;
            }
            info.downloadStatus = 4;
            info.mPercentage = 1;
            onFinish();
        } catch (Exception e) {
            synchronized (this) {
                if (!isCurrent(thread)) {
                    // paused or cancelled meanwhile
                    return;
                }
                mThread = null;
            }
            mErrorMsg = (mFileType == null ? "" : mFileType + ": ") + e;
            info.downloadStatus = -1;
            onError();
        } finally {
            mConnection = null;
        }
    }

    private void transfer(DOWNLOAD_INFO info, Thread thread) throws IOException {
        String target = info.useTmpFile ? info.mTmpFilePath : info.filePathName;
        File file = new File(target);
        FILE.createDirWithFile(target);
        long done = info.isRange && file.exists() ? file.length() : 0;
        if (done == 0) {
            FILE.delete(target);
        }
        HttpURLConnection connection = (HttpURLConnection) new java.net.URL(info.mDownloadURL).openConnection();
        mConnection = connection;
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        if (done > 0) {
            connection.setRequestProperty("Range", "bytes=" + done + "-");
        }
        int code = connection.getResponseCode();
        if (code == 416 && done > 0) {
            // the part on disk is the whole file
            info.fileTotalSize = (int) done;
            info.setReceived((int) done);
            connection.disconnect();
            return;
        }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("http " + code + " for " + info.mDownloadURL);
        }
        if (code == HttpURLConnection.HTTP_OK) {
            // the server sends the whole file
            done = 0;
        }
        long length = connection.getContentLength();
        info.fileTotalSize = length < 0 ? 0 : (int) (done + length);
        info.setReceived((int) done);
        onFileTotalSize();

        InputStream in = null;
        RandomAccessFile out = null;
        try {
            in = connection.getInputStream();
            out = new RandomAccessFile(file, "rw");
            out.setLength(done);
            out.seek(done);
            byte[] buffer = new byte[mRecvBufSize];
            long lastRecv = done;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (!isCurrent(thread)) {
                    return;
                }
                out.write(buffer, 0, read);
                done += read;
                info.setReceived((int) done);
                if (done - lastRecv >= RECV_STEP) {
                    lastRecv = done;
                    onRecv();
                }
            }
            if (info.fileTotalSize <= 0) {
                info.fileTotalSize = (int) done;
            }
            info.setReceived((int) done);
            onRecv();
        } finally {
            FILE.close(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
            connection.disconnect();
        }
        if (info.fileTotalSize > 0 && done < info.fileTotalSize && isCurrent(thread)) {
            throw new IOException("connection closed at " + done + " of " + info.fileTotalSize);
        }
    }
}
