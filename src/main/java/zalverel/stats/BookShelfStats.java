package zalverel.stats;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Counts of the bookshelf kept for its statistics: how many shelf classes there are. The count is
 * stored, so it is there from the start of the next run.
 */
public class BookShelfStats {

    public static final String KEY_CLASS_COUNT = "bookshelf_class_count";

    private static final BookShelfStats instance = new BookShelfStats();

    public static BookShelfStats getInstance() {
        return instance;
    }

    public void updateClassCount(int count) {
        if (getClassCount() != count) {
            SPHelperTemp.getInstance().setInt(KEY_CLASS_COUNT, count);
        }
    }

    public int getClassCount() {
        return SPHelperTemp.getInstance().getInt(KEY_CLASS_COUNT, 0);
    }
}
