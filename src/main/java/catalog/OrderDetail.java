/*
 * Plain data holder of public int, boolean and String fields with no methods or constructor, so
 * each field starts at its Java default: 0, false or null.
 */
package catalog;

public class OrderDetail {
    public int pageIndex;
    public int pageSize;
    public int totalCount;
    public int pageCount;


    public int duration;
    public boolean enabled;
    public String coverUrl;
    public String title;
    public String author;
    public int enableTime;
    /** The book's id (bk_id). */
    public int level;
}
