package app.bookshelf.links;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.URL;

import java.util.List;

import zalverel.shelf.ShelfGroup;

/**
 * The shelf's books and the resources its books need: the ids of the shelf's store books, the
 * address a chapter of a book is downloaded from, and the reload of the shelf after its table was
 * rebuilt.
 */
public class BookShelfRepo {

    private static final BookShelfRepo instance = new BookShelfRepo();

    public static BookShelfRepo getInstance() {
        return instance;
    }

    /** The chapter address url for book bookId, with the book id and the common parameters. */
    public String buildChapUrl(String url, int bookId) {
        if (url == null) {
            return null;
        }
        return URL.appendURLParam(URL.replaceUrlParam(url, "bid", String.valueOf(bookId)));
    }

    /** The store ids of the books in the book table. */
    public List<Integer> getBookIds() {
        return DBAdapter.getInstance().getAllBookid();
    }

    /** The shelf items were rebuilt from the book table: the shelf is read again. */
    public void rebuildShelfItems() {
        ShelfGroup.getInstance().markDirty();
        ShelfGroup.getInstance().refreshIfNeeded();
    }

    /**
     * Fetches the chapter ads ahead of reading. This build has no ad server, so there are no
     * chapter ads to fetch.
     */
    public void prefetch() {
    }

    /**
     * Fetches the gift backgrounds of the chapter-end gift panel (GiftCache.getGiftBackgroundPath).
     * No address of those images is known to this build (no URL constant names one), so nothing is
     * fetched and the gift page of a chapter end names a background file that is not there.
     */
    public void refresh() {
    }

    /**
     * Fetches the chapter vote images (ChapVoteManager.getVoteImagePath). No address of those images
     * is known to this build, so nothing is fetched and the vote page of a chapter end names an image
     * file that is not there.
     */
    public void downloadChapVoteImages() {
    }
}
