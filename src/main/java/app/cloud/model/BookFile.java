/*
 * Plain data holder describing one book file (metadata, catalog, size, page and chapter counts,
 * state), plus a helper that builds its local path.
 */
package app.cloud.model;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;

public class BookFile {

    public int index;
    public int version;
    public boolean isDownloaded;
    public String title;
    public String author;
    public String coverUrl;
    public String extension;
    public BookCatalog catalog;
    public boolean isEncrypted;
    public String fileName;
    public int fontSize;
    public long size;
    public int pageCount;
    public int chapterCount;
    public int state;

    /**
     * Joins the book directory, file name and extension: fileName "abc" and extension "epub" give
     * the directory followed by "abc.epub", and a null part appears as "null".
     */
    public String getBookPath() {
        return PATH.getBookDir() + fileName + "." + extension;
    }
}
