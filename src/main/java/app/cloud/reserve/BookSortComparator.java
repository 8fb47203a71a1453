/*
 * Orders books for display by the fragment's sortMode. The mode is read on each comparison, so a
 * changed mode takes effect on the next sort.
 */
package app.cloud.reserve;

import app.cloud.model.BaseBook;
import com.torbedor.iReader.cloud3.ui.CloudFragment;

import java.util.Comparator;

public class BookSortComparator implements Comparator<BaseBook> {
    public final CloudFragment sort;

    public BookSortComparator(CloudFragment sort) {
        this.sort = sort;
    }

    @Override
    public int compare(BaseBook o1, BaseBook o2) {
        // non-zero mode sorts by pinyin, otherwise newest first
        if (sort.sortMode != 0) {
            return o1.getPinYin().compareTo(o2.getPinYin());
        } else {
            // Descending by time: times 200 and 100 give -1, so 200 comes first.
            return o1.getTime() > o2.getTime() ? -1 : (o1.getTime() < o2.getTime() ? 1 : 0);
        }
    }
}
