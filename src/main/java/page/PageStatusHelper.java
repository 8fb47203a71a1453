package page;

/**
 * Whether the page under the fee page has to reload when the fee page closes (after an order
 * page that the server sent, the books or balance shown may have changed).
 */
public class PageStatusHelper {

    private static final PageStatusHelper instance = new PageStatusHelper();

    public volatile boolean needRefresh;

    public static PageStatusHelper getInstance() {
        return instance;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }
}
