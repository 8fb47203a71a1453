package app.reader.model;

/**
 * Plain public holder; nothing is validated, and strings start null.
 */
public class BookRecord {
        public String bookName;
        public int bookType;
        public String coverPath;
        public String filePath;
        public int resourceType;
        public int bookId;
        public boolean isFolder;
    }
