package zalverel.filebrowser;

import com.torbedor.iReader.local.fileindex.FileIndexItem;

import java.util.ArrayList;

import zalverel.menu.FileFormatUtils;

/**
 * Puts the group title rows into a sorted local file list: the time groups (today, this week,
 * this month, earlier) for a list sorted by time, the first letters for a list sorted by name.
 * A title row is a FileIndexItem of type UI_TYPE_TITLE whose mTitle names the group.
 */
public class FileIndexManager {

    public static final long DAY = 24L * 60 * 60 * 1000;

    private static final FileIndexManager instance = new FileIndexManager();

    public static FileIndexManager getInstance() {
        return instance;
    }

    /** items is sorted by time, newest first. */
    public void updateLabels(ArrayList<FileIndexItem> items) {
        long now = System.currentTimeMillis();
        ArrayList<FileIndexItem> result = new ArrayList<FileIndexItem>(items.size() + 4);
        char last = 0;
        for (FileIndexItem item : items) {
            char title = timeTitle(now, item.mCreateTime);
            if (title != last) {
                result.add(createTitle(title));
                last = title;
            }
            result.add(item);
        }
        items.clear();
        items.addAll(result);
    }

    /** items is sorted by name; names that do not start with a letter go under '#'. */
    public void updateOrder(ArrayList<FileIndexItem> items) {
        ArrayList<FileIndexItem> result = new ArrayList<FileIndexItem>(items.size() + 27);
        char last = 0;
        for (FileIndexItem item : items) {
            String key = FileComparators.sortKey(item);
            char title = key.length() > 0 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z' ? key.charAt(0) : '#';
            if (title != last) {
                result.add(createTitle(title));
                last = title;
            }
            result.add(item);
        }
        items.clear();
        items.addAll(result);
    }

    public static char timeTitle(long now, long time) {
        long age = now - time;
        if (age < DAY) {
            return FileFormatUtils.TITLE_TODAY;
        } else if (age < 7 * DAY) {
            return FileFormatUtils.TITLE_WEEK;
        } else if (age < 30 * DAY) {
            return FileFormatUtils.TITLE_MONTH;
        }
        return FileFormatUtils.TITLE_EARLIER;
    }

    public static FileIndexItem createTitle(char title) {
        FileIndexItem item = new FileIndexItem();
        item.mUIType = FileIndexItem.UI_TYPE_TITLE;
        item.mTitle = title;
        return item;
    }
}
