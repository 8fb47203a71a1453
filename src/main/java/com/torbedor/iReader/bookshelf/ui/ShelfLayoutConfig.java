package com.torbedor.iReader.bookshelf.ui;

/**
 * Sizes of the shelf's grid cells that the special cells (albums, videos) share with the books.
 */
public class ShelfLayoutConfig {

    /**
     * Space between a cell's edges and its cover, the same as a book cell's.
     */
    public static int coverPaddingLeft = BookImageView.COVER_PADDING_LEFT;
    public static int coverPaddingRight = BookImageView.COVER_PADDING_RIGHT;
}
