package com.torbedor.iReader.bookshelf.item;

/**
 * A book of the shelf as the plugins that look for similar books get it.
 */
public class SimilarityBook {
    public int bookId;
    public String bookName;
    public String bookAuthor;
    public String bookCoverPath;
    public int bookType;
    /**
     * Place on the shelf, counted over the books shown.
     */
    public int position;
}
