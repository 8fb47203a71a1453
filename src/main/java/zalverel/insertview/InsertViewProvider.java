package zalverel.insertview;

import android.app.Activity;
import android.view.View;

/**
 * Makes the ad views the reader inserts between pages and at chapter ends. No ad service is
 * reachable in this build, so there is no view to insert.
 */
public class InsertViewProvider {

    public interface OnActionListener {
        void onAction();
    }

    /** The ad view inserted between pages; null: no ad. */
    public View createInsertView(Activity activity, String bookId, String bookName, OnActionListener listener) {
        return null;
    }

    /** The ad view at the end of chapterId; null: no ad. */
    public View createChapterView(Activity activity, String bookId, String bookName, int chapterId,
            String chapterInfo) {
        return null;
    }
}
