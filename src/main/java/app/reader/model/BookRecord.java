/*
 * Mutable record of a book's title, type, paths, chapter count, id and updated flag.
 */
package app.reader.model;

public class BookRecord {
        public String title;
        public int bookType;
        public String coverPath;
        public String bookPath;
        public int chapterCount;
        public int bookId;
        public boolean updated;
    }
