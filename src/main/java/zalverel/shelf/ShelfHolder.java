package zalverel.shelf;

/**
 * Marks the activity that holds the bookshelf tab (ActivityBookShelf).
 */
public interface ShelfHolder {
}
