/*
 * Data holder for a named item that sorts by ascending sortOrder, using the difference of the two
 * orders (2 against 5 gives -3).
 */
package app.reader;

public class SortableItem implements Comparable<SortableItem> {
    public String name;
    public String description;
    public int sortOrder;
    public String path;

    @Override
    public int compareTo(SortableItem r) {
        return sortOrder - r.sortOrder;
    }
}
