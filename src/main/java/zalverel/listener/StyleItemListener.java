package zalverel.listener;

import app.reader.SortableItem;

/**
 * Told when a reading theme (type 1) or a spacing style (type 2) is picked in the reader's
 * style windows.
 */
public interface StyleItemListener {

    void onStyleSelected(SortableItem item, int type);

    /**
     * The reading menu's name for onStyleSelected.
     */
    default void onSelected(SortableItem item, int type) {
        onStyleSelected(item, type);
    }

    /**
     * The font window's name for onStyleSelected.
     */
    default void onItemSelected(SortableItem item, int type) {
        onStyleSelected(item, type);
    }
}
