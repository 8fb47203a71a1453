package zalverel.bookshelf;

/**
 * The books of the shelf held in memory, reached by the name the shelf sync uses; the cache is
 * {@link ShelfManager}'s (countBooks, getBooksMap, ...).
 */
public class ShelfBookCache {

    public static ShelfManager getInstance() {
        return ShelfManager.getInstance();
    }
}
