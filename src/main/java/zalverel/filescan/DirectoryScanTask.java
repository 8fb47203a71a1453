package zalverel.filescan;

import android.os.Handler;

import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

import app.file.FileItemClickListener;

/**
 * Lists a folder for the local file screen: its sub-folders and its files whose extension is in
 * the filter. From the folder picker, the filter names folders instead, which are searched with
 * the folders inside them for books. Each file found goes to the item listener as it turns up;
 * the whole list follows when the scan is over.
 */
public class DirectoryScanTask extends FileScanTask {

    public final String dir;
    public final String[] filter;
    public final boolean fromPicker;
    public FileItemClickListener itemListener;
    public final ArrayList<FileItem> found = new ArrayList<>();

    public DirectoryScanTask(String dir, Handler handler, String[] filter, boolean fromPicker) {
        super(handler);
        this.dir = dir;
        this.filter = filter;
        this.fromPicker = fromPicker;
    }

    public void setItemClickListener(FileItemClickListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void run() {
        if (fromPicker) {
            if (filter != null) {
                for (String picked : filter) {
                    if (cancelled) {
                        return;
                    }
                    searchBooks(new File(picked));
                }
            }
        } else {
            send(MSG_CURRENT_PATH, 0, dir);
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (cancelled) {
                        return;
                    }
                    if (file.isHidden()) {
                        continue;
                    }
                    if (file.isDirectory() || matchesFilter(file)) {
                        add(new FileItem(file));
                    }
                }
            }
        }
        if (!cancelled) {
            finish(found);
        }
    }

    private void searchBooks(File folder) {
        File[] files = folder.listFiles();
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
                searchBooks(file);
            } else if (FileItem.getBookType(FILE.getExt(file.getName()).toLowerCase()) != FileItem.TYPE_NONE) {
                add(new FileItem(file));
            }
        }
    }

    private boolean matchesFilter(File file) {
        if (filter == null || filter.length == 0) {
            return true;
        }
        String ext = FILE.getExt(file.getName());
        for (String allowed : filter) {
            if (allowed != null && allowed.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    private void add(FileItem item) {
        found.add(item);
        if (itemListener != null && !cancelled) {
            itemListener.onItemClick(item, found.size());
        }
    }
}
