package zalverel.listener;

/**
 * Told when the cover of a folder on the shelf is tapped in edit mode, to select (or unselect)
 * all the books in that folder.
 */
public interface OnExposeListener {

    void onFolderSelectAll(String folder);

    /**
     * The cell's name for onFolderSelectAll.
     */
    default void onSelectAll(String folder) {
        onFolderSelectAll(folder);
    }
}
