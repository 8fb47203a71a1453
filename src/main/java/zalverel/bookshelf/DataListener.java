/*
 * Callback for when shelf data changes or is cleared.
 */
package zalverel.bookshelf;

public interface DataListener {
    void onDataChanged();

    void onDataCleared();
}
