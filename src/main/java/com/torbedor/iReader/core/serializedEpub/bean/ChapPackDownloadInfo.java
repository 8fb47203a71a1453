package com.torbedor.iReader.core.serializedEpub.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The server's answer with the download addresses of a chapter pack.
 */
public class ChapPackDownloadInfo implements Serializable {

    public int code;
    public String msg;
    public DownloadInfos downloadInfos;

    public static class DownloadInfos implements Serializable {
        public int bookId;
        /**
         * The list reaches the last chapter of the book.
         */
        public boolean end;
        public List<ChapDownloadInfo> chapDownInfoList;
    }

    public static class ChapDownloadInfo implements Serializable {
        public int chapterId;
        public String url;
    }
}
