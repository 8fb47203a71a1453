package zalverel.filebrowser;

import com.torbedor.iReader.local.fileindex.FileIndexItem;

import java.util.Comparator;

/**
 * The orders of the local file list: sort mode 1 by time, 2 by name (pinyin), 3 by size.
 */
public class FileComparators {

    public static final int SORT_BY_TIME = 1;
    public static final int SORT_BY_NAME = 2;
    public static final int SORT_BY_SIZE = 3;

    /**
     * usualOrder gives each mode's usual order: newest first, A to Z, largest first; false gives
     * the reverse. Any other mode gives null.
     */
    public static Comparator<FileIndexItem> getComparator(int sortMode, final boolean usualOrder) {
        switch (sortMode) {
            case SORT_BY_TIME:
                return new Comparator<FileIndexItem>() {
                    @Override
                    public int compare(FileIndexItem a, FileIndexItem b) {
                        int result = Long.compare(b.mCreateTime, a.mCreateTime);
                        return usualOrder ? result : -result;
                    }
                };
            case SORT_BY_NAME:
                return new Comparator<FileIndexItem>() {
                    @Override
                    public int compare(FileIndexItem a, FileIndexItem b) {
                        int result = sortKey(a).compareTo(sortKey(b));
                        return usualOrder ? result : -result;
                    }
                };
            case SORT_BY_SIZE:
                return new Comparator<FileIndexItem>() {
                    @Override
                    public int compare(FileIndexItem a, FileIndexItem b) {
                        int result = Long.compare(b.mFileSize, a.mFileSize);
                        return usualOrder ? result : -result;
                    }
                };
            default:
                return null;
        }
    }

    /** The pinyin of the name, else the name, upper-cased; "" when the item has neither. */
    public static String sortKey(FileIndexItem item) {
        String key = item.mPY != null && item.mPY.length() > 0 ? item.mPY : item.mName;
        return key == null ? "" : key.toUpperCase();
    }
}
