package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * A range of chapters (startIndex to endIndex, -1 for the end of the book) to buy and download.
 */
public class ChapPackFeeInfo implements Serializable {
    public int bookId;
    public String bookName;
    public int chapterId;
    public int startIndex;
    public int endIndex;
    public String downloadURL;
    public String payURL;
    /**
     * The chapters the user owns, as "start-end" ranges joined by commas.
     */
    public String assetInfo;
}
