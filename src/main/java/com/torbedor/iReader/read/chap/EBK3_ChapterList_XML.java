package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import org.xml.sax.Attributes;

import java.io.File;
import java.util.ArrayList;

/**
 * The chapter list of an online ebk3 book, read from the list file downloaded for it. A chapter
 * whose file is not downloaded yet is marked missing.
 */
public class EBK3_ChapterList_XML extends ChapterListXml {

    public final BookItem mBookItem;

    public EBK3_ChapterList_XML(BookItem bookItem) {
        mBookItem = bookItem;
    }

    /** Reads the list; the chapters, or an empty list when there is none. */
    public ArrayList<ChapterItem> init() {
        read(PATH.getChapListPathName_New(mBookItem.mBookID));
        markMissing();
        return new ArrayList<ChapterItem>(mChapters);
    }

    /** The chapters; checkDown marks again which are not downloaded. */
    public ArrayList<ChapterItem> getChapters(boolean checkDown) {
        if (checkDown) {
            markMissing();
        }
        return new ArrayList<ChapterItem>(mChapters);
    }

    private void markMissing() {
        for (ChapterItem item : mChapters) {
            item.mMissing = !new File(PATH.getChapPathName(mBookItem.mBookID, item.mId + 1)).exists();
        }
    }

    @Override
    ChapterItem createItem(Attributes attrs) {
        EBK3ChapterItem item = new EBK3ChapterItem(strOf(attrs, "name"));
        item.mId = intOf(attrs, "id", mChapters.size());
        item.mLevel = intOf(attrs, "level", 1);
        item.mWordCount = intOf(attrs, "words", 0);
        item.mEditVersion = intOf(attrs, "ver", 0);
        item.mDeleted = intOf(attrs, "del", 0) == 1;
        return item;
    }
}
