/*
 * Keeps a process-wide list of open shelf pop windows so they can be closed together. Windows join
 * with add and leave with remove. dismissAll clears a stored flag for each showing window's offset
 * and dismisses that window, but it leaves the list intact, so clearAll or remove must drop the
 * entries.
 */
package app.bookshelf.links;

import java.util.ArrayList;
import java.util.List;

import app.localstore.BookShelfPopHelper;
import zalverel.bookshelf.ShelfPopWindow;

public class DialogStack {
    public static DialogStack instance;
    public List<ShelfPopWindow> dialogs;

    /**
     * Creates the single instance lazily under the class lock; later calls return the stored one.
     */
    public static DialogStack getInstance() {
        synchronized (DialogStack.class) {
            if (instance == null) {
                instance = new DialogStack();
            }
        }
        return instance;
    }

    public DialogStack() {
        this.dialogs = new ArrayList<>();
    }

    public void dismissAll() {
        if (this.dialogs != null && this.dialogs.size() != 0) {
            for (ShelfPopWindow sliderDialog : this.dialogs) {
                if (sliderDialog != null && sliderDialog.isShowing()) {
                    // Offset 1 clears "read_time", 2 clears "local_book" and 3 clears
                    // "read_history"; any other offset only dismisses the window.
                    int index = sliderDialog.getOffset();
                    if (index == 1) {
                        BookShelfPopHelper.getInstance().putBoolean("read_time", false);
                    } else if (index == 2) {
                        BookShelfPopHelper.getInstance().putBoolean("local_book", false);
                    } else if (index == 3) {
                        BookShelfPopHelper.getInstance().putBoolean("read_history", false);
                    }
                    sliderDialog.dismiss();
                }
            }
        }
    }

    public void remove(ShelfPopWindow sliderDialog) {
        dialogs.remove(sliderDialog);
    }

    public void add(ShelfPopWindow sliderDialog) {
        dialogs.add(sliderDialog);
    }

    public void clearAll() {
        if (this.dialogs == null) {
            return;
        }
        this.dialogs.clear();
    }
}
