package zalverel.bookupdate;

import java.util.ArrayList;

/**
 * Told when a magazine's issue list has loaded (or failed, with error set and issues null).
 */
public interface IssueListCallback {

    /**
     * @param resultCode  the server's result code
     * @param tocId       the id of the list that was loaded
     * @param lastEntry   the newest issue
     * @param isFromCache the list was read from the cache
     * @param isFirstPage the list replaces what is shown (a first page or a newer version)
     */
    void onIssuesLoaded(String resultCode, int tocId, ChapterEntry lastEntry, ArrayList<ChapterEntry> issues,
                        boolean isFromCache, String error, boolean isFirstPage);
}
