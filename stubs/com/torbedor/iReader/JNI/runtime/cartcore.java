/*
 * Stand-in for the native comic container reader (its library cannot be had here). The comic
 * chapter files are protected by the publisher's DRM, which this stand-in cannot open: openBook
 * and decodeOnlinePage answer 408 (the reader's "cannot open" code), and no header or image data
 * comes out.
 */
package com.torbedor.iReader.JNI.runtime;

public class cartcore {

    public static final int ERROR_CANNOT_OPEN = 408;

    public String mPath;
    public String mToken;
    public boolean mTokenStatus;

    public cartcore(String path) {
        mPath = path;
    }

    public static String decodeHeader(String path) {
        return null;
    }

    public static String getEpubHeader(String path) {
        return null;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public boolean isTokenStatus() {
        return mTokenStatus;
    }

    public void setTokenStatus(boolean status) {
        mTokenStatus = status;
    }

    public int openBook() {
        return ERROR_CANNOT_OPEN;
    }

    public int decodeOnlinePage(int bookId, int chapterId, byte[] data) {
        return ERROR_CANNOT_OPEN;
    }

    /** Bytes of a page image written into buffer: none. */
    public int getImageData(int index, int maxSize, byte[] buffer) {
        return 0;
    }

    public void closeCart() {
        mTokenStatus = false;
    }
}
