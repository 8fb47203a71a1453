/*
 * One cartoon and its chapter list, treated as a single download item. Changes to mList and reads
 * of it synchronize on the list itself. Two items are the same when they share a non-empty cartoon
 * id. The downloaded count and downloaded storage come from the chapters whose status is FINISH.
 * compareTo orders items by timeStamp, newest first.
 */
package com.torbedor.iReader.cartoon;

import android.support.annotation.NonNull;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

import app.util2.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParserPaints extends DownloadData<ParserPaints> implements Serializable, Comparable<ParserPaints> {

    /**
     * Used as its own lock by every method here; getPaints returns the list itself, so a caller
     * iterating it must hold this lock to keep out add and markAsDownloaded.
     */
    public final List<CartoonPaint> mList = new ArrayList<CartoonPaint>();
    public String mCartoonId;
    public int mCartoonTotalPaint;// 总共多少集
    public long storageSpace;//储存空间大小
    public String mCartoonAuthor;
    public String mCartoonStatus;// 漫画状态
    public String mCartoonName;
    public long timeStamp = 0;
    public int count = 0;
    public int mVersion;

    @Override
    public boolean checkEquals(ParserPaints value) {
        // Both ids must be non-empty, so two items that both lack an id are never equal.
        return !StringUtils.isNullString(this.mCartoonId)
                && value != null && !StringUtils.isNullString(value.mCartoonId)
                && this.mCartoonId.equals(value.mCartoonId);
    }

    @Override
    public boolean checkEquals(String id, int paintId) {
        // paintId is ignored; only the cartoon id matters for a whole-cartoon item.
        return !StringUtils.isNullString(id) && id.equals(this.mCartoonId);
    }

    @Override
    public int getType() {
        return 0;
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
        // An item for a whole cartoon has no single chapter, so it reports id 0 and a null name.
        return 0;
    }

    @Override
    public String getChapterName() {
        return null;
    }


    public void setCartoonId(String value) {
        mCartoonId = value;
    }

    /**
     * Only the first chapter with that id is marked; an id that is not in the list changes
     * nothing.
     */
    public void markAsDownloaded(int paintId) {
        synchronized (mList) {
            for (CartoonPaint item : mList) {
                if (item.getChapterId() == paintId) {
                    item.mStatus = DownloadStatus.FINISH;
                    break;
                }
            }
        }
    }

    public int getDownloadedSize() {
        int size = 0;
        synchronized (mList) {
            for (CartoonPaint item : mList) {
                // Counts only chapters whose status is FINISH; a null or other status is skipped.
                if (item.mStatus != null && DownloadStatus.FINISH.equals(item.mStatus)) {
                    size += 1;
                }
            }
            return size;
        }
    }

    public long getDownloadedStorageSpace() {
        long size = 0;
        synchronized (mList) {
            for (CartoonPaint item : mList) {
                if (item.mStatus != null && DownloadStatus.FINISH.equals(item.mStatus)) {
                    // Adds the sizes of finished chapters as a long, e.g. 300 and 500 give 800.
                    size += item.mPaintSize;
                }
            }
            return size;
        }
    }

    public int getSize() {
        synchronized (mList) {
            return mList.size();
        }
    }

    public void add(CartoonPaint item) {
        synchronized (mList) {
            mList.add(item);
        }
    }

    public void add(int index, List<CartoonPaint> list) {
        synchronized (mList) {
            // index must lie between 0 and the current size, or List.addAll throws
            // IndexOutOfBoundsException; the list is inserted in its own order.
            mList.addAll(index, list);
        }
    }

    public List<CartoonPaint> getPaints() {
        synchronized (mList) {
            return mList;
        }
    }

    public String getCartoonId() {
        return mCartoonId;
    }

    @Override
    public int compareTo(@NonNull ParserPaints another) {
        // Descending by timeStamp: if another has 9 and this has 5, the result is 1, so the newer
        // item sorts first; equal stamps give 0.
        return another.timeStamp > this.timeStamp ? 1 : (another.timeStamp == this.timeStamp ? 0 : -1);
    }
}
