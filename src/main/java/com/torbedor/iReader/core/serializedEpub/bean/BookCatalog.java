package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * The catalog of a serialized (chapter by chapter) book as the server sends it.
 */
public class BookCatalog implements Serializable {
    public int bookId;
    /**
     * The paper edition the book is related to, 0 when none.
     */
    public int relBookId;
    public int type;
    /**
     * 1: the book comes in chapter packs.
     */
    public int bookType;
    /**
     * 1: the whole book is downloaded.
     */
    public int downloadType;
    /**
     * The book is downloaded for the cloud shelf, without telling the user.
     */
    public boolean isCloudSync;
    public boolean notToast;
    public String curCoverPath;
    public String cloudBookPathTmp;
    public BookCatalogResInfo catalogResInfo;
    public TwsInfo twsInfo;
}
