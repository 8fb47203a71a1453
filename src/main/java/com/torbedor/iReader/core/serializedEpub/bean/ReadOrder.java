package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * The server's answer to reading a chapter: what to do (action), where to download it and, for a
 * chapter to buy, its preview and pay page.
 */
public class ReadOrder implements Serializable {
    public String action;
    public DownloadInfo downloadInfo;
    public ChargingInfo chargingInfo;
    public FeePreInfo mFeePreInfo;
    public BookCatalog bookCatalog;
    public ChapPackFeeInfo mChapPackInfo;
    /**
     * The preview text of the chapter.
     */
    public String mPreReadValue;
    public boolean startBookShelfWhenClosed;
    /**
     * The page shown instead of the chapter, as html, or the file it is in.
     */
    public byte[] htmlData;
    public String htmlPath;
}
