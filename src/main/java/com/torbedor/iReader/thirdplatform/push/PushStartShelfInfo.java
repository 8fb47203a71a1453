package com.torbedor.iReader.thirdplatform.push;

import zalverel.push.BookFile;

import java.util.ArrayList;

/**
 * The data of a push that acts on the bookshelf: its type (2 update check, 3 clear push records,
 * 4 add books, ...), whether the books download in the background, and the books.
 */
public class PushStartShelfInfo {

    public int mType = -1;
    public int mAuto;
    public ArrayList<BookFile> mPushBookInfos;
}
