/*
 * Pairs a file item with its own selected flag.
 */
package app.file;

import com.torbedor.iReader.bookshelf.item.FileItem;

public class SelectedFile {
    public FileItem file;
    public boolean selected;
}
