package com.torbedor.iReader.bookshelf.manager;

import java.util.concurrent.CopyOnWriteArrayList;

import app.reader.model.BookHolder;
import zalverel.shelf.ShelfGroup;

/**
 * The books of the shelf as its pages show them.
 */
public class BookshelfDataManager {

    private static final BookshelfDataManager sInstance = new BookshelfDataManager();

    public static BookshelfDataManager getInstance() {
        return sInstance;
    }

    /**
     * The books in the folder of that name.
     */
    public CopyOnWriteArrayList<BookHolder> getFolderBooks(String folderName) {
        return ShelfGroup.getInstance().getFolderBooks(folderName);
    }
}
