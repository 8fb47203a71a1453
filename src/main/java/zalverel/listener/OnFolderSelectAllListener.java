package zalverel.listener;

/**
 * A shelf adapter the drag of a book works on: it hides the cell at the dragged position while
 * the drag view stands in for it.
 */
public interface OnFolderSelectAllListener {

    /**
     * The position of the dragged cell; -100 marks none.
     */
    void setSelectedPosition(int position);

    int getSelectedPosition();

    /**
     * The shelf grid's name for setSelectedPosition: the dragged book now sits at position.
     */
    default void moveItem(int position) {
        setSelectedPosition(position);
    }
}
