/*
 * Contract for an ordered page list bracketed by head and tail sentinel pages, with operations to
 * grow it at either end and locate pages.
 */
package zalverel.cartoon2;

import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;

import java.util.List;

public interface PageDataSource {

    // 头尾哨兵页的 pageId
    static final int MIN_SENTINEL = Integer.MIN_VALUE;
    static final int MAX_SENTINEL = Integer.MAX_VALUE;

    void appendPages(List<Page> pages);

    void clearData();

    CartoonPaintHead.Page get(int index);

    /**
     * Returns the list index of the page, or -1 when no page matches.
     */
    int findPosition(int chapterId, int pageId);

    int getFirstChapterId();

    int getLastChapterId();

    List<Page> getData();

    int getSize();

    void prependPages(List<Page> pages);

    void removeHead();

    void removeTail();

    void resetSentinels();

    void setPages(List<Page> pages);

}
