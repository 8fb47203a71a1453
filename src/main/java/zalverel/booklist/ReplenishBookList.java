package zalverel.booklist;

import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook2;

import java.util.ArrayList;

/**
 * 存放荐书的数据
 */

public class ReplenishBookList {

    public int page;
    public int total;
    /** How many hot and how many new books the server has; hot books come first in items. */
    public int hotCount;
    public int newCount;
    /**
     * Initialized empty rather than null.
     */
    public ArrayList<BeanReplenishBook2> items = new ArrayList<BeanReplenishBook2>();
}
