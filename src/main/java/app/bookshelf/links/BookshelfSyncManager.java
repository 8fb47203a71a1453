package app.bookshelf.links;

import zalverel.shelf.ShelfGroup;

/**
 * The bookshelf and its cloud sync, under the name most of the app calls it by. The work is done
 * by {@link ShelfGroup}: getInstance, ShelfEntry and the static helpers are reached through this
 * name.
 */
public class BookshelfSyncManager extends ShelfGroup {

    private BookshelfSyncManager() {
    }
}
