package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;

import java.util.ArrayList;

/**
 * Searches the open book for words, chapter by chapter on a worker thread, and walks through the
 * places found. The listener hears, on the main thread, when a search starts, when places come in
 * and when it ends.
 */
public class Searcher {

    public interface OnSearchListener {
        void onSearchStart();

        void onSearchChange();

        /** end: the whole book was searched; found: whether anything was found. */
        void onSearchComplete(boolean end, boolean found);
    }

    public final core mCore;
    public OnSearchListener mListener;
    public String mKeywords;
    public final ArrayList<SearchItem> mItems = new ArrayList<SearchItem>();
    public int mSelectPosition = -1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Thread mThread;

    public Searcher(core core) {
        mCore = core;
    }

    public void setListener(OnSearchListener listener) {
        mListener = listener;
    }

    public String getSearchKeywords() {
        return mKeywords;
    }

    public ArrayList<SearchItem> getSearchItems() {
        return mItems;
    }

    /** Starts searching the whole book for the words; an earlier search stops. */
    public void search(final String keywords) {
        exit();
        reset();
        mKeywords = keywords;
        if (keywords == null || keywords.length() == 0) {
            return;
        }
        if (mListener != null) {
            mListener.onSearchStart();
        }
        Thread thread = new Thread("book-search") {
            @Override
            public void run() {
                int count = mCore.getCatalogCount();
                for (int i = 0; i < count && mThread == this; i++) {
                    JNIPositionContent[] found = mCore.searchChapter(i, keywords);
                    if (found.length == 0) {
                        continue;
                    }
                    final ArrayList<SearchItem> items = new ArrayList<SearchItem>();
                    String name = mCore.getChapterNameByPosition(found[0].posStart);
                    for (JNIPositionContent c : found) {
                        SearchItem item = new SearchItem();
                        item.mSearchContent = c.content;
                        item.mChapterName = name;
                        item.mChapterIndex = i;
                        item.mSearchPositionS = c.posStart;
                        item.mSearchPositionE = c.posEnd;
                        items.add(item);
                    }
                    post(this, new Runnable() {
                        @Override
                        public void run() {
                            mItems.addAll(items);
                            if (mListener != null) {
                                mListener.onSearchChange();
                            }
                        }
                    });
                }
                post(this, new Runnable() {
                    @Override
                    public void run() {
                        mThread = null;
                        if (mListener != null) {
                            mListener.onSearchComplete(true, !mItems.isEmpty());
                        }
                    }
                });
            }
        };
        mThread = thread;
        thread.start();
    }

    /** Runs on the main thread unless the search that posts it has been stopped. */
    private void post(final Thread from, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mThread == from) {
                    r.run();
                }
            }
        });
    }

    /** Stops a search that is running; the places found stay. */
    public void exit() {
        mThread = null;
    }

    /** Forgets the words and the places. */
    public void reset() {
        mItems.clear();
        mSelectPosition = -1;
        mKeywords = null;
    }

    public void setSelectPosition(int position) {
        mSelectPosition = position;
    }

    /** Goes to the next place found. */
    public void gotoNextPage() {
        gotoItem(mSelectPosition + 1);
    }

    public void gotoPrevPage() {
        gotoItem(mSelectPosition - 1);
    }

    private void gotoItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        mSelectPosition = position;
        mCore.onGotoPosition(mItems.get(position).mSearchPositionS);
    }
}
