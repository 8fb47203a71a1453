package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * Where to download a chapter of a serialized book from.
 */
public class DownloadInfo implements Serializable {
    public int bookId;
    public String bookName;
    public int chapterId;
    public int type;
    public String downloadUrl;
    /**
     * 0: free chapters; other values are the unit the book is sold in.
     */
    public int feeUnit;
    public String chapterPreReadUrl;
    /**
     * The chapter needs no DRM token.
     */
    public boolean skipDrm;
}
