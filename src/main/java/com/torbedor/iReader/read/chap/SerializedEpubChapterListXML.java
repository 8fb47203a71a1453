package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import org.xml.sax.Attributes;

import java.io.File;
import java.util.ArrayList;

/**
 * The chapter list of a serialized EPUB book, read from the list file downloaded for it, with the
 * files of each chapter. The secondary catalog lists only the chapters around the reading page.
 */
public class SerializedEpubChapterListXML extends ChapterListXml {

    /** Chapters on either side of the current one in the secondary catalog. */
    public static final int SECONDARY_RANGE = 50;

    public final BookItem mBookItem;

    public SerializedEpubChapterListXML(BookItem bookItem) {
        mBookItem = bookItem;
    }

    public ArrayList<ChapterItem> init() {
        read(PATH.getChapListPathName_New(mBookItem.mBookID));
        return getChapters(false, 0);
    }

    /** All chapters, or for the secondary catalog those near the given chapter index. */
    public ArrayList<ChapterItem> getChapters(boolean secondary, int chapIndex) {
        for (ChapterItem item : mChapters) {
            item.mMissing = !new File(PATH.getSerializedEpubChapPathName(mBookItem.mBookID, item.mId + 1)).exists();
        }
        if (!secondary) {
            return new ArrayList<ChapterItem>(mChapters);
        }
        int from = Math.max(0, chapIndex - SECONDARY_RANGE);
        int to = Math.min(mChapters.size(), chapIndex + SECONDARY_RANGE + 1);
        return from < to ? new ArrayList<ChapterItem>(mChapters.subList(from, to)) : new ArrayList<ChapterItem>();
    }

    /** The book is finished: no more chapters will come. */
    public boolean getIsCompleted() {
        return mCompleted;
    }

    @Override
    ChapterItem createItem(Attributes attrs) {
        SerialEpubChapterItem item = new SerialEpubChapterItem(strOf(attrs, "name"));
        item.mId = intOf(attrs, "id", mChapters.size());
        item.mLevel = intOf(attrs, "level", 1);
        item.mWordCount = intOf(attrs, "words", 0);
        item.mEditVersion = intOf(attrs, "ver", 0);
        item.mDeleted = intOf(attrs, "del", 0) == 1;
        item.mChapFiles = strOf(attrs, "files");
        item.mChapWords = strOf(attrs, "chapwords");
        item.mChapSizes = strOf(attrs, "chapsizes");
        return item;
    }
}
