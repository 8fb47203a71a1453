package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download2.DownloadExtras;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * One file the download manager keeps: what it is (type, names, version, icon) and its
 * DOWNLOAD_INFO (where from and to, how far).
 * <p>
 * mType: 1 Chinese font, 7 English font, 2 skin, 4 and 17 plugins, 6 apk, 8 plugin apk, 4096 a
 * font already on the device.
 */
public class FileDownloadInfor {

    public int mType;
    public String mFileName;
    public String mShowName;
    public String mIConURL;
    public String mDownloadURL;
    /**
     * Size as the server words it, e.g. "2.3M".
     */
    public String mShowSize;
    /**
     * Lowest app or plugin version this file applies to.
     */
    public String mApplyVer;
    public String mCRC;
    public String mIntroduce;
    public double mVersion;
    public boolean isRange;
    public String mCategory;
    public String mPreviewImg;

    /**
     * Started by the app itself (wifi auto download, update check) rather than by the user.
     */
    public boolean mAutoDownload;
    public long mStartDownloadTime;
    public DownloadExtras mFileInforExt;
    public DOWNLOAD_INFO mDownload_INFO;

    public FileDownloadInfor(int type, String filePath, int downloadSize, String url, String iconUrl, String fileName,
                             String showSize, String applyVersion, String crc, String introduce, double version,
                             String showName, boolean isRange, DownloadExtras ext, String category, String previewImg) {
        this(type, filePath, downloadSize, url, iconUrl, fileName, showSize, applyVersion, crc, introduce, version,
                showName, isRange, ext);
        mCategory = category;
        mPreviewImg = previewImg;
    }

    public FileDownloadInfor(int type, String filePath, int downloadSize, String url, String iconUrl, String fileName,
                             String showSize, String applyVersion, String crc, String introduce, double version,
                             String showName, boolean isRange, DownloadExtras ext) {
        mType = type;
        mDownloadURL = url;
        mIConURL = iconUrl;
        mFileName = fileName;
        mShowSize = showSize;
        mApplyVer = applyVersion;
        mCRC = crc;
        mIntroduce = introduce;
        mVersion = version;
        mShowName = showName;
        this.isRange = isRange;
        mFileInforExt = ext;
        mStartDownloadTime = System.currentTimeMillis();
        mDownload_INFO = new DOWNLOAD_INFO(filePath, url, downloadSize, isRange, true);
    }

    public FileDownloadInfor(int type, String filePath, String url, String iconUrl, String fileName, String showSize,
                             double version, String showName, boolean isRange) {
        this(type, filePath, 0, url, iconUrl, fileName, showSize, "", "", "", version, showName, isRange, null);
    }

    /**
     * For the base record only (toBaseProperty); mDownload_INFO is set by the reader.
     */
    private FileDownloadInfor() {
    }

    public String getFilePath() {
        return mDownload_INFO == null ? null : mDownload_INFO.filePathName;
    }

    public int getType() {
        return mType;
    }

    /**
     * Whether the file is there and, when a CRC is known, its CRC32 matches (hex or decimal).
     */
    public boolean isCRC() {
        String path = getFilePath();
        if (path == null || !FILE.isExist(path)) {
            return false;
        }
        if (mCRC == null || mCRC.length() == 0) {
            return true;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            CRC32 crc = new CRC32();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
            long value = crc.getValue();
            return mCRC.equalsIgnoreCase(Long.toHexString(value)) || mCRC.equals(String.valueOf(value));
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(in);
        }
    }

    /**
     * The fields that do not change while downloading, as JSON (the download table's Base column).
     */
    public String toBaseStr() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType);
            json.put("fileName", mFileName);
            json.put("showName", mShowName);
            json.put("iconURL", mIConURL);
            json.put("downloadURL", mDownloadURL);
            json.put("showSize", mShowSize);
            json.put("applyVersion", mApplyVer);
            json.put("crc", mCRC);
            json.put("introduce", mIntroduce);
            json.put("version", mVersion);
            json.put("isRange", isRange);
            json.put("category", mCategory);
            json.put("previewImg", mPreviewImg);
        } catch (Exception e) {
            LOG.e(e);
        }
        return json.toString();
    }

    public static FileDownloadInfor toBaseProperty(JSONObject json) {
        FileDownloadInfor infor = new FileDownloadInfor();
        infor.mType = json.optInt("type");
        infor.mFileName = json.optString("fileName", null);
        infor.mShowName = json.optString("showName", null);
        infor.mIConURL = json.optString("iconURL", null);
        infor.mDownloadURL = json.optString("downloadURL", null);
        infor.mShowSize = json.optString("showSize", null);
        infor.mApplyVer = json.optString("applyVersion", null);
        infor.mCRC = json.optString("crc", null);
        infor.mIntroduce = json.optString("introduce", null);
        infor.mVersion = json.optDouble("version", 0);
        infor.isRange = json.optBoolean("isRange", true);
        infor.mCategory = json.optString("category", null);
        infor.mPreviewImg = json.optString("previewImg", null);
        return infor;
    }
}
