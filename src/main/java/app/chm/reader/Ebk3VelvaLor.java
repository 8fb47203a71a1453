/*
 * Handles book type 10: it reports the type, error code and chapter-list version, decides which
 * chapters still need downloading, and queues missing, uncached chapters after the reading
 * position whenever the layout changes. isLocked copies metadata from the layout core into
 * bookItem and saves it to the database, then opens the saved read position. If that position's
 * chapter is missing from the book but exists as a separate cached chapter file, it is appended
 * first. For online books, getChapters builds chapList on the first call.
 */
package app.chm.reader;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.EBK3_ChapterList_XML;
import com.torbedor.iReader.tools.LOG;

import zalverel.download.ChapDownloadManager;
import zalverel.download.ChapDownloadQueue;

import java.io.File;
import java.util.ArrayList;

public class Ebk3VelvaLor extends ChapterFooterProvider {
    /**
     * Built by getChapters on the first call for an online book; while it is null, getErrorCode
     * and getChapterListVersion return 0.
     */
    public EBK3_ChapterList_XML chapList;

    public Ebk3VelvaLor(String path) {
        super(path);
    }

    @Override
    public int getBookType() {
        return 10;
    }

    public static boolean needDownloadChapter(String path, int chapId) {
        return needChapDownload(path, chapId);
    }

    /**
     * A chapter needs downloading if the book file is absent, or if the core lacks the chapter and
     * no separate chapter file exists. A null property counts as not cached, so then only
     * core.hasChap decides.
     */
    public static boolean needChapDownload(String absolutePath, int spath) {
        Book_Property property = LayoutCore.getFileBookProperty(absolutePath);
        boolean needDownload = !new File(absolutePath).exists();
        if (!needDownload) {
            needDownload = !core.hasChap(absolutePath, spath) && !isChapCached(property, spath);
        }
        return needDownload;
    }

    private boolean isChapMissing(int chapId) {
        return layoutCore.isMissingChap(chapId);
    }

    public static boolean isChapCached(Book_Property prop, int id) {
        if (prop == null) {
            return false;
        }
        String path = PATH.getChapPathName(prop.getBookId(), id);
        return new File(path).exists();
    }

    @Override
    public int getErrorCode() {
        return chapList == null ? 0 : chapList.mChapListPvs;
    }

    @Override
    public int getChapterListVersion() {
        // The server version is used whenever it is positive; for example, server 0 and local 5
        // gives 5.
        return chapList == null ? 0 : (chapList.mServerChapListVersion > 0 ? chapList.mServerChapListVersion : chapList.mLocalChapListVersion);
    }

    /**
     * Worked example: position 9, cache length 5 and downloadingCount 2 give the range 10 to 14.
     * Indices 10 and 11 are tried for the queue while canAdd holds, and the rest go to the
     * download manager. Chapters that are not missing or are already cached are skipped but still
     * use up their index.
     */
    public void cacheChapters(int position) {
        if (bookProperty == null){
            return;
        }
        LOG.E("LOG", "try cache:" + position);
        int n = ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen;
        int begin = position + 1;
        int end = begin + n;
        ChapDownloadManager.getInstance().setCurrentBook(bookProperty.getBookId(), 1);
        ChapDownloadQueue.getInstance().refresh();
        ArrayList<Integer> downlist = new ArrayList<>();
        int dpcount = ChapDownloadQueue.getInstance().downloadingCount;
        ChapDownloadQueue.getInstance().setBookId(bookProperty.getBookId());
        // i is shared by the first two loops, so the second loop resumes where the queue loop
        // stopped, whether that was the dpcount limit, end or canAdd returning false.
        int i = begin;
        // the queue takes chapters while it has room; the remaining ones go to the download manager
        for(; i < begin + dpcount && i < end && ChapDownloadQueue.getInstance().canAdd(); i++) {
            if (!isChapMissing(i)) {
                continue;
            }
            if (isChapCached(bookProperty, i)) {
                continue;
            }
            ChapDownloadQueue.getInstance().addChap(bookProperty.getBookId(), i);
        }

        for (; i < end; i++) {
            if (!isChapMissing(i)) {
                continue;
            }
            if (isChapCached(bookProperty, i)) {
                continue;
            }
            downlist.add(i);
        }

        // i is reset here only to walk downlist; the range loops are finished.
        for (i = 0; i < downlist.size(); i++) {
            LOG.E("LOG", "cache" + downlist.get(i));
            ChapDownloadManager.getInstance().enqueueChap(bookProperty.getBookId(), downlist.get(i), 1);
        }
    }

    @Override
    public void onLayoutChanged(int position) {
        cacheChapters(position);
    }

    @Override
    public boolean isMobi() {
        if (bookItem == null) {
            return false;
        } else {
            int type = bookItem.mType;
            // Matches the value returned by getBookType.
            return type == 10;
        }
    }

    public boolean isChapNeedCache(int index) {
        // Uses the same missing-and-not-cached test that cacheChapters applies to each index.
        return isChapMissing(index) && !isChapCached(bookProperty, index);
    }

    @Override
    public void onTouch(float x, float y) {
        // Each touch clears the new-chapter count before the base class handles it.
        bookItem.mNewChapCount = 0;
        super.onTouch(x, y);
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean checkDown) {
        if (bookProperty != null && bookProperty.isOnline()) {
            if (chapList == null) {
                // The first call returns the result of init(); later calls delegate to getChapters
                // with checkDown.
                chapList = new EBK3_ChapterList_XML(bookItem);
                return chapList.init();
            }
            return chapList.getChapters(checkDown);
        } else {
            return super.getChapters(checkDown);
        }
    }

    @Override
    public boolean isLocked() {
        if (layoutCore == null){
            return false;
        }
        // bookProperty is reassigned here, and cacheChapters and isChapNeedCache read it later;
        // they return or test against it.
        bookProperty = layoutCore.getBookProperty();
        if (bookProperty != null) {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            bookItem.mBookID = bookProperty.getBookId();
            bookItem.mType = bookProperty.getBookType();
            DBAdapter.getInstance().updateBook(bookItem);
        }
        applyReadConfig();
        layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        
        initRecommender();
        
        loadHighlights();

        String position = this.readPosition;

        // For byte-style or chapter-style positions, up to the first 64 characters of the saved
        // summary are appended. A 100-character summary adds 64, and a 30-character one adds all
        // 30.
        if (position != null && (position.startsWith("|EBK3_byte_") || position.startsWith("/EBK3_c_"))) {
            String summary = bookItem.mReadSumary;
            if (summary != null) {
                int len = summary.length();
                position = position + "_text_" + summary.substring(0, len > 64 ? 64 : len);
            }
        }

        // A null or empty position skips this check. Otherwise the cached chapter file is appended
        // with type 10 so that openPosition can reach a chapter the book itself lacks.
        if (position != null && !"".equals(position)){
            int posChap = core.getPositionChapIndex(position);
            if (this.isChapMissing(posChap) && this.isChapCached(bookProperty,posChap)){
                String path = PATH.getChapPathName(this.bookItem.mBookID,posChap);
                layoutCore.appendChap(path, 10, null);
            }
        }

        return layoutCore.openPosition(position, pageTurnEnabled);
    }
}
