package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.links.BookshelfSyncManager;
import app.reader.model.BookHolder;
import app.reader.model.DownloadStatus2;
import app.velvalor.DownloadRestoreManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers of the bookshelf: its sort, its sizes, and the state of its books for drawing.
 */
public class BookSHUtil {

    /**
     * Flags (in SPHelperTemp) of the pinyin of the books' names being brought up to date.
     */
    public static final String KEY_PINYIN_UPDATE_FLAGS = "bookshelf_pinyin_update_flags";

    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_FOLDER = 2;
    private static final int SORT_BY_LOCAL = 4;

    /**
     * Whether the shelf is sorted by the time read (sort mode 3, also the default).
     */
    public static boolean isTimeSort() {
        int mode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
        return mode != SORT_BY_NAME && mode != SORT_BY_FOLDER && mode != SORT_BY_LOCAL;
    }

    /**
     * Orders the shelf's entries by the sort mode: by name (pinyin), folders first, local books
     * first; sorted by time they keep the order of the shelf table.
     */
    public static void sortShelf(List<BookshelfSyncManager.ShelfEntry> entries) {
        final int mode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
        if (entries == null || isTimeSort()) {
            return;
        }
        Collections.sort(entries, new Comparator<BookshelfSyncManager.ShelfEntry>() {
            @Override
            public int compare(BookshelfSyncManager.ShelfEntry a, BookshelfSyncManager.ShelfEntry b) {
                if (mode == SORT_BY_NAME) {
                    return SearchLocalBookUtil.getPinYin(nameOf(a)).compareTo(SearchLocalBookUtil.getPinYin(nameOf(b)));
                }
                if (mode == SORT_BY_FOLDER) {
                    return Boolean.compare(!BookshelfSyncManager.isFolder(a), !BookshelfSyncManager.isFolder(b));
                }
                return Boolean.compare(a.book == null || a.book.bookId != 0, b.book == null || b.book.bookId != 0);
            }
        });
    }

    private static String nameOf(BookshelfSyncManager.ShelfEntry entry) {
        return entry.book != null ? entry.book.bookName : entry.item == null ? "" : entry.item.name;
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Frees the bitmap an image view shows; the view shows nothing afterwards.
     */
    public static void recycleImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Height of the header over the shelf (recommendations, sign-in).
     */
    public static int getShelfHeaderHeight() {
        return APP.getResources().getDimensionPixelSize(R.dimen.shelf_max_translationY);
    }

    /**
     * The status bar the shelf draws under.
     */
    public static int getStatusOffset() {
        return Util.getStatusBarHeight();
    }

    /**
     * The cover file of a book without one, and its download state, before the shelf draws it.
     */
    public static void fillBookInfo(BookHolder book) {
        prepareHolder(book);
        refreshBookHolder(book);
    }

    /**
     * A book without a cover file gets the one kept for its path.
     */
    public static void prepareHolder(BookHolder book) {
        if (book != null && TextUtils.isEmpty(book.coverPath) && !TextUtils.isEmpty(book.bookPath)) {
            book.coverPath = PATH.getCoverPathName(book.bookPath);
        }
    }

    /**
     * Takes the state of the book's download (running, paused, failed, done) and its progress.
     */
    public static void refreshBookHolder(BookHolder book) {
        if (book == null || TextUtils.isEmpty(book.bookPath)) {
            return;
        }
        DOWNLOAD_INFO info = DownloadRestoreManager.getInstance().getTaskInfo(book.bookPath);
        if (info == null) {
            book.bookStatus = new DownloadStatus2(book.downStatus == 0 ? DownloadStatus2.statusIdle : DownloadStatus2.statusPaused);
            return;
        }
        int state;
        switch (info.downloadStatus) {
            case 1:
            case 3:
                state = DownloadStatus2.statusRunning;
                break;
            case 2:
                state = DownloadStatus2.statusPaused;
                break;
            case 4:
                state = DownloadStatus2.statusDone;
                break;
            case -1:
                state = DownloadStatus2.statusFailed;
                break;
            default:
                state = DownloadStatus2.statusIdle;
                break;
        }
        DownloadStatus2 status = new DownloadStatus2(state);
        status.speed = (float) info.getDownloadProgress();
        book.bookStatus = status;
    }
}
