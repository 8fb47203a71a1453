package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;

import app.reader.model.BookHolder;

/**
 * A cell of the folder grids: a folder with up to four covers, or one book of a folder.
 */
public class BookImageFolderView extends BookImageView {

    /**
     * The grid type of the folder grids (AbsViewGridBookShelf.getGridType).
     */
    public static final int FOLDER_TYPE = 1;

    /**
     * The folder picked in the move-to-folder grid, -1 for none.
     */
    public static int selectedFolderPosition = -1;

    public BookImageFolderView(Context context) {
        super(context);
    }

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookImageFolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drops the books and covers shown, before the cell shows another folder.
     */
    public void clearCovers() {
        clearCoverAnims();
        resetState();
        mainCover = null;
        invalidate();
    }

    /**
     * Back to an empty folder cell, before it is filled again.
     */
    public void resetView() {
        clearCovers();
        setFolder(true);
        setFolderName("");
        setBookInFoldCount(0);
    }

    /**
     * Back to an empty book cell, before it is filled again.
     */
    public void resetFolder() {
        clearCovers();
        setFolder(false);
    }

    /**
     * Stops the cover animations, when the cell shows another book.
     */
    public void resetAnimation() {
        clearCoverAnims();
        resetInterpolatedTimes();
    }

    /**
     * Shows the book of holder in this cell.
     */
    public void bindHolder(BookHolder holder) {
        addBook(holder);
        setName(holder.bookName);
    }
}
