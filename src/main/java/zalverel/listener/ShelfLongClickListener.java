package zalverel.listener;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

/**
 * Told when a long-pressed shelf cell changes state (for example back to idle).
 */
public interface ShelfLongClickListener {

    void onStateChanged(BookImageView view, int state);
}
