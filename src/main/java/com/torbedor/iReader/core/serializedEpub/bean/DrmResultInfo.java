package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;

/**
 * The outcome of asking for the DRM token of a chapter: code 0 is success, msg tells the
 * failure; mStatus is the status the server gave the user for the chapter.
 */
public class DrmResultInfo implements Serializable {
    public int code;
    public String msg;
    public int bookId;
    public int chapterId;
    public int msgType;
    public int mStatus;

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int status) {
        this(code, msg, bookId, chapterId, 0, status);
    }

    public DrmResultInfo(int code, String msg, int bookId, int chapterId, int msgType, int status) {
        this.code = code;
        this.msg = msg;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.msgType = msgType;
        this.mStatus = status;
    }
}
