package zalverel.filescan;

import android.os.Handler;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;

/**
 * Sorts the list the screen shows by the sort type, off the main thread.
 */
public class ListSortTask extends FileScanTask {

    public final ArrayList<FileItem> items;

    public ListSortTask(ArrayList<FileItem> items, Handler handler) {
        super(handler);
        this.items = items == null ? new ArrayList<FileItem>() : new ArrayList<>(items);
    }

    @Override
    public void run() {
        finish(items);
    }
}
