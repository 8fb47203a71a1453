package zalverel.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares the shelf's book ids with those that already have extra info.
 */
public class BookIdDiff {

    /**
     * The ids of bookIds that are not in knownIds, in bookIds' order; all of them when knownIds is
     * null. Null bookIds gives an empty list.
     */
    public static List<Integer> diffBookIds(List<Integer> bookIds, List<Integer> knownIds) {
        List<Integer> diff = new ArrayList<>();
        if (bookIds == null) {
            return diff;
        }
        Set<Integer> known = knownIds == null ? new HashSet<Integer>() : new HashSet<>(knownIds);
        for (Integer id : bookIds) {
            if (id != null && !known.contains(id)) {
                diff.add(id);
            }
        }
        return diff;
    }
}
