package zalverel.filescan;

import android.os.Handler;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Searches the folders of the shown list, and the folders inside them, for files of the kinds
 * the list shows (by extension); without files in the list, for books. The count found so far is
 * shown while it runs, and the files found replace the list.
 */
public class ListSearchTask extends FileScanTask {

    public final ArrayList<FileItem> items;
    public final ArrayList<FileItem> found = new ArrayList<>();
    public final Set<String> extensions = new HashSet<>();

    public ListSearchTask(ArrayList<FileItem> items, Handler handler) {
        super(handler);
        this.items = items == null ? new ArrayList<FileItem>() : new ArrayList<>(items);
    }

    @Override
    public void run() {
        send(MSG_SHOW_MESSAGE, 1, null);
        for (FileItem item : items) {
            if (item.mFile != null && !item.mFile.isDirectory()) {
                extensions.add(FILE.getExt(item.mFile.getName()).toLowerCase());
            }
        }
        for (FileItem item : items) {
            if (cancelled) {
                return;
            }
            if (item.mFile == null) {
                continue;
            }
            if (item.mFile.isDirectory()) {
                search(item.mFile);
            } else if (matches(item.mFile)) {
                found.add(item);
            }
        }
        finish(found);
    }

    private void search(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (cancelled) {
                return;
            }
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                search(file);
            } else if (matches(file)) {
                found.add(new FileItem(file));
                send(MSG_SEARCH_COUNT, found.size(), null);
            }
        }
    }

    private boolean matches(File file) {
        String ext = FILE.getExt(file.getName()).toLowerCase();
        if (extensions.isEmpty()) {
            return FileItem.getBookType(ext) != FileItem.TYPE_NONE;
        }
        return extensions.contains(ext);
    }
}
