/*
 * One chapter of a cartoon as a download item, with a download status and a head URL. A chapter
 * counts as owned when it is free or bought. mStatus null means it still needs downloading, and
 * FINISH means it is done. initPaintStatus checks for the chapter's local file and, if it is
 * missing, takes the head URL from PaintHeadCache. isCanDownload depends on that URL, so it is
 * only meaningful after initPaintStatus has run.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.down.DownloadStatus;

import app.util2.StringUtils;
import app.quavinix.PaintHeadCache;

import java.io.Serializable;

public class CartoonPaint extends DownloadData<CartoonPaint> implements Serializable {

    public final static int PAINT_STATUS_HAVA = 1;//本地有的
    public final static int PAINT_STATUS_DOWNLOAD = 2;//需要下载的
    public int mPaintId; // 章节id
    public String mCartoonId;//漫画ID
    public String mCartoonName;//漫画名
    public String mPaintName; // 图片名
    public String mHeadURL; // 首地址
    public int mPaintSize;// 图片大小
    public DownloadStatus mStatus;// 下载状态
    public double mProgress;//进度
    public boolean isBuy = false;// 是否购买
    public boolean isSelected = false;
    public boolean isFree = false;

    public CartoonPaint(String cartoonId, int paintId, String paintName, int paintSize) {
        this.mPaintId = paintId;
        this.mCartoonId = cartoonId;
        this.mPaintName = paintName;
        this.mPaintSize = paintSize;
    }


    @Override
    public void setAsset(boolean value) {
        isBuy = value;
    }

    @Override
    public boolean checkEquals(CartoonPaint value) {
        // Matches on chapter id alone; the cartoon id is not compared.
        return value != null && this.mPaintId == value.mPaintId;
    }

    @Override
    public boolean checkEquals(String id, int paintId) {
        return !StringUtils.isNullString(id) && this.mCartoonId.equals(id)
                && paintId == this.mPaintId;
    }

    @Override
    public boolean checkEquals(int id, int paintId) {
        // The int id is compared as a decimal string, so 42 matches "42" but not "042".
        return this.mCartoonId.equals(String.valueOf(id))
                && paintId == this.mPaintId;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isAsset() {
        return isFree || isBuy;
    }

    @Override
    public void setNeedsDownload() {
        // Null status is the not-downloaded state: isDownloaded returns false and ParserPaints
        // does not count the chapter.
        mStatus = null;
    }

    @Override
    public void setDownloaded() {
        mStatus = DownloadStatus.FINISH;
    }

    public boolean isDownloaded() {
        return mStatus != null
                && mStatus.equals(DownloadStatus.FINISH);
    }

    @Override
    public String getBookId() {
        return mCartoonId;
    }

    @Override
    public String getBookName() {
        return mCartoonName;
    }

    @Override
    public int getChapterId() {
        return mPaintId;
    }

    @Override
    public String getChapterName() {
        return mPaintName;
    }

    @Override
    public String getFileSize() {
        // The int size as a decimal string, e.g. 2048 becomes "2048".
        return String.valueOf(mPaintSize);
    }

    //更新当前url和是否下载的状态
    public boolean initPaintStatus() {
        // Each call resets the URL to empty and the progress to 0. The URL is filled only when the
        // file is missing, so a chapter already on disk ends with isCanDownload false.
        String paintPath = PATH.getPaintPath(mCartoonId, String.valueOf(mPaintId));
        boolean isHave = FILE.isExist(paintPath);
        mHeadURL = "";
        mProgress = 0.0;
        if (!isHave) {// 没下载
            mHeadURL = PaintHeadCache.getInstance().getPage(mCartoonId, mPaintId);
        }
        return isHave;
    }

    public boolean isCanDownload() {
        // True only while initPaintStatus has found a non-empty head URL for a chapter not on
        // disk.
        return !StringUtils.isNullString((mHeadURL));
    }

}
