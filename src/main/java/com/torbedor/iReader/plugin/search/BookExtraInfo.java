package com.torbedor.iReader.plugin.search;

/**
 * What the server told about a local book (matched by name and author), kept in the database for
 * the search plugin.
 */
public class BookExtraInfo {
    public String mBookName;
    public String mAuthor;
    public String mFilePath;
    /**
     * The server's data of the book, as JSON text.
     */
    public String mExtra;
}
