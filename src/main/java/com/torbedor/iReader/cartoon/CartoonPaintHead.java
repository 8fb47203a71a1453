package com.torbedor.iReader.cartoon;

import zalverel.cartoon.CartoonConfig;
import zalverel.cartoonpager.CartoonDanmuManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonPaintHead implements Serializable {
    public String mBookId;
    public String mBookName;
    public String mChapName;
    public int mChapID;
    public int mOpenType;
    public int mReadType;
    public int mSize;
    public String mEpubURL;
    public List<Page> mPages = new ArrayList<Page>();
    public ConcurrentHashMap<Integer, Integer> mChapteDanmuCounts;
    public long mFetchChapterDanmuInfoTime;

    public CartoonPaintHead() {
    }

    /**
     * Told about the paint head of a chapter; the comic reader keeps one field of it.
     */
    public interface Callback {
    }

    /**
     * No-op until the count map exists. A page with no entry starts at 1.
     */
    private void addPageDanmuCount(int pageId) {
        if (mChapteDanmuCounts != null) {
            int count = 1;
            if (mChapteDanmuCounts.get(pageId) != null) {
                count += mChapteDanmuCounts.get(pageId);
            }
            mChapteDanmuCounts.put(pageId, count);
        }
    }

    /**
     * -1 means the chapter counts have not been loaded. 0 means they are loaded and the page has
     * no entry.
     */
    private int getPageDanmuCount(int pageId) {
        try {
            if (mChapteDanmuCounts != null) {
                return mChapteDanmuCounts.get(pageId) == null ? 0 : mChapteDanmuCounts.get(pageId);
            }
        } catch (Throwable e) {
            // ignore
        }
        return -1;
    }

    /**
     * Pages are de-duplicated by pageId. The first page added with a given id is kept.
     */
    public void addPage(Page item) {
        synchronized (mPages) {
            int size = mPages.size();
            for (int i = 0; i < size; i++) {
                if (mPages.get(i).pageId == item.pageId) return;
            }
            mPages.add(item);
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public Page getPage(int index) {
        synchronized (mPages) {
            if (index < mPages.size() && index >= 0) {
                return mPages.get(index);
            }
            return null;
        }
    }

    /**
     * Returns the live list. The lock is released on return, so iterating callers need to hold
     * mPages themselves.
     */
    public List<Page> getPages() {
        synchronized (mPages) {
            return mPages;
        }
    }

    public int getPageSize() {
        synchronized (mPages) {
            return mPages.size();
        }
    }

    public boolean isCartoonLine() {
        // Read type 2 is the line (scroll) mode, the same value changeReaderTypeToLine sets.
        return mReadType == 2;
    }

    public void changeReaderTypeToLine() {
        mReadType = 2;
    }

    /**
     * One page of a chapter, as CartoonBookHelper fills it from the chapter list. What the fields
     * hold: pageSize the height and pageHeightValue the width, in pixels; pageName the image type;
     * orderIndex the file size in bytes; pageScale the index of the image in the chapter; a tall
     * image is cut into slices that each get a page, and pageHeight and pageWidth are the top and
     * bottom of the band of the image that the page shows.
     */
    public static class Page implements Serializable {

        public int pageId;
        public int orderIndex;
        public String pageName;
        public int pageSize;
        public int pageWidth;
        public int pageHeight;
        public int pageHeightValue;
        public int pageScale;
        public transient CartoonDanmuManager danmuData;
        public long lastAccessTime;
        public String pageUrl;

        public CartoonPaintHead owner;

        public int getDanmuLimit() {
            return CartoonHelper.DANMU_LIMIT;
        }

        public Page(CartoonPaintHead ht) {
            super();
            owner = ht;
        }

        public boolean isLargePage() {
            return pageSize >= 2000;
        }

        private void loadDanmu() {
            if (danmuData == null) danmuData = new CartoonDanmuManager();
            if (owner != null) danmuData.loadChapterDanmuCounts(this);
        }

        public void requestDanmu(String newDanmuId) {
            if (danmuData == null) danmuData = new CartoonDanmuManager();
            if (owner != null) danmuData.sendDanmu(newDanmuId, this);
        }

        /**
         * Resetting lastAccessTime to 0 is done here. Unlike the other methods, this one does not
         * check owner, so owner must be set.
         */
        public void incrementDanmuCount() {
            lastAccessTime = 0;
            owner.addPageDanmuCount(pageId);
        }

        /**
         * flush danmus status of this page
         */
        public void flushDanmu() {
            if (danmuData != null) {
                danmuData.cancelRequest();
            }
        }

        public synchronized CartoonDanmuManager fetchDanmuData(boolean fetchContent) {
            if (danmuData == null) danmuData = new CartoonDanmuManager();
            if (owner == null) return danmuData;
            // Chapter counts are reloaded when unknown or older than 5 * 60 * 1000 = 300000 ms (5
            // minutes).
            if (owner.getPageDanmuCount(pageId) == -1
                    || CartoonConfig.isExpired(owner.mFetchChapterDanmuInfoTime, 5 * 60 * 1000)) {
                loadDanmu();
            }
            // Content is fetched only when asked for and the count is not 0. A count still at -1
            // also passes.
            if (owner.getPageDanmuCount(pageId) != 0 && fetchContent) {
                danmuData.loadDanmus(this);
            }

            return danmuData;
        }

        /** What the page's image view draws over the image: the page's danmu manager. */
        public CartoonDanmuManager getRenderer() {
            return getDanmuData();
        }

        public CartoonDanmuManager getDanmuData() {
            if (danmuData == null) danmuData = new CartoonDanmuManager();

            return danmuData;
        }

        /**
         * The manager is paused before being dropped. The next getter call creates a fresh one.
         */
        public synchronized void releaseDanmu() {
            if (danmuData != null) {
                danmuData.pause();
                danmuData = null;
            }
        }

        public int getDanmuCount() {
            if (owner != null) return owner.getPageDanmuCount(pageId);
            return -1;
        }
    }
}
