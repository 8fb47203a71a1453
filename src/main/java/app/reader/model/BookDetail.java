/*
 * Plain mutable record of a book's descriptive metadata plus download and file fields, with no
 * behavior.
 */
package app.reader.model;

public class BookDetail {
    public String description;
    public String isbn;
    public int downloadStatus;
    public String publisher;
    public String fileUrl;
    public String language;
    public int downloadId;
    public String md5;
    public int version;
}
