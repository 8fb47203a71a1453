package zalverel.listener;

/**
 * Told when the shelf grid has placed the dragged book in its new position.
 */
public interface ShelfNotifyListener {

    void onNotify();
}
