/*
 * Orders download tasks by ascending task type. Within one type, types 4 and 5 run oldest first
 * and every other type runs newest first, by creation time.
 */
package audio.fee;

import java.util.Comparator;

public class FeeOrderComparator implements Comparator<DownloadTask2> {
    @Override
    public int compare(DownloadTask2 lhs, DownloadTask2 rhs) {
        if (lhs.taskType == rhs.taskType) {
            long diff;
            if (lhs.taskType == 5 ||
                    lhs.taskType == 4) {
                diff = lhs.createTime - rhs.createTime;
            } else {
                diff = rhs.createTime - lhs.createTime;
            }
            return (int) diff;
        }
        // 数值越小，优先级越高
        return lhs.taskType - rhs.taskType;
    }
}
