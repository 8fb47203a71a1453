package com.torbedor.iReader.core.download;

import com.torbedor.iReader.tools.Util;

import java.io.Serializable;

/**
 * State of one download: where from and to, how far, and its status.
 * <p>
 * downloadStatus: 0 not started, 1 running, 2 paused, 3 waiting for a slot, 4 finished, -1
 * failed.
 */
public class DOWNLOAD_INFO implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TMP_POSTFIX = ".tmp";

    public String filePathName;
    /**
     * The file the bytes go to until the download is complete (see useTmpFile).
     */
    public String mTmpFilePath;
    public String mDownloadURL;
    public int downloadStatus;
    public int fileTotalSize;
    /**
     * Bytes downloaded so far; fileCurrSize and downloadSize hold the same count.
     */
    public int fileCurrSize;
    public int downloadSize;
    /**
     * fileCurrSize / fileTotalSize, 0 while the total is unknown.
     */
    public double mPercentage;
    /**
     * A paused or failed download goes on where it stopped (an http range request).
     */
    public boolean isRange;
    /**
     * The bytes go to mTmpFilePath and the file is moved to filePathName when complete.
     */
    public boolean useTmpFile;

    public DOWNLOAD_INFO(String filePathName, String url, int downloadSize, boolean isRange, boolean useTmpFile) {
        this.filePathName = filePathName;
        this.mTmpFilePath = createTmpPathName(filePathName);
        this.mDownloadURL = url;
        this.downloadSize = downloadSize;
        this.fileCurrSize = downloadSize;
        this.isRange = isRange;
        this.useTmpFile = useTmpFile;
    }

    public static String createTmpPathName(String filePathName) {
        return filePathName + TMP_POSTFIX;
    }

    /**
     * Downloaded part of total, from 0 to 1.
     */
    public static double createDownloadProgress(int totalSize, int downloadSize) {
        if (totalSize <= 0) {
            return 0;
        }
        return Math.min(1.0, (double) downloadSize / totalSize);
    }

    /**
     * "1.5M/3.0M", or the downloaded size alone while the total is unknown.
     */
    public static String createProgressText(int totalSize, int downloadSize) {
        if (totalSize <= 0) {
            return Util.getFileSizeFormatStr(downloadSize);
        }
        return Util.getFileSizeFormatStr(downloadSize) + "/" + Util.getFileSizeFormatStr(totalSize);
    }

    public double getDownloadProgress() {
        return createDownloadProgress(fileTotalSize, fileCurrSize);
    }

    /**
     * Back to the start: no bytes, status 0.
     */
    public void reset() {
        fileTotalSize = 0;
        fileCurrSize = 0;
        downloadSize = 0;
        mPercentage = 0;
        downloadStatus = 0;
    }

    void setReceived(int size) {
        fileCurrSize = size;
        downloadSize = size;
        mPercentage = createDownloadProgress(fileTotalSize, size);
    }
}
