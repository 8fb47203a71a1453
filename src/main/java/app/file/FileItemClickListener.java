package app.file;

import com.torbedor.iReader.bookshelf.item.FileItem;

/**
 * Told when a file or folder in the local file list is tapped, with its position in the list.
 */
public interface FileItemClickListener {

    void onItemClick(FileItem item, int position);
}
