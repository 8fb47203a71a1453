/*
 * Orders books by ascending shelfOrder, then by ascending folderOrder when shelf orders tie. If
 * either argument is null the result is -1, which places the first argument first.
 */
package zalverel.bookdetail;

import app.reader.model.BookHolder;

import java.util.Comparator;

public class BookOrderComparator implements Comparator<BookHolder> {

    @Override
    public int compare(BookHolder o1, BookHolder o2) {
        if (o1 == null || o2 == null) {
            return -1;
        }
        int cp = 0;
        cp = (o1.shelfOrder < o2.shelfOrder) ? -1 : ((o1.shelfOrder > o2.shelfOrder) ? 1 : 0);
        if (cp == 0) {
            // Equal folderOrder gives 0, so such books are reported as equal.
            cp = (o1.folderOrder < o2.folderOrder) ? -1 : ((o1.folderOrder > o2.folderOrder) ? 1 : 0);
        }
        return cp;
    }
}
