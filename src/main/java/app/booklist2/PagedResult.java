package app.booklist2;

/**
 * Paging fields of a response; data holds the items of one page.
 */
public class PagedResult<T> extends BaseResponse {
    /** 当前页号 */
    public int page;
    /** 每页条数 */
    public int pageSize;
    /** 总条数 */
    public int total;
    /** 总页数 */
    public int pageCount;
    /** 结果列表 */
    public T data;
}
