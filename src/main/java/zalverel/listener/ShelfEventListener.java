package zalverel.listener;

/**
 * Told when the bookshelf changes its mode (the ordinal of BookShelfFragment.ShelfMode).
 */
public interface ShelfEventListener {

    void onStateChanged(int state);
}
