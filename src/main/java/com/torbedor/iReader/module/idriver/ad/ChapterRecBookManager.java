package com.torbedor.iReader.module.idriver.ad;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps which books of the chapter-end recommendations the user has put on the shelf from the
 * reader, so their cards show them as added.
 */
public class ChapterRecBookManager {

    private static final ChapterRecBookManager sInstance = new ChapterRecBookManager();

    private final Set<Integer> mAddedBooks = Collections.synchronizedSet(new HashSet<Integer>());

    public static ChapterRecBookManager getInstance() {
        return sInstance;
    }

    /**
     * Records bookId as on the shelf (added true) or off it.
     */
    public void fixAddShelf(int bookId, boolean added) {
        if (added) {
            mAddedBooks.add(bookId);
        } else {
            mAddedBooks.remove(bookId);
        }
    }

    public boolean isAddShelf(int bookId) {
        return mAddedBooks.contains(bookId);
    }
}
