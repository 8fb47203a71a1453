/*
 * Stand-in for a class of the native reading core (its library cannot be had here);
 * a piece of html the reader adds after a chapter (author words, votes, ads).
 */
package com.torbedor.iReader.JNI.ui;

public class JNIChapterPatchItem {
    public String id;
    public String path;
    public byte[] data;
    public boolean forbidSelfPage;

    public JNIChapterPatchItem(String id, String path, byte[] data) {
        this.id = id;
        this.path = path;
        this.data = data;
    }
}
