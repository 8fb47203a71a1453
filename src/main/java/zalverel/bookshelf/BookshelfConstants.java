/*
 * Shared bookshelf constants: sentinel ids, display names, sort keys, view modes, and limits on
 * folder depth, book count, paging, cache bytes, scroll ratio and shelf items.
 */
package zalverel.bookshelf;

/**
 * 书架常数
 */
public class BookshelfConstants {

    /**
     * invalidId and noneId share the value -1, so a comparison against either one cannot tell the
     * two apart.
     */
    public static final int invalidId = -1;
    public static final int noneId = -1;
    /**
     * -100 keeps the no-folder marker distinct from the -1 sentinels above.
     */
    public static final int noFolderId = -100;

    public static final String allBooksName = "全部图书";
    public static final String allCategoryName = "全部分类";
    public static final String shelfName = "书架";

    public static final int sortTitle = 1;
    public static final int sortRecent = 2;
    public static final int sortTag = 3;
    public static final int sortSize = 4;
    public static final int sortAuthor = 5;

    public static final int listMode = 1;
    public static final int folderMode = 2;
    public static final int gridMode = 4;
    public static final int maxFolderDepth = 3;

    public static final int maxBookCount = 100000000;
    public static final int pageSize = 10000;

    public static final int maxCacheBytes = 1_000_000;

    public static final String itemCreateEvent = "bookshelfItemCreate";

    public static final float scrollRatio = 0.2f;

    public static final int maxShelfItems = 6;
}
