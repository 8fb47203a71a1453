package zalverel.filescan;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Work of the local file screen that runs off the main thread. A task starts once the current
 * turn of the handler is over, so the caller can still set its sort type; it hands its result to
 * the handler as message 802 (obj: the file list), unless it was cancelled.
 */
public abstract class FileScanTask extends Thread {

    public static final int MSG_SEARCH_COUNT = 798;
    public static final int MSG_LIST_DONE = 802;
    public static final int MSG_CURRENT_PATH = 807;
    public static final int MSG_SHOW_MESSAGE = 809;

    /** Sort types, as the screen keeps them. */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_TIME = 2;
    public static final int SORT_BY_SIZE = 3;

    public final Handler handler;
    public volatile int sortType = SORT_BY_TIME;
    public volatile boolean cancelled;
    /** Items the task took out of the list. */
    public int removedCount;

    public FileScanTask(Handler handler) {
        this.handler = handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    start();
                }
            }
        });
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public void cancel() {
        cancelled = true;
    }

    public void sort(ArrayList<FileItem> items) {
        switch (sortType) {
            case SORT_BY_NAME:
                Collections.sort(items, new FileItem.NameComparator());
                break;
            case SORT_BY_SIZE:
                Collections.sort(items, new FileItem.SizeComparator());
                break;
            default:
                Collections.sort(items, new FileItem.TimeComparator());
                break;
        }
    }

    public void send(int what, int arg1, Object obj) {
        if (!cancelled) {
            Message msg = handler.obtainMessage(what, arg1, 0, obj);
            handler.sendMessage(msg);
        }
    }

    /** Sorts items and hands them to the screen. */
    public void finish(ArrayList<FileItem> items) {
        sort(items);
        send(MSG_LIST_DONE, 0, items);
    }
}
