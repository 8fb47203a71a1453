package com.torbedor.iReader.bookshelf.ui;

import com.torbedor.iReader.tools.Util;

/**
 * Sizes of the shelf's grid cells that the special cells (albums, videos) share with the books.
 */
public class ShelfLayoutConfig {

    /**
     * Space between a cell's edges and its cover.
     */
    public static int coverPaddingLeft = Util.dipToPixel2(8);
    public static int coverPaddingRight = Util.dipToPixel2(8);
}
