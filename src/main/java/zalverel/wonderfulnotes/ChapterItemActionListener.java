package zalverel.wonderfulnotes;

/**
 * Told when an entry of the chapter, bookmark or note list is tapped or long-pressed: the item,
 * the adapter or controller it belongs to and its position.
 */
public interface ChapterItemActionListener {

    void onItemClick(Object item, Object adapter, int position);

    void onItemLongClick(Object item, Object adapter, int position);
}
