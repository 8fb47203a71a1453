package com.torbedor.iReader.read.chap;

import java.util.HashMap;

/**
 * A book on the shelf that may have new chapters: what kind of book it is, its id, the number of
 * new chapters the server reported, and extra numbers its kind needs (a magazine's id).
 */
public class BookUpdateItem {

    public enum UpdateType {
        EBK3, MAGIC
    }

    public UpdateType type;
    public int bookId;
    public int newChapCount;
    public final HashMap<String, Integer> extras = new HashMap<String, Integer>();

    public void putIntExtra(String key, int value) {
        extras.put(key, value);
    }

    /** The extra number, or -1 when it is not set. */
    public int getIntExtra(String key) {
        Integer value = extras.get(key);
        return value == null ? -1 : value;
    }
}
