/*
 * Contract for adapters whose positions can be counted, enabled and selected.
 */
package zalverel.bookshelf;

public interface SelectionAdapter {
    boolean isSelectable(int position);

    void setSelected(int position, boolean selected);

    int getItemCount();

    boolean isItemEnabled(int position);
}
